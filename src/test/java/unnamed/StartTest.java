/*
 * Tests start-up by running each path that ends in System.exit in a child JVM and checking its
 * exit status and combined output. The child either runs the program's main class with only its
 * arguments, or runs this class's main with a job name first. On the child side, main starts the
 * program on a daemon thread and waits for its windows through ProgramFixture. It then prints the
 * loaded settings, or clicks and closes dialogs so that the program ends the JVM itself. Config
 * parsing and a SettingsStore save and load run in-process.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Start-up as de.mm3.WebAssistant.main and Launcher join it: command line, install folder, settings
 * load order, splash, trial and licence dialogs. Paths that end in System.exit run in a child JVM
 * (main below), which drives the program's windows and reports what it sees on its output.
 */
public class StartTest {

  /**
   * Exit status and the whole output, stdout and stderr merged, of one child run.
   */
  static class Run {
    int status;
    String out;
  }

  /** Runs main(job, args) of this class, or the program itself for job null, in a child JVM. */
  static Run child(String job, String... args) throws Exception {
    // The test's own class path lets the child load both the program classes and this class.
    return childWith(System.getProperty("java.class.path"), job, args);
  }

  static Run childWith(String classPath, String job, String... args) throws Exception {
    // Setting user.language to en fixes the child's default locale, so the English texts asserted
    // below match on any machine.
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Duser.language=en", "-cp", classPath));
    if (job == null)
      command.add("de.mm3.WebAssistant");
    else {
      command.add(StartTest.class.getName());
      command.add(job);
    }
    command.addAll(Arrays.asList(args));
    // Output goes to a file, not a pipe, so a chatty child can never block on a full pipe while
    // the parent waits for it.
    File log = File.createTempFile("start", ".out");
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    // A child still alive after 60 seconds is killed, so a hung job gives some status for the
    // assertions instead of stalling the test run.
    if (!process.waitFor(60, TimeUnit.SECONDS))
      process.destroyForcibly().waitFor();
    Run run = new Run();
    run.status = process.exitValue();
    // ISO-8859-1 maps every byte to one char, so decoding never fails whatever bytes the child
    // prints.
    run.out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
    log.delete();
    return run;
  }

  /** A new install folder; returns its program folder. */
  static File install() throws Exception {
    // The temp folder acts as the base folder, and the program folder is made beneath it.
    File program = new File(Files.createTempDirectory("install").toFile(), Paths.programFolder);
    program.mkdirs();
    return program;
  }

  static String path(File program) {
    // The trailing separator is kept because the base folder is expected to end with one.
    return "path=" + program.getPath() + File.separator;
  }

  @Test
  void versionPrintsTheVersionLineAndEnds130() throws Exception {
    Run run = child(null, "-version");
    assertEquals(130, run.status);
    assertEquals("MM3-WebAssistant Professional 2003/20", run.out.trim());
  }

  @Test
  void helpOptionsPrintUsageAndOptionListAndEnd130() throws Exception {
    String[] flags = {"-h", "-?", "-help"};
    for (int i = 0; i < flags.length; i++) {
      Run run = child(null, flags[i]);
      assertEquals(130, run.status, flags[i]);
      assertTrue(run.out.startsWith("java -jar MM3-WebAssistant.jar [options]"), run.out);
      assertTrue(run.out.contains("\nport\t [8080]"), run.out);
      assertTrue(run.out.contains("\nbrowserPath\t"), run.out);
    }
  }

  @Test
  void settingsLoadFromDatThenResourceThenCommandLineAndBadLinesAreSkipped() throws Exception {
    File program = install();
    // The .dat holds a header line, a line without '=', and a fontSize that is not a number. The
    // expected output shows these are skipped: fontSize stays 12, and isJavaScript=yes gives
    // javaScript=true.
    Files.write(new File(program, "MM3-WebAssistant.dat").toPath(), ("MM3-WebAssistant Dat 3\r\nport=9001\r\n"
        + "this line is junk\r\nfontSize=oops\r\nstartPage=http://dat.example/\r\nisJavaScript=yes\r\n").getBytes());
    File resource = File.createTempFile("resource", ".txt");
    Files.write(resource.toPath(), "port=9002\nstartPage=http://resource.example/\n".getBytes());
    // Each later source overrides the earlier ones. Port is 9001 from the .dat, 9002 from the
    // resource and 9003 from the command line, and 9003 is printed. startPage from the resource
    // replaces the .dat's value.
    Run run = child("show", path(program), "resource=" + resource.getPath(), "port=9003");
    assertEquals(0, run.status, run.out);
    assertTrue(run.out.contains("port=9003 startPage=http://resource.example/ javaScript=true fontSize=12\n"), run.out);
  }

