/*
 * Drives the licence dialog as a user would and checks the LicenseManager field and key-file rules
 * beneath it. Each test starts a fresh temporary install through ProgramFixture.start. UI tests
 * then build the dialog on a daemon thread, act on it through edt (invokeAndWait), poll with
 * waitUntil and locate choosers and message panes with find across showing windows.
 * LicenseManager.state, the language and browserPath are static, so stop restores them and swaps
 * in a new LicenseManager.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licence dialog on a first start without a key file (state 0), opened as Launcher opens it, and
 * the field and key-file rules it rests on. Nothing here passes the licence check.
 */
public class LicenceDialogTest {

  Settings settings;
  LicenseDialog dialog;
  /**
   * Thread that runs the dialog constructor; stop joins it for up to 5 s once the dialog is
   * disposed.
   */
  Thread owner;

  @BeforeEach
  void start() throws Exception {
    // Language is reset because it is static and an earlier test may have left it at 1.
    settings = ProgramFixture.start();
    Settings.setLanguage(0);
  }

  @AfterEach
  void stop() throws Exception {
    // a request still running would show its result screen again after the dialog is gone
    waitUntil(() -> {
      // Any live CheckThread counts as a request still running; waitUntil fails the test if one is
      // left after about 15 s.
      for (Thread thread : Thread.getAllStackTraces().keySet())
        if (thread instanceof CheckThread)
          return false;
      return true;
    });
    // The dialog is null in tests that only call LicenseManager and never open it.
    if (dialog != null)
      SwingUtilities.invokeAndWait(() -> dialog.dispose());
    if (owner != null)
      owner.join(5000);
    Settings.setLanguage(0);
    Settings.browserPath = null;
    // A new manager drops any record, flags or key loaded by the test, so the next test starts
    // unloaded.
    settings.licenseManager = new LicenseManager();
  }

  void open() throws Exception {
    // The constructor runs off the test thread, so the test thread stays free to click. The cast
    // holds because ProgramFixture sets Settings.listener to the MainFrame; waitFor then polls up
    // to 400 times at 50 ms until the dialog shows.
    owner = new Thread(() -> new LicenseDialog((Frame) Settings.listener, settings));
    owner.setDaemon(true);
    owner.start();
    dialog = (LicenseDialog) ProgramFixture.waitFor(LicenseDialog.class, null);
  }

