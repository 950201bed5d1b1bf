/*
 * Exercises the settings dialog on the Swing event thread and the settings file through
 * SettingsStore. Each dialog test starts the program, lays out and shows the main window, and
 * opens the dialog on a tab. It then changes controls and clicks one button inside an edt call,
 * and checks Settings and the frame once that call returns. The file tests load VALUES into
 * Settings through Config, save them, and check each line. They then reload the file into a fresh
 * Settings and save again to show it comes out identical. Static fields such as fontSize and
 * browserPath are reset, because they are shared across Settings instances.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The settings dialog and the settings file behind the licence check: the dialog shows the current
 * values, Apply puts them into Settings and the running parts, Cancel leaves them, Save writes
 * MM3-WebAssistant.dat; the file reads back the same values, and the command line overrides it.
 */
public class SettingsTest {

  /** One non-default value for each key that has a label to write. */
  static final String[] VALUES = {"isOnline=yes", "isRelaod=no", "isDisplayProtocol=yes", "isDisplayStatistic=yes",
      "isProtocolBrowser=no", "isProtocolFrett=no", "isProtocolErr=no", "ls=applet", "isJavaScript=yes", "fontSize=14",
      "isIESearchWindow=yes", "IESearchWindowURL=http://search.test/", "isBrowseServerFrame=yes", "port=18081",
      "isStartAsIcon=yes", "toolTipInitialDelay=751", "toolTipDismissDelay=300001", "toolTipReshowsDelay=752",
      "isProxyHttp=yes", "proxyHttpHost=proxy.test", "proxyHttpPort=3128", "httpVersion=HTTP/1.0", "referer=inDomain",
      "userAgent=yes", "isUserAgentAdd=no", "userAgentManual=Agent X", "isCookToServer=no", "isCookFromServer=no",
      "isProxyHttps=yes", "proxyHttpsHost=tls.test", "proxyHttpsPort=8443", "isHttpsTransform=no",
      "isHttpsSSLServer=no", "httpsSSLServerPort=8889", "isProxyFtp=yes", "proxyFtpHost=ftp.test", "proxyFtpPort=2121",
      "ftpPassword=manual", "ftpPasswordManual=me@test", "localLink=online", "localLinkMark=manual",
      "localLinkManual=color:red;", "changeTextMark=manual", "changeTextManual=color:blue;", "frettMax=3",
      "frettDepth=4", "frettFollow=all", "isFrettLinkAll=yes", "isFrettLinkImg=yes", "isFrettLinkPdf=yes",
      "isFrettLinkZip=yes", "isMirrorProtocol=no", "mirrorFileName=individuel", "cacheActiv=.;_/tmp/a;;b/;_",
      "cacheDeactiv=/tmp/c/;_", "isStore=no", "isZip=yes", "isFilter=yes", "isSession=no", "filter=emptyPage",
      "filterDomain=ads.test;_", "filterSubDomain=sub.test;_", "filterDir=banner;_", "filterFile=x.gif;_",
      "isAutoUpdate=no", "autoUpdate=month", "noFound=dir", "isFileProtocolWWW=yes", "isFileProtocolLocal=yes",
      "isFileProtocolErr=yes", "access=public", "accessIpFrom=10.0.0.1", "accessIpTo=10.0.0.9",
      "browserPath=/usr/bin/browser", "isBrowserStart=no", "startPage=http://start.test/", "x=7", "y=8", "w=640",
      "h=480"};

  Settings settings;
  MainFrame frame;

  static String dat() {
    // Path of the settings file that saveFile writes and loadFile reads.
    return Settings.baseDirectory + Paths.programFolder + "MM3-WebAssistant.dat";
  }

  static String read() throws Exception {
    return new String(Files.readAllBytes(new File(dat()).toPath()), "ISO-8859-1");
  }

