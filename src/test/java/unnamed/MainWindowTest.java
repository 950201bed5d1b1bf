/*
 * Drives the main window the way a user does, on the Swing event thread, and checks the effects on
 * the shared Settings, the proxy and the panes. Each test builds a fresh program through
 * ProgramFixture.start and takes the window from Settings.listener. Proxy traffic goes to one
 * local origin server that counts its hits. Window closing is tested in a child JVM that runs this
 * class's main and prints whether the proxy and SSL ports accept connections before and after
 * exit.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.ProgramFixture.click;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.DebugGraphics;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The main window behind the licence check: its controls and the settings and parts they drive,
 * the log panes, the status panel, the head window, and closing the window (in a child JVM, since
 * it ends in System.exit).
 */
public class MainWindowTest {

  /**
   * Body of every origin response; its length is the byte count the status-panel test waits to see
   * queued in TaskRegistry.totalSize.
   */
  static final byte[] PAGE = new byte[6000];
  /**
   * The origin server's port, and the number of requests it has answered, which the handler raises
   * on each call.
   */
  static int origin, hits;
  Settings settings;
  MainFrame frame;

  @BeforeAll
  static void startOrigin() throws Exception {
    // One origin for the whole class; tests compare hits before and after a request instead of
    // resetting it.
    origin = ProgramFixture.origin(HttpServer.create(), new HttpHandler() {
      public void handle(HttpExchange x) throws java.io.IOException {
        hits++;
        ProgramFixture.respond(x, 200, "text/plain", PAGE);
      }
    });
  }

  /** The program as Launcher joins it, with the main window laid out. */
  void start() throws Exception {
    settings = ProgramFixture.start();
    frame = Settings.listener;
    // The layout is rebuilt on the event thread before any control is clicked, so that the
    // controls sit in the content pane.
    edt(new Runnable() {
      public void run() {
        MainFrame.rebuildLayout(frame);
      }
    });
  }

  /**
   * invokeAndWait blocks until the task has run, so assertions after it see its effects.
   */
  static void edt(Runnable task) throws Exception {
    SwingUtilities.invokeAndWait(task);
  }

  /**
   * One browser request through a ProxyConnection, what ProxyServer starts per socket in state 4 (in
   * other states its subclass EvaluationConnection redirects network pages, which the status panel
   * does not count).
   */
  String get(String path) throws Exception {
    // A throwaway listener accepts exactly one socket, whose server side goes to the
    // ProxyConnection; it is closed at once because no further connection is needed.
    ServerSocket listener = new ServerSocket(0);
    Socket browser = new Socket("127.0.0.1", listener.getLocalPort());
    new ProxyConnection(listener.accept(), settings).start();
    listener.close();
    // Absolute-form URL as a browser sends to a proxy; HTTP/1.0 lets the connection end after the
    // response, which ends the read loop below.
    browser.getOutputStream().write(("GET http://127.0.0.1:" + origin + path + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
    // A stalled proxy fails the test after 10 seconds instead of hanging it.
    browser.setSoTimeout(10000);
    InputStream in = browser.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) > 0)
      out.write(buffer, 0, n);
    browser.close();
    return out.toString("ISO-8859-1");
  }

  @Test
  void onOffSwitchDecidesWhetherTheProxyFetchesFromTheNetwork() throws Exception {
    start();
    // While offline, the network-related combos start disabled.
    assertFalse(frame.htmlReloadCombo.isEnabled());
    int before = hits;
    get("/offline.txt");
    // Offline, the request never reaches the origin, so the hit count is unchanged.
    assertEquals(before, hits);

    click(frame.enableToggle);
    assertTrue(settings.online);
    assertTrue(frame.htmlReloadCombo.isEnabled() && frame.prefetchMaxCombo.isEnabled() && frame.resetButton.isEnabled());
    get("/online.txt");
    // Once online, the same kind of request makes exactly one origin hit.
    assertEquals(before + 1, hits);
  }

