/*
 * Starts the application while a splash window counts progress. It loads settings, text, HTML and
 * image resources and stored configuration, then runs the license checks, proxy server, main
 * window, optional browser and update check, in that order. Most objects built here hang on the
 * shared Settings instance, which later stages read. startLocalServer sets up the SSL factories
 * and local secure server, and ServerCheckThread runs it on its own thread.
 */
package unnamed;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.Socket;
import java.net.URL;

import javax.swing.JFrame;

public class Launcher {
  static {
    // Runs when the class loads, so the language comes from the JVM's user.language before any
    // text is looked up.
    Settings.setLanguage(Settings.parseLanguage(System.getProperty("user.language")));
  }

  /**
   * Read by the static startLocalServer, so initialize must have run first or this is null.
   */
  public static Settings settings;

  public static final JFrame createFrame() {
    JFrame frame;
    (frame = new JFrame("MM3-WebAssistant Professional")).setIconImage(ImageResources.firstImage);
    return frame;
  }

  public final void initialize(Config configuration) {
    SplashWindow splash;
    (splash = new SplashWindow(32)).setVisible(true);
    splash.incrementProgress();
    settings = new Settings();
    splash.incrementProgress();
    try {
      String[][] resources = TextResources.loadResources(getClass().getResourceAsStream("/text.dat"));
      TextResources.Resources = resources;
      TextResources.AppState = settings;

      splash.incrementProgress();
      // The "path" and "resource" keys are removed once read, so loadEntries below sees only the
      // remaining entries.
      String basedir = configuration.get("path");
      configuration.remove("path");
      int index;
      // If the path lacks the program folder name (case ignored), the folder is taken from where
      // /text.dat was loaded. For a resource inside /x/app.jar the path is /x/app.jar!/text.dat.
      // Dropping the last ten characters gives /x/app.jar, and cutting after the last slash leaves
      // /x/.
      if ((index = basedir.toLowerCase().lastIndexOf(Paths.programFolder.toLowerCase())) == -1) {
        URL _url;
        if ((_url = getClass().getResource("/text.dat")) != null) {
          String value = _url.toString();
          if ("jar".equals(_url.getProtocol())) {
            value = _url.getPath();
            _url = new URL(value);
          }
          if ("file".equals(_url.getProtocol()))
            value = _url.toURI().getPath();
          // cut off the resource name and keep the enclosing directory
          basedir = value.substring(0, value.length() - 10);
          int pos;
          if ((pos = basedir.lastIndexOf('/')) > 0)
            basedir = basedir.substring(0, pos + 1);
          index = basedir.toLowerCase().lastIndexOf(Paths.programFolder.toLowerCase());
        }
        // Still not found: a dialog shows the separator and the path.
        if (index == -1) {
          String[] parts = {new String(new char[]{File.separatorChar}), basedir};
          new WebAssistantDialog((Frame) null, new String[]{TextResources.format(46, 0, parts), TextResources.format(46, 1, parts)});
        }
      }
      File changer = new File(basedir);
      Settings.baseDirectory = basedir.substring(0, index);

      splash.incrementProgress();
      settings.initialize();

      splash.incrementProgress();
      String param;
      char charval;
      // useSubfolder is on when basedir's enclosing folder is not a sibling named webassistant.
      // Example: /opt/webassistant/prog gives child and parent /opt/webassistant, so off;
      // /opt/tools/prog compares /opt/tools with /opt/webassistant, so on. Without the platform
      // separator, '/' is used.
      int slashpos = (param = changer.getCanonicalFile().toString()).lastIndexOf(charval = File.separatorChar);
      if (slashpos == -1) {
        charval = '/';
        slashpos = param.lastIndexOf('/');
      }
      File child = new File(param = param.substring(0, slashpos));
      param = new StringBuffer().append(param.substring(0, param.lastIndexOf(charval) + 1)).append("webassistant").toString();
      File parent = new File(param);
      settings.useSubfolder = !child.getCanonicalFile().toString().equals(parent.getCanonicalFile().toString());
      if (settings.useSubfolder && !parent.exists()) {
        try {
          // A probe that creates and removes the folder. A failed creation or an exception turns
          // useSubfolder off.
          if (parent.mkdirs()) {
            try {
              parent.delete();
            }
            catch (Exception exception) {
              // ignore exception
            }
          }
          else
            settings.useSubfolder = false;
        }
        catch (Exception exception) {
          settings.useSubfolder = false;
        }
      }

      splash.incrementProgress();
      param = configuration.get("resource");
      configuration.remove("resource");

      // The main data file is loaded first (flag true), then the optional resource file (flag
      // false), then the remaining startup entries.
      SettingsStore settingsLoader = new SettingsStore(settings);
      settingsLoader.loadFile(new StringBuffer().append(Settings.baseDirectory).append(Paths.programFolder).append("MM3-WebAssistant.dat").toString(), true);

      splash.incrementProgress();
      if (param != null)
        settingsLoader.loadFile(param, false);

      splash.incrementProgress();
      settingsLoader.loadEntries(configuration.entries());

      splash.incrementProgress();
      settings.htmlResources = new HtmlResources();

      splash.incrementProgress();
      splash.incrementProgress();
      new ImageResources();

      splash.incrementProgress();
    }
    catch (Exception exception) {
      // Any failure while loading resources or settings lands here and shows an English and a
      // German message.
      new LanguageDialog(130, new String[]{
        "HTML-Pages of the MM3-WebAssistant aren't available.\nPlease download the MM3-WebAssistant from the Internet.\n\nhttp://www.download.example/assistant\n",
        "Die Texte f\u00fcr den MM3-WebAssistant sind nicht mehr benutzbar.\nBitte laden Sie den MM3-WebAssistant erneut vom Internet (Download).\n\nhttp://www.download-de.example/assistant\n"
      });
    }

    try {
      // Asks the JVM not to cache resolved host addresses; an exception while setting these is
      // ignored.
      System.setProperty("sun.net.inetaddr.ttl", "0");
      System.setProperty("networkaddress.cache.ttl" ,"0");
    }catch (Exception exception) {
    }

    settings.taskRegistry = new TaskRegistry();

    splash.incrementProgress();
    LicenseManager license = new LicenseManager();
    settings.licenseManager = license;

    splash.incrementProgress();
    settings.linkQueue = new CacheManager(settings);

    splash.incrementProgress();
    MainFrame topframe;
    // The main frame is also stored as the static Settings listener before the history log is
    // built on it.
    Settings.listener = topframe = new MainFrame(settings);

    splash.incrementProgress();
    settings.historyLog = new HistoryLog(settings, topframe);

    splash.incrementProgress();
    topframe.buildComponents();

    splash.incrementProgress();
    topframe.refreshLater();

    splash.incrementProgress();
    if (settings.startAsIcon)
      topframe.setState(Frame.ICONIFIED);

    boolean installation_required = false;
    if (license.isNew()) {
      new TrialDialog(topframe);
    }

    splash.incrementProgress();
    if (license.isNotExpired()) {
      // Whether the state was 0 or 1 is taken before LicenseDialog runs; installation is needed
      // only if the dialog moved it off both.
      boolean wizard_required = LicenseManager.state == 0 || LicenseManager.state == 1;
      new LicenseDialog(topframe, settings);
      installation_required = wizard_required && LicenseManager.state != 0 && LicenseManager.state != 1;
    }

    splash.incrementProgress();
    // A port that already accepts local connections only brings a warning; the proxy is still
    // started.
    if (!isPortFree(settings.proxyPort))
      new WebAssistantDialog((Frame) null, 48, new String[]{"", Integer.toString(settings.proxyPort)}, true);

    splash.incrementProgress();
    new ProxyServer(settings).start();

    splash.incrementProgress();
    if (settings.sslServerEnabled || settings.httpsTransform)
      new ServerCheckThread(this, "").start();
    TextResources.print(TextResources.formatOne(49, Integer.toString(settings.proxyPort)));

    splash.incrementProgress();
    topframe.showWindow();
    splash.incrementProgress();
    topframe.updateBrowserWindow();

    splash.incrementProgress();
    // The language-specific installation page under the base directory takes priority over the
    // start page; with no local URL, about:blank opens.
    if (installation_required)
      openBrowser(new StringBuffer().append(Settings.baseDirectory).append("mm3tools/www.de/WebAssistant/").append(Settings.getLanguageCode()).append("/installationProfessional.html").toString());
    else if (settings.browserStart) {
      String value;
      if ((value = settings.localUrl) != null)
        openBrowser(value);
      else
        openBrowser("about:blank");
    }
    splash.incrementProgress();
    splash.close();

    settings.evaluationCheck = license.isActive();
    // Update checks are forced on for every license state but 4; otherwise the stored setting
    // decides.
    if (LicenseManager.state != 4)
      settings.checkUpdates = true;
    if (settings.checkUpdates)
      new UpdateChecker(settings, topframe).start();
  }

