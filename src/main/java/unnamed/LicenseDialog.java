/*
 * Modal Swing dialog that walks the user through licensing, showing one screen at a time: a main
 * screen (shop, evaluate, import, quit, language), a registration form, a proxy settings row, a
 * waiting screen, an error screen and a code prompt. Each screen is built into a panel and swapped
 * into the content pane by showPanel, which also packs, widens and centres the dialog. Most button
 * clicks reach actionPerformed, which dispatches on the event source. The evaluation request runs
 * on a CheckThread, which calls back into showCodePrompt or showError.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class LicenseDialog extends JDialog implements ActionListener, ItemListener {
     /**
      * Shared settings. The apply button writes proxyHost, httpPort and useProxy into it, and it
      * is saved on quit.
      */
     public Settings config;
     /**
      * Taken from config. It decides which main buttons appear and performs validation, evaluation
      * and import.
      */
     public LicenseManager licenseState;
     /**
      * Read when the form is built to prefill its fields, and overwritten from the form on submit.
      */
     public CustomerRecord customer;
     public GridPanel mainPanel;
     public GridPanel registrationPanel;
     public JButton backButton;
     public JButton shopButton;
     public JButton importButton;
     public JButton evaluateButton;
     public JButton quitButton;
     public JComboBox mainLanguageBox;
     public JLabel headerLabel;
     public JLabel introLabel;
     public JLabel messageLabel;
     public JLabel companyLabel;
     public JTextField companyField;
     public OptionListModel titleModel;
     public JComboBox titleBox;
     public JLabel firstNameLabel;
     public JTextField firstNameField;
     public JLabel lastNameLabel;
     public JTextField lastNameField;
     public JLabel emailLabel;
     public JTextField emailField;
     public OptionListModel languageModel;
     public JLabel languageLabel;
     public JComboBox languageBox;
     public JButton submitButton;
     public JButton retryButton;
     public JButton settingsButton;
     /**
      * On apply, its state turns proxy use on or off. Its clicks enable or disable the host and
      * port inputs through ToggleFieldsListener.
      */
     public JCheckBox agreeCheckBox;
     public JLabel keyLabel;
     /**
      * Holds the proxy host text: it is filled from config.proxyHost and written back there on
      * apply.
      */
     public JTextField keyField;
     /**
      * Holds the proxy port. Its DigitsDocument is seeded with config.httpPort, and apply parses
      * the text back into httpPort.
      */
     public JTextField trialDaysField;
     public JButton applyButton;

     /**
      * Setup runs in a fixed order: components first, then texts, then the main layout, because
      * the text and layout methods read fields that buildComponents creates. The dialog is modal,
      * so the setVisible(true) inside the final showPanel call blocks until the dialog is hidden.
      */
     public LicenseDialog(Frame frame, Settings config) {
        super(frame, true);
        this.config = config;
        this.licenseState = config.licenseManager;
        this.customer = LicenseManager.registration;
        this.addWindowListener(new LicenseWindowListener(this));
        this.licenseState.showStateMessage(this);
        this.buildComponents();
        this.updateMainTexts();
        this.layoutMainPanel();
        this.showPanel(this.mainPanel);
     }

     public final void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if(this.shopButton == source) {
           Launcher.openBrowser(Settings.buildUrl("shop.html"));
        } else if(this.evaluateButton == source) {
           // The form is rebuilt on each visit, which also clears earlier validation marks.
           this.layoutRegistrationPanel();
           this.showPanel(this.registrationPanel);
        } else if(this.quitButton == source) {
           this.exit(false);
        } else if(this.backButton == source) {
           this.layoutMainPanel();
           this.showPanel(this.mainPanel);
        } else if(this.importButton == source) {
           // Queued on the event thread instead of run inline, so this click handler returns
           // before the import starts.
           SwingUtilities.invokeLater(new VerifyTask(this));
        } else if(this.settingsButton == source) {
           this.showSettings();
        } else if(this.applyButton == source) {
           // An unchecked box turns proxy use off and goes straight to the error screen without
           // starting a check.
           if(!this.agreeCheckBox.isSelected()) {
              this.config.useProxy = false;
              this.showError();
           } else {
              String key;
              // Blank host text leaves the settings screen unchanged. The port is parsed before
              // anything is stored: "8080" sets httpPort to 8080 and then sets the host and
              // useProxy. An empty port field throws, and the catch returns with nothing stored
              // and no check started.
              if((key = this.keyField.getText().trim()).length() > 0) {
                 try {
                    this.config.httpPort = Integer.parseInt(this.trialDaysField.getText());
                    this.config.proxyHost = key;
                    this.config.useProxy = true;
                    this.startCheck();
                 } catch (Exception e) {
                    return;
                 }
              }
           }
        } else if(this.retryButton == source) {
           this.startCheck();
        } else if(this.submitButton == source) {
           // A failed validation has already marked the bad fields and redisplayed the form, so
           // nothing more is done here.
           if(this.submitRegistration()) {
              this.startCheck();
              return;
           }

           return;
        }

     }

     /**
      * Copies every form field into the customer record, then asks the license manager to validate
      * it. The combo selections are cast to IdKey, so both models must hold only IdKey items.
      * Returns true on success. On failure it shows the message and colours the fields before
      * returning false.
      */
     private final boolean submitRegistration() {
        this.customer.setCompany(this.companyField.getText());
        this.customer.setTitle(((IdKey)this.titleModel.getSelectedItem()).getKey());
        this.customer.setFirstName(this.firstNameField.getText());
        this.customer.setLastName(this.lastNameField.getText());
        this.customer.setEmail(this.emailField.getText());
        this.customer.setLanguage(((IdKey)this.languageModel.getSelectedItem()).getKey());
        if(this.licenseState.validateFields()) {
           return true;
        } else {
           this.messageLabel.setForeground(Color.blue);
           this.messageLabel.setText(TextResources.lookupDefault(348));
           // each set bit marks a field that failed validation
           int flags = this.licenseState.flags;
           // Example: flags 5 (binary 0101) turns company and last name red and leaves first name
           // and email white. The title and language choices are never marked.
           this.companyField.setBackground((flags & 1) == 0?Color.white:Color.red);
           this.firstNameField.setBackground((flags & 2) == 0?Color.white:Color.red);
           this.lastNameField.setBackground((flags & 4) == 0?Color.white:Color.red);
           this.emailField.setBackground((flags & 8) == 0?Color.white:Color.red);
           this.showPanel(this.registrationPanel);
           return false;
        }
     }

     /**
      * Hides and disposes the dialog in both cases. Only with quit set are the settings saved and
      * the JVM ended with status 130; saving comes first so it finishes before exit.
      */
     private final void exit(boolean quit) {
        this.setVisible(false);
        this.dispose();
        if(quit) {
           (new SettingsStore(this.config)).saveFile();
           System.exit(130);
        }

     }

     /**
      * Reacts only to state change 1 (ItemEvent.SELECTED), so the DESELECTED event a combo fires
      * for the old item is ignored and each change is handled once. Either language box sets the
      * global language, re-translates both screens and re-shows the screen that box belongs to.
      * titleBox events match no branch and do nothing.
      */
     public final void itemStateChanged(ItemEvent event) {
        Object source = event.getSource();
        if(event.getStateChange() == 1) {
           if(this.languageBox == source) {
              Settings.setLanguage(((IdKey)this.languageBox.getSelectedItem()).getKey());
              this.updateRegistrationTexts();
              this.updateMainTexts();
              this.showPanel(this.registrationPanel);
           } else if(this.mainLanguageBox == source) {
              Settings.setLanguage(((IdKey)this.mainLanguageBox.getSelectedItem()).getKey());
              this.updateRegistrationTexts();
              this.updateMainTexts();
              this.showPanel(this.mainPanel);
           }
        }

     }

     /**
      * Swaps the panel into the content pane and packs. It then enforces a minimum width of 450
      * while keeping a wider earlier width. Examples: packed 380 with old width 520 gives 520;
      * packed 380 with old width 300 gives 450; packed 600 stays 600 and setSize is skipped, even
      * if the old width was larger. The dialog is then centred with the final size and made
      * visible.
      */
     private final void showPanel(Container panel) {
        Container contentPane = this.getContentPane();
        contentPane.removeAll();
        contentPane.setLayout(new BorderLayout());
        contentPane.add("Center", panel);
        // Read before pack, because pack overwrites the size.
        int oldWidth = this.getSize().width;
        this.pack();
        Dimension size = this.getSize();
        int packedWidth = size.width;
        int height = size.height;
        int width = packedWidth;
        if(packedWidth < 450) {
           if(450 < oldWidth) {
              width = oldWidth;
           } else {
              width = 450;
           }

           this.setSize(width, height);
           this.invalidate();
           this.validate();
        }

        Dimension screenSize = this.getToolkit().getScreenSize();
        this.setLocation((screenSize.width >> 1) - (width >> 1), (screenSize.height >> 1) - (height >> 1));
        this.setVisible(true);
     }

     /**
      * Scans from the last element backwards and returns the position of the last option whose key
      * matches. It returns 0 when nothing matches or the array is empty. Trace with the six
      * languages and key 3: positions 5, 4 and 3 hold keys 5, 4 and 2, and position 2 holds key 3,
      * so it returns 2.
      */
     private final int indexOfKey(IdKey[] options, int key) {
        int index = options.length;

        do {
           int previous = index;
           index = index - 1;
           if(previous <= 0) {
              return 0;
           }
        } while(options[index].getKey() != key);

        return index;
     }

     /**
      * Creates the form controls once and prefills them from the customer record. The labels start
      * empty and get their text from updateRegistrationTexts.
      */
     private final void buildRegistrationComponents() {
        this.registrationPanel = new GridPanel();
        this.headerLabel = new JLabel("");
        this.introLabel = new JLabel("");
        this.messageLabel = new JLabel("");
        this.companyLabel = new JLabel("");
        this.companyField = new JTextField(20);
        String company = this.customer.getCompany();
        this.companyField.setText(company);
        // Title keys 0 and 1 sit at positions 0 and 1, so the stored title can be passed to the
        // model directly, unlike the language list below.
        this.titleModel = new OptionListModel(this.customer.getTitle(), new IdKey[]{new IdKey(0, 351), new IdKey(1, 350)});
        this.titleBox = new JComboBox(this.titleModel);
        this.titleBox.addItemListener(this);
        this.firstNameLabel = new JLabel("");
        this.firstNameField = new JTextField(20);
        this.firstNameField.setText(this.customer.getFirstName());
        this.lastNameLabel = new JLabel("");
        this.lastNameField = new JTextField(20);
        this.lastNameField.setText(this.customer.getLastName());
        this.emailLabel = new JLabel("");
        this.emailField = new JTextField(20);
        // The document is installed before setText. Installing it afterwards would replace the
        // document holding the prefilled address.
        this.emailField.setDocument(new EmailDocument());
        this.emailField.setText(this.customer.getEmail());
        IdKey[] languages = new IdKey[]{new IdKey(1, 125), new IdKey(0, 126), new IdKey(3, 130), new IdKey(2, 129), new IdKey(4, 128), new IdKey(5, 127)};
        // The language keys are not in position order (key 1 comes first), so indexOfKey converts
        // the stored language key into its list position.
        this.languageModel = new OptionListModel(this.indexOfKey(languages, this.customer.getLanguage()), languages);
        this.languageLabel = new JLabel("");
        this.languageBox = new JComboBox(this.languageModel);
        this.languageBox.addItemListener(this);
        this.submitButton = new JButton("");
        this.submitButton.addActionListener(this);
     }

     /**
      * Builds the controls shared by the settings and error screens, then the main and form
      * controls. All of them must exist before any layout or text method runs.
      */
     private final void buildComponents() {
        this.backButton = new JButton("<<");
        this.backButton.addActionListener(this);
        this.retryButton = new JButton();
        this.retryButton.addActionListener(this);
        this.settingsButton = new JButton();
        this.settingsButton.addActionListener(this);
        this.agreeCheckBox = new JCheckBox("");
        this.agreeCheckBox.addActionListener(new ToggleFieldsListener(this));
        this.keyField = new JTextField(15);
        String keyText = this.config.proxyHost;
        this.keyField.setText(keyText);
        this.keyLabel = new JLabel("");
        this.trialDaysField = new JTextField(5);
        // The port field gets its initial content from the DigitsDocument built with
        // config.httpPort, not from setText.
        this.trialDaysField.setDocument(new DigitsDocument(this.config.httpPort));
        this.applyButton = new JButton();
        this.applyButton.addActionListener(this);
        this.buildMainComponents();
        this.buildRegistrationComponents();
        new GridPanel();
     }

     private final void buildMainComponents() {
        this.mainPanel = new GridPanel();
        this.shopButton = new JButton();
        this.shopButton.addActionListener(this);
        this.importButton = new JButton();
        this.importButton.addActionListener(this);
        this.evaluateButton = new JButton();
        this.evaluateButton.addActionListener(this);
        this.quitButton = new JButton();
        this.quitButton.addActionListener(this);
        // Only keys 0 and 1 are offered here, at positions 0 and 1, which lets updateMainTexts
        // select the config language by index.
        this.mainLanguageBox = new JComboBox(new OptionListModel(this.config.getLanguage(), new IdKey[]{new IdKey(0, 126), new IdKey(1, 125)}));
        this.mainLanguageBox.addItemListener(this);
     }

     /**
      * Clears the old message and field colours, empties the panel and re-adds everything, so
      * repeated visits never add duplicates. The label and field constraint helpers are re-applied
      * before each label and each field, alternating the grid settings row by row. The method ends
      * by filling in texts for the current language.
      */
     private final void layoutRegistrationPanel() {
        this.messageLabel.setText("");
        this.companyField.setBackground(Color.white);
        this.firstNameField.setBackground(Color.white);
        this.lastNameField.setBackground(Color.white);
        this.emailField.setBackground(Color.white);
        GridPanel panel = this.registrationPanel;
        panel.removeAll();
        panel.setWeight(1.0D, 0.0D);
        panel.setInsets(10, 10, 5, 10);
        panel.addAt(this.headerLabel, 0, 0, -1, 1);
        panel.setInsets(5, 10, 5, 10);
        panel.addAt(this.introLabel, 0, 1, -1, 1);
        panel.setInsets(5, 10, 10, 10);
        panel.addAt(this.messageLabel, 0, 2, -1, 1);
        this.applyLabelConstraints(panel);
        panel.addAt(this.companyLabel, 0, 3);
        this.applyFieldConstraints(panel);
        panel.addAt(this.companyField, 1, 3, -1, 1);
        this.applyLabelConstraints(panel);
        panel.addAt(this.firstNameLabel, 0, 4);
        // The title box and the first-name field share one grid cell through a nested BorderLayout
        // panel, with the title on the west side.
        Container nameRow = new JPanel();
        nameRow.setLayout(new BorderLayout());
        nameRow.add("West", this.titleBox);
        nameRow.add("Center", this.firstNameField);
        this.applyFieldConstraints(panel);
        panel.addAt(nameRow, 1, 4, -1, 1);
        this.applyLabelConstraints(panel);
        panel.addAt(this.lastNameLabel, 0, 5);
        this.applyFieldConstraints(panel);
        panel.addAt(this.lastNameField, 1, 5, -1, 1);
        this.applyLabelConstraints(panel);
        panel.addAt(this.emailLabel, 0, 6);
        this.applyFieldConstraints(panel);
        panel.addAt(this.emailField, 1, 6, -1, 1);
        this.applyLabelConstraints(panel);
        panel.addAt(this.languageLabel, 0, 7);
        this.applyFieldConstraints(panel);
        panel.addAt(this.languageBox, 1, 7, -1, 1);
        GridPanel buttons = new GridPanel();
        buttons.setInsets(10);
        buttons.addAt(this.backButton, 0, 0);
        buttons.addAt(this.submitButton, 1, 0);
        panel.addAt(buttons, 2, 8, -1, 1);
        this.updateRegistrationTexts();
     }

     /**
      * Lays the main screen out as one column, counting rows so the optional buttons leave no
      * gaps. Shop is always row 0. Evaluate appears only when canEvaluate is true, and quit only
      * when isLicensed is true. Import and the language box always follow. Example: evaluation
      * allowed and not licensed gives shop 0, evaluate 1, import 2, language 3; with neither, the
      * rows are shop 0, import 1, language 2.
      */
     private final void layoutMainPanel() {
        this.mainPanel.removeAll();
        int row = 0;
        this.mainPanel.setWeight(1.0D, 0.0D);
        this.mainPanel.setInsets(10, 10, 5, 10);
        GridPanel panel = this.mainPanel;
        JButton button = this.shopButton;
        ++row;
        panel.addAt(button, 0, 0, -1, 1);
        if(this.licenseState.canEvaluate()) {
           panel = this.mainPanel;
           button = this.evaluateButton;
           ++row;
           panel.addAt(button, 0, 1, -1, 1);
        }

        this.mainPanel.addAt(this.importButton, 0, row++, -1, 1);
        if(this.licenseState.isLicensed()) {
           this.mainPanel.addAt(this.quitButton, 0, row++, -1, 1);
        }

        this.mainPanel.addAt(this.mainLanguageBox, 0, row, -1, 1);
     }

     /**
      * Builds a fresh panel on each call but reuses the settings and retry buttons. Their
      * listeners were attached once in buildComponents, so their clicks still reach
      * actionPerformed.
      */
     private final void showError() {
        GridPanel panel = new GridPanel();
        panel.setInsets(10);
        JComponent message;
        (message = new JLabel(TextResources.lookupDefault(372))).setForeground(Color.red);
        message.setFont(new Font("Arial", 0, 14));
        panel.addAt(message, 0, 0, -1, 1);
        this.setButtonText(this.settingsButton, 375);
        this.setButtonText(this.retryButton, 370);
        panel.addAt(this.settingsButton, 0, 1, -1, 1);
        panel.addAt(this.retryButton, 0, 2, -1, 1);
        this.showPanel(panel);
     }

     /**
      * Shown after a successful evaluation request; the message is formatted with the email
      * field's current text. Its button closes the dialog with quit set. The evaluate button is
      * then disabled, so it can no longer be clicked on the main screen.
      */
     private final void showCodePrompt() {
        GridPanel panel = new GridPanel();
        panel.setInsets(10);
        JLabel message;
        (message = new JLabel(TextResources.formatOne(373, this.emailField.getText()))).setFont(new Font("Arial", 0, 12));
        panel.addAt(message, 0, 0, -1, 1);
        JButton button;
        (button = new JButton()).addActionListener(new DismissAction(this));
        this.setButtonText(button, 374);
        panel.addAt(button, 0, 1, -1, 1);
        this.showPanel(panel);
        this.evaluateButton.setEnabled(false);
     }

     /**
      * Shows the proxy row with the checkbox forced on. setSelected fires no action event, so
      * ToggleFieldsListener does not run here. The host and port inputs keep whatever enabled
      * state the last click left.
      */
     private final void showSettings() {
        GridPanel panel = new GridPanel();
        this.agreeCheckBox.setSelected(true);
        this.setButtonText(this.agreeCheckBox, 155);
        panel.setInsets(10, 10, 10, 0);
        panel.setWeight(0.0D);
        panel.addAt(this.agreeCheckBox, 0, 0);
        panel.setInsets(10, 0, 10, 0);
        panel.setWeight(1.0D, 0.0D);
        panel.addAt(this.keyField, 1, 0);
        this.keyLabel.setText(TextResources.lookupDefault(157));
        panel.setInsets(10, 10, 10, 0);
        panel.setWeight(0.0D);
        panel.addAt(this.keyLabel, 2, 0);
        panel.setInsets(10, 0, 10, 10);
        panel.addAt(this.trialDaysField, 3, 0);
        this.setButtonText(this.applyButton, 119);
        panel.setInsets(10);
        panel.setWeight(1.0D, 0.0D);
        panel.addAt(this.applyButton, 0, 1, -1, 1);
        this.showPanel(panel);
     }

     /**
      * Shows a waiting message, then starts the request on a new CheckThread so the request does
      * not run on the event thread. That thread later replaces this panel with the code prompt or
      * the error screen. Each call starts another thread.
      */
     private final void startCheck() {
        GridPanel panel = new GridPanel();
        JLabel message;
        (message = new JLabel(TextResources.lookupDefault(369))).setFont(new Font("Arial", 0, 16));
        panel.setInsets(10);
        panel.addAt(message, 0, 0, -1, 1);
        this.showPanel(panel);
        (new CheckThread(this, "")).start();
     }

     private final void updateRegistrationTexts() {
        this.setTitle(TextResources.lookupDefault(12));
        this.setLabelText(this.headerLabel, 344);
        this.setLabelText(this.introLabel, 345);
        // The message is re-translated only while one is showing, so an empty message stays empty.
        // Its text is always key 348, the same key submitRegistration sets.
        if(this.messageLabel.getText().trim().length() > 0) {
           this.setLabelText(this.messageLabel, 348);
        }

        this.setHtmlLabelText(this.companyLabel, 349);
        this.setHtmlLabelText(this.firstNameLabel, 352);
        this.setHtmlLabelText(this.lastNameLabel, 353);
        this.setHtmlLabelText(this.emailLabel, 354);
        this.setHtmlLabelText(this.languageLabel, 124);
        this.setButtonText(this.submitButton, 368);
        this.validate();
     }

     private final void updateMainTexts() {
        this.setTitle(TextResources.lookupDefault(12));
        this.setButtonTexts(this.shopButton, 334, 335);
        this.setButtonTexts(this.evaluateButton, 336, 337);
        this.setButtonTexts(this.importButton, 342, 343);
        String text = TextResources.lookupDefault(338);
        // The quit text is the base text plus a suffix chosen by the days left. A count of 0
        // appends one fixed text, a positive count such as 12 appends text formatted with "12",
        // and a negative count appends nothing.
        long daysLeft;
        if((daysLeft = this.licenseState.getDaysLeft()) == 0L) {
           text = (new StringBuffer()).append(text).append(TextResources.lookupDefault(339)).toString();
        } else if(daysLeft > 0L) {
           text = (new StringBuffer()).append(text).append(TextResources.formatOne(340, Long.toString(daysLeft))).toString();
        }

        this.quitButton.setText(text);
        this.quitButton.setToolTipText(TextResources.lookupDefault(341));
        // Selecting by index works as a key lookup, because this box holds keys 0 and 1 at
        // positions 0 and 1.
        this.mainLanguageBox.setSelectedIndex(this.config.getLanguage());
        this.validate();
     }

     private final void setHtmlLabelText(JLabel label, int key) {
        label.setText(TextResources.labelOf(key));
     }

     private final void setLabelText(JLabel label, int key) {
        label.setText(TextResources.lookupDefault(key));
     }

     private final void setButtonText(AbstractButton button, int key) {
        button.setText(TextResources.lookupDefault(key));
     }

     private final void setButtonTexts(AbstractButton button, int textKey, int tooltipKey) {
        button.setText(TextResources.lookupDefault(textKey));
        button.setToolTipText(TextResources.lookupDefault(tooltipKey));
     }

     private final void applyLabelConstraints(GridPanel grid) {
        grid.setWeight(0.0D);
        grid.setInsets(0, 10, 0, 10);
        grid.setFill(0);
        grid.setAnchor(13);
     }

     private final void applyFieldConstraints(GridPanel grid) {
        grid.setWeight(1.0D, 0.0D);
        grid.setInsets(0, 0, 0, 10);
        grid.setFill(1);
        grid.setAnchor(17);
     }

     /**
      * These static entry points let the listener and thread classes reach the private exit,
      * showCodePrompt and showError methods.
      */
     public static void closeDialog(LicenseDialog dialog, boolean quit) {
        dialog.exit(quit);
     }

     public static void showCodePromptFor(LicenseDialog dialog) {
        dialog.showCodePrompt();
     }

     public static void showErrorFor(LicenseDialog dialog) {
        dialog.showError();
     }
  }