  @Test
  void toolbarControlsStoreTheirSettings() throws Exception {
    start();
    click(frame.enableToggle);
    edt(new Runnable() {
      public void run() {
        frame.htmlReloadCombo.setSelectedIndex(6);
        frame.otherReloadCombo.setSelectedIndex(3);
        frame.prefetchMaxCombo.setSelectedIndex(2);
        frame.prefetchDepthBox.setSelectedIndex(4);
      }
    });
    // The expected values are what the selected indices map to in each combo's model; for example,
    // 3600000 ms is one hour.
    assertEquals(3600000L, settings.cacheTimeLimit);
    assertEquals(300000L, settings.maxCacheAge);
    assertEquals(300000L, settings.timeout);
    assertEquals(3, settings.prefetchMax);
    assertEquals(4, settings.recursionDepth);

    // Each toggle is clicked once, and the assertions give the state after that single click.
    click(frame.honourReloadToggle);
    click(frame.filterToggle);
    click(frame.sessionIdToggle);
    assertFalse(settings.honourReload);
    assertTrue(settings.options.filterEnabled);
    assertFalse(settings.options.sessionCleanup);

    click(frame.openButton);
    assertTrue(frame.settingsDialog.isVisible());
    edt(new Runnable() {
      public void run() {
        frame.settingsDialog.cancelButton.doClick();
        ((OptionListModel) frame.htmlReloadCombo.getModel()).setItems(new OptionItem[0]);
      }
    });
    // Emptying the model leaves no selection, so getSelectedItem is null and nothing throws.
    assertNull(frame.htmlReloadCombo.getSelectedItem());
  }

  @Test
  void storedWindowSizeOutlastsTheQueuedLayoutWithLoggingOn() throws Exception {
    // start() is bypassed here because the layout must stay queued, as in Launcher, rather than be
    // rebuilt first.
    settings = ProgramFixture.start();
    frame = Settings.listener;
    settings.logEnabled = true;
    settings.windowWidth = 602;
    settings.windowHeight = 425;
    // as Launcher: the layout is queued, then the window shown before the queued rebuild runs
    edt(new Runnable() {
      public void run() {
        frame.refreshLater();
        frame.showWindow();
      }
    });
    // This empty task runs only after the rebuild that refreshLater queued earlier, so the size is
    // checked after that rebuild.
    edt(new Runnable() {
      public void run() {
      }
    });
    assertEquals(new java.awt.Dimension(602, 425), frame.getSize());
  }

  @Test
  void logSwitchShowsThreePanesThatShowHideAndClear() throws Exception {
    start();
    // Text appended while logging is off is dropped, so the in-log later holds only "in".
    frame.appendInLog("dropped\n");
    click(frame.logToggle);
    assertTrue(settings.logEnabled);
    assertTrue(SwingUtilities.isDescendingFrom(frame.errLogScroll, frame.getContentPane()));

    frame.appendInLog("in\n");
    frame.appendOutLog("out\n");
    frame.appendErrLog("err\n");
    assertEquals("in\n", frame.inLogArea.getText());
    assertEquals("out\n", frame.outLogArea.getText());
    assertEquals("err\n", frame.errLogArea.getText());

    // Hiding the in-pane also stops appends to it: "hidden" never reaches the area.
    click(frame.showInPanel);
    assertFalse(settings.showInLog);
    assertFalse(SwingUtilities.isDescendingFrom(frame.inLogScroll, frame.getContentPane()));
    frame.appendInLog("hidden\n");
    assertEquals("in\n", frame.inLogArea.getText());

    click(frame.clearButton);
    assertEquals("", frame.outLogArea.getText() + frame.errLogArea.getText() + frame.inLogArea.getText());
  }

  /**
   * Snapshot of TaskRegistry.totalSize, taken on the event thread just before the paint, so
   * assertions use the same value the panel drew.
   */
  int queued;

  /** The lines the status panel draws after the given number of 5-second ticks. */
  String paintStatus(final int ticks) throws Exception {
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    edt(new Runnable() {
      public void run() {
        // DebugGraphics with LOG_OPTION writes each drawing call, drawString text quoted, to the
        // log; that is why tests look for quoted strings.
        DebugGraphics.setLogStream(new PrintStream(log));
        DebugGraphics graphics = new DebugGraphics(new java.awt.image.BufferedImage(200, 50, 1).getGraphics());
        graphics.setDebugOptions(DebugGraphics.LOG_OPTION);
        queued = TaskRegistry.totalSize;
        // Setting the tick count fakes elapsed 5-second ticks without waiting.
        frame.speedPanel.tickCount = ticks;
        frame.speedPanel.paint(graphics);
      }
    });
    return log.toString();
  }