  static void edt(Runnable task) throws Exception {
    SwingUtilities.invokeAndWait(task);
    // The empty second task runs only after every event the first task queued, so work a click
    // posts for later is done before the test asserts.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }

  /** The program as Launcher joins it, its window shown; the HTTPS server options off unless a test turns them on. */
  void start() throws Exception {
    settings = ProgramFixture.start();
    settings.sslServerEnabled = false;
    settings.httpsTransform = false;
    frame = Settings.listener;
    edt(new Runnable() {
      public void run() {
        MainFrame.rebuildLayout(frame);
        frame.showWindow();
      }
    });
  }

  SettingsDialog open(final int tab) throws Exception {
    edt(new Runnable() {
      public void run() {
        frame.openSettings(tab);
      }
    });
    // Read after the event thread is done; this field is null again once the dialog closes.
    return frame.settingsDialog;
  }

  @Test
  void dialogShowsTheCurrentValuesAndCancelLeavesThem() throws Exception {
    start();
    // These values are set before opening, so the dialog must show them.
    settings.proxyPort = 18081;
    settings.proxyHost = "proxy.test";
    settings.localLinkMode = 2;
    settings.allowAll = true;
    final SettingsDialog dialog = open(7);
    assertEquals(7, dialog.tabs.getSelectedIndex());
    assertEquals("18081", dialog.portField.getText());
    assertEquals("proxy.test", dialog.proxyHostField.getText());
    assertTrue(dialog.cursorRadios[2].isSelected());
    assertTrue(dialog.allTypesCheck.isSelected());
    // With allowAll set, the three checks are disabled.
    assertFalse(dialog.checkB.isEnabled() || dialog.checkC.isEnabled() || dialog.checkD.isEnabled());

    edt(new Runnable() {
      public void run() {
        dialog.portField.setText("18082");
        dialog.cursorRadios[0].setSelected(true);
        dialog.cancelButton.doClick();
      }
    });
    assertEquals(18081, settings.proxyPort);
    assertEquals(2, settings.localLinkMode);
    // Cancel clears the frame's reference and disposes the dialog.
    assertNull(frame.settingsDialog);
    assertFalse(dialog.isDisplayable());
  }

  @Test
  void marksTabAppliedReachesTheMarkupAndSaveWritesTheFile() throws Exception {
    start();
    final SettingsDialog dialog = open(5);
    edt(new Runnable() {
      public void run() {
        // doClick fires the radio's action listeners, which setSelected alone would not.
        dialog.cursorRadios[2].doClick();
        dialog.cursorStyleRadios[1].setSelected(true);
        dialog.styleValueField.setText("color:red;");
        dialog.tableStyleRadios[1].setSelected(true);
        dialog.tableStyleField.setText("color:blue;");
        dialog.applyButton.doClick();
      }
    });
    assertTrue(settings.markLocalLinks);
    assertEquals("color:red;", settings.activeLocalLinkStyle);
    assertEquals("<span style=\"color:blue;\">", settings.spanTag);
    // Apply also stores the window's current bounds in Settings.
    assertEquals(frame.getBounds(), new Rectangle(settings.windowX, settings.windowY, settings.windowWidth, settings.windowHeight));
    // Apply leaves the dialog open, unlike Cancel and wizardButton.
    assertTrue(dialog.isVisible());

    edt(new Runnable() {
      public void run() {
        dialog.wizardButton.doClick();
      }
    });
    String file = read();
    // A header line first, then CRLF-terminated key=value lines, in the order the assertions below
    // expect.
    assertTrue(file.startsWith("MM3-WebAssistant Dat 3\r\n"));
    assertTrue(file.contains("localLink=online\r\nlocalLinkMark=manual\r\nlocalLinkManual=color:red;\r\n"), file);
    assertTrue(file.contains("changeTextMark=manual\r\nchangeTextManual=color:blue;\r\n"), file);
    assertNull(frame.settingsDialog);
  }

  @Test
  void applyRelabelsBothWindowsInTheChosenLanguageAndCreatesSwitchedOnHistoryLogs() throws Exception {
    start();
    final SettingsDialog dialog = open(11);
    String english = dialog.getTitle();
    // finally restores language 0 and closes the dialog, so later tests see the English texts.
    try {
      edt(new Runnable() {
        public void run() {
          dialog.modeRadios[1].setSelected(true);
          dialog.historyWWWCheck.setSelected(true);
          dialog.applyButton.doClick();
        }
      });
      assertEquals(1, Settings.language);
      assertNotEquals(english, dialog.getTitle());
      assertEquals(TextResources.lookupDefault(117), dialog.getTitle());
      assertEquals(TextResources.lookupDefault(104), frame.openButton.getToolTipText());
      assertTrue(settings.logWww);
      // Switching a history log on creates its file right away.
      assertTrue(new File(Settings.baseDirectory + Paths.logFolder + "HistoryWWW").isFile());
    }
    finally {
      Settings.setLanguage(0);
      edt(new Runnable() {
        public void run() {
          dialog.cancelButton.doClick();
        }
      });
    }
  }

  @Test
  void applyWithANewPortRestartsTheLocalSslServerThere() throws Exception {
    start();
    settings.sslServerEnabled = true;
    int old = settings.sslServerPort = ProgramFixture.freePort();
    // The server has to be running on the old port first, so the test can show it moved.
    Launcher.startLocalServer(null);
    assertTrue(ProgramFixture.accepts(old));

    final int port = ProgramFixture.freePort();
    final SettingsDialog dialog = open(3);
    edt(new Runnable() {
      public void run() {
        dialog.tunnelPortField.setText(Integer.toString(port));
        // shows the wait dialog until the server runs
        dialog.okButton.doClick();
      }
    });
    assertEquals(port, settings.sslServerPort);
    assertFalse(ProgramFixture.accepts(old));
    assertTrue(ProgramFixture.accepts(port));
    // Shut down so that the new port is free for later tests.
    settings.secureServer.shutdown();
  }

  @Test
  void settingsFileWrittenAndReadBackGivesTheSameValues() throws Exception {
    settings = ProgramFixture.start();
    Config options = new Config();
    for (int i = 0; i < VALUES.length; i++)
      options.parseLine(VALUES[i], '=');
    new SettingsStore(settings).loadEntries(options.entries());
    new SettingsStore(settings).saveFile();
    String written = read();
    for (int i = 0; i < VALUES.length; i++)
      assertTrue(written.contains(VALUES[i] + "\r\n"), VALUES[i]);
    // 1000 is not one of the reload times the file can name, so saving again leaves the text
    // unchanged.
    settings.cacheTimeLimit = 1000;
    new SettingsStore(settings).saveFile();
    assertEquals(written, read(), "a reload time outside the option list");

    // Reset because loadEntries set these statics, which a new Settings would otherwise inherit.
    Settings.fontSize = 12;
    Settings.browserPath = null;
    Settings next = new Settings();
    next.initialize();
    new SettingsStore(next).loadFile(dat(), true);
    assertEquals(18081, next.proxyPort);
    // The cacheActiv entry gives '/tmp/a;b/' as the second cache folder, its doubled ';' read as
    // one.
    assertEquals("/tmp/a;b/", next.hostList[1]);
    new SettingsStore(next).saveFile();
    assertEquals(written, read());
    // Reset again, so the values loaded here do not leak into other tests.
    Settings.fontSize = 12;
    Settings.browserPath = null;
  }

  @Test
  void commandLineOptionOverridesTheFile() throws Exception {
    settings = ProgramFixture.start();
    Files.write(new File(dat()).toPath(), "MM3-WebAssistant Dat 3\r\nport=18081\r\nisOnline=no\r\nproxyHttpHost=proxy.test\r\n".getBytes("ISO-8859-1"));
    // The command line sets port 18082 and isOnline yes; the leading '-' still applies that
    // option.
    Config options = new Config(new String[] {"port=18082", "-isOnline=yes"});
    options.remove("path");
    SettingsStore store = new SettingsStore(settings);
    // The file is loaded first and the entries second, so the command-line values replace those
    // from the file.
    store.loadFile(dat(), true);
    store.loadEntries(options.entries());
    assertEquals(18082, settings.proxyPort);
    assertTrue(settings.online);
    // A key that only the file sets keeps the file's value.
    assertEquals("proxy.test", settings.proxyHost);
  }
}
