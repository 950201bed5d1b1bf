/*
 * Tests the update feature against a separate JVM that runs stubs/UpdateServer.java, which serves
 * update.xml and a zip from a temp folder and logs one line per request. A daemon thread collects
 * those lines into requests. Every program request goes through its upstream HTTP proxy setting,
 * pointed at that server, so the URLs requested can be checked even though they name another host.
 * Tests drive the settings dialog's update tab and poll its status label, call WebAssistantUpdater
 * directly for download and extraction, and run UpdateChecker against prepared record files.
 * Shared static state is reset after each test by restoring the proxy and closing the dialog.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Update check, download and install from the settings dialog's update tab, and the automatic check,
 * against the stand-in update server (stubs/UpdateServer.java, run as a child process) reached
 * through the program's upstream HTTP proxy setting.
 */
public class UpdateTest {

  static Settings settings;
  static Process server;
  /**
   * Folder the server serves update.xml and the zip from; serve rewrites both.
   */
  static File served;
  static int port;
  /**
   * Request log lines from the server; access is synchronized on the list itself.
   */
  static final List requests = new ArrayList();

  @BeforeAll
  static void startServer() throws Exception {
    settings = ProgramFixture.start();
    served = Files.createTempDirectory("update-served").toFile();
    port = ProgramFixture.freePort();
    // The server runs as a single source file launched directly by the java tool, with the served
    // folder and port as arguments.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                                served.getPath(), Integer.toString(port)).redirectErrorStream(true).start();
    final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // Reading the first line blocks until the server announces it listens, so no test request can
    // come before that.
    String first = out.readLine();
    assertTrue(first != null && first.startsWith("UpdateServer listening"), "stand-in did not start: " + first);
    // Keeps draining the server's output; each line after the first logs one request.
    Thread reader = new Thread() {
      public void run() {
        try {
          String line;
          while ((line = out.readLine()) != null)
            synchronized (requests) { requests.add(line); }
        }
        catch (Exception e) {}
      }
    };
    reader.setDaemon(true);
    reader.start();
    proxy(port);
  }

  @AfterAll
  static void stopServer() {
    if (server != null)
      server.destroy();
  }

