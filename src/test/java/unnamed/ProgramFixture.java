package unnamed;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Test set-up behind the licence check: what Launcher.initialize creates, in a new temporary install
 * folder. LicenseManager runs as at every start (no key file, so state 0); nothing here changes it.
 */
public class ProgramFixture {

  /** Resources, base directory, settings, registries, main window and history log, as Launcher joins them. */
  public static Settings start() throws Exception {
    File base = Files.createTempDirectory("webassistant").toFile();
    new File(base, Paths.programFolder).mkdirs();
    Settings settings = new Settings();
    Launcher.settings = settings;
    TextResources.Resources = TextResources.loadResources(ProgramFixture.class.getResourceAsStream("/text.dat"));
    TextResources.AppState = settings;
    Settings.baseDirectory = base.getPath() + File.separator;
    settings.initialize();
    settings.window = new HtmlResources();
    new ImageResources();
    settings.taskRunner = new TaskRegistry();
    settings.licenseManager = new LicenseManager();
    settings.linkQueue = new CacheManager(settings);
    MainFrame frame = new MainFrame(settings);
    Settings.listener = frame;
    settings.historyLog = new HistoryLog(settings, frame);
    frame.buildComponents();
    return settings;
  }

  public static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }
}