  @Test
  void statusPanelShowsBytesPerSecondRollsOverAfterTwoMinutesAndResets() throws Exception {
    start();
    click(frame.bottomToggle);
    assertTrue(SwingUtilities.isDescendingFrom(frame.speedPanel, frame.getContentPane()));
    click(frame.enableToggle);
    click(frame.resetButton);
    get("/counted.txt");
    // Polls up to 100 × 50 ms = 5 seconds for the proxied page's bytes to reach the registry.
    for (int i = 0; i < 100 && TaskRegistry.totalSize < PAGE.length; i++)
      Thread.sleep(50);
    // Two ticks are 10 seconds, so the rate is queued/10; with 6000 bytes queued it reads "600
    // Bytes/s".
    assertTrue(paintStatus(2).contains("\"" + queued / 10 + " Bytes/s\""));
    assertTrue(queued >= PAGE.length);
    // still rolled into the total when the panel was hidden as the 24th tick passed
    paintStatus(30);
    assertEquals(queued, frame.speedPanel.totalBytes);
    assertEquals(1, frame.speedPanel.tickCount);
    long total = frame.speedPanel.totalBytes;
    // The total shown is (total + queued)/1024, truncated; for example, 12000 bytes show "11 K
    // Byte".
    assertTrue(paintStatus(2).contains("\"" + (total + queued) / 1024 + " K Byte\""));

    click(frame.resetButton);
    assertEquals(1, frame.speedPanel.tickCount);
  }

  @Test
  void headWindowFollowsItsSettingShowsRequestsAndClosingItClearsTheSetting() throws Exception {
    start();
    // The head window is opened only with both debugging and online set.
    settings.debugEnabled = true;
    settings.online = true;
    edt(new Runnable() {
      public void run() {
        frame.updateBrowserWindow();
      }
    });
    assertEquals("Browser Server Head", frame.browserFrame.getTitle());
    get("/head.txt");
    assertTrue(frame.browserText.getText().contains("/head.txt"));

    final javax.swing.JFrame head = frame.browserFrame;
    edt(new Runnable() {
      public void run() {
        // A WINDOW_CLOSING event, as from the title bar, must clear the setting, drop the field
        // and dispose the window.
        head.dispatchEvent(new WindowEvent(head, WindowEvent.WINDOW_CLOSING));
      }
    });
    assertFalse(settings.debugEnabled);
    assertNull(frame.browserFrame);
    assertFalse(head.isDisplayable());
  }

  /** Child JVM: proxy and SSL server running, then the main window's close button. */
  public static void main(String[] args) throws Exception {
    // Child-JVM entry point: starts the proxy and SSL server on free ports and prints "running
    // true true" once both accept.
    final Settings settings = ProgramFixture.start();
    settings.proxyPort = ProgramFixture.freePort();
    settings.sslServerPort = ProgramFixture.freePort();
    new ProxyServer(settings).start();
    Launcher.startLocalServer(null);
    System.out.println("running " + ProgramFixture.accepts(settings.proxyPort) + " " + ProgramFixture.accepts(settings.sslServerPort));
    // The hook runs during System.exit and prints "at exit false false" when both listeners are
    // closed by then.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          // a closed listening socket stops taking connections once its accept call has returned
          Thread.sleep(300);
        }
        catch (InterruptedException e) {}
        System.out.println("at exit " + ProgramFixture.accepts(settings.proxyPort) + " " + ProgramFixture.accepts(settings.sslServerPort));
      }
    });
    final MainFrame frame = Settings.listener;
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.showWindow();
        // Closing the main window ends the JVM, so main never returns normally.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      }
    });
  }

  @Test
  void closingTheMainWindowShutsProxyAndSslServerAndEnds130() throws Exception {
    File log = File.createTempFile("close", ".out");
    // The same class runs in a new JVM with this classpath; its stdout and stderr go to a
    // temporary file.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), MainWindowTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
    // A child that has not ended within 60 seconds is killed, so the test cannot hang.
    if (!process.waitFor(60, TimeUnit.SECONDS))
      process.destroyForcibly().waitFor();
    String out = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
    log.delete();
    // The test expects exit code 130, and the child's output serves as the failure message.
    assertEquals(130, process.exitValue(), out);
    assertTrue(out.contains("running true true"), out);
    assertTrue(out.contains("at exit false false"), out);
  }
}