  /** The import button, and that file picked in the chooser it opens. */
  void importFile(File file) throws Exception {
    edt(() -> dialog.importButton.doClick());
    // The chooser is found only once it is showing among the windows.
    waitUntil(() -> find(JFileChooser.class) != null);
    edt(() -> {
      JFileChooser chooser = find(JFileChooser.class);
      // approveSelection closes the chooser with this file as the choice, as pressing its Open
      // button does.
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  static void waitUntil(BooleanSupplier condition) throws Exception {
    // Up to 300 polls 50 ms apart, about 15 s in all. The final assert checks the condition once
    // more and fails the test on a timeout.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static void edt(Runnable action) throws Exception {
    SwingUtilities.invokeAndWait(action);
  }

  /**
   * Returns the first match in Window.getWindows order, searched depth-first through each showing
   * window, or null if none matches.
   */
  static <T> T find(Class<T> type) {
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++)
      if (windows[i].isShowing()) {
        Component found = find(windows[i], type);
        if (found != null)
          return type.cast(found);
      }
    return null;
  }

  /**
   * Pre-order search of the children only; the container passed in is never returned itself.
   */
  static Component find(Container container, Class<?> type) {
    Component[] children = container.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (type.isInstance(children[i]))
        return children[i];
      if (children[i] instanceof Container) {
        Component found = find((Container) children[i], type);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  void fill(String first, String last, String email) throws Exception {
    // Filling and submitting share one event-thread task, so validation has run before the
    // caller's asserts.
    edt(() -> {
      dialog.firstNameField.setText(first);
      dialog.lastNameField.setText(last);
      dialog.emailField.setText(email);
      dialog.submitButton.doClick();
    });
  }

  @Test
  void shopOpensTheShopPageWithTheBrowserPathSetting() throws Exception {
    File dir = Files.createTempDirectory("browser").toFile();
    File script = new File(dir, "browser");
    File seen = new File(dir, "seen");
    // A shell script that writes its first argument into seen stands in for the browser; running
    // it needs a POSIX shell.
    Files.write(script.toPath(), ("#!/bin/sh\necho \"$1\" > " + seen.getPath() + "\n").getBytes());
    script.setExecutable(true);
    // Loads browserPath through SettingsStore.loadEntries, the same way a stored setting would
    // reach Settings.
    new SettingsStore(settings).loadEntries(Collections.singletonMap("browserPath", script.getPath()).entrySet().iterator());
    open();
    edt(() -> dialog.shopButton.doClick());
    // Waits for the script to have run, since the shop page is opened outside the event thread's
    // task.
    waitUntil(() -> seen.length() > 0);
    assertEquals("http://www.vendor.example/WebAssistant/en/shop.html", new String(Files.readAllBytes(seen.toPath())).trim());
  }

  @Test
  void badEmailAndMissingNamesTurnTheirFieldsRedWithText348() throws Exception {
    open();
    edt(() -> dialog.evaluateButton.doClick());
    assertTrue(dialog.submitButton.isShowing());
    // Both names are empty and no company is given, so the name fields turn red, the email stays
    // white and the message shows text 348.
    fill("", "", "anna@example.org");
    assertEquals(TextResources.lookup(348, 0), dialog.messageLabel.getText());
    assertEquals(Color.red, dialog.firstNameField.getBackground());
    assertEquals(Color.red, dialog.lastNameField.getBackground());
    assertEquals(Color.white, dialog.emailField.getBackground());
    // With both names given, "anna@example" has no dot after the @, so only the email field turns
    // red.
    fill("Anna", "Muster", "anna@example");
    assertEquals(Color.white, dialog.firstNameField.getBackground());
    assertEquals(Color.red, dialog.emailField.getBackground());
    assertTrue(dialog.submitButton.isShowing());
  }

  @Test
  void goodFormSendsTheRequestErrorScreenProxySettingsAndRetrySendAgain() throws Exception {
    // A fake upstream proxy on a free loopback port; it records each request and answers nothing.
    final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    Thread listener = new Thread(() -> {
      try {
        while (true) {
          Socket socket = proxy.accept();
          socket.setSoTimeout(2000);
          InputStream in = socket.getInputStream();
          StringBuilder text = new StringBuilder();
          try {
            int c;
            // Reads one character at a time until the text ends with the redirect parameter, the
            // stream ends or the 2 s timeout fires; whatever was read is still recorded.
            while (!text.toString().endsWith("&redirect=http://www.vendorhost.example/WebAssistant/professionalEvaluation.html")
                && (c = in.read()) != -1)
              text.append((char) c);
          }
          catch (Exception e) {
          }
          requests.add(text.toString());
          socket.close();
        }
      }
      catch (Exception e) {
      }
    });
    listener.setDaemon(true);
    listener.start();
    try {
      open();
      edt(() -> dialog.evaluateButton.doClick());
      fill("Anna", "Muster", "anna@example.org");
      // The first send goes out without any proxy configured and ends on the retry screen, so the
      // listener has seen nothing yet.
      waitUntil(() -> dialog.retryButton.isShowing());
      assertTrue(requests.isEmpty());
      edt(() -> dialog.settingsButton.doClick());
      assertTrue(dialog.agreeCheckBox.isShowing() && dialog.agreeCheckBox.isSelected());
      edt(() -> {
        // On the settings screen, keyField carries the proxy host and trialDaysField its port, as
        // the asserts on settings below confirm.
        dialog.keyField.setText("127.0.0.1");
        dialog.trialDaysField.setText(Integer.toString(proxy.getLocalPort()));
        dialog.applyButton.doClick();
      });
      assertTrue(settings.useProxy);
      assertEquals("127.0.0.1", settings.proxyHost);
      assertEquals(proxy.getLocalPort(), settings.httpPort);
      // Apply sends the request again, now through the fake proxy. The proxy closes without
      // answering, so the retry screen returns.
      waitUntil(() -> dialog.retryButton.isShowing());
      int first = requests.size();
      assertTrue(first > 0);
      String request = requests.get(0);
      // A request sent to a proxy names the absolute target URI in its request line.
      assertTrue(request.startsWith("POST http://www.vendorhost.example/cgi-bin/mailmanager.pl HTTP/1."), request);
      assertTrue(request.contains("\r\n\r\nsubject=MM3-WebAssistant+Professional+Evaluation+register&"), request);
      assertTrue(request.contains("&first_name=Anna&last_name=Muster&email=anna@example.org&"), request);
      edt(() -> dialog.retryButton.doClick());
      // Retry sends once more, which the size growing past first proves; no answer means the state
      // stays 0.
      waitUntil(() -> requests.size() > first && dialog.retryButton.isShowing());
      assertEquals(0, LicenseManager.state);
    }
    finally {
      proxy.close();
    }
  }

  @Test
  void importOfANonKeyFileOrAnUnverifiedKeyLeavesTheLicenceAndKeyFileAlone() throws Exception {
    File plain = File.createTempFile("plain", ".txt");
    Files.write(plain.toPath(), "not a registration\n".getBytes());
    File register = File.createTempFile("register", ".txt");
    // Holds the full registration header and fields, but the key does not verify.
    Files.write(register.toPath(), ("MM3-WebAssistant Register 2\nfirst_name=Anna\nlast_name=Muster\nemail=anna@example.org\n"
        + "license=MM3-WebAssistant Professional (Single)\nregisterDate=2003.05.01\nupdateDate=2004.05.01\nkey=ABCDEFGHIJKL\n").getBytes());
    open();
    importFile(plain);
    waitUntil(() -> find(JOptionPane.class) != null);
    JOptionPane message = find(JOptionPane.class);
    // A file without the registration header is rejected with message text 365; setting the value
    // closes the option pane as pressing OK does.
    assertEquals(TextResources.lookup(365, 0), message.getMessage());
    edt(() -> message.setValue(Integer.valueOf(JOptionPane.OK_OPTION)));
    assertEquals(0, LicenseManager.state);

    importFile(register);
    waitUntil(() -> find(JFileChooser.class) == null);
    // An empty event-thread task lets events queued by the import run before the asserts.
    edt(() -> {});
    assertEquals(null, find(JOptionPane.class));
    // The unverified key still moves the state to 1, yet the licence is not active, no key file is
    // written and the dialog stays open.
    assertEquals(1, LicenseManager.state);
    assertFalse(settings.licenseManager.isActive());
    assertFalse(new File(Settings.baseDirectory + Paths.programFolder + "MM3-WebAssistant.key").exists());
    assertTrue(dialog.isShowing());
  }

  @Test
  void languageBoxSwitchesEveryTextOfTheDialog() throws Exception {
    open();
    // Runs language 1, then 0, so the dialog ends in text set 0 and each text is checked in both
    // sets.
    for (int language = 1; language >= 0; language--) {
      final int index = language;
      edt(() -> dialog.mainLanguageBox.setSelectedIndex(index));
      assertEquals(TextResources.lookup(12, language), dialog.getTitle());
      assertEquals(TextResources.lookup(334, language), dialog.shopButton.getText());
      assertEquals(TextResources.lookup(335, language), dialog.shopButton.getToolTipText());
      assertEquals(TextResources.lookup(336, language), dialog.evaluateButton.getText());
      assertEquals(TextResources.lookup(342, language), dialog.importButton.getText());
      assertEquals(TextResources.lookup(344, language), dialog.headerLabel.getText());
      assertEquals(TextResources.lookup(345, language), dialog.introLabel.getText());
      // The email label comes from labelOf(354) in either language.
      assertEquals(TextResources.labelOf(354), dialog.emailLabel.getText());
      assertEquals(TextResources.lookup(368, language), dialog.submitButton.getText());
    }
    // Proves the two sets actually differ, so the loop above could not pass with one set alone.
    assertNotEquals(TextResources.lookup(334, 0), TextResources.lookup(334, 1));
    edt(() -> dialog.evaluateButton.doClick());
    // On the form screen, selecting index 0 of languageBox leaves the settings language at 1 and
    // the labels in set 1, each with a trailing colon.
    edt(() -> dialog.languageBox.setSelectedIndex(0));
    assertEquals(1, settings.getLanguage());
    assertEquals(TextResources.lookup(352, 1) + ":", dialog.firstNameLabel.getText());
    assertEquals(TextResources.lookup(12, 1), dialog.getTitle());
  }

  @Test
  void fieldsNeedAnEmailAndBothNamesOrACompany() {
    LicenseManager licence = settings.licenseManager;
    CustomerRecord record = LicenseManager.registration;
    // Each row sets the record, then compares validateFields and the flags it leaves. For example,
    // a first name with neither a last name nor a company gives false with flags 5, and any
    // malformed email with both names gives 9.
    String[][] cases = {
      // company, first, last, email, valid, flags
      {null, "Anna", "Muster", "anna@example.org", "true", "1"},
      {"Firma", null, null, "a@b.c", "true", "6"},
      {"Firma", "Anna", null, "a@b.c", "false", "4"},
      {null, "Anna", null, "a@b.c", "false", "5"},
      {null, "Anna", "Muster", "@b.c", "false", "9"},
      {null, "Anna", "Muster", "a@.c", "false", "9"},
      {null, "Anna", "Muster", "a@b.", "false", "9"},
    };
    for (int i = 0; i < cases.length; i++) {
      record.setCompany(cases[i][0]);
      record.setFirstName(cases[i][1]);
      record.setLastName(cases[i][2]);
      record.setEmail(cases[i][3]);
      assertEquals(Boolean.parseBoolean(cases[i][4]), licence.validateFields(), "case " + i);
      assertEquals(Integer.parseInt(cases[i][5]), licence.flags, "case " + i);
    }
  }

  @Test
  void keyFileRules() throws Exception {
    LicenseManager licence = settings.licenseManager;
    File file = File.createTempFile("key", ".txt");
    String fields = "MM3-WebAssistant Register 3\nfirst_name=Anna\nlast_name=Muster\nemail=anna@example.org\n";
    // The header lacks the MM3-WebAssistant prefix, so readFile gives "" and loading that leaves
    // the state at 0.
    Files.write(file.toPath(), "Register 3\nfirst_name=Anna\nlast_name=Muster\nemail=anna@example.org\nkey=ABCDEFGHIJKL\n".getBytes());
    assertEquals("", licence.readFile(file.getPath()));
    licence.loadFromText(licence.readFile(file.getPath()), false);
    assertEquals(0, LicenseManager.state);
    // With the full header the state becomes 1 and bit 0x40 is set, but the key is not active and
    // evaluation is still allowed.
    Files.write(file.toPath(), (fields + "key=ABCDEFGHIJKL\n").getBytes());
    licence.loadFromText(licence.readFile(file.getPath()), false);
    assertEquals(1, LicenseManager.state);
    assertEquals(0x40, licence.flags & 0x40);
    assertFalse(licence.isActive());
    assertTrue(licence.canEvaluate());
    // A key equal to the Private licence name resets the state to 0, while the Evaluation name
    // keeps the state at 1 and disallows evaluation.
    licence.loadFromText(fields + "key=MM3-WebAssistant Private\n", false);
    assertEquals(0, LicenseManager.state);
    licence.loadFromText(fields + "key=MM3-WebAssistant Professional (Evaluation)\n", false);
    assertEquals(1, LicenseManager.state);
    assertFalse(licence.canEvaluate());
  }
}