  /**
   * Builds the SSL factories only on the first call and shares the socket factory with
   * SslConnection and TunnelConnection. Returns unless the SSL server is enabled and not yet
   * running. A busy port or failed start turns sslServerEnabled off and shows a dialog; a failure
   * in factory setup also turns off httpsTransform and useHttpsProxy.
   */
  public static void startLocalServer(Window frame) {
    try {
      if (SslFactories.socketFactory == null) {
        new SslFactories();

        SslConnection.sslFactory = SslFactories.socketFactory;
        TunnelConnection.sslFactory = SslFactories.socketFactory;
      }
      if (!settings.sslServerEnabled || settings.secureServer != null)
        return;

      if (isPortFree(settings.sslServerPort)) {
        try {
          settings.secureServer = new SecureServer(SslFactories.serverSocketFactory, settings.sslServerPort);
          settings.secureServer.start();
          TextResources.print(new StringBuffer().append(TextResources.lookupDefault(51)).append(settings.sslServerPort).toString());
        }
        catch (Exception exception) {
          settings.sslServerEnabled = false;
          // A partly started server is shut down and cleared, so the check above no longer counts
          // it as running.
          if (settings.secureServer != null) {
            settings.secureServer.shutdown();
            settings.secureServer = null;
          }
          new WebAssistantDialog(frame, 52, new String[]{exception.getMessage() != null ? new StringBuffer().append("(").append(exception.getMessage()).append(")").toString() : ""}, false);
        }
      }
      else {
        settings.sslServerEnabled = false;
        new WebAssistantDialog(frame, 53, new String[]{new StringBuffer().append("").append(settings.sslServerPort).toString()}, false);
      }
    }
    catch (Exception exception) {
      new WebAssistantDialog(frame, 52, new String[]{exception.getMessage() != null ? new StringBuffer().append("(").append(exception.getMessage()).append(")").toString() : ""}, false);
      settings.sslServerEnabled = false;
      settings.httpsTransform = false;
      settings.useHttpsProxy = false;
    }
  }

  private static boolean isPortFree(int port) {
    Socket socket = null;
    try {
      if ((socket = new Socket("127.0.0.1", port)) != null) {
        try {
          socket.close();
        }
        catch (Exception exception) {
          // ignore exception
        }
        return false;
      }
    }
    catch (Exception exception) {
      // ignore exception
    }
    return true;
  }

  public static void openBrowser(String url) {
    BrowserLauncher.openBrowser(Settings.browserPath, url);
  }
}
