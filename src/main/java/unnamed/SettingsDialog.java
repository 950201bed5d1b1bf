/*
 * Edits a Settings object in a fifteen-tab dialog, together with the HistoryLog, LicenseManager
 * and ResourceSlots that the Settings object holds. initComponents creates every control from the
 * current values, then runs setLabels, layoutPanels and loadHostLists in that order, lets the
 * update* methods decide which controls are enabled, and packs, caps and centers the window.
 * actionPerformed handles every button and the dependent checkboxes and radios: OK, Apply and the
 * save-to-file button copy controls back through saveSettings, dependent controls only call an
 * update* method, and the remaining buttons open a browser page or hand work to Runnable and
 * thread helpers. The directory list is a flat run of radio, text field and checkbox triples in
 * listPanel; addRow, removeRow, mousePressed and saveRows share it through selectedIndex and
 * rowCount. The static methods at the end let those helpers reach private members.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Tabbed dialog that edits a Settings object. Each control is filled from settings in
 * initComponents and written back in saveSettings, so a new option needs code on both sides, plus
 * an update* call if its enabled state depends on another control.
 */
public class SettingsDialog extends JDialog 
implements ActionListener, MouseListener, ConfigValues 
{

  /**
   * Background for disabled text fields; enabled fields are set to white.
   */
  public static final Color DEFAULT_BG = new Color(0xF0, 0xF0, 0xF0);

  /**
   * Every control is loaded from this object in initComponents and written back to it in
   * saveSettings. The constructor also takes historyLog, options and licenseManager from it, so
   * those fields always belong to the same Settings instance.
   */
  public Settings settings;
  /**
   * Taken from settings in the constructor; refreshInfo reads its status text, while the
   * registration record itself comes from the static LicenseManager.registration.
   */
  public LicenseManager license;
  /**
   * Taken from settings.historyLog; saveSettings asks it to prepare a log file only when a history
   * checkbox goes from off to on.
   */
  public HistoryLog history;
  /**
   * The main frame, read from the static Settings.listener and not from the constructor argument.
   * close asks it to refresh and clears its settingsDialog field, saveSettings syncs its controls
   * and copies its position and size, and initComponents takes three tab icons from it.
   */
  public MainFrame listener;
  /**
   * settings.options. slots holds one host list per area in hostAreas, and sessionRules holds one
   * group of entries per line of sessionRulesArea; saveSettings replaces the contents of both but
   * keeps the slots array itself.
   */
  public ResourceSlots hostLists;

  /**
   * One GridPanel per tab, created in initComponents; addTab wraps pages[i] as tab i, so a page
   * index and its tab index are the same number.
   */
  public GridPanel pages[];
  /**
   * Holds the fifteen scroll-wrapped pages plus their titles and tooltips; tab 6 is disabled right
   * after it is added.
   */
  public JTabbedPane tabs;
  /**
   * Container panels. All of them are created in initComponents except listPanel, which
   * layoutPanels creates; setLabels gives most of them a titled border through setTitledBorder.
   */
  public GridPanel radioPanel, modePanel, altPanel, portPanel, hostPanel,
                   proxyPanel, proxyRadioPanel, proxyLabelsPanel, authPanel,
                   authBoxPanel, dnsPanel, sslPanel, serverPanel, serverInfoPanel,
                   outerPanel, optionsPanel, checksPanel, urlPanel, listPanel,
                   bodyPanel, historyPanel, historyCheckPanel, filterPanel,
                   cursorPanel, stylePanel, columnsPanel, tablePanel, updatePanel,
                   bottomPanel, statusPanel, mailPanel, infoPanel;

  /**
   * Each of these buttons has this dialog as its action listener, and actionPerformed tells them
   * apart by comparing the event source with these references.
   */
  public JButton okButton, cancelButton, applyButton, wizardButton, updateButton,
                 websiteButton, contactButton, helpButton, newsButton, historyWWWButton,
                 historyLocalButton, historyErrButton, browserBrowseButton, supportButton,
                 startButton, checkUpdateButton, urlButton;

  /**
   * Each array forms one ButtonGroup whose initial selection is the stored settings index. Most
   * arrays are saved through selectedIndexOf; historyRadios, intervalRadios and autostartRadios
   * use their own loops, which keep the old value when no radio is selected. Only the arrays that
   * have this dialog as listener change other controls' enabled state.
   */
  public JRadioButton modeRadios[], proxyModeRadios[], proxyTypeRadios[], proxyAuthRadios[],
                      dnsRadios[], serverRadios[], cursorRadios[], cursorStyleRadios[],
                      historyRadios[], tableRadios[], tableStyleRadios[], intervalRadios[],
                      urlRadios[], bodyRadios[], filterRadios[], autostartRadios[];

  /**
   * Most texts come from setLabels; the style and table example labels and the dot labels between
   * the address fields get fixed text in initComponents. statusLabel is handed to helpers through
   * statusLabelOf.
   */
  public JLabel modeLabel, modeDescLabel, portLabel, portHelpLabel, proxyHelpLabel,
                sslLabel, sslPortLabel, tunnelLabel, serverPortLabel, serverNameLabel,
                styleLabel1, styleLabel2, styleLabel3, tableLabel1, tableLabel2, tableLabel3,
                urlLabel, urlDescLabel, statusLabel1, statusLabel2, statusLabel3, listLabel,
                filterLabel1, filterLabel2, filterLabel3, filterLabel4, filterLabel5,
                filterLabel6, filterLabel7, filterLabel8, statusLabel;

  /**
   * Initial states come from settings. The boxes registered with this dialog drive an update*
   * method, and cookieChecks holds the two cookie options in order.
   */
  public JCheckBox enableCheck, logCheck, ieSearchCheck, startAsIconCheck, proxyEnableCheck,
                   appendAgentCheck, cookieChecks[], httpsProxyCheck, httpsTransformCheck, sslServerCheck, ftpProxyCheck,
                   allTypesCheck, checkB, checkC, checkD, mirrorIndexCheck, storeCheck, zipCheck,
                   historyWWWCheck, historyLocalCheck, historyErrCheck, autostartCheck,
                   browserStartCheck;

  /**
   * Number fields use a DigitsDocument seeded with the stored value and are read back through
   * parseIntOr with a fallback. filterFromFields and filterToFields hold four fields each, for the
   * four parts of a range start and end.
   */
  public JTextField ieSearchField, portField, proxyHostField, proxyPortField, userAgentField,
                    sslHostField, sslPortField, tunnelPortField, serverField, serverPortField,
                    serverNameField, styleValueField, tableStyleField, urlField,
                    filterToFields[], filterFromFields[], browserPathField, startPageField;

  /**
   * Both combos use IntComboModel and are read with getSelectedInt. fontSizeCombo goes to
   * Settings.fontSize; urlCombo is read only when urlButton starts a mirror task.
   */
  public JComboBox fontSizeCombo, urlCombo;

  /**
   * Shared by the radio of every listPanel row, so at most one row is the selected one that
   * saveRows puts first in hostList.
   */
  public ButtonGroup buttonGroup;

  /**
   * Row controls for listPanel. updateButtonStates sets their enabled state from rowCount and
   * selectedIndex after every add, remove and row press.
   */
  public JButton addButton, removeButton, browseButton;

  /**
   * Pressing either label moves focus to its field through a FocusOnPressListener.
   */
  public JLabel browserPathLabel, startPageLabel;

  /**
   * Component index in listPanel of the selected row's text field, or -1 for none. The row's radio
   * is at selectedIndex - 1 and its checkbox at selectedIndex + 1.
   */
  public int selectedIndex = -1;
  /**
   * Number of rows in listPanel; each row is three components.
   */
  public int rowCount = 0;

  /**
   * startButton's action runs only while this is non-null, and the button itself is created
   * disabled.
   */
  public WebAssistantUpdater task = null;
  /**
   * One area per hostLists slot; loadHostLists writes one host per line, and saveSettings splits
   * the text, lowercases it and sorts it back into the slot.
   */
  public JTextArea hostAreas[];
  /**
   * Borders of the four host scroll panes; initComponents creates them with titles and setLabels
   * sets the same titles again.
   */
  public TitledBorder hostBorders[];
  /**
   * Each line stands for one group in hostLists.sessionRules. loadHostLists writes every entry
   * followed by ", ", and saveSettings splits on newlines and then on spaces, commas and tabs.
   */
  public JTextArea sessionRulesArea;

  /**
   * Sits on the updates tab between the four buttons and statusLabel.
   */
  public ProgressPanel progressPanel;


  /**
   * Builds no components; initComponents creates, lays out and shows them. The frame argument is
   * only the owner; the listener field is read from Settings.listener.
   */
  public SettingsDialog(JFrame listener, Settings settings){
    // The frame only becomes the JDialog owner; it is not stored.
    super(listener);

    // A starting size only; initComponents packs the dialog and then applies its own 800 x 600
    // cap.
    this.setSize(600, 400);
    this.settings = settings;
    this.history = settings.historyLog;
    this.listener = Settings.listener;
    this.hostLists = settings.options;
    this.license = settings.licenseManager;
    // Window closing is handled by a WindowCloseListener that receives this dialog.
    addWindowListener(new WindowCloseListener(this));
  }

  /**
   * Checks the source against each control in turn; the first match handles the event and returns,
   * so a source matching two branches only ever reaches the first.
   */
  public final void actionPerformed(ActionEvent event){
    Object cause = event.getSource();

    // Saves first and then closes; closing also asks the main frame to refresh and drops its
    // reference to this dialog.
    if (okButton == cause) {
      saveSettings();
      close();
      return;
    }
    if (applyButton == cause) {
      // Must be computed before saveSettings, which stores the chosen language; afterwards the two
      // would always match. True when the language radio differs from the current language.
      boolean bypass = !modeRadios[settings.getLanguage()].isSelected();

      saveSettings();
      // After a language change, StartRunnable runs on the event thread once this event returns;
      // without a change, Apply only stores the values and the dialog stays as it is.
      if (bypass)
        SwingUtilities.invokeLater(new StartRunnable(this));
      return;
    }
    // Same as OK but also writes the settings to file through SettingsStore; OK and Apply change
    // settings only in memory.
    if (wizardButton == cause) {
      saveSettings();
      (new SettingsStore(settings)).saveFile();
      close();
      return;
    }
    // New rows start empty, unselected and unchecked, so saveRows puts them in excludeList until
    // they are checked. addRow disables addButton once rowCount reaches settings.maxRequests.
    if (addButton == cause) {
      addRow("", false, false);
      return;
    }
    // removeRow does nothing without a selected row, and removeButton is disabled in that case
    // anyway.
    if (removeButton == cause) {
      removeRow();
      return;
    }
    if (browseButton == cause) {
      // selectedIndex points at the text field of the selected row. The browse button is enabled
      // only while a row is selected.
      JTextField field = (JTextField)listPanel.getComponent(selectedIndex);
      // The current text of the selected row becomes the chooser's start directory and title.
      String name = field.getText();

      // A blank field opens the chooser at the base directory.
      if (name == null || name.trim().length() == 0)
        name = Settings.baseDirectory;
      // JFileChooser opens at this path; for the blank case it opens at Settings.baseDirectory.
      JFileChooser chooser = new JFileChooser(name);
      chooser.setDialogTitle(name);
      // Only directories can be picked, since each row names a directory.
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        name = chooser.getSelectedFile().toString();
        // Stored directories always end in a separator, e.g. "/data/www" becomes "/data/www/".
        if (!name.endsWith("" + File.separatorChar)) 
          name = name + File.separatorChar;
        field.setText(name);
      } 
      return;
    }
    // Closes without saving; values stored earlier by Apply stay in settings.
    if (cancelButton == cause) {
      close();
      return;
    }
    // The work runs later on the event thread through RelayoutRunnable, after this handler
    // returns.
    if (updateButton == cause) {
      SwingUtilities.invokeLater(new RelayoutRunnable(this));
      return;
    }
    // These buttons open a page in the browser through Launcher; the web page buttons get their
    // URL from Settings.buildUrl with the page name.
    if (websiteButton == cause) {
      Launcher.openBrowser(Settings.buildUrl(""));
      return;
    }

    if (helpButton == cause) {
      Launcher.openBrowser(Settings.buildUrl("helpMainMenue.html"));
      return;
    }

    if (contactButton == cause) {
      Launcher.openBrowser(Settings.buildUrl("contact.html"));
      return;
    }
    if (newsButton == cause) {
      Launcher.openBrowser(Settings.buildUrl("news.html"));
      return;
    }
    // Each history button opens a fixed log page, not the local log file.
    if (historyWWWButton == cause) {
      Launcher.openBrowser("http://www.vendor-de.example/WebAssistant/logFile/HistoryWWW.html");
      return;
    }
    if (historyLocalButton == cause) {
      Launcher.openBrowser("http://www.vendor-de.example/WebAssistant/logFile/HistoryLocal.html");
      return;
    }
    if (historyErrButton == cause) {
      Launcher.openBrowser("http://www.vendor-de.example/WebAssistant/logFile/HistoryErr.html");
      return;
    }
    // From here to the autostart branch, the branches only refresh enabled state; nothing reaches
    // settings until OK, Apply or the save button.
    if (proxyEnableCheck == cause) {
      updateProxyFields();
      return;
    }
    if (ftpProxyCheck == cause) {
      updateServerInfoFields();
      return;
    }
    if (sslServerCheck == cause) {
      // The HTTPS proxy controls depend on the SSL server and the HTTPS conversion, so an SSL
      // server change refreshes both groups, the server port first.
      updateTunnelFields();
      updateSslFields();
      return;
    }
    if (httpsTransformCheck == cause) {
      updateSslFields();
      return;
    }
    if (httpsProxyCheck == cause) {
      updateSslPortFields();
      return;
    }
    if (mirrorIndexCheck == cause) {
      updateUrlFields();
      return;
    }
    if (ieSearchCheck == cause) {
      updateAltFields();
      return;
    }
    // Any of the three cursor radios refreshes the style controls; only the first radio disables
    // them.
    if (cursorRadios[0] == cause || cursorRadios[1] == cause || cursorRadios[2] == cause) {
      updateStyleFields();
      return;
    }
    if (tableRadios[0] == cause || tableRadios[1] == cause) {
      updateTableFields();
      return;
    }
    if (dnsRadios[0] == cause || dnsRadios[1] == cause || dnsRadios[2] == cause) {
      updateDnsFields();
      return;
    }
    if (serverRadios[0] == cause || serverRadios[1] == cause || serverRadios[2] == cause) {
      updateServerFields();
      return;
    }
    if (filterRadios[0] == cause || filterRadios[1] == cause || filterRadios[2] == cause) {
      updateFilterFields();
      return;
    }
    if (proxyModeRadios[0] == cause || proxyModeRadios[1] == cause) {
      updateProxyAuthFields();
      return;
    }
    if (autostartCheck == cause) {
      updateAutostartFields();
      return;
    }
    if (sslServerCheck == cause) {
      updateTunnelPortFields();
      return;
    }
    if (allTypesCheck == cause) {
      updateIntervalFields();
      return;
    }
    if (urlButton == cause){
      // The combo offers 1 to 10, starting at 5.
      int mode = ((IntComboModel)urlCombo.getModel()).getSelectedInt();

      // Writes the interval and URL options first, so settings holds the current values when the
      // task is created from it.
      saveIntervalSettings();
      try {
        // The task is built from the settings just saved, the depth picked in the combo and the
        // URL text as typed. Any exception while creating or starting it is answered by a dialog
        // owned by this one, and the handler still returns normally.
        MirrorTask mirrorTask = new MirrorTask(settings, mode,
                                        urlField.getText()
        );

        mirrorTask.start();
      } catch (Exception ex){
        new WebAssistantDialog(this, 398, null, false);
      }
      return;
    }
    // Unlike the row browse button, this chooser uses the default file mode, and the picked path
    // goes into browserPathField unchanged.
    if (browserBrowseButton == cause){
      String name = Settings.browserPath;
      // browserPath may be null; JFileChooser then opens at the user's default directory.
      JFileChooser chooser = new JFileChooser(name);
      chooser.setDialogTitle(name);
      // Settings.browserPath changes only when saveSettings reads browserPathField; cancelling the
      // chooser leaves the field as it was.
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        name = chooser.getSelectedFile().toString();
        browserPathField.setText(name);
        return;
      }
      return;
    }
    // Runs ResetRunnable on the event thread after this handler returns.
    if (supportButton == cause){
      SwingUtilities.invokeLater(new ResetRunnable(this));
      return;
    }
    // Acts only once an update task exists; the button also starts disabled.
    if (startButton == cause && task != null){
      SwingUtilities.invokeLater(new ReloadRunnable(this));
      return;
    }
    // Runs RefreshRunnable later on the event thread; the button is enabled only if the update
    // archive existed when the dialog was built.
    if (checkUpdateButton == cause){
      SwingUtilities.invokeLater(new RefreshRunnable(this));
    }
  }

  /**
   * Appends one row as radio, text field, checkbox, in that order. saveRows, mousePressed and
   * removeRow all index rows by this triple layout.
   */
  private final void addRow(String rowText, boolean first, boolean enable){
    // The row goes at the end of listPanel, so component indices 3k, 3k + 1 and 3k + 2 belong to
    // row k.
    GridPanel tmp = listPanel;
    JRadioButton fb;
    JTextField tb;
    JCheckBox cb;
    
    // These constraint calls come before the three adds, so all components of the row are laid out
    // with them.
    tmp.setFill(GridBagConstraints.HORIZONTAL);
    tmp.setAnchor(GridBagConstraints.NORTH);
    tmp.advance(2);
    tmp.setPadding(0);

    tmp.setWeight(0.0);
    // All row radios share buttonGroup, so at most one row is the selected one.
    fb = new JRadioButton("", first);
    buttonGroup.add(fb);
    tmp.add(fb);
    // Only the text field gets this dialog as mouse listener, so mousePressed always receives a
    // row text field.
    tb = new JTextField(10);
    tb.setText(rowText);
    tb.addMouseListener(this);
    // Only the text field gets a horizontal weight, so it takes the extra width while the radio
    // and checkbox keep their size.
    tmp.setWeight(1.0, 0.0);
    tmp.add(tb);
    cb = new JCheckBox("", enable);
    tmp.setWeight(0.0);
    tmp.add(cb);
    // The base-directory row cannot be edited or unchecked, and mousePressed never selects it, so
    // it cannot be removed or browsed.
    if (Settings.baseDirectory.equals(rowText)) {
      tb.setEnabled(false);
      cb.setEnabled(false);
    }
    // rowCount rises before updateButtonStates, so the add limit and the remove rule see the new
    // row.
    rowCount++;
    updateButtonStates();
    // The panel is resized to its preferred size and the parent laid out again so the enclosing
    // scroll pane sees the new height.
    Dimension newSize = tmp.getPreferredSize();
    tmp.setSize(newSize);
    Component parent;
    if ((parent = tmp.getParent()) != null) {
      parent.invalidate();
      parent.doLayout();
    }
    tmp.validate();
  }

  /**
   * Rebuilds hostList and excludeList from the rows. The selected row comes first in hostList,
   * then every other checked row in panel order; unchecked rows go to excludeList. Example: 5
   * rows, one selected, 2 other rows checked gives a hostList of 3 and an excludeList of 2.
   */
  private final void saveRows(){
    // count walks through temp and ends as the size of hostList.
    int count = 0;
    int total = listPanel.getComponentCount();
    // Each row is three components, so 15 components give 5 rows; temp is sized for the case where
    // every row ends up in hostList.
    int rows = total / 3;
    String temp[] = new String[rows];

    // The first pass finds the selected row and stops there, since the group allows only one. With
    // no radio selected, hostList holds only the checked rows.
    for (int i = 0; i < total; i += 3) 
      if (((JRadioButton)(listPanel.getComponent(i + 0))).isSelected()) {
        temp[count++] = ((JTextField)(listPanel.getComponent(i + 1))).getText();
        break;
      }
    // The selected row's checkbox is ignored; that row is always in hostList.
    for (int i = 0; i < total; i += 3) 
      if (!((JRadioButton)(listPanel.getComponent(i + 0))).isSelected())
        if (((JCheckBox)(listPanel.getComponent(i + 2))).isSelected())
          temp[count++] = ((JTextField)(listPanel.getComponent(i + 1))).getText();

    // Copies the filled part of temp into an array of the exact size.
    settings.hostList = new String[count];
    for (int i = 0; i < count; i++) 
      settings.hostList[i] = temp[i];

    // Every row not in hostList lands here, so the two lists together hold all rows.
    settings.excludeList = new String[rows - count];
    // count is reused as the write index into excludeList.
    count = 0;
    for (int i = 0; i < total; i += 3) 
      if (!((JRadioButton)(listPanel.getComponent(i + 0))).isSelected())
        if (!((JCheckBox)(listPanel.getComponent(i + 2))).isSelected())
          settings.excludeList[count++] = ((JTextField)(listPanel.getComponent(i + 1))).getText();
  }

  /**
   * Wraps the text at the given TextResources index in a new label for the left column of
   * refreshInfo.
   */
  private final Component labelOf(int index) {
    return new JLabel(TextResources.labelOf(index));
  }
 
  /**
   * Rebuilds the registration panel from scratch, so it can be called again while the dialog is
   * open.
   */
  private final void refreshInfo() {
    // Labels go into column 0 anchored east and values into column 1 anchored west, one row per
    // item.
    GridPanel p = infoPanel;

    // Clearing first keeps a repeated call from stacking a second set of rows.
    p.removeAll();
    int row = 0;

    p.setInsets(2, 5);
    p.setFill(GridBagConstraints.NONE);
    
    // The record comes from the static LicenseManager.registration, while the status text comes
    // from the license field.
    CustomerRecord r = LicenseManager.registration;

    // Row 0 holds the company only when the record has one.
    if (r.hasCompany()) {
      p.setAnchor(GridBagConstraints.EAST);
      p.addAt(labelOf(349), 0, row);
      p.setAnchor(GridBagConstraints.WEST);
      p.addAt(new JLabel(r.getCompany()), 1, row, -1, 1);
    }
    // The row counter only advances for this row; without a company, row 0 stays empty and the
    // name goes on row 1.
    if (r.hasName()) {
      row++;
      p.setAnchor(GridBagConstraints.EAST);
      p.addAt(labelOf(327), 0, row);
      p.setAnchor(GridBagConstraints.WEST);
      // The form of address is looked up from isMr, followed by a space and the full name.
      p.addAt(new JLabel(
          TextResources.lookupDefault(r.isMr() ? 351 : 350) +
          " " + r.getFullName()
        ),
        1, row, -1, 1);
    }
    // Example of the row numbers: with company and name, company is row 0, name 1, email 2, status
    // 3, license 4 and date 5; with neither, row 0 is empty and email is row 1.
    row++;

    p.setAnchor(GridBagConstraints.EAST);
    p.addAt(labelOf(354), 0, row);
    p.setAnchor(GridBagConstraints.WEST);
    p.addAt(new JLabel(r.getEmail()), 1, row, -1, 1);
    row++;

    p.setAnchor(GridBagConstraints.EAST);
    p.addAt(labelOf(124), 0, row);
    p.setAnchor(GridBagConstraints.WEST);
    p.addAt(new JLabel(license.getStatusText()), 1, row, -1, 1);
    row++;

    p.setAnchor(GridBagConstraints.EAST);
    p.addAt(labelOf(360), 0, row);
    p.setAnchor(GridBagConstraints.WEST);
    p.addAt(new JLabel(r.getLicenseName()), 1, row, -1, 1);
    row++;

    p.setAnchor(GridBagConstraints.EAST);
    p.addAt(labelOf(358), 0, row);
    p.setAnchor(GridBagConstraints.WEST);
    // Settings.formatDate turns the millisecond timestamp into the shown text.
    p.addAt(new JLabel(Settings.formatDate(r.getUpdateDateMillis())), 
        1, row, -1, 1);

    // The panel may already be on screen, so it is laid out and repainted again.
    p.invalidate();
    p.validate();
    p.doLayout();
    p.repaint();
  }

  /**
   * Only the third user-agent radio makes the custom agent field and the append checkbox usable;
   * the field gets focus when it becomes usable.
   */
  private final void updateDnsFields() {
   boolean enable = dnsRadios[2].isSelected();

   appendAgentCheck.setEnabled(enable);
   userAgentField.setEnabled(enable);
   userAgentField.setBackground(enable ? Color.white : DEFAULT_BG);
   if (enable) 
     userAgentField.grabFocus();
  }

  /**
   * The tunnel port label and field follow sslServerCheck, and the field gets focus when enabled.
   */
  private final void updateTunnelFields() {
   boolean enable = sslServerCheck.isSelected();

   tunnelLabel.setEnabled(enable);
   tunnelPortField.setBackground(enable ? Color.white : DEFAULT_BG);
   tunnelPortField.setEnabled(enable);
   if (enable) 
     tunnelPortField.grabFocus();
  }

  /**
   * While the SSL server or the HTTPS conversion is on, the host and port fields follow
   * httpsProxyCheck; with both off, every HTTPS proxy control is disabled whatever it holds.
   */
  private final void updateSslFields() {
   boolean enable = sslServerCheck.isSelected() || httpsTransformCheck.isSelected();

   if (enable) {
     // The checkbox is enabled and updateSslPortFields then lets its own state decide the host and
     // port fields.
     httpsProxyCheck.setEnabled(enable);
     updateSslPortFields();
     return;
   }

   // With both tunnel options off, the host and port fields are disabled and grayed even if
   // httpsProxyCheck is checked.
   httpsProxyCheck.setEnabled(enable);
   sslHostField.setEnabled(enable);
   sslHostField.setBackground(DEFAULT_BG);
   sslPortLabel.setEnabled(enable);
   sslPortField.setEnabled(enable);
   sslPortField.setBackground(DEFAULT_BG);
  }

  /**
   * The free-text password field is usable only with the third FTP password radio.
   */
  private final void updateServerFields() {
    boolean enable = serverRadios[2].isSelected();

    serverNameField.setEnabled(enable);
    serverNameField.setBackground(enable ? Color.white : DEFAULT_BG);

   if (enable) 
     serverNameField.grabFocus();
  }

  /**
   * The FTP proxy host, port label and port field follow ftpProxyCheck; focus goes to the host
   * field when enabled.
   */
  private final void updateServerInfoFields() {
    boolean enable = ftpProxyCheck.isSelected();

    serverField.setEnabled(enable);
    serverField.setBackground(enable ? Color.white : DEFAULT_BG);
   
    serverPortLabel.setEnabled(enable);
    serverPortField.setEnabled(enable);
    serverPortField.setBackground(enable ? Color.white : DEFAULT_BG);

    if (enable) 
      serverField.grabFocus();
  }

  /**
   * The two file-name radios are usable only while mirrorIndexCheck is checked; their selection is
   * kept either way.
   */
  private final void updateUrlFields() {
   boolean enable = mirrorIndexCheck.isSelected();

   urlRadios[0].setEnabled(enable);
   urlRadios[1].setEnabled(enable);
  }

  /**
   * Inverted: checkB to checkD are usable only while allTypesCheck is cleared.
   */
  private final void updateIntervalFields() {
    boolean enable = !allTypesCheck.isSelected();

    checkB.setEnabled(enable);
    checkC.setEnabled(enable);
    checkD.setEnabled(enable);
  }

  /**
   * Has the same effect as updateTunnelFields: label, field and background follow sslServerCheck,
   * and the field gets focus when enabled.
   */
  private final void updateTunnelPortFields() {
   boolean enable = sslServerCheck.isSelected();

   tunnelLabel.setEnabled(enable);
   tunnelPortField.setEnabled(enable);
   tunnelPortField.setBackground(enable ? Color.white : DEFAULT_BG);
   if (enable) 
     tunnelPortField.grabFocus();
  }

  /**
   * The HTTP proxy host, port and help label follow proxyEnableCheck; focus goes to the host field
   * when enabled.
   */
  private final void updateProxyFields() {
   boolean enable = proxyEnableCheck.isSelected();

   proxyHostField.setEnabled(enable);
   proxyHostField.setBackground(enable ? Color.white : DEFAULT_BG);
   proxyHelpLabel.setEnabled(enable);
   proxyPortField.setEnabled(enable);
   proxyPortField.setBackground(enable ? Color.white : DEFAULT_BG);

   if (enable) 
     proxyHostField.grabFocus();
  }

  /**
   * Host and port of the HTTPS proxy follow httpsProxyCheck alone; updateSslFields overrides this
   * when neither tunnel option is on.
   */
  private final void updateSslPortFields() {
   boolean enable = httpsProxyCheck.isSelected();

   sslHostField.setEnabled(enable);
   sslHostField.setBackground(enable ? Color.white : DEFAULT_BG);
   sslPortLabel.setEnabled(enable);
   sslPortField.setEnabled(enable);
   sslPortField.setBackground(enable ? Color.white : DEFAULT_BG);

   if (enable) 
     sslHostField.grabFocus();
  }

  /**
   * The eight address fields and their labels are usable only with the third filter radio.
   */
  private final void updateFilterFields() {
   boolean enable = filterRadios[2].isSelected();
   // Enabled fields are white, disabled ones DEFAULT_BG, the same rule as the other update
   // methods.
   Color bg = enable ? Color.white : DEFAULT_BG;

   for (int i = 0; i < 4; i++) {
     filterFromFields[i].setEnabled(enable);
     filterFromFields[i].setBackground(bg);
     filterToFields[i].setEnabled(enable);
     filterToFields[i].setBackground(bg);
   }
   filterLabel1.setEnabled(enable);
   filterLabel2.setEnabled(enable);
   filterLabel3.setEnabled(enable);
   filterLabel4.setEnabled(enable);
   filterLabel5.setEnabled(enable);
   filterLabel6.setEnabled(enable);
   filterLabel7.setEnabled(enable);
   filterLabel8.setEnabled(enable);
   if (enable) 
    filterFromFields[0].grabFocus();
  }

  /**
   * Any cursor radio except the first enables the two style radios, the style field and its three
   * labels.
   */
  private final void updateStyleFields() {
    boolean enable = !cursorRadios[0].isSelected();

    cursorStyleRadios[0].setEnabled(enable);
    cursorStyleRadios[1].setEnabled(enable);
    styleValueField.setEnabled(enable);
    styleValueField.setBackground(enable ? Color.white : DEFAULT_BG);
    styleLabel1.setEnabled(enable);
    styleLabel2.setEnabled(enable);
    styleLabel3.setEnabled(enable);
  }

  private final void updateProxyAuthFields() {
    // enableCheck is usable only while the first proxy mode radio is selected.
    boolean enable = proxyModeRadios[0].isSelected();

    enableCheck.setEnabled(enable);
  }

 /**
  * Any table radio except the first enables the two span style radios, the style field and its
  * labels.
  */
 private final void updateTableFields() {
    boolean enable = !tableRadios[0].isSelected();

    tableStyleRadios[0].setEnabled(enable);
    tableStyleRadios[1].setEnabled(enable);
    tableStyleField.setEnabled(enable);
    tableStyleField.setBackground(enable ? Color.white : DEFAULT_BG);
    tableLabel1.setEnabled(enable);
    tableLabel2.setEnabled(enable);
    tableLabel3.setEnabled(enable);
  }


  /**
   * The search URL field follows ieSearchCheck and gets focus when enabled.
   */
  private final void updateAltFields() {
    boolean enable = ieSearchCheck.isSelected();

    ieSearchField.setEnabled(enable);
    ieSearchField.setBackground(enable ? Color.white : DEFAULT_BG);
    if (enable) 
      ieSearchField.grabFocus();
  }

  /**
   * The two autostart mode radios follow autostartCheck; their selection stays stored either way.
   */
  private final void updateAutostartFields() {
    boolean enable = autostartCheck.isSelected();

    autostartRadios[0].setEnabled(enable);
    autostartRadios[1].setEnabled(enable);
  }

  /**
   * Hides and disposes the window, then tells the frame and clears the frame's reference to this
   * dialog.
   */
  private final void close() {
    // Hides and disposes first, so the frame is told only after the window is gone.
    setVisible(false);
    dispose();
    // refreshLater comes before the reference is cleared, so the frame is told while it still
    // holds this dialog.
    listener.refreshLater();
    listener.settingsDialog = null;
  }

  /**
   * Copies every control into settings. Besides plain assignments it may shut down secureServer,
   * show a dialog and create history log files, and it also records the main window's position
   * and size.
   */
  private final void saveSettings(){
    // Stores the language index chosen in modeRadios; Apply has already compared it with the old
    // language before this call.
    Settings.setLanguage(selectedIndexOf(modeRadios));
    settings.lsPageType = selectedIndexOf(proxyModeRadios);
    settings.javaScript = enableCheck.isSelected();
    // fontSize, like the language and browserPath, is static on Settings, not a field of this
    // settings object.
    Settings.fontSize = ((IntComboModel)fontSizeCombo.getModel()).getSelectedInt();
    settings.ieSearchWindow = ieSearchCheck.isSelected();
    settings.searchUrl = ieSearchField.getText();
    settings.logEnabled = logCheck.isSelected();
    // The main frame syncs its controls right after the general values are stored and before the
    // proxy and port values below.
    listener.syncControls();
    // Each number field is read through its DigitsDocument with a fallback: 8080 here, then 80,
    // 8888, 443 and 21 for the other ports; the address fields below use -1.
    settings.proxyPort = ((DigitsDocument)portField.getDocument()).parseIntOr(8080);
    settings.startAsIcon = startAsIconCheck.isSelected();
    settings.useProxy = proxyEnableCheck.isSelected();
    settings.proxyHost = proxyHostField.getText();
    settings.httpPort = ((DigitsDocument)proxyPortField.getDocument()).parseIntOr(80);
    // httpVersion, referer and userAgentMode store radio indices; selectedIndexOf yields 0 when no
    // radio in the array is selected.
    settings.httpVersion = selectedIndexOf(proxyTypeRadios);
    settings.referer = selectedIndexOf(proxyAuthRadios);
    settings.userAgentMode = selectedIndexOf(dnsRadios);
    settings.appendAgentName = appendAgentCheck.isSelected();
    settings.userAgentName = userAgentField.getText();
    // The first cookie checkbox goes to cookToServer and the second to cookFromServer.
    settings.cookToServer = cookieChecks[0].isSelected();
    settings.cookFromServer = cookieChecks[1].isSelected();

    // Previous tunnel values are kept to detect a change after the fields are overwritten.
    boolean oldEnabled = settings.sslServerEnabled;
    int oldPort = settings.sslServerPort;

    settings.sslServerEnabled = sslServerCheck.isSelected();
    settings.sslServerPort = ((DigitsDocument)tunnelPortField.getDocument()).parseIntOr(8888);
    settings.httpsTransform = httpsTransformCheck.isSelected();
    // The running secure server is dropped only when the tunnel flag or port changed; an unchanged
    // configuration keeps it.
    if ((oldEnabled != settings.sslServerEnabled ||
         oldPort != settings.sslServerPort) &&
        settings.secureServer != null
    ) {
      settings.secureServer.shutdown();
      settings.secureServer = null;
    }
    // This dialog appears on every save while either tunnel option is on.
    if (settings.sslServerEnabled || 
        settings.httpsTransform
    ) {
      CenteredDialog dialog = new CenteredDialog(this);
      dialog.showCentered();
    }
    // The checkboxes are re-read from settings after the dialog.
    sslServerCheck.setSelected(settings.sslServerEnabled);
    httpsTransformCheck.setSelected(settings.httpsTransform);

    // The HTTPS proxy stays on only with the SSL server or the HTTPS conversion on and
    // httpsProxyCheck checked. Example: both off and httpsProxyCheck checked gives false, and
    // httpsProxyCheck is cleared to match.
    settings.useHttpsProxy = settings.sslServerEnabled || settings.httpsTransform;
    settings.useHttpsProxy =  settings.useHttpsProxy && 
                           httpsProxyCheck.isSelected();
    httpsProxyCheck.setSelected(settings.useHttpsProxy);

    // The HTTPS proxy host and port are stored even while the proxy is off, so they reappear when
    // the dialog opens again.
    settings.proxyHttpsHost = sslHostField.getText();
    settings.proxyHttpsPort = ((DigitsDocument)sslPortField.getDocument()).parseIntOr(443);
    settings.useFtpProxy = ftpProxyCheck.isSelected();
    settings.proxyFtpHost = serverField.getText();
    settings.ftpPort = ((DigitsDocument)serverPortField.getDocument()).parseIntOr(21);
    settings.ftpPasswordMode = selectedIndexOf(serverRadios);
    settings.ftpPassword = serverNameField.getText();
    settings.localLinkMode = selectedIndexOf(cursorRadios);
    settings.localLinkStyleMode = selectedIndexOf(cursorStyleRadios);
    settings.localLinkStyle = styleValueField.getText();
    // The local link flag and style are derived from the three values stored just above, so those
    // assignments must come first.
    settings.updateLocalLinkFlag();
    settings.updateLocalLinkStyle();
    settings.changeText = selectedIndexOf(tableRadios);
    settings.spanStyleMode = selectedIndexOf(tableStyleRadios);
    settings.spanStyle = tableStyleField.getText();
    // updateSpanStyle likewise reads changeText, spanStyleMode and spanStyle, which must be stored
    // before it.
    settings.updateSpanStyle();
    // Stores the scope, the type flags and the mirror options through the same method that
    // urlButton calls.
    saveIntervalSettings();
      
    // Rebuilds hostList and excludeList from the rows as they are right now.
    saveRows();

    settings.cacheResults = storeCheck.isSelected();
    settings.zip = zipCheck.isSelected();
    settings.blockedPageMode = selectedIndexOf(bodyRadios);

    // One pass per slot; the slots array keeps its length and only its entries are replaced.
    final int total = hostLists.slots.length;
    String hostName;
    StringTokenizer tokens;

    for (int i = 0; i < total; i++) {
      Vector temp = new Vector();

      // Splits on spaces, commas, tabs and newlines, lowercases and sorts each slot. Example:
      // "b.org, A.org" is stored as {"a.org", "b.org"}.
      tokens = new StringTokenizer(hostAreas[i].getText(), " ,\t\n", false);
      while (tokens.hasMoreTokens()) {
            // A token made only of other whitespace, such as a carriage return, trims to empty and
            // is skipped by the length check.
            hostName = tokens.nextToken().trim().toLowerCase();
        if (hostName.length() > 0) 
          temp.addElement(hostName);
      }
      // Each slot is rebuilt at the exact count, so an emptied area stores an empty array.
      hostLists.slots[i] = new String[temp.size()];
      temp.copyInto(hostLists.slots[i]);
      // Sorting happens after lowercasing, so case never affects the order.
      sortStrings(hostLists.slots[i]);
    }
    // Collects one Vector of entries per line of the session rules area.
    Vector hosts = new Vector();

    // Each line becomes one group of entries split on spaces, commas and tabs. Blank lines are
    // skipped by the tokenizer; a line holding only separators yields an empty group.
    tokens = new StringTokenizer(sessionRulesArea.getText(), "\n", false);
    while (tokens.hasMoreTokens()) {
      Vector host = new Vector();
      StringTokenizer tokenizer2 = new StringTokenizer(
        tokens.nextToken(), " ,\t", false
      );

      while (tokenizer2.hasMoreTokens()) {
        // A token made only of other whitespace, such as a carriage return, trims to empty and is
        // skipped.
        String part = tokenizer2.nextToken().trim();

        if (!"".equals(part))
          host.addElement(part);
      }
      hosts.addElement(host);
    }
    // Turns the Vector of Vectors into a ragged array; the lines "a b" and "c" give {{"a", "b"},
    // {"c"}}.
    hostLists.sessionRules = new String[hosts.size()][];

    for (int i = 0; i < hosts.size(); i++) {
      Vector temp = (Vector)hosts.elementAt(i);

      hostLists.sessionRules[i] = new String[temp.size()];
      for (int j = 0; j < temp.size(); j++) 
        hostLists.sessionRules[i][j] = (String)temp.elementAt(j);
    }

    // With no history radio selected the previous mode is kept.
    if (historyRadios[1].isSelected()) 
      settings.notFoundMode = 1;
    else if (historyRadios[2].isSelected()) 
      settings.notFoundMode = 2;
    else if (historyRadios[0].isSelected()) 
      settings.notFoundMode = 0;

    // The log file is prepared only when an option goes from off to on; the flag is set before the
    // call and then re-read from the checkbox.
    if (historyWWWCheck.isSelected() && !settings.logWww) {
      settings.logWww = true;
      history.ensureLogFile("HistoryWWW");
    }

    // Reading the checkbox again also switches the flag off when it was cleared; switching off
    // makes no call to the log.
    settings.logWww = historyWWWCheck.isSelected();
    if (historyLocalCheck.isSelected() && !settings.logLocal) {
      settings.logLocal = true;
      history.ensureLogFile("HistoryLocal");
    }
    settings.logLocal = historyLocalCheck.isSelected();

    if (historyErrCheck.isSelected() && !settings.logErr) {
      settings.logErr = true;
      history.ensureLogFile("HistoryErr");
    }
    settings.logErr = historyErrCheck.isSelected();

    // The mode is stored first, because the loop below may still lower it.
    settings.accessMode = selectedIndexOf(filterRadios);
    // New arrays on every save, so no value from an earlier save remains.
    settings.accessIpFrom = new int[4];
    settings.accessIpTo = new int[4];

    for (int i = 0; i < 4; i++) {
      // -1 means the field held no number. It is stored as 0, and if mode 2 was chosen the mode
      // falls back to 0; for example, a blank last field in the start address turns mode 2 into 0.
      settings.accessIpFrom[i] = ((DigitsDocument)filterFromFields[i].getDocument()).parseIntOr(-1);

      if (settings.accessIpFrom[i] == -1) {
        settings.accessIpFrom[i] = 0;
        if (settings.accessMode == 2) 
          settings.accessMode = 0;
      }
      settings.accessIpTo[i] = ((DigitsDocument)filterToFields[i].getDocument()).parseIntOr(-1);

      if (settings.accessIpTo[i] == -1) {
        settings.accessIpTo[i] = 0;
        if (settings.accessMode == 2) 
          settings.accessMode = 0;
      }
    }
    // The autostart flag is stored even while its checkbox is disabled, and then holds the value
    // that was loaded.
    settings.checkUpdates = autostartCheck.isSelected();
    // Scans from the end; with no radio selected the previous mode is kept.
    for (int i = autostartRadios.length; i-- > 0; ) {
      if (autostartRadios[i].isSelected()) {
        settings.autoUpdateMode = i;
        break;
      }
    }
    // Blank text is stored as null, not as an empty string; the same holds for localUrl below.
    String text = browserPathField.getText().trim();
    Settings.browserPath = (text.length() > 0) ? text : null;
    settings.browserStart = browserStartCheck.isSelected();
    text = startPageField.getText().trim();
    settings.localUrl = (text.length() > 0) ? text : null;
    // The main frame updates its enabled state only after every value, including the browser
    // options, is stored.
    listener.updateEnabledState();

    // The main window's position goes to windowX and windowY, its size to windowWidth and
    // windowHeight.
    Point location = listener.getLocation();
    settings.windowX = location.x;
    settings.windowY = location.y;

    Dimension size = listener.getSize();
    settings.windowWidth = size.width;
    settings.windowHeight = size.height;
  }

  /**
   * Also called before starting a mirror task, so it must not depend on the rest of saveSettings.
   */
  private final void saveIntervalSettings() {
    int total = intervalRadios.length;

    // Scans from the last radio down; with 4 radios and radio 2 selected it checks 3 and then
    // stores 2. With none selected, followScope keeps its value.
    while (total-- > 0)
      if (intervalRadios[total].isSelected()) {
        settings.followScope = total;
        break;
      }
    // The three type flags are stored even while allTypesCheck disables their boxes, so they keep
    // their own state.
    settings.allowAll = allTypesCheck.isSelected();
    settings.allowImages = checkB.isSelected();
    settings.allowPdf = checkC.isSelected();
    settings.allowZip = checkD.isSelected();
    settings.mirrorIndex = mirrorIndexCheck.isSelected();
    // Radio 0 gives 0, anything else gives 1.
    settings.mirrorFileNameMode = urlRadios[0].isSelected() ? 0 : 1;
  }

  // index of the last selected button, 0 when none is selected
  private final int selectedIndexOf(AbstractButton[] radios) {
    // Example: three radios with only radio 1 selected; the scan checks 2, then returns 1.
    int total = radios.length;

    while (total-- > 0) 
      if (radios[total].isSelected()) 
        return total;
    return 0;
  }

  /**
   * Starts a StatusCheckThread for this dialog; helpers reach it through runHostScanOf.
   */
  private final void runHostScan(){
    new StatusCheckThread(this, "").start();
  }

  /**
   * Starts a LoadThread for this dialog; helpers reach it through runCheckOf.
   */
  private final void runCheck(){
    new LoadThread(this, "").start();
  }

  /**
   * Only presses matter for the row fields; the other MouseListener callbacks do nothing.
   */
  public final void mouseClicked(MouseEvent event){}
  public final void mouseEntered(MouseEvent event){}
  public final void mouseExited(MouseEvent event){}

  /**
   * Selects the row whose text field was pressed and highlights its three components.
   */
  public final void mousePressed(MouseEvent event){
    GridPanel tmp = listPanel;

    // The previous highlight is cleared first, so only one row is ever gray.
    if (selectedIndex != -1) {
      tmp.getComponent(selectedIndex - 1).setBackground(Color.white);
      tmp.getComponent(selectedIndex + 0).setBackground(Color.white);
      tmp.getComponent(selectedIndex + 1).setBackground(Color.white);
    }
    // The cast holds because addRow registers this listener only on row text fields.
    JTextField comp = (JTextField)event.getComponent();

    // Pressing the base-directory row clears the selection instead.
    if (!(comp).getText().equals(Settings.baseDirectory)) {
      // The parent of the pressed field is listPanel, so this counts all three components of every
      // row.
      int total = event.getComponent().getParent().getComponentCount();

      // Text fields sit at indices 1, 4, 7 and so on.
      for (int i = 1; i < total; i += 3) 
        if (comp.equals(tmp.getComponent(i + 0))) {
          selectedIndex = i;
          break;
        }
      tmp.getComponent(selectedIndex - 1).setBackground(Color.lightGray);
      tmp.getComponent(selectedIndex + 0).setBackground(Color.lightGray);
      tmp.getComponent(selectedIndex + 1).setBackground(Color.lightGray);
    } else 
      selectedIndex = -1;
    // Remove and browse become usable only while a row other than the base-directory row is
    // selected.
    updateButtonStates();
  }

  public final void mouseReleased(MouseEvent event){}

  /**
   * Builds, lays out, loads, sizes and shows the dialog. Every radio array is indexed by a stored
   * settings value that must lie within its length, e.g. referer 0 to 2 and followScope 0 to 3.
   */
  public final void initComponents(){
    radioPanel = new GridPanel();
    modeRadios = new JRadioButton[2];
    modeRadios[0] = new JRadioButton();
    modeRadios[1] = new JRadioButton();

    // The stored language index selects one of the two radios, so it must be 0 or 1.
    ButtonGroup group = new ButtonGroup();

    group.add(modeRadios[0]);
    group.add(modeRadios[1]);
    (modeRadios[settings.getLanguage()]).setSelected(true);

    modePanel = new GridPanel();
    proxyModeRadios = new JRadioButton[2];
    proxyModeRadios[0] = new JRadioButton();
    proxyModeRadios[1] = new JRadioButton();

    ButtonGroup group2 = new ButtonGroup();
  
    group2.add(proxyModeRadios[0]);
    group2.add(proxyModeRadios[1]);
    (proxyModeRadios[settings.lsPageType]).setSelected(true);
    modeLabel = new JLabel();
    // JCheckBox(text, icon, selected) with text and icon both null; setLabels gives the text
    // later.
    enableCheck = new JCheckBox(null, null, settings.javaScript);
    modeDescLabel = new JLabel();
    proxyModeRadios[0].addActionListener(this); 
    proxyModeRadios[1].addActionListener(this); 
    // The combo starts at the stored Settings.fontSize and is read back with getSelectedInt in
    // saveSettings.
    fontSizeCombo = new JComboBox(new IntComboModel(fontSizes, Settings.fontSize));

    altPanel = new GridPanel();
    ieSearchCheck = new JCheckBox(null, null, settings.ieSearchWindow);
    ieSearchCheck.addActionListener(this);
    ieSearchField = new JTextField(10);
    ieSearchField.setText(settings.searchUrl);
    logCheck = new JCheckBox(null, null, settings.logEnabled);

    portLabel = new JLabel();
    portPanel = new GridPanel();
    portField = new JTextField(5);
    // The field takes over the document and its seeded port; parseIntOr reads it back on save.
    portField.setDocument(new DigitsDocument(settings.proxyPort));
    portHelpLabel = new JLabel();
    portHelpLabel.setForeground(Color.black);
    // Pressing the help label moves focus to the port field.
    portHelpLabel.addMouseListener(new FocusOnPressListener(this, portField));
    startAsIconCheck = new JCheckBox(null, null, settings.startAsIcon);

    hostPanel = new GridPanel();
    proxyEnableCheck = new JCheckBox(null, null, settings.useProxy);
    proxyEnableCheck.addActionListener(this);
    proxyHostField = new JTextField(10);
    proxyHostField.setText(settings.proxyHost);
    proxyPortField = new JTextField(5);
    proxyPortField.setDocument(new DigitsDocument(settings.httpPort));
    proxyHelpLabel = new JLabel();
    proxyHelpLabel.setForeground(Color.black);
    proxyHelpLabel.addMouseListener(new FocusOnPressListener(this, proxyPortField));

    proxyPanel = new GridPanel();
    proxyRadioPanel = new GridPanel();
    proxyTypeRadios = new JRadioButton[2];
    proxyTypeRadios[0] = new JRadioButton();
    proxyTypeRadios[1] = new JRadioButton();
    (proxyTypeRadios[settings.httpVersion]).setSelected(true);
    group = new ButtonGroup();
    group.add(proxyTypeRadios[0]);
    group.add(proxyTypeRadios[1]);

    proxyLabelsPanel = new GridPanel();
    proxyAuthRadios = new JRadioButton[3];
    proxyAuthRadios[0] = new JRadioButton();
    proxyAuthRadios[1] = new JRadioButton();
    proxyAuthRadios[2] = new JRadioButton();
    (proxyAuthRadios[settings.referer]).setSelected(true);
    group = new ButtonGroup();
    group.add(proxyAuthRadios[0]);
    group.add(proxyAuthRadios[1]);
    group.add(proxyAuthRadios[2]);

    authPanel = new GridPanel();
    dnsRadios = new JRadioButton[3];
    dnsRadios[0] = new JRadioButton();
    dnsRadios[1] = new JRadioButton();
    dnsRadios[2] = new JRadioButton();
    (dnsRadios[settings.userAgentMode]).setSelected(true);
    dnsRadios[0].addActionListener(this);
    dnsRadios[1].addActionListener(this);
    dnsRadios[2].addActionListener(this);
    group = new ButtonGroup();
    group.add(dnsRadios[0]);
    group.add(dnsRadios[1]);
    group.add(dnsRadios[2]);
    appendAgentCheck = new JCheckBox(null, null, settings.appendAgentName);
    userAgentField = new JTextField(10);
    userAgentField.setText(settings.userAgentName);

    authBoxPanel = new GridPanel();
    cookieChecks = new JCheckBox[2];
    cookieChecks[0] = new JCheckBox(null, null, settings.cookToServer);
    cookieChecks[1] = new JCheckBox(null, null, settings.cookFromServer); 

    sslPanel = new GridPanel();
    sslLabel = new JLabel();
    // Uses the (Icon, boolean) constructor with a null icon; setLabels gives the text later.
    sslServerCheck = new JCheckBox((Icon)null, settings.sslServerEnabled);
    sslServerCheck.addActionListener(this);
    tunnelLabel = new JLabel();
    tunnelPortField = new JTextField(5);
    tunnelPortField.setDocument(new DigitsDocument(settings.sslServerPort));
    tunnelLabel.addMouseListener(new FocusOnPressListener(this, tunnelPortField));
    httpsTransformCheck = new JCheckBox((Icon)null, settings.httpsTransform);
    httpsTransformCheck.addActionListener(this);

    dnsPanel = new GridPanel();
    httpsProxyCheck = new JCheckBox(null, null, settings.useHttpsProxy);
    httpsProxyCheck.addActionListener(this);

    sslHostField = new JTextField(10);
    sslHostField.setText(settings.proxyHttpsHost);
    sslPortField = new JTextField(5);
    sslPortField.setDocument(new DigitsDocument(settings.proxyHttpsPort));
    sslPortLabel = new JLabel();
    sslPortLabel.setForeground(Color.black);
    sslPortLabel.addMouseListener(new FocusOnPressListener(this, sslPortField));

    serverPanel = new GridPanel();
    ftpProxyCheck = new JCheckBox(null, null, settings.useFtpProxy);
    ftpProxyCheck.addActionListener(this);
    serverField = new JTextField(10);
    serverField.setText(settings.proxyFtpHost);
    serverPortField = new JTextField(5);
    serverPortField.setDocument(new DigitsDocument(settings.ftpPort));
    serverPortLabel = new JLabel();
    serverPortLabel.setForeground(Color.black);
    serverPortLabel.addMouseListener(new FocusOnPressListener(this, serverPortField));

    serverInfoPanel = new GridPanel();
    serverRadios = new JRadioButton[3];
    serverRadios[0] = new JRadioButton();
    serverRadios[1] = new JRadioButton();
    serverRadios[2] = new JRadioButton();
    (serverRadios[settings.ftpPasswordMode]).setSelected(true);
    ButtonGroup group3 = new ButtonGroup();
    for (int i = 0; i < serverRadios.length; i++) {
      group3.add(serverRadios[i]);
      serverRadios[i].addActionListener(this);
    }

    serverNameField = new JTextField(10);
    serverNameField.setText(settings.ftpPassword);
    serverNameLabel = new JLabel();

    outerPanel = new GridPanel();
    optionsPanel = new GridPanel();
    intervalRadios = new JRadioButton[4];
    intervalRadios[0] = new JRadioButton();
    intervalRadios[1] = new JRadioButton();
    intervalRadios[2] = new JRadioButton();
    intervalRadios[3] = new JRadioButton();
    (intervalRadios[settings.followScope]).setSelected(true);
    group = new ButtonGroup();
    group.add(intervalRadios[0]);
    group.add(intervalRadios[1]);
    group.add(intervalRadios[2]);
    group.add(intervalRadios[3]);

    checksPanel = new GridPanel();
    allTypesCheck = new JCheckBox(null, null, settings.allowAll);
    allTypesCheck.addActionListener(this);
    checkB = new JCheckBox(null, null, settings.allowImages);
    checkC = new JCheckBox(null, null, settings.allowPdf);
    checkD = new JCheckBox(null, null, settings.allowZip);
    urlPanel = new GridPanel();
    urlLabel = new JLabel();
    urlField = new JTextField(30);
    // The mirror URL is not loaded from settings, so each time the dialog opens it starts with
    // only the scheme prefix.
    urlField.setText("http://");
    urlDescLabel = new JLabel();
    urlCombo = new JComboBox(new IntComboModel(new int[] {1,2,3,4,5,6,7,8,9,10}, 5));
    urlCombo.setEditable(false);
    // The list height equals the item count, so all ten depths show without scrolling.
    urlCombo.setMaximumRowCount(urlCombo.getModel().getSize());
    urlButton = new JButton();
    urlButton.addActionListener(this);
    mirrorIndexCheck = new JCheckBox(null, null, settings.mirrorIndex);
    mirrorIndexCheck.addActionListener(this);
    urlRadios = new JRadioButton[2];
    urlRadios[0] = new JRadioButton();
    urlRadios[1] = new JRadioButton();
    urlRadios[settings.mirrorFileNameMode].setSelected(true);
    group = new ButtonGroup();
    group.add(urlRadios[0]);
    group.add(urlRadios[1]);

    bodyPanel = new GridPanel();
    bodyRadios = new JRadioButton[2];
    bodyRadios[0] = new JRadioButton();
    bodyRadios[1] = new JRadioButton();
    bodyRadios[settings.blockedPageMode].setSelected(true);
    group = new ButtonGroup();
    group.add(bodyRadios[0]);
    group.add(bodyRadios[1]);

    // One text area per slot, filled later by loadHostLists.
    int count = hostLists.slots.length;
    hostAreas = new JTextArea[count];
    for (int i = 0; i < count; i++)
      hostAreas[i] = new JTextArea(1, 1);

    // Titles are set for four slots and layoutPanels places four areas, so hostLists.slots must
    // hold exactly four lists.
    hostBorders = new TitledBorder[count];
    hostBorders[0] = BorderFactory.createTitledBorder(TextResources.lookupDefault(263));
    hostBorders[1] = BorderFactory.createTitledBorder(TextResources.lookupDefault(264));
    hostBorders[2] = BorderFactory.createTitledBorder(TextResources.lookupDefault(265));
    hostBorders[3] = BorderFactory.createTitledBorder(TextResources.lookupDefault(266));
    sessionRulesArea = new JTextArea(1, 1);

    statusLabel1 = new JLabel();
    statusLabel2 = new JLabel();
    statusLabel3 = new JLabel();
    // A fresh group for this dialog; addRow puts the radio of every row into it.
    buttonGroup = new ButtonGroup();

    addButton = new JButton();
    addButton.addActionListener(this);
    removeButton = new JButton();
    removeButton.addActionListener(this);
    browseButton = new JButton();
    browseButton.addActionListener(this);
    listLabel = new JLabel();
    storeCheck = new JCheckBox(null, null, settings.cacheResults);
    zipCheck = new JCheckBox(null, null, settings.zip);
    zipCheck.addActionListener(this);

    historyPanel = new GridPanel();
    historyRadios = new JRadioButton[3];
    historyRadios[0] = new JRadioButton();
    historyRadios[1] = new JRadioButton();
    historyRadios[2] = new JRadioButton();
    (historyRadios[settings.notFoundMode]).setSelected(true);
    group = new ButtonGroup();
    group.add(historyRadios[0]);
    group.add(historyRadios[1]);
    group.add(historyRadios[2]);

    historyCheckPanel = new GridPanel();
    historyWWWCheck = new JCheckBox(null, null, settings.logWww);
    historyLocalCheck = new JCheckBox(null, null, settings.logLocal);
    historyErrCheck = new JCheckBox(null, null, settings.logErr);
    historyWWWButton = new JButton();
    historyWWWButton.addActionListener(this);
    historyLocalButton = new JButton();
    historyLocalButton.addActionListener(this);
    historyErrButton = new JButton();
    historyErrButton.addActionListener(this);

    filterPanel = new GridPanel();
    filterRadios = new JRadioButton[3];
    filterRadios[0] = new JRadioButton();
    filterRadios[1] = new JRadioButton();
    filterRadios[2] = new JRadioButton();
    (filterRadios[settings.accessMode]).setSelected(true);
    group = new ButtonGroup();
    group.add(filterRadios[0]);
    group.add(filterRadios[1]);
    group.add(filterRadios[2]);
    filterRadios[0].addActionListener(this);
    filterRadios[1].addActionListener(this);
    filterRadios[2].addActionListener(this);
    filterFromFields = new JTextField[4];
    filterToFields = new JTextField[4];

    for (int i = 0; i < 4; i++) {
      // Each address field gets its own empty DigitsDocument; loadHostLists fills them from
      // settings.
      filterFromFields[i] = new JTextField(new DigitsDocument(), "", 3);
      filterToFields[i] = new JTextField(new DigitsDocument(), "", 3);
    }
    filterLabel1 = new JLabel();
    filterLabel2 = new JLabel(".");
    filterLabel3 = new JLabel(".");
    filterLabel4 = new JLabel(".");
    filterLabel5 = new JLabel();
    filterLabel6 = new JLabel(".");
    filterLabel7 = new JLabel(".");
    filterLabel8 = new JLabel(".");

    stylePanel = new GridPanel();
    // Fixed example texts that frame the style fields; setLabels does not change them.
    styleLabel1 = new JLabel("style=\"cursor:crosshair;background-color:#99cc66;\"");
    styleLabel2 = new JLabel("style=\"");
    styleLabel3 = new JLabel("\"");
    tablePanel = new GridPanel();
    tableLabel1 = new JLabel("style=\"background-color:#99ccee;\"");
    tableLabel2 = new JLabel("style=\"");
    tableLabel3 = new JLabel("\"");

    cursorPanel = new GridPanel();
    cursorRadios = new JRadioButton[3];
    cursorRadios[0] = new JRadioButton();
    cursorRadios[1] = new JRadioButton();
    cursorRadios[2] = new JRadioButton();
    (cursorRadios[settings.localLinkMode]).setSelected(true);
    group = new ButtonGroup();
    group.add(cursorRadios[0]);
    group.add(cursorRadios[1]);
    group.add(cursorRadios[2]);
    cursorRadios[0].addActionListener(this);
    cursorRadios[1].addActionListener(this);
    cursorRadios[2].addActionListener(this);

    columnsPanel = new GridPanel();
    cursorStyleRadios = new JRadioButton[2];
    cursorStyleRadios[0] = new JRadioButton();
    cursorStyleRadios[1] = new JRadioButton();
    (cursorStyleRadios[settings.localLinkStyleMode]).setSelected(true);
    group = new ButtonGroup();
    group.add(cursorStyleRadios[0]);
    group.add(cursorStyleRadios[1]);
    styleValueField = new JTextField(10);
    styleValueField.setText(settings.localLinkStyle);

    tableRadios = new JRadioButton[2];
    tableRadios[0] = new JRadioButton();
    tableRadios[1] = new JRadioButton();
    (tableRadios[settings.changeText]).setSelected(true);
    group = new ButtonGroup();
    group.add(tableRadios[0]);
    group.add(tableRadios[1]);
    tableRadios[0].addActionListener(this);
    tableRadios[1].addActionListener(this);

    tableStyleRadios = new JRadioButton[2];
    tableStyleRadios[0] = new JRadioButton();
    tableStyleRadios[1] = new JRadioButton();
    (tableStyleRadios[settings.spanStyleMode]).setSelected(true);
    group = new ButtonGroup();
    group.add(tableStyleRadios[0]);
    group.add(tableStyleRadios[1]);
    tableStyleField = new JTextField(10);
    tableStyleField.setText(settings.spanStyle);

    updatePanel = new GridPanel();
    newsButton = new JButton();
    newsButton.addActionListener(this);
    supportButton = new JButton();
    supportButton.addActionListener(this);
    startButton = new JButton();
    startButton.addActionListener(this);
    // Starts disabled; its action also needs task to be non-null.
    startButton.setEnabled(false);
    checkUpdateButton = new JButton();
    checkUpdateButton.addActionListener(this);
    // Enabled only if the update archive exists when the dialog is built.
    checkUpdateButton.setEnabled(
      (new File(Settings.baseDirectory + Paths.updateFolder + 
        "MM3-WebAssistant.zip")).isFile()
    );

    progressPanel = new ProgressPanel();
    statusLabel = new JLabel("     ");
    bottomPanel = new GridPanel();
    autostartCheck = new JCheckBox();
    autostartCheck.addActionListener(this);
    autostartCheck.setSelected(settings.checkUpdates);

    // The autostart checkbox stays disabled unless LicenseManager.state is 4;
    // updateAutostartFields still reads its selected state, so the radios follow the stored value.
    if (LicenseManager.state != 4)
      autostartCheck.setEnabled(false);

    autostartRadios = new JRadioButton[2];
    autostartRadios[0] = new JRadioButton();
    autostartRadios[1] = new JRadioButton();
    (autostartRadios[settings.autoUpdateMode]).setSelected(true);
    group = new ButtonGroup();
    group.add(autostartRadios[0]);
    group.add(autostartRadios[1]);


    statusPanel = new GridPanel();
    infoPanel = new GridPanel();
    updateButton = new JButton();
    updateButton.addActionListener(this);

    mailPanel = new GridPanel();
    browserStartCheck = new JCheckBox(null, null, settings.browserStart);
    browserPathField = new JTextField(10);
    if (Settings.browserPath != null)
      browserPathField.setText(Settings.browserPath);

    browserPathLabel = new JLabel();
    browserPathLabel.setForeground(Color.black);
    browserPathLabel.addMouseListener(new FocusOnPressListener(this, browserPathField));

    startPageField = new JTextField(10);
    if (settings.localUrl != null)
      startPageField.setText(settings.localUrl);

    startPageLabel = new JLabel();
    startPageLabel.setForeground(Color.black);
    startPageLabel.addMouseListener(new FocusOnPressListener(this, startPageField));

    browserBrowseButton = new JButton();
    browserBrowseButton.addActionListener(this);
    websiteButton = new JButton();
    websiteButton.addActionListener(this);
    helpButton = new JButton();
    helpButton.addActionListener(this);
    contactButton = new JButton();
    contactButton.addActionListener(this);
    cancelButton = new JButton();
    cancelButton.addActionListener(this);
    applyButton = new JButton();
    applyButton.addActionListener(this);
    okButton = new JButton();
    okButton.addActionListener(this);
    wizardButton = new JButton();
    wizardButton.addActionListener(this);

    tabs = new JTabbedPane();
    // Fifteen pages, one per tab from 0 to 14.
    pages = new GridPanel[15];
    for (int i = 0; i < 15; i++)
      pages[i] = new GridPanel();

    // Tabs are added in index order, so a tab index equals its pages index; setTabText and
    // selectTab depend on this.
    addTab(0, null);
    addTab(1, null);
    addTab(2, null);
    addTab(3, null);
    addTab(4, null);
    addTab(5, null);
    // Tabs 6, 7 and 10 carry icons from the main frame, and tab 14 an image from ImageResources.
    addTab(6, listener.runIcon);
    addTab(7, listener.stopIcon);
    addTab(8, null);
    addTab(9, null);
    addTab(10, listener.filterIcon);
    addTab(11, null);
    addTab(12, null);
    addTab(13, null);

    // Disabled right after being added; layoutPanels puts no controls on pages[6].
    tabs.setEnabledAt(6, false);
    // Tab 14's title is set here; setLabels does not cover it.
    addTab(14, new ImageIcon(ImageResources.secondImage));
    tabs.setTitleAt(14, "WebAssistant Professional 2003/20");

    // setLabels must follow the addTab calls, since setTabText addresses tabs by index, and
    // precede pack, so the texts count toward the packed size.
    setLabels();
    layoutPanels();

    // Must follow layoutPanels, which creates listPanel used by addRow.
    loadHostLists();

    // Each update* call sets enabled state from the values just loaded; several move focus into a
    // field when they enable it.
    updateAltFields();
    updateProxyFields();
    updateSslPortFields();
    updateTunnelFields();
    // Must run after updateSslPortFields so that SSL fields end up disabled when no tunnel option
    // is on.
    updateSslFields();
    updateServerInfoFields();
    updateServerFields();
    updateDnsFields();
    updateUrlFields();
    updateIntervalFields();
    updateFilterFields();
    updateStyleFields();
    updateTableFields();
    updateProxyAuthFields();
    updateAutostartFields();

    // Fits the window to its content before the cap below.
    pack();

    // width and height are kept separate because they are used again for centering.
    Dimension size = getSize();
    int width = size.width, height = size.height;
    boolean resize = false;
    final int FIX_WIDTH = 800;
    final int FIX_HEIGHT = 600;

    // Caps the packed size at 800 x 600; e.g. a packed 950 x 500 becomes 800 x 500.
    if (width > FIX_WIDTH) {
      width = FIX_WIDTH;
      resize = true;
    }
    if (height > FIX_HEIGHT) {
      height = FIX_HEIGHT;
      resize = true;
    }
    if (resize) 
      setSize(width, height);

    size = getToolkit().getScreenSize();
    // Centers on screen; a 800 x 600 dialog on a 1280 x 1024 screen is placed at (240, 212).
    setLocation((size.width >> 1) - (width >> 1), (size.height >> 1) - (height >> 1));
    setVisible(true);
  }

  /**
   * Places each control in its panel and each panel on a page: 0 language and mode, 1 port, 2
   * proxy host and agent, 3 tunnel and HTTPS proxy, 4 FTP proxy, 5 cursor and table styles, 7
   * scope and types, 8 mirror URL, 9 directory rows, 10 host lists, 11 history, 12 address filter,
   * 13 updates, 14 registration, browser and links. Each GridPanel set* call comes before the adds
   * it belongs to.
   */
  private final void layoutPanels() {
    radioPanel.setInsets(0, 10);
    radioPanel.addAt(modeRadios[0], 0, 0);
    radioPanel.addAt(modeRadios[1], 0, 1);
    modePanel.setInsets(0, 10);
    modePanel.addAt(proxyModeRadios[0], 0, 0);
    modeLabel.setForeground(Color.black);
    modePanel.setWeight(0.0);
    modePanel.setInsets(0);
    modePanel.setFill(GridBagConstraints.NONE);
    modePanel.setAnchor(GridBagConstraints.EAST);
    modePanel.addAt(modeLabel, 1, 0);
    modePanel.setInsets(0, 10);
    modePanel.setFill(GridBagConstraints.NONE);
    modePanel.setAnchor(GridBagConstraints.CENTER);
    modePanel.addAt(fontSizeCombo, 2, 0, -1, 1);
    modePanel.setInsets(0, 30, 0, 0);
    modePanel.setFill(GridBagConstraints.BOTH);
    modePanel.setAnchor(GridBagConstraints.CENTER);
    modePanel.addAt(enableCheck, 0, 1, -1, 1);
    modePanel.setInsets(0, 50, 0, 0);
    modePanel.addAt(modeDescLabel, 0, 2, -1, 1);
    modePanel.setInsets(0, 10);
    modePanel.addAt(proxyModeRadios[1], 0, 3, -1, 1);
    altPanel.setInsets(5);
    altPanel.setWeight(0.0);
    altPanel.addAt(ieSearchCheck, 0, 4);
    altPanel.setWeight(1.0);
    altPanel.addAt(ieSearchField, 1, 4);
    GridPanel logPanel = new GridPanel();
    logPanel.setInsets(2);
    logPanel.addAt(logCheck, 0, 0);
    pages[0].setInsets(5);
    pages[0].setWeight(1.0, 0.0);
    pages[0].addAt(radioPanel, 0, 0);
    pages[0].addAt(modePanel, 0, 1);
    pages[0].addAt(altPanel, 0, 2);
    pages[0].setInsets(2, 5);
    pages[0].addAt(logPanel, 0, 3);
    portPanel.setInsets(5);
    portPanel.setWeight(0.0);
    portPanel.addAt(portHelpLabel, 0, 0);
    portPanel.setWeight(1.0);
    portPanel.addAt(portField, 1, 0);
    pages[1].setInsets(10);
    pages[1].setWeight(1.0, 0.0);
    pages[1].addAt(portLabel, 0, 0);
    pages[1].addAt(portPanel, 0, 1);
    pages[1].addAt(startAsIconCheck, 0, 2);
    hostPanel.setInsets(2, 5, 5, 5);
    hostPanel.setWeight(0.0);
    hostPanel.addAt(proxyEnableCheck, 0, 0);
    hostPanel.setWeight(1.0);
    hostPanel.addAt(proxyHostField, 1, 0);
    hostPanel.setWeight(0.0);
    hostPanel.addAt(proxyHelpLabel, 2, 0);
    hostPanel.addAt(proxyPortField, 3, 0);
    proxyRadioPanel.setInsets(2, 5, 5, 5);
    proxyRadioPanel.add(proxyTypeRadios[0]);
    proxyRadioPanel.add(proxyTypeRadios[1]);
    proxyLabelsPanel.setInsets(2, 5, 2, 0);
    proxyLabelsPanel.setWeight(0.0);
    proxyLabelsPanel.setAnchor(GridBagConstraints.WEST);
    proxyLabelsPanel.setFill(GridBagConstraints.NONE);
    proxyLabelsPanel.addAt(proxyAuthRadios[0], 0, 0);
    proxyLabelsPanel.addAt(proxyAuthRadios[1], 0, 1);
    proxyLabelsPanel.addAt(proxyAuthRadios[2], 0, 2);
    authPanel.setInsets(0, 4, 2, 5);
    authPanel.setWeight(0.0);
    authPanel.addAt(dnsRadios[0], 0, 0, -1, 1);
    authPanel.addAt(dnsRadios[1], 0, 1, -1, 1);
    authPanel.setInsets(0, 4, 2, 0);
    authPanel.addAt(dnsRadios[2], 0, 2);
    authPanel.setInsets(2, 0, 2, 0);
    authPanel.setWeight(1.0, 0.0);
    authPanel.addAt(userAgentField, 1, 2);
    authPanel.setInsets(2, 25);
    authPanel.addAt(appendAgentCheck, 0, 3, -1, 1);
    authBoxPanel.setInsets(0, 5, 2, 5);
    authBoxPanel.addAt(cookieChecks[0], 0, 0);
    authBoxPanel.addAt(cookieChecks[1], 1, 0);
    proxyPanel.setInsets(2, 3);
    proxyPanel.addAt(proxyRadioPanel, 0, 0, -1, 1);
    proxyPanel.setWeight(0.0);
    proxyPanel.addAt(proxyLabelsPanel, 0, 1);
    proxyPanel.setInsets(2, 0, 2, 3);
    proxyPanel.setWeight(1.0, 0.0);
    proxyPanel.addAt(authPanel, 1, 1);
    proxyPanel.setInsets(2, 3);
    proxyPanel.addAt(authBoxPanel, 0, 2, -1, 1);
    pages[2].setInsets(3, 2, 2, 2);
    pages[2].setWeight(1.0, 0.0);
    pages[2].addAt(hostPanel, 0, 0);
    pages[2].addAt(proxyPanel, 0, 1);
    dnsPanel.setInsets(2, 5, 5, 5);
    dnsPanel.setWeight(0.0);
    dnsPanel.addAt(httpsProxyCheck, 0, 0);
    dnsPanel.setWeight(1.0);
    dnsPanel.addAt(sslHostField, 1, 0);
    dnsPanel.setWeight(0.0);
    dnsPanel.addAt(sslPortLabel, 2, 0);
    dnsPanel.addAt(sslPortField, 3, 0);
    sslPanel.setInsets(10);
    sslPanel.addAt(sslLabel, 0, 0, -1, 1);
    sslPanel.setWeight(1.0, 0.0);
    sslPanel.setInsets(0, 20, 2, 5);
    sslPanel.addAt(sslServerCheck, 0, 1);
    sslPanel.setWeight(0.0);
    sslPanel.addAt(tunnelLabel, 1, 1);
    sslPanel.addAt(tunnelPortField, 2, 1);
    sslPanel.setWeight(1.0, 0.0);
    sslPanel.addAt(httpsTransformCheck, 0, 2, -1, 1);
    sslPanel.setInsets(10, 20, 10, 10);
    sslPanel.addAt(dnsPanel, 0, 3, -1, 1);
    pages[3].setInsets(5);
    pages[3].setWeight(1.0, 0.0);
    pages[3].addAt(sslPanel, 0, 0);
    serverPanel.setInsets(5);
    serverPanel.setWeight(0.0);
    serverPanel.addAt(ftpProxyCheck, 0, 0);
    serverPanel.setWeight(1.0);
    serverPanel.addAt(serverField, 1, 0);
    serverPanel.setWeight(0.0);
    serverPanel.addAt(serverPortLabel, 2, 0);
    serverPanel.addAt(serverPortField, 3, 0);
    serverInfoPanel.setInsets(5);
    serverInfoPanel.setWeight(0.0);
    serverInfoPanel.addAt(serverRadios[0], 0, 0);
    serverInfoPanel.addAt(new JLabel("MM3-WebAssistant@"), 1, 0, -1, 1);
    serverInfoPanel.addAt(serverRadios[1], 0, 1);
    serverInfoPanel.addAt(new JLabel(LicenseManager.registration.getEmail()), 1, 1, -1, 1);
    serverInfoPanel.addAt(serverRadios[2], 0, 2);
    serverInfoPanel.setWeight(1.0);
    serverInfoPanel.addAt(serverNameField, 1, 2);
    serverInfoPanel.setWeight(0.0);
    serverInfoPanel.addAt(serverNameLabel, 2, 2);
    pages[4].setInsets(10);
    pages[4].setWeight(1.0, 0.0);
    pages[4].addAt(serverPanel, 0, 0);
    pages[4].addAt(serverInfoPanel, 0, 1);
    optionsPanel.setInsets(0, 5);
    optionsPanel.addAt(intervalRadios[0], 0, 0, -1, 1);
    optionsPanel.addAt(intervalRadios[1], 0, 1, -1, 1);
    optionsPanel.addAt(intervalRadios[2], 0, 2, -1, 1);
    optionsPanel.addAt(intervalRadios[3], 0, 3, -1, 1);
    checksPanel.setInsets(0, 5);
    checksPanel.addAt(allTypesCheck, 0, 0, -1, 1);
    checksPanel.setInsets(0, 20, 0, 5);
    checksPanel.addAt(checkB, 0, 1, -1, 1);
    checksPanel.addAt(checkC, 0, 2, -1, 1);
    checksPanel.addAt(checkD, 0, 3, -1, 1);
    outerPanel.setInsets(10);
    outerPanel.setWeight(0.0);
    outerPanel.addAt(optionsPanel, 0, 0);
    outerPanel.addAt(checksPanel, 0, 1);
    pages[7].setInsets(10);
    pages[7].setWeight(0.0);
    pages[7].addAt(outerPanel, 0, 0, -1, 1);
    urlPanel.setWeight(0.0);
    urlPanel.setInsets(10);
    urlPanel.addAt(urlLabel, 0, 0);
    urlPanel.setWeight(1.0, 0.0);
    urlPanel.addAt(urlField, 1, 0, -1, 1);
    urlPanel.setWeight(0.0);
    urlPanel.addAt(urlDescLabel, 0, 1);
    urlPanel.setFill(GridBagConstraints.NONE);
    urlPanel.setAnchor(GridBagConstraints.WEST);
    urlPanel.addAt(urlCombo, 1, 1, -1, 1);
    urlPanel.addAt(urlButton, 1, 2, -1, 1);
    urlPanel.addAt(mirrorIndexCheck, 0, 3, -1, 1);
    urlPanel.setInsets(5, 20, 5, 0);
    urlPanel.addAt(urlRadios[0], 0, 4, -1, 1);
    urlPanel.addAt(urlRadios[1], 0, 5, -1, 1);
    pages[8].setInsets(10);
    pages[8].setWeight(1.0, 0.0);
    pages[8].addAt(urlPanel, 0, 0);

    // The four host areas form a 2 x 2 grid of titled scroll panes, and the session rules area
    // spans the full width below a label.
    GridPanel hostGrid = new GridPanel();
    JScrollPane pane = new JScrollPane(hostAreas[0]);
    pane.setBorder(hostBorders[0]);
    hostGrid.addAt(pane, 0, 0);
    JScrollPane pane1 = new JScrollPane(hostAreas[1]);
    pane1.setBorder(hostBorders[1]);
    hostGrid.addAt(pane1, 1, 0);
    JScrollPane pane2 = new JScrollPane(hostAreas[2]);
    pane2.setBorder(hostBorders[2]);
    hostGrid.addAt(pane2, 0, 1);
    JScrollPane pane3 = new JScrollPane(hostAreas[3]);
    pane3.setBorder(hostBorders[3]);
    hostGrid.addAt(pane3, 1, 1);
    hostGrid.setWeight(0.0);
    hostGrid.addAt(new JLabel(TextResources.lookupDefault(275)), 0, 2, -1, 1);
    hostGrid.setWeight(0.5);
    hostGrid.addAt(sessionRulesArea, 0, 3, -1, 1);
    bodyPanel.setWeight(0.0);
    bodyPanel.setInsets(0, 5);
    bodyPanel.addAt(bodyRadios[0], 0, 0);
    bodyPanel.addAt(bodyRadios[1], 0, 1);
    bodyPanel.setWeight(1.0);
    bodyPanel.addAt(hostGrid, 0, 2);
    pages[10].setWeight(1.0);
    pages[10].setInsets(5);
    pages[10].addAt(bodyPanel, 0, 0);

    GridPanel headerPanel = new GridPanel();
    headerPanel.setWeight(0.0);
    headerPanel.setFill(GridBagConstraints.NONE);
    headerPanel.setAnchor(GridBagConstraints.WEST);
    headerPanel.addAt(statusLabel1, 0, 0);
    headerPanel.setWeight(1.0, 0.0);
    headerPanel.setFill(GridBagConstraints.NONE);
    headerPanel.setAnchor(GridBagConstraints.CENTER);
    headerPanel.addAt(statusLabel2, 1, 0);
    headerPanel.setWeight(0.0);
    headerPanel.setFill(GridBagConstraints.NONE);
    headerPanel.setAnchor(GridBagConstraints.EAST);
    headerPanel.addAt(statusLabel3, 2, 0);
    // Created here rather than in initComponents; loadHostLists must run after this.
    listPanel = new GridPanel();
    GridPanel rowButtons = new GridPanel();
    rowButtons.setWeight(0.0);
    rowButtons.addAt(addButton, 0, 0);
    rowButtons.addAt(removeButton, 0, 1);
    rowButtons.addAt(browseButton, 0, 2);
    GridPanel logChecks = new GridPanel();
    logChecks.setInsets(3, 5, 0, 0);
    logChecks.addAt(storeCheck, 0, 0, -1, 1);
    logChecks.addAt(zipCheck, 0, 1, -1, 1);
    pages[9].setWeight(0.0);
    pages[9].setInsets(10, 10, 0, 0);
    pages[9].addAt(headerPanel, 0, 0);
    pages[9].setWeight(1.0);
    pages[9].setInsets(0, 10, 0, 0);
    // listPanel sits in this scroll pane, so the parent that addRow and removeRow lay out again is
    // the pane's viewport.
    pages[9].addAt(new JScrollPane(listPanel), 0, 1);
    pages[9].setWeight(0.0);
    pages[9].setInsets(0, 0, 0, 10);
    pages[9].addAt(rowButtons, 1, 1);
    pages[9].setWeight(1.0, 0.0);
    pages[9].setInsets(0, 10);
    pages[9].addAt(listLabel, 0, 2, -1, 1);
    pages[9].setInsets(10);
    pages[9].addAt(logChecks, 0, 3, -1, 1);

    historyPanel.setInsets(0, 10);
    historyPanel.addAt(historyRadios[0], 0, 0);
    historyPanel.addAt(historyRadios[1], 0, 1);
    historyPanel.addAt(historyRadios[2], 0, 2);
    historyCheckPanel.setInsets(0, 10);
    historyCheckPanel.addAt(historyWWWCheck, 0, 0);
    historyCheckPanel.addAt(historyWWWButton, 1, 0);
    historyCheckPanel.addAt(historyLocalCheck, 0, 1);
    historyCheckPanel.addAt(historyLocalButton, 1, 1);
    historyCheckPanel.addAt(historyErrCheck, 0, 2);
    historyCheckPanel.addAt(historyErrButton, 1, 2);
    pages[11].setInsets(10);
    pages[11].setWeight(0.0);
    pages[11].addAt(historyPanel, 0, 0);
    pages[11].addAt(historyCheckPanel, 0, 1);

    stylePanel.setInsets(0, 10);
    stylePanel.setWeight(0.0);
    stylePanel.addAt(cursorStyleRadios[0], 0, 0);
    stylePanel.setWeight(1.0, 0.0);
    stylePanel.setInsets(0, 2);
    stylePanel.addAt(styleLabel1, 1, 0, -1, 1);
    stylePanel.setInsets(0, 10);
    stylePanel.setWeight(0.0);
    stylePanel.addAt(cursorStyleRadios[1], 0, 1);
    stylePanel.setInsets(0, 2);
    stylePanel.addAt(styleLabel2, 1, 1);
    stylePanel.setWeight(1.0);
    stylePanel.addAt(styleValueField, 2, 1);
    stylePanel.setWeight(0.0);
    stylePanel.addAt(styleLabel3, 3, 1);
    cursorPanel.setInsets(0, 10);
    cursorPanel.addAt(cursorRadios[0], 0, 0, -1, 1);
    cursorPanel.addAt(cursorRadios[1], 0, 1, -1, 1);
    cursorPanel.addAt(cursorRadios[2], 0, 2, -1, 1);
    cursorPanel.setInsets(10, 10, 0, 10);
    cursorPanel.addAt(stylePanel, 0, 4, -1, 1);
    tablePanel.setInsets(0, 10);
    tablePanel.setWeight(0.0);
    tablePanel.addAt(tableStyleRadios[0], 0, 0);
    tablePanel.setWeight(1.0, 0.0);
    tablePanel.setInsets(0, 2);
    tablePanel.addAt(tableLabel1, 1, 0, -1, 1);
    tablePanel.setInsets(0, 10);
    tablePanel.setWeight(0.0);
    tablePanel.addAt(tableStyleRadios[1], 0, 1);
    tablePanel.setInsets(0, 2);
    tablePanel.addAt(tableLabel2, 1, 1);
    tablePanel.setWeight(1.0, 0.0);
    tablePanel.addAt(tableStyleField, 2, 1);
    tablePanel.setWeight(0.0);
    tablePanel.addAt(tableLabel3, 3, 1);
    columnsPanel.setInsets(0, 10);
    columnsPanel.addAt(tableRadios[0], 0, 0, -1, 1);
    columnsPanel.addAt(tableRadios[1], 0, 1, -1, 1);
    columnsPanel.setInsets(10, 10, 0, 10);
    columnsPanel.addAt(tablePanel, 0, 3, -1, 1);
    pages[5].setInsets(10);
    pages[5].setWeight(1.0, 0.0);
    pages[5].addAt(cursorPanel, 0, 0);
    pages[5].addAt(columnsPanel, 0, 1);

    filterPanel.setInsets(0, 5);
    filterPanel.addAt(filterRadios[0], 0, 0);
    filterPanel.addAt(filterRadios[1], 0, 1);
    filterPanel.addAt(filterRadios[2], 0, 2);
    filterPanel.setWeight(0.0);
    filterPanel.setFill(GridBagConstraints.NONE);
    filterPanel.setAnchor(GridBagConstraints.CENTER);
    filterPanel.setInsets(10, 50, 5, 10);
    filterPanel.addAt(filterLabel1, 0, 3);
    filterPanel.setInsets(0);
    filterPanel.addAt(filterFromFields[0], 1, 3);
    filterPanel.addAt(filterLabel2, 2, 3);
    filterPanel.addAt(filterFromFields[1], 3, 3);
    filterPanel.addAt(filterLabel3, 4, 3);
    filterPanel.addAt(filterFromFields[2], 5, 3);
    filterPanel.addAt(filterLabel4, 6, 3);
    filterPanel.setInsets(0, 0, 0, 10);
    filterPanel.addAt(filterFromFields[3], 7, 3);
    filterPanel.setInsets(5, 50, 10, 10);
    filterPanel.addAt(filterLabel5, 0, 4);
    filterPanel.setInsets(0);
    filterPanel.addAt(filterToFields[0], 1, 4);
    filterPanel.addAt(filterLabel6, 2, 4);
    filterPanel.addAt(filterToFields[1], 3, 4);
    filterPanel.addAt(filterLabel7, 4, 4);
    filterPanel.addAt(filterToFields[2], 5, 4);
    filterPanel.addAt(filterLabel8, 6, 4);
    filterPanel.setInsets(0, 0, 0, 10);
    filterPanel.addAt(filterToFields[3], 7, 4);
    pages[12].setInsets(10, 10);
    pages[12].setWeight(0.0);
    pages[12].add(filterPanel);

    updatePanel.setInsets(0, 5);
    updatePanel.setWeight(1.0, 0.0);
    updatePanel.addAt(newsButton, 0, 0);
    updatePanel.addAt(supportButton, 1, 0);
    updatePanel.addAt(startButton, 2, 0);
    updatePanel.addAt(checkUpdateButton, 3, 0);
    updatePanel.setInsets(10, 5, 0, 5);
    updatePanel.addAt(progressPanel, 0, 1, -1, 1);
    updatePanel.setInsets(10, 5);
    updatePanel.setWeight(1.0);
    updatePanel.setAnchor(GridBagConstraints.NORTHWEST);
    updatePanel.setFill(GridBagConstraints.BOTH);
    updatePanel.addAt(statusLabel, 0, 2, -1, 1);
    bottomPanel.setInsets(0, 5);
    bottomPanel.setWeight(1.0, 0.0);
    bottomPanel.addAt(autostartCheck, 0, 0);
    bottomPanel.setInsets(0, 10);
    bottomPanel.addAt(autostartRadios[0], 0, 1);
    bottomPanel.addAt(autostartRadios[1], 0, 2);
    pages[13].setInsets(10, 10);
    pages[13].setWeight(1.0);
    pages[13].addAt(updatePanel, 0, 0);
    pages[13].setWeight(1.0, 0.0);
    pages[13].addAt(bottomPanel, 0, 1);

    statusPanel.setInsets(0, 10);
    // infoPanel is filled before being placed; refreshInfoOf can rebuild it later while the dialog
    // is open.
    refreshInfo();
    statusPanel.setWeight(1.0);
    statusPanel.addAt(infoPanel, 0, 0);
    statusPanel.setWeight(0.0);
    statusPanel.addAt(updateButton, 1, 0);
    mailPanel.setInsets(0, 10);
    mailPanel.setWeight(0.0);
    mailPanel.addAt(browserPathLabel, 0, 0);
    mailPanel.setWeight(1.0);
    mailPanel.addAt(browserPathField, 1, 0);
    mailPanel.setWeight(0.0);
    mailPanel.addAt(browserBrowseButton, 2, 0);
    mailPanel.addAt(browserStartCheck, 1, 1, -1, 1);
    mailPanel.addAt(startPageLabel, 0, 2);
    mailPanel.setWeight(1.0);
    mailPanel.addAt(startPageField, 1, 2, -1, 1);
    GridPanel linkPanel = new GridPanel();
    linkPanel.addAt(websiteButton, 0, 0);
    linkPanel.addAt(helpButton, 1, 0);
    linkPanel.addAt(contactButton, 2, 0);
    pages[14].setInsets(10, 10);
    pages[14].setWeight(1.0, 0.0);
    pages[14].addAt(statusPanel, 0, 0);
    pages[14].setFill(GridBagConstraints.NONE);
    pages[14].setAnchor(GridBagConstraints.CENTER);
    pages[14].setFill(GridBagConstraints.BOTH);
    pages[14].setAnchor(GridBagConstraints.CENTER);
    pages[14].addAt(mailPanel, 0, 1);
    pages[14].addAt(linkPanel, 0, 2);

    GridPanel buttonBar = new GridPanel();
    buttonBar.setInsets(5, 10, 5, 20);
    buttonBar.addAt(cancelButton, 0, 0);
    buttonBar.setInsets(5, 20, 5, 5);
    buttonBar.addAt(okButton, 1, 0);
    buttonBar.setInsets(5);
    buttonBar.addAt(applyButton, 2, 0);
    buttonBar.setInsets(5, 5, 5, 10);
    buttonBar.addAt(wizardButton, 3, 0);
    // The tabs fill the center and the four-button bar sits along the bottom edge.
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(tabs, "Center");
    contentPane.add(buttonBar, "South");
  }

  /**
   * Because addTab runs in index order, the index also selects pages[index].
   */
  public final void selectTab(int index) {
    tabs.setSelectedIndex(index);
  }

  /**
   * Sets every text from TextResources by index. A second run is harmless because setTitledBorder
   * retitles an existing border instead of adding another.
   */
  private final void setLabels() {
    setTitle(TextResources.lookupDefault(117));
    setTitledBorder(radioPanel, 124);
    setButtonText(modeRadios[0], 126);
    setButtonText(modeRadios[1], 125);
    setTitledBorder(modePanel, 131);
    setButtonText(proxyModeRadios[0], 132);
    setButtonText(proxyModeRadios[1], 135);
    setLabelText(modeLabel, 136);
    setButtonText(enableCheck, 133);
    setLabelText(modeDescLabel, 134);
    setTitledBorder(altPanel, 137);
    setButtonText(ieSearchCheck, 138);
    setButtonText(logCheck, 140);
    setTitledBorderTip(portPanel, 145, 146);
    setLabelText(portLabel, 144);
    setLabelText(portHelpLabel, 147);
    setButtonText(startAsIconCheck, 152);
    setTitledBorder(hostPanel, 155);
    setButtonTextTip(proxyEnableCheck, 155, 156);
    setLabelText(proxyHelpLabel, 157);
    setTitledBorder(proxyPanel, 158);
    setTitledBorder(proxyRadioPanel, 159);
    setButtonText(proxyTypeRadios[0], 161);
    setButtonText(proxyTypeRadios[1], 162);
    setTitledBorder(proxyLabelsPanel, 163);
    setButtonText(proxyAuthRadios[0], 164);
    setButtonText(proxyAuthRadios[1], 165);
    setButtonText(proxyAuthRadios[2], 166);
    setTitledBorder(authPanel, 167);
    setButtonText(dnsRadios[0], 168);
    setButtonText(dnsRadios[1], 169);
    setButtonText(dnsRadios[2], 170);
    setButtonTextTip(appendAgentCheck, 171, 172);
    setTitledBorder(authBoxPanel, 173);
    setButtonText(cookieChecks[0], 174);
    setButtonText(cookieChecks[1], 175);
    setTitledBorder(dnsPanel, 155);
    setButtonTextTip(httpsProxyCheck, 155, 156);
    setLabelText(sslPortLabel, 157);
    setTitledBorder(sslPanel, 178);
    setLabelText(sslLabel, 179);
    setButtonText(httpsTransformCheck, 180);
    setButtonText(sslServerCheck, 181);
    setLabelText(tunnelLabel, 182);
    setTitledBorder(serverPanel, 155);
    setButtonTextTip(ftpProxyCheck, 155, 156);
    setLabelText(serverPortLabel, 157);
    setTitledBorder(serverInfoPanel, 185);
    setButtonText(serverRadios[0], 186);
    setButtonText(serverRadios[1], 187);
    setButtonText(serverRadios[2], 188);
    setLabelText(serverNameLabel, 189);
    setTitledBorder(outerPanel, 211);
    setTitledBorder(optionsPanel, 212);
    setButtonText(intervalRadios[0], 213);
    setButtonText(intervalRadios[1], 214);
    setButtonText(intervalRadios[2], 215);
    setButtonText(intervalRadios[3], 216);
    setTitledBorder(checksPanel, 217);
    setButtonText(allTypesCheck, 218);
    setButtonText(checkB, 219);
    setButtonText(checkC, 220);
    setButtonText(checkD, 221);
    setTitledBorder(urlPanel, 228);
    setLabelText(urlLabel, 230);
    setLabelText(urlDescLabel, 231);
    setButtonText(urlButton, 232);
    setButtonText(mirrorIndexCheck, 233);
    setButtonText(urlRadios[0], 234);
    setButtonText(urlRadios[1], 235);
    setTitledBorder(bodyPanel, 259);
    setButtonText(bodyRadios[0], 260);
    setButtonText(bodyRadios[1], 261);
    hostBorders[0].setTitle(TextResources.lookupDefault(263));
    hostBorders[1].setTitle(TextResources.lookupDefault(264));
    hostBorders[2].setTitle(TextResources.lookupDefault(265));
    hostBorders[3].setTitle(TextResources.lookupDefault(266));
    setLabelText(statusLabel1, 250);
    setLabelText(statusLabel2, 251);
    setLabelText(statusLabel3, 252);
    setButtonText(addButton, 253);
    setButtonText(removeButton, 254);
    setButtonText(browseButton, 255);
    setLabelText(listLabel, 256);
    setButtonText(storeCheck, 257);
    setButtonText(zipCheck, 258);
    setTitledBorder(historyPanel, 277);
    setButtonText(historyRadios[0], 278);
    setButtonText(historyRadios[1], 279);
    setButtonText(historyRadios[2], 280);
    setTitledBorder(historyCheckPanel, 281);
    setButtonText(historyWWWCheck, 282);
    setButtonText(historyLocalCheck, 283);
    setButtonText(historyErrCheck, 284);
    setButtonText(historyWWWButton, 285);
    setButtonText(historyLocalButton, 285);
    setButtonText(historyErrButton, 285);
    setTitledBorder(filterPanel, 288);
    setButtonTextTip(filterRadios[0], 289, 290);
    setButtonTextTip(filterRadios[1], 291, 292);
    setButtonTextTip(filterRadios[2], 293, 294);
    setLabelText(filterLabel1, 295);
    setLabelText(filterLabel5, 296);
    setTitledBorder(cursorPanel, 192);
    setButtonText(cursorRadios[0], 193);
    setButtonText(cursorRadios[1], 194);
    setButtonText(cursorRadios[2], 195);
    setTitledBorder(stylePanel, 196);
    setButtonTextTip(cursorStyleRadios[0], 197, 198);
    setButtonTextTip(cursorStyleRadios[1], 199, 200);
    setTitledBorder(columnsPanel, 201);
    setButtonText(tableRadios[0], 202);
    setButtonText(tableRadios[1], 203);
    setTitledBorder(tablePanel, 204);
    setButtonTextTip(tableStyleRadios[0], 205, 206);
    setButtonTextTip(tableStyleRadios[1], 207, 208);
    setTitledBorder(updatePanel, 297);
    setButtonText(newsButton, 300);
    // The html tooltip puts the text on one line and the news URL below it.
    newsButton.setToolTipText("<html>" + TextResources.lookupDefault(301) + "<br>" +
        Settings.buildUrl("news.html"));
    setButtonText(supportButton, 302);
    setButtonText(startButton, 312);
    setButtonText(checkUpdateButton, 316);
    setTitledBorder(bottomPanel, 321);
    setButtonText(autostartCheck, 322);
    setButtonText(autostartRadios[0], 323);
    setButtonText(autostartRadios[1], 324);
    setTitledBorder(statusPanel, 327);
    setButtonTextTip(updateButton, 342, 343);
    setTitledBorder(mailPanel, 379);
    setLabelText(browserPathLabel, 380);
    setButtonText(browserStartCheck, 381);
    setLabelText(startPageLabel, 382);
    setButtonText(browserBrowseButton, 255);
    setButtonText(websiteButton, 383);
    websiteButton.setToolTipText("http://www." +
        (Settings.language == 1 ? "vendor-de.example" : "vendor.example") +
        "/WebAssistant");
    setButtonText(helpButton, 384);
    helpButton.setToolTipText(Settings.buildUrl("helpMainMenue.html"));
    setButtonText(contactButton, 385);
    contactButton.setToolTipText("WebAssistant@" +
        (Settings.language == 1 ? "vendor-de.example" : "vendor.example"));
    setMnemonicText(cancelButton, 118);
    setMnemonicText(applyButton, 119);
    setMnemonicText(okButton, 120);
    setMnemonicText(wizardButton, 121);
    // Tabs 0 to 13 get title and tooltip here by index; tab 11 uses the same text for both.
    setTabText(0, 122, 123);
    setTabText(1, 142, 143);
    setTabText(2, 153, 154);
    setTabText(3, 176, 177);
    setTabText(4, 183, 184);
    setTabText(5, 190, 191);
    setTabText(6, 406, 407);
    setTabText(7, 209, 210);
    setTabText(8, 228, 229);
    setTabText(9, 248, 249);
    setTabText(10, 93, 94);
    setTabText(11, 276, 276);
    setTabText(12, 286, 287);
    setTabText(13, 297, 298);
  }

  /**
   * Removing needs a selection and more than one row, so at least one row always stays; adding is
   * capped at settings.maxRequests.
   */
  private final void updateButtonStates() {
    removeButton.setEnabled(rowCount > 1 && selectedIndex != -1);
    addButton.setEnabled(rowCount < settings.maxRequests);
    // Browse needs only a selection, so it works even when just one row is left.
    browseButton.setEnabled(selectedIndex != -1);
  }

  /**
   * Example: with selectedIndex 4, the second row, components 5, 4 and 3 are removed, and the
   * following rows shift down by three indices.
   */
  private final void removeRow() {
    if (selectedIndex != -1) {
      // Read before removal, because afterwards the radio is gone.
      boolean selected = ((JRadioButton)listPanel.getComponent(selectedIndex - 1)).isSelected();

      listPanel.getComponentCount();
      // Removes the highest index first so the lower indices of the row stay valid.
      listPanel.remove(selectedIndex + 1);
      listPanel.remove(selectedIndex);
      listPanel.remove(selectedIndex - 1);
      listPanel.getComponentCount();
      // the removed row held the selection: move it to the first row
      if (selected) {
        ((JRadioButton)listPanel.getComponent(0)).setSelected(true);
        ((JCheckBox)listPanel.getComponent(2)).setSelected(true);
      }
      // selectedIndex is cleared because its row no longer exists, and the gray highlight went
      // with the removed components.
      rowCount--;
      selectedIndex = -1;
      updateButtonStates();
      // Resizes and lays out again as addRow does, so the scroll pane sees the smaller height.
      Dimension newSize = listPanel.getPreferredSize();
      listPanel.setSize(newSize);
      Component parent;
      if ((parent = listPanel.getParent()) != null) {
        parent.invalidate();
        parent.doLayout();
      }
      listPanel.validate();
    }
  }

  private final void setTitledBorder(JPanel panel, int index) {
    Border border;

    // An existing titled border is reused so a repeated setLabels only changes its title instead
    // of replacing the border.
    if ((border = panel.getBorder()) != null && border instanceof TitledBorder) {
      ((TitledBorder)border).setTitle(TextResources.lookupDefault(index));
      return;
    }
    panel.setBorder(BorderFactory.createTitledBorder(TextResources.lookupDefault(index)));
  }

  /**
   * Sets the border title and puts the tooltip on the whole panel.
   */
  private final void setTitledBorderTip(JPanel panel, int index, int tipIndex) {
    setTitledBorder(panel, index);
    panel.setToolTipText(TextResources.lookupDefault(tipIndex));
  }

  /**
   * Sets the button text from TextResources by index.
   */
  private final void setButtonText(AbstractButton button, int index) {
    button.setText(TextResources.lookupDefault(index));
  }

  /**
   * Sets the text and the mnemonic in one call; setMnemonicText passes the same number for both.
   */
  private final void setButtonTextMnemonic(AbstractButton button, int index, int mnemonic) {
    button.setText(TextResources.lookupDefault(index));
    button.setMnemonic(mnemonic);
  }

  private final void setLabelText(JLabel label, int index) {
    label.setText(TextResources.lookupDefault(index));
  }

  // the text index also serves as the mnemonic
  private final void setMnemonicText(AbstractButton button, int index) {
    setButtonTextMnemonic(button, index, index);
  }

  /**
   * The tooltip gets its own index, separate from the text.
   */
  private final void setButtonTextTip(AbstractButton button, int index, int tipIndex) {
    button.setText(TextResources.lookupDefault(index));
    button.setToolTipText(TextResources.lookupDefault(tipIndex));
  }

  /**
   * Fills the text areas, rows and filter fields from settings. hostList must hold at least one
   * entry; its first entry becomes the selected row.
   */
  private final void loadHostLists() {
    // One host per line, matching the newline separator that saveSettings splits on.
    for (int i = 0; i < hostLists.slots.length; i++) {
      for (int j = 0; j < hostLists.slots[i].length; j++)
        hostAreas[i].append(hostLists.slots[i][j] + "\n");
      hostAreas[i].invalidate();
      // The caret goes back to the start, so each area shows its first lines.
      hostAreas[i].setCaretPosition(0);
    }
    // Trailing ", " separators are harmless, since saveSettings drops empty tokens; each group
    // ends with a newline.
    for (int i = 0; i < hostLists.sessionRules.length; i++) {
      for (int j = 0; j < hostLists.sessionRules[i].length; j++)
        sessionRulesArea.append(hostLists.sessionRules[i][j] + ", ");
      sessionRulesArea.append("\n");
    }
    sessionRulesArea.invalidate();
    // Reset before adding rows, since addRow increments it.
    rowCount = 0;
    addRow(settings.hostList[0], true, true);
    for (int i = 1; i < settings.hostList.length; i++)
      addRow(settings.hostList[i], false, true);
    // A null excludeList adds no unchecked rows.
    if (settings.excludeList != null) {
      for (int i = 0; i < settings.excludeList.length; i++)
        addRow(settings.excludeList[i], false, false);
    }
    updateButtonStates();
    // If either array is null, all eight address fields stay empty.
    if (settings.accessIpFrom != null && settings.accessIpTo != null) {
      for (int i = 0; i < 4; i++) {
        int value;

        // Values outside 0 to 255 clear the field, mark it red and switch the filter to mode 0.
        if ((value = settings.accessIpFrom[i]) >= 0 && value <= 255) {
          filterFromFields[i].setText(Integer.toString(value));
          filterToFields[i].setBackground(Color.white);
        } else {
          filterFromFields[i].setText("");
          filterFromFields[i].setBackground(Color.red);
          filterRadios[0].setSelected(true);
        }
        if ((value = settings.accessIpTo[i]) >= 0 && value <= 255) {
          filterToFields[i].setText(Integer.toString(value));
          filterToFields[i].setBackground(Color.white);
        } else {
          filterToFields[i].setText("");
          filterToFields[i].setBackground(Color.red);
          filterRadios[0].setSelected(true);
        }
      }
    }
  }

  /**
   * Wraps the page in a borderless scroll pane; the title is left null and set later by
   * setTabText.
   */
  private final void addTab(int index, Icon icon) {
    // The empty borders keep the scroll pane and page from adding extra frames inside the tab.
    GridPanel page = pages[index];

    page.setBorder(BorderFactory.createEmptyBorder());
    JScrollPane pane = new JScrollPane(page);
    pane.setBorder(BorderFactory.createEmptyBorder());
    // The title is null here; setTabText fills it by index.
    tabs.addTab(null, icon, pane);
  }

  private final void setTabText(int index, int titleIndex, int tipIndex) {
    tabs.setTitleAt(index, TextResources.lookupDefault(titleIndex));
    tabs.setToolTipTextAt(index, TextResources.lookupDefault(tipIndex));
  }

  /**
   * Sorts in place by the default locale's Collator. Keys are computed once and swapped together
   * with the strings so both arrays stay aligned.
   */
  private final void sortStrings(String[] strings) {
    // Collation keys are computed once per string, so each comparison below uses the precomputed
    // keys instead of collating the strings again.
    int total = strings.length;
    Collator collator = Collator.getInstance();
    CollationKey[] keys = new CollationKey[total];

    for (int i = 0; i < total; i++)
      keys[i] = collator.getCollationKey(strings[i]);
    // Compares every pair i < j and swaps when they are out of order, so n entries take n(n - 1) /
    // 2 comparisons, for example 6 for 4 hosts.
    for (int i = 0; i < total - 1; i++)
      for (int j = i + 1; j < total; j++)
        if (keys[i].compareTo(keys[j]) > 0) {
          CollationKey key = keys[i];
          keys[i] = keys[j];
          keys[j] = key;
          String s = strings[i];
          strings[i] = strings[j];
          strings[j] = s;
        }
  }

  /**
   * Starts a DateCheckThread for this dialog; it is public, unlike runCheck and runHostScan.
   */
  public final void startUpdateCheck() {
    new DateCheckThread(this, "").start();
  }

  // turns line breaks into <br> for use in an html label
  private final String toHtml(String text) {
    // Every line, the last included, gets a "<br>"; empty lines are dropped. Example: "a\n\nb"
    // gives "<html>a<br>b<br>".
    StringBuffer buffer = new StringBuffer(text.length() + 100).append("<html>");
    StringTokenizer tokens = new StringTokenizer(text, "\n");

    while (tokens.hasMoreTokens())
      buffer.append(tokens.nextToken()).append("<br>");
    return buffer.toString();
  }

  // access to private members for the helper classes
  public static void closeDialog(SettingsDialog dialog) {
    // Lets helpers close the dialog with the same frame notification as Cancel.
    dialog.close();
  }

  public static void applyLabels(SettingsDialog dialog) {
    // Runs setLabels again; setTitledBorder makes sure this retitles borders rather than stacking
    // new ones.
    dialog.setLabels();
  }

  public static void refreshInfoOf(SettingsDialog dialog) {
    // Rebuilds the registration panel while the dialog is open.
    dialog.refreshInfo();
  }

  public static void runCheckOf(SettingsDialog dialog) {
    // Starts a LoadThread on behalf of a helper.
    dialog.runCheck();
  }

  public static void runHostScanOf(SettingsDialog dialog) {
    // Starts a StatusCheckThread on behalf of a helper.
    dialog.runHostScan();
  }

  public static JLabel statusLabelOf(SettingsDialog dialog) {
    // Gives helpers the status line at the bottom of the updates tab.
    return dialog.statusLabel;
  }

  public static String toHtmlOf(SettingsDialog dialog, String text) {
    // Gives helpers the html form of a multi-line text for use in a label.
    return dialog.toHtml(text);
  }

}