  @AfterEach
  void closeDialog() throws Exception {
    // Restores the server's port, since one test points the proxy at a port where nothing listens.
    proxy(port);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        if (Settings.listener.settingsDialog != null)
          SettingsDialog.closeDialog(Settings.listener.settingsDialog);
      }
    });
  }

  /** The upstream proxy as the command line or the .dat file sets it. */
  static void proxy(int proxyPort) {
    // The entries go through the same loading path that command-line and .dat settings use.
    new SettingsStore(settings).loadEntries(new Config(new String[] {
      "isProxyHttp=yes", "proxyHttpHost=127.0.0.1", "proxyHttpPort=" + proxyPort }).entries());
  }

  static void serve(String date, String[] names) throws Exception {
    // Only the update date changes between tests: 2003.06.04 is reported as an update, and
    // 2002.12.20 is reported as none.
    Files.write(new File(served, "update.xml").toPath(),
                ("<?xml version=\"1.0\"?>\n<webassistant>\n  <update date=\"" + date + "\"/>\n</webassistant>\n").getBytes());
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "MM3-WebAssistant.zip")));
    for (int i = 0; i < names.length; i++) {
      zip.putNextEntry(new ZipEntry(names[i]));
      if (names[i].endsWith(".jar")) {
        // A .jar entry receives a whole zip written into it. finish rather than close leaves the
        // outer stream open for further entries.
        ZipOutputStream jar = new ZipOutputStream(zip);
        jar.putNextEntry(new ZipEntry("marker.txt"));
        jar.write("new program".getBytes());
        jar.finish();
      }
      else if (names[i].endsWith(".bin")) {
        // A fixed seed makes the data the same on every run. Its size lets the download test see
        // more than one progress count.
        byte[] data = new byte[100000];
        new java.util.Random(1).nextBytes(data);
        zip.write(data);
      }
      else if (!names[i].endsWith("/"))
        zip.write(("content of " + names[i]).getBytes());
    }
    zip.close();
  }

  static File servedZip() {
    return new File(served, "MM3-WebAssistant.zip");
  }

  static File baseFile(String path) {
    return new File(Settings.baseDirectory + path);
  }

  static String status(SettingsDialog dialog) {
    return SettingsDialog.statusLabelOf(dialog).getText();
  }

  /**
   * Clicks Check on the update tab and waits for its result. The licence box that a newer update
   * brings up in state 0 is closed once the checking thread waits in its modal loop: a box closed
   * before that loop has begun leaves the loop waiting.
   */
  static boolean check(SettingsDialog dialog) throws Exception {
    // Text 303 shows while checking. The loop ends once the status is neither empty nor that text
    // and the progress maximum is back at 0.
    final String checking = TextResources.lookupDefault(303);
    // Clearing the status first stops an earlier check's result from ending the wait at once.
    SettingsDialog.statusLabelOf(dialog).setText("");
    dialog.supportButton.doClick();
    boolean box = false;
    long end = System.currentTimeMillis() + 20000;
    while (status(dialog).length() == 0 || status(dialog).equals(checking) || dialog.progressPanel.maximum != 0) {
      assertTrue(System.currentTimeMillis() < end, "check did not finish: " + status(dialog));
      if (inModalLoop()) {
        final Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
          // A showing JDialog whose content pane starts with a JOptionPane is a message box, not
          // the settings dialog itself.
          if (windows[i] instanceof JDialog && windows[i].isShowing()
              && ((JDialog) windows[i]).getContentPane().getComponent(0) instanceof JOptionPane) {
            box = true;
            final Window w = windows[i];
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { w.dispose(); } });
          }
        }
      }
      Thread.sleep(50);
    }
    // True when at least one message box was closed during this check.
    return box;
  }

  /** Whether the update check's thread waits inside a modal dialog's show(). */
  static boolean inModalLoop() {
    java.util.Iterator threads = Thread.getAllStackTraces().entrySet().iterator();
    while (threads.hasNext()) {
      java.util.Map.Entry entry = (java.util.Map.Entry) threads.next();
      // Only a waiting DateCheckThread with java.awt.Dialog.show on its stack counts as waiting in
      // the modal loop.
      if (entry.getKey() instanceof DateCheckThread && ((Thread) entry.getKey()).getState() == Thread.State.WAITING) {
        StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
        for (int i = 0; i < stack.length; i++)
          if ("java.awt.Dialog".equals(stack[i].getClassName()) && "show".equals(stack[i].getMethodName()))
            return true;
      }
    }
    return false;
  }

  static void waitFor(SettingsDialog dialog, String text) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!status(dialog).equals(text)) {
      assertTrue(System.currentTimeMillis() < end, "status stays " + status(dialog));
      Thread.sleep(50);
    }
    // An empty invokeAndWait lets events already queued on the event thread run before the test
    // goes on.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
  }

  /** The stand-in's log line of the request with that index. */
  static String request(int index) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    // Waits up to 5 seconds and returns "" for a missing line, so the assertion fails instead of
    // throwing.
    while (requests.size() <= index && System.currentTimeMillis() < end)
      Thread.sleep(20);
    synchronized (requests) { return requests.size() > index ? (String) requests.get(index) : ""; }
  }

  static String html(String text) {
    // For example, "a\nb" becomes "<html>a<br>b<br>".
    return "<html>" + text.replace("\n", "<br>") + "<br>";
  }

  @Test
  void checkReportsNewerUpdateWithItsSize() throws Exception {
    serve("2003.06.04", new String[] { "vendor/www.de/WebAssistant/en/news.html" });
    SettingsDialog dialog = Settings.listener.openSettings(13);
    // Index of this check's first log line. A check sends a GET for update.xml, then a HEAD for
    // the zip.
    int before = requests.size();
    assertTrue(check(dialog), "no licence box for an update the evaluation licence does not cover");
    // The status carries the zip's size in bytes in parentheses, the value the HEAD request
    // returns.
    assertTrue(status(dialog).contains("2003/232") && status(dialog).contains("(" + servedZip().length() + ")"), status(dialog));
    assertTrue(dialog.startButton.isEnabled());
    assertTrue(request(before).startsWith("GET http://www.exampletools.example/WebAssistant/professional/update/update.xml "));
    assertTrue(request(before + 1).startsWith("HEAD http://www.exampletools.example/WebAssistant/professional/update/MM3-WebAssistant.zip "));
  }

  @Test
  void checkReportsNoneForAnOlderUpdateAndTheErrorWhenTheServerIsUnreachable() throws Exception {
    serve("2002.12.20", new String[] { "vendor/www.de/WebAssistant/en/news.html" });
    SettingsDialog dialog = Settings.listener.openSettings(13);
    assertFalse(check(dialog));
    assertEquals(TextResources.lookupDefault(304), status(dialog));
    assertFalse(dialog.startButton.isEnabled());

    // A free port has nothing listening, so the proxy is unreachable and the status becomes text
    // 305.
    proxy(ProgramFixture.freePort());
    check(dialog);
    assertEquals(html(TextResources.lookupDefault(305)), status(dialog));
    assertFalse(dialog.startButton.isEnabled());
  }

  @Test
  void downloadSavesTheArchive() throws Exception {
    serve("2003.06.04", new String[] { "vendor/www.de/WebAssistant/en/news.html" });
    SettingsDialog dialog = Settings.listener.openSettings(13);
    check(dialog);
    dialog.startButton.doClick();
    waitFor(dialog, html(TextResources.lookupDefault(315)));
    // The download lands in the update folder under the base directory.
    File saved = baseFile(Paths.updateFolder + "MM3-WebAssistant.zip");
    assertArrayEquals(Files.readAllBytes(servedZip().toPath()), Files.readAllBytes(saved.toPath()));
    // the download thread enables the install button just after it shows text 315
    for (long end = System.currentTimeMillis() + 20000; !dialog.checkUpdateButton.isEnabled() && System.currentTimeMillis() < end;)
      Thread.sleep(50);
    assertTrue(dialog.checkUpdateButton.isEnabled());
  }

  @Test
  void installUnpacksTheDownloadedArchiveIntoTheBaseFolder() throws Exception {
    // The directory entry comes before the file inside it.
    serve("2003.06.04", new String[] { "vendor/www.de/WebAssistant/en/", "vendor/www.de/WebAssistant/en/news.html" });
    baseFile(Paths.updateFolder).mkdirs();
    // The archive is copied into place by hand, so install runs without a prior download.
    Files.copy(servedZip().toPath(), baseFile(Paths.updateFolder + "MM3-WebAssistant.zip").toPath(),
               java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    SettingsDialog dialog = Settings.listener.openSettings(13);
    assertTrue(dialog.checkUpdateButton.isEnabled());
    dialog.checkUpdateButton.doClick();
    waitFor(dialog, html(TextResources.lookupDefault(318)));
    assertEquals("content of vendor/www.de/WebAssistant/en/news.html",
                 new String(Files.readAllBytes(baseFile("vendor/www.de/WebAssistant/en/news.html").toPath())));

    // a file that cannot be written (a folder stands at its path) fails the install
    baseFile("vendor/www.de/WebAssistant/en/news.html").delete();
    baseFile("vendor/www.de/WebAssistant/en/news.html").mkdir();
    dialog.checkUpdateButton.doClick();
    waitFor(dialog, TextResources.lookupDefault(320));
  }

  @Test
  void downloadReportsTheBytesReadAndFailsWhenTheArchiveIsMissing() throws Exception {
    serve("2003.06.04", new String[] { "vendor/www.de/WebAssistant/en/data.bin" });
    final List counts = new ArrayList();
    // The subclass records each count. Counts rise strictly and the last equals the zip's length,
    // so each count is a running total.
    WebAssistantUpdater updater = new WebAssistantUpdater(settings) {
      public void onBytesRead(int count) { counts.add(Integer.valueOf(count)); }
    };
    updater.downloadArchive();
    assertTrue(counts.size() > 1, counts.toString());
    for (int i = 1; i < counts.size(); i++)
      assertTrue(((Integer) counts.get(i)).intValue() > ((Integer) counts.get(i - 1)).intValue());
    assertEquals((int) servedZip().length(), ((Integer) counts.get(counts.size() - 1)).intValue());

    // Without the served zip the download throws, and the test checks its message.
    servedZip().delete();
    Exception failure = assertThrows(Exception.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() throws Exception { new WebAssistantUpdater(settings).downloadArchive(); }
    });
    assertEquals("broken Download", failure.getMessage());
  }

  @Test
  void extractionSkipsScriptsAndEntriesOutsideTheBaseAndCopiesTheProgramJarEntryByEntry() throws Exception {
    // The name is built from the base folder's name, and the "../" entry would place it beside the
    // base folder.
    String outside = baseFile("").getName() + "-outside.txt";
    serve("2003.06.04", new String[] { "vendor/www.de/WebAssistant/Program/start.sh", "vendor/www.de/WebAssistant/Program/start.BAT",
                                       "../" + outside, "vendor/www.de/WebAssistant/Program/MM3-WebAssistant.jar", "doc/readme.txt" });
    WebAssistantUpdater updater = new WebAssistantUpdater(settings);
    File archive = baseFile(Paths.updateFolder + "MM3-WebAssistant.zip");
    archive.delete();
    // With no downloaded archive, extraction returns false.
    assertFalse(updater.extractArchive());

    archive.getParentFile().mkdirs();
    Files.copy(servedZip().toPath(), archive.toPath());
    assertTrue(updater.extractArchive());
    assertTrue(baseFile("doc/readme.txt").isFile());
    assertFalse(baseFile(Paths.programFolder + "start.sh").exists());
    assertFalse(baseFile(Paths.programFolder + "start.BAT").exists());
    assertFalse(new File(baseFile("").getParentFile(), outside).exists());
    // The program jar holds exactly the nested jar's single marker.txt, so it was rebuilt entry by
    // entry from the archive.
    ZipFile jar = new ZipFile(baseFile(Paths.programFolder + "MM3-WebAssistant.jar"));
    assertEquals(1, jar.size());
    assertNotNull(jar.getEntry("marker.txt"));
    jar.close();
  }

  @Test
  void automaticCheckRunsOnlyWhenItsIntervalHasPassedAndRecordsTheTime() throws Exception {
    serve("2002.12.20", new String[] { "doc/readme.txt" });
    settings.online = true;
    File record = baseFile(Paths.programFolder + "MM3-WebAssistant.update");
    long day = 24L * 60 * 60 * 1000;
    long now = System.currentTimeMillis();

    // Record format: a header line, a check count, then the last check time in milliseconds.
    // weekAgo lies 8 days back, yesterday 1 day back.
    String weekAgo = "MM3-WebAssistant Update 1\r\ncount=3\r\nupdate=" + (now - 8 * day) + "\r\n";
    String yesterday = "MM3-WebAssistant Update 1\r\ncount=3\r\nupdate=" + (now - day) + "\r\n";
    settings.autoUpdateMode = 1;
    Files.write(record.toPath(), weekAgo.getBytes());
    new UpdateChecker(settings, Settings.listener).run();
    // With mode 1 and an 8-day-old time, the record is left untouched, so no check ran.
    assertEquals(weekAgo, new String(Files.readAllBytes(record.toPath())), "monthly check ran after 8 days");

    settings.autoUpdateMode = 0;
    Files.write(record.toPath(), yesterday.getBytes());
    new UpdateChecker(settings, Settings.listener).run();
    assertEquals(yesterday, new String(Files.readAllBytes(record.toPath())), "weekly check ran after one day");

    String ahead = "MM3-WebAssistant Update 1\r\ncount=3\r\nupdate=" + (now + day) + "\r\n";
    Files.write(record.toPath(), ahead.getBytes());
    new UpdateChecker(settings, Settings.listener).run();
    // A time one day ahead is rewritten, so it is treated as due.
    assertNotEquals(ahead, new String(Files.readAllBytes(record.toPath())), "a time after the clock was set back did not count as none");

    int before = requests.size();
    Files.write(record.toPath(), weekAgo.getBytes());
    new UpdateChecker(settings, Settings.listener).run();
    String[] lines = new String(Files.readAllBytes(record.toPath())).split("\r\n");
    // Mode 0 with an 8-day-old time runs the check. count goes from 3 to 4, the time is renewed,
    // and a GET for update.xml is logged.
    assertEquals("count=4", lines[1]);
    // substring(7) drops the "update=" prefix.
    assertTrue(Long.parseLong(lines[2].substring(7)) >= now);
    assertTrue(request(before).startsWith("GET http://www.exampletools.example/WebAssistant/professional/update/update.xml "));
  }
}