  @Test
  void baseDirectoryIsWhatStandsBeforeTheLastProgramFolderInAnyCase() throws Exception {
    File program = install();
    // The path holds the program folder name twice, the second time in upper case. Base is
    // everything before the last occurrence, so it still contains the first program folder and x.
    String base = program.getPath() + File.separator + "x" + File.separator;
    File inner = new File(base + Paths.programFolder.toUpperCase());
    inner.mkdirs();
    Run run = child("show", "path=" + inner.getPath() + File.separator);
    assertEquals(0, run.status, run.out);
    assertTrue(run.out.contains("base=" + base + "\n"), run.out);
  }

  @Test
  void jarInAFolderWithASpaceTakesThatFolderAsBase() throws Exception {
    File base = new File(Files.createTempDirectory("install").toFile(), "my dir");
    File jar = new File(base, Paths.programFolder + "MM3-WebAssistant.jar");
    jar.getParentFile().mkdirs();
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new JarEntry("text.dat"));
    // The jar carries only the text.dat resource; the classes still come from the class path
    // behind it.
    out.write(StartTest.class.getResourceAsStream("/text.dat").readAllBytes());
    out.close();
    // The jar goes first on the class path, so its text.dat is the one the class loader finds
    // first.
    Run run = childWith(jar.getPath() + File.pathSeparator + System.getProperty("java.class.path"), "show");
    assertEquals(0, run.status, run.out);
    assertTrue(run.out.contains("base=" + base.getPath() + File.separator + "\n"), run.out);
  }

  @Test
  void withoutProgramFolderText46ShowsAndClosingEnds130() throws Exception {
    // A path with no program folder anywhere in it.
    Run run = child("close", "path=" + File.separator + "nowhere" + File.separator);
    assertEquals(130, run.status, run.out);
    assertTrue(run.out.contains("WebAssistant cannot find its program folder."), run.out);
  }

  @Test
  void trialDialogExitAndWindowCloseEnd130() throws Exception {
    // Each job gets a fresh install, so the two runs share no .dat file.
    assertEquals(130, child("trial-exit", path(install())).status);
    assertEquals(130, child("trial-close", path(install())).status);
  }

  @Test
  void splashAdvancesAndTrialOkOpensLicenceDialogWhoseClosingSavesSettingsAndEnds130() throws Exception {
    File program = install();
    // port=9004 comes only from the command line, so finding it in the .dat proves closing the
    // licence dialog saved the settings.
    Run run = child("licence", path(program), "port=9004");
    assertEquals(130, run.status, run.out);
    assertTrue(run.out.contains("splash 19 at trial\nsplash 20 at licence\n"), run.out);
    String saved = new String(Files.readAllBytes(new File(program, "MM3-WebAssistant.dat").toPath()));
    assertTrue(saved.startsWith("MM3-WebAssistant Dat 3\r\n"), saved);
    assertTrue(saved.contains("\r\nport=9004\r\n"), saved);
  }

  @Test
  void busyProxyPortShowsText48AndClosingEnds130() throws Exception {
    // Port 0 picks a free port. Holding the socket open on loopback keeps that port busy for the
    // child.
    ServerSocket busy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    try {
      Run run = child("port", Integer.toString(busy.getLocalPort()));
      assertEquals(130, run.status, run.out);
      assertTrue(run.out.contains("Port " + busy.getLocalPort() + " is already in use."), run.out);
    }
    finally {
      busy.close();
    }
  }

  @Test
  void configParsesFlagsAndKeyValueArguments() {
    // The leading dash is dropped from -version, " x " is trimmed to x, and resource=/a=b splits
    // at the first '='. A key without a value reads as "", and getInt then falls back to the
    // default, here 7. An absent key reads as null.
    Config config = new Config(new String[] {"-version", "port=9000", "resource=/a=b", " x "});
    assertTrue(config.hasKey("version"));
    assertTrue(config.hasKey("x"));
    assertEquals("9000", config.get("port"));
    assertEquals(9000, config.getInt("port", 1));
    assertEquals("/a=b", config.get("resource"));
    assertEquals("", config.get("path"));
    assertEquals(7, config.getInt("version", 7));
    assertEquals(null, config.get("help"));
    config.parseAll("a=1&b=2", '&');
    assertEquals("2", config.get("b"));
  }

  @Test
  void settingsFileRoundTrip() throws Exception {
    // Values are saved to the .dat under the base directory and read into a fresh Settings, so
    // every field checked must survive the file format.
    Settings settings = ProgramFixture.start();
    settings.proxyPort = 9005;
    settings.useProxy = true;
    settings.proxyHost = "proxy.example";
    settings.httpPort = 3128;
    settings.localUrl = "http://start.example/";
    new SettingsStore(settings).saveFile();
    Settings loaded = new Settings();
    new SettingsStore(loaded).loadFile(Settings.baseDirectory + Paths.programFolder + "MM3-WebAssistant.dat", true);
    assertEquals(9005, loaded.proxyPort);
    assertTrue(loaded.useProxy);
    assertEquals("proxy.example", loaded.proxyHost);
    assertEquals(3128, loaded.httpPort);
    assertEquals("http://start.example/", loaded.localUrl);
  }

  // ---- child JVM ----

  static void close(final Window window) throws Exception {
    // Posts a WINDOW_CLOSING event on the event thread, as a click on the window's close box
    // would, and returns without waiting.
    SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
  }

  /** Job args[0]; the program's arguments follow (for "port": the busy port). */
  public static void main(String[] args) throws Exception {
    // Child side: args[0] is the job, and everything after it is passed on.
    String job = args[0];
    final String[] programArgs = Arrays.copyOfRange(args, 1, args.length);
    // The port job does not run the program's main. It calls Launcher's private isPortFree through
    // reflection and shows dialog text 48 itself.
    if (job.equals("port")) {
      Settings settings = ProgramFixture.start();
      settings.proxyPort = Integer.parseInt(programArgs[0]);
      Method free = Launcher.class.getDeclaredMethod("isPortFree", int.class);
      free.setAccessible(true);
      // The dialog is closed from another thread, because the code that shows it may not return
      // until the dialog is gone.
      new Thread(() -> {
        try {
          close(ProgramFixture.waitFor(JDialog.class, "MM3-WebAssistant Professional"));
        }
        catch (Exception e) {
        }
      }).start();
      // Launcher's step after the licence dialogs
      if (!((Boolean) free.invoke(null, settings.proxyPort)).booleanValue())
        new WebAssistantDialog((Frame) null, 48, new String[] {"", Integer.toString(settings.proxyPort)}, true);
      // Status 1 differs from the expected 130, so reaching this line fails the test.
      System.exit(1);
    }
    // A daemon thread, so the program's thread cannot keep the child JVM alive by itself.
    Thread program = new Thread(() -> de.mm3.WebAssistant.main(programArgs));
    program.setDaemon(true);
    program.start();
    if (job.equals("close"))
      close(ProgramFixture.waitFor(JDialog.class, "MM3-WebAssistant Professional"));
    else {
      // Both the trial dialog and the splash must be showing before any job acts.
      final TrialDialog trial = (TrialDialog) ProgramFixture.waitFor(TrialDialog.class, null);
      SplashWindow splash = (SplashWindow) ProgramFixture.waitFor(SplashWindow.class, null);
      Settings settings = Launcher.settings;
      if (job.equals("show")) {
        System.out.println("port=" + settings.proxyPort + " startPage=" + settings.localUrl + " javaScript="
            + settings.javaScript + " fontSize=" + Settings.fontSize);
        System.out.println("base=" + Settings.baseDirectory);
        // Exits with 0 before any dialog is answered, so only the loaded settings are reported.
        System.exit(0);
      }
      else if (job.equals("trial-exit"))
        SwingUtilities.invokeLater(() -> trial.exitButton.doClick());
      else if (job.equals("trial-close"))
        close(trial);
      else {
        // Splash progress is read when the trial dialog shows, and again once the licence dialog
        // has appeared after OK.
        System.out.println("splash " + splash.progress + " at trial");
        SwingUtilities.invokeLater(() -> trial.okButton.doClick());
        Window licence = ProgramFixture.waitFor(LicenseDialog.class, null);
        System.out.println("splash " + splash.progress + " at licence");
        close(licence);
      }
    }
    // Gives the program 30 seconds to exit on its own, well under the parent's 60-second limit.
    // Falling through to status 1 fails the test.
    Thread.sleep(30000);
    System.exit(1);
  }
}
