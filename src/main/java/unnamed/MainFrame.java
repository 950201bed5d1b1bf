package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * This represents the main application window.
 */
public class MainFrame extends javax.swing.JFrame implements java.awt.event.ActionListener {

	/** Creates the main window for the given settings. */
	public MainFrame(final Settings initSettings) {
		// The "MM3-" prefix is added only when bit 2 of BrowserLauncher.osCode is clear.
		super(new StringBuffer().append((BrowserLauncher.osCode & 2) == 2 
				? "" 
				: "MM3-").append("WebAssistant Professional").toString());
		// Only the data sources are set here. The controls stay null until buildComponents runs,
		// and actionPerformed, syncControls and layoutControls depend on them.
		settings = initSettings;
		prefs = initSettings.options;
		taskRegistry = initSettings.taskRegistry;
		linkQueue = initSettings.linkQueue;
	}
	/** The user settings. */
	public Settings settings;
	/** The filter options, switched by the filter and session ID toggles. */
	public ResourceSlots prefs;
	/** Source of the size and count shown in the status panel. */
	public TaskRegistry taskRegistry;
	/** Source of the second count shown in the status panel. */
	public CacheManager linkQueue;
	/** The text color of the out log. */
	public final static Color blueColor = new Color(90, 115, 148);
	/** The text color of the in log. */
	public final static Color greenColor = new Color(31, 181, 59);
	/** The text color of the err log. */
	public final static Color redColor = new Color(203, 3, 86);
	/** The status panel with some information. */
	public SpeedPanel speedPanel;
	/** The content pane of the frame. */
	public java.awt.Container contentPane;
	/** The browser server head window. */
	public JFrame browserFrame = null;
	/** The text area of the browserFrame. */
	public JTextArea browserText;
	public Icon filterIcon;
	public Icon stopIcon;
	public Icon runIcon;
	
	/** The on/off switch. */
	public JToggleButton enableToggle;
	
	/** The button that shows or hides the log areas. */
	public JToggleButton logToggle;
	/** The 'show status panel' button that displays a tool tip. */
	public JToggleButton bottomToggle;
	/** The toggle that follows the browser's reload request. */
	public JToggleButton honourReloadToggle;
	/** The toggle that switches the filter on or off. */
	public JToggleButton filterToggle;
	/** The toggle that removes session IDs from URLs. */
	public JToggleButton sessionIdToggle;
	/** The label of the HTML reload time combo box. */
	public JLabel htmlReloadLabel;
	/** The label of the other files' reload time combo box. */
	public JLabel otherReloadLabel;
	/** The combo box for the reload time of HTML pages. */
	public ItemComboBox htmlReloadCombo;
	/** The combo box for the reload time of other files. */
	public ItemComboBox otherReloadCombo;
	/** The label above the prefetch combo boxes. */
	public JLabel prefetchLabel;
	/** The button that resets the counters of the status panel. */
	public JButton resetButton;
	/** The combo box for the maximum number of parallel prefetch loads. */
	public JComboBox prefetchMaxCombo;
	/** The combo box for the prefetch depth. */
	public IntChoiceBox prefetchDepthBox;
	/** The 'customize' button that opens the settings dialog. */
	public JButton openButton;
	
	/** The 'clear logs' button, it displays a tool tip. */
	public JButton clearButton;
	/** Shows or hides the in log. */
	public JToggleButton showInPanel;
	/** Shows or hides the out log. */
	public JToggleButton showOutPanel;
	/** Shows or hides the err log. */
	public JToggleButton showErrPanel;
	/** The in log. */
	public JTextArea inLogArea;
	/** The out log. */
	public JTextArea outLogArea;
	/** The err log. */
	public JTextArea errLogArea;
	/** The scroll pane of the in log. */
	public JScrollPane inLogScroll;
	/** The scroll pane of the out log. */
	public JScrollPane outLogScroll;
	/** The scroll pane of the err log. */
	public JScrollPane errLogScroll;
	/** The number of entries appended to the in log. */
	public int inLogCount = 0;
	/** The number of entries appended to the out log. */
	public int outLogCount = 0;
	/** The number of entries appended to the err log. */
	public int errLogCount = 0;
	/** The shared subpanel for the three scroll panes. */
	public JPanel logPanel;
	/** The settings dialog. */
	public SettingsDialog settingsDialog;

	/** Handles the actions of all controls. */
	public final void actionPerformed(final java.awt.event.ActionEvent actionEvent) {
		// Handlers match the source by identity, and each one returns after handling it.
		final Object source = actionEvent.getSource();
		if (enableToggle == source) {
			settings.online = enableToggle.isSelected();
			settings.updateLocalLinkFlag();
			// syncControls re-reads the settings, so the combos and the enabled states follow the
			// new on/off value.
			syncControls();
			return;
		}
		if (htmlReloadCombo == source) {
			final Object selectedItem = htmlReloadCombo.getSelectedItem();
			// A null selection, such as one of the null entries in the option list, leaves the
			// setting unchanged.
			if (selectedItem != null) {
				// Every non-null item in this combo must be a Product.
				settings.cacheTimeLimit = ((Product) selectedItem).getValue();
				settings.updateTimeout();
			}
			return;
		}
		if (otherReloadCombo == source) {
			final Object selectedItem = otherReloadCombo.getSelectedItem();
			if (selectedItem != null) {
				settings.maxCacheAge = ((Product) selectedItem).getValue();
				settings.updateTimeout();
			}
			return;
		}
		if (honourReloadToggle == source) {
			settings.honourReload = honourReloadToggle.isSelected();
			return;
		}
		if (filterToggle == source) {
			prefs.filterEnabled = filterToggle.isSelected();
			return;
		}
		if (sessionIdToggle == source) {
			prefs.sessionCleanup = sessionIdToggle.isSelected();
			return;
		}
		if (prefetchMaxCombo == source) {
			settings.prefetchMax = ((IntComboModel) prefetchMaxCombo.getModel()).getSelectedInt();
			return;
		}
		if (prefetchDepthBox == source) {
			settings.recursionDepth = ((IntComboModel) prefetchDepthBox.getModel()).getSelectedInt();
			return;
		}
		if (resetButton == source) {
			// Restarts the rate divisor and clears both sources of the status panel.
			speedPanel.resetTicks();
			linkQueue.clearEntries();
			taskRegistry.reset();
			return;
		}
		if (showInPanel == source) {
			settings.showInLog = showInPanel.isSelected();
			// layoutLogPanes adds to contentPane, which is set only by layoutControls, so the
			// layout must have been built before these toggles are used.
			this.layoutLogPanes();
			// pack resizes the window to fit the new set of log panes.
			this.pack();
			return;
		}
		if (showOutPanel == source) {
			settings.showOutLog = showOutPanel.isSelected();
			this.layoutLogPanes();
			this.pack();
			return;
		}
		if (showErrPanel == source) {
			settings.showErrLog = showErrPanel.isSelected();
			this.layoutLogPanes();
			this.pack();
			return;
		}
		if (clearButton == source) {
			inLogArea.setText("");
			outLogArea.setText("");
			errLogArea.setText("");
			if (browserText != null) {
				browserText.setText("");
			}
			// The counters are reset with the text, so the 1000-entry limit counts from an empty
			// log.
			inLogCount = 0;
			outLogCount = 0;
			errLogCount = 0;
			return;
		}
		if (openButton == source) {
			openSettings(0);
			return;
		}
		if (logToggle == source) {
			settings.logEnabled = logToggle.isSelected();
			setResizable(true);
			// The rebuild is only queued. It runs after resizability has already been set back to
			// logEnabled.
			refreshLater();
			setResizable(settings.logEnabled);
			return;
		}
		if (bottomToggle == source) {
			settings.bottomEnabled = bottomToggle.isSelected();
			setResizable(true);
			refreshLater();
			// The status panel toggle also uses logEnabled, so only the log setting decides
			// whether the window can be resized.
			setResizable(settings.logEnabled);
			return;
		}
	}

	/**
	 * Enables the controls that can only be used while running and enabled.
	 */
	public final void updateEnabledState() {
		// Controls are enabled only while the program is both running and switched on.
		final boolean enabled = settings.cacheResults && settings.online;
		prefetchMaxCombo.setEnabled(enabled);
		prefetchDepthBox.setEnabled(enabled);
		resetButton.setEnabled(enabled);
		prefetchLabel.setEnabled(enabled);
	}

	/**
	 * Appends an entry to the err log if it is shown.
	 * 
	 * @param line
	 *                 The text to add to the err log.
	 */
	public final void appendErrLog(final java.lang.String line) {
		// While this log is hidden, entries are dropped, not buffered.
		if (settings.logEnabled && settings.showErrLog) {
			// Once the count exceeds 1000 the area is cleared before appending. After 1001
			// entries, the next append leaves 1 entry.
			if (errLogCount > 1000) {
				errLogArea.setText("");
				errLogCount = 0;
			}
			// No separator is added, so callers must include their own line ends.
			errLogArea.append(line);
			errLogCount++;
			// Scrolling is queued so it runs after this append.
			SwingUtilities.invokeLater(new ErrLogScrollTask(this));
		}
	}

	/**
	 * Appends an entry to the out log if it is shown.
	 * 
	 * @param line
	 *                 The text to add to the out log.
	 */
	public final void appendOutLog(final java.lang.String line) {
		if (settings.logEnabled && settings.showOutLog) {
			if (outLogCount > 1000) {
				outLogArea.setText("");
				outLogCount = 0;
			}
			outLogArea.append(line);
			outLogCount++;
			SwingUtilities.invokeLater(new OutLogScrollTask(this));
		}
	}

	private JToggleButton createToggleButton(final int frameNumber, final boolean selected) {
		return createIconToggle(ImageResources.iconAt(frameNumber), selected);
	}

	private JToggleButton createIconToggle(final Icon icon, final boolean selected) {
		IconToggleButton component = new IconToggleButton(icon, selected);
		component.addActionListener(this);
		return component;
	}

	private JButton createIconButton(final Icon icon) {
		IconButton component = new IconButton(icon);
		component.addActionListener(this);
		return component;
	}

	private JButton createButton(final int frameNumber) {
		return createIconButton(ImageResources.iconAt(frameNumber));
	}

	/**
	 * The first icon is shown when unselected, the second when selected.
	 */
	private JCheckBox createCheckBox(final int frameNumber1, final int frameNumber2, final boolean selected) {
		return createCheckBoxWithIcon(ImageResources.iconAt(frameNumber1), ImageResources.iconAt(frameNumber2), selected);
	}

	private JCheckBox createCheckBoxWithIcon(final Icon icon1, final Icon icon2, final boolean selected) {
		IconCheckBox component = new IconCheckBox(icon1, selected);
		component.setSelectedIcon(icon2);
		component.addActionListener(this);
		return component;
	}

	/** Creates the controls of the window. */
	public final void buildComponents() {

		setLocation(settings.windowX, settings.windowY);
		setIconImage(ImageResources.firstImage);
		addWindowListener(new MainWindowCloseListener(this));
		
		runIcon = ImageResources.iconAt(27);
		stopIcon = ImageResources.iconAt(31);
		filterIcon = ImageResources.iconAt(30);
		final Icon onIcon = ImageResources.iconAt(40);
		final Icon offIcon = ImageResources.iconAt(22);

		// The on/off switch is a check box with two icons, used through its toggle button type.
		enableToggle = createCheckBox(35, 36, settings.online);
		honourReloadToggle = createToggleButton(38, settings.honourReload);
		htmlReloadLabel = new javax.swing.JLabel(ImageResources.iconAt(34));
		otherReloadLabel = new javax.swing.JLabel(ImageResources.iconAt(32));
		filterToggle = createIconToggle(filterIcon, prefs.filterEnabled);
		sessionIdToggle = createToggleButton(37, prefs.sessionCleanup);
		resetButton = createIconButton(stopIcon);
		prefetchLabel = new javax.swing.JLabel(ImageResources.iconAt(39));
		// actionPerformed casts this model back to IntComboModel, so the model must stay of that
		// type.
		prefetchMaxCombo = new javax.swing.JComboBox(new IntComboModel(ConfigValues.sequenceOneToTen, settings.prefetchMax));
		prefetchMaxCombo.setMaximumRowCount(ConfigValues.sequenceOneToTen.length);
		prefetchMaxCombo.addActionListener(this);
		
		prefetchDepthBox = new IntChoiceBox(this, ConfigValues.rangeZeroToTen, settings.recursionDepth);
		prefetchDepthBox.addActionListener(this);
		openButton = createButton(28);
		logToggle = createCheckBoxWithIcon(offIcon, onIcon, settings.logEnabled);
		bottomToggle = createCheckBoxWithIcon(offIcon, onIcon, settings.bottomEnabled);
		clearButton = createButton(26);
		showInPanel = createToggleButton(23, settings.showInLog);
		inLogArea = new javax.swing.JTextArea(5, 2);
		inLogArea.setForeground(greenColor);
		inLogArea.setAutoscrolls(true);
		showOutPanel = createToggleButton(24, settings.showOutLog);
		outLogArea = new javax.swing.JTextArea(5, 2);
		outLogArea.setForeground(blueColor);
		outLogArea.setAutoscrolls(true);
		showErrPanel = createToggleButton(25, settings.showErrLog);
		errLogArea = new JTextArea(5, 1);
		errLogArea.setForeground(redColor);
		errLogArea.setAutoscrolls(true);
		inLogArea.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		outLogArea.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		errLogArea.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		inLogScroll = new javax.swing.JScrollPane(inLogArea);
		inLogScroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		outLogScroll = new javax.swing.JScrollPane(outLogArea);
		outLogScroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		errLogScroll = new javax.swing.JScrollPane(errLogArea);
		errLogScroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());

		// One UI instance is shared by all toggles. If installing it throws, the remaining toggles
		// keep their current look and building continues.
		try {
			final ToggleButtonUI border = new ToggleButtonUI();
			honourReloadToggle.setUI(border);
			filterToggle.setUI(border);
			sessionIdToggle.setUI(border);
			showInPanel.setUI(border);
			showOutPanel.setUI(border);
			showErrPanel.setUI(border);
			enableToggle.setUI(border);
			bottomToggle.setUI(border);
			logToggle.setUI(border);
		} catch (final Exception e) {
		}

		speedPanel = new SpeedPanel(taskRegistry, linkQueue);
		
		// Both combos share this array, and its null entries are kept as items. syncControls looks
		// up the stored cacheTimeLimit and maxCacheAge in these lists.
		final Product[] reloadOptions = { new Product(0L, 66), null, 
			new Product(60000L, 68), new Product(300000L, 69), 
			new Product(600000L, 70), new Product(1800000L, 71), 
			new Product(3600000L, 72), new Product(21600000L, 73), 
			new Product(43500000L, 74), 
			new Product(86400000L, 75),
			new Product(604800000L, 76),
			new Product(2419200000L, 77),
			null, new Product(290304000000L, 79) };
		
		htmlReloadCombo = new ItemComboBox(new OptionListModel(0, reloadOptions));
		htmlReloadCombo.setMaximumRowCount(reloadOptions.length);
		htmlReloadCombo.addActionListener(this);
		
		otherReloadCombo = new ItemComboBox(new OptionListModel(0, reloadOptions));
		otherReloadCombo.setMaximumRowCount(reloadOptions.length);
		otherReloadCombo.addActionListener(this);
		
		logPanel = new javax.swing.JPanel();
		logPanel.setLayout(new java.awt.BorderLayout());
		try {
			// A failure leaves the default delay in place.
			ToolTipManager.sharedInstance().setDismissDelay(settings.toolTipDismissDelay);
		} catch (final Exception e) {
		}
		
		// With dynamic layout, the window lays out its content continuously while it is being
		// resized.
		Toolkit.getDefaultToolkit().setDynamicLayout(true); 
	}

	/** Rebuilds the layout later on the event thread. */
	public final void refreshLater() {
		SwingUtilities.invokeLater(new LayoutRefreshTask(this));
	}

	/**
	 * Rebuilds the layout of the control panel area.
	 */
	public static void rebuildLayout(final MainFrame mainFrame) {
		// Static entry point used by LayoutRefreshTask.
		mainFrame.layoutControls();
	}
	
	private void layoutControls() {
		int line;
		
		// layout main and status panels
		updateTooltips();
		// Tooltips and control states are updated before the controls are placed.
		syncControls();
		// A new panel is built on every call, and the old one is dropped by removeAll below.
		final GridPanel controlPanel = new GridPanel();
		controlPanel.setFill(GridBagConstraints.NONE);
		controlPanel.setAnchor(GridBagConstraints.CENTER);
		controlPanel.setWeight(0.0, 0.0);
		
		line = 0;
		// line advances only after the last control of each row.
		controlPanel.addAt(enableToggle, line++, 0, 1, 2);
		controlPanel.setInsets(0, 3, 0, 0);
		controlPanel.addAt(htmlReloadLabel, line, 0);
		controlPanel.addAt(otherReloadLabel, line++, 1);
		controlPanel.setInsets(0);
		controlPanel.addAt(htmlReloadCombo, line, 0);
		controlPanel.addAt(otherReloadCombo, line++, 1);
		controlPanel.setInsets(0, 5, 0, 0);
		controlPanel.addAt(resetButton, line, 0);
		controlPanel.addAt(prefetchLabel, line++, 1);
		controlPanel.setInsets(0);
		controlPanel.addAt(prefetchMaxCombo, line, 0);
		controlPanel.addAt(prefetchDepthBox, line++, 1);
		controlPanel.setInsets(0, 3, 0, 1);
		controlPanel.addAt(honourReloadToggle, line, 0);
		controlPanel.addAt(openButton, line++, 1);
		controlPanel.setInsets(0);
		controlPanel.addAt(sessionIdToggle, line, 0);
		controlPanel.addAt(logToggle, line++, 1);
		controlPanel.addAt(filterToggle, line, 0);
		controlPanel.addAt(bottomToggle, line++, 1);
		controlPanel.setInsets(0);
		
		// The log switch and clear rows appear only while logging is on.
		if (settings.logEnabled) {
			controlPanel.addAt(showInPanel, line, 0);
			controlPanel.addAt(showOutPanel, line++, 1);
			controlPanel.addAt(clearButton, line, 0);
			controlPanel.addAt(showErrPanel, line++, 1);
		}

		// The status panel is added only when enabled, with fill and weight changed for it.
		if (settings.bottomEnabled) {
			controlPanel.setFill(GridBagConstraints.BOTH);
			controlPanel.setWeight(1.0, 0.0);
			controlPanel.addAt(speedPanel, line, 0, 1, 2);
		}
		
		// contentPane is cached here for layoutLogPanes.
		contentPane = getContentPane();
		contentPane.removeAll();
		contentPane.setLayout(new java.awt.BorderLayout());
		contentPane.add(controlPanel, java.awt.BorderLayout.NORTH);

		// The log area is added only if logging is on and at least one log is shown.
		if (settings.logEnabled && (settings.showInLog || settings.showOutLog || settings.showErrLog)) {
			this.layoutLogPanes();
		}

		// Packing is done here only once the frame is shown; before that, showFrame packs on first
		// display. showFrame also keeps the stored window size while logging is on.
		if (isVisible()) {
			showFrame();
		}
	}

	/** Shows the frame. */
	public final void showWindow() {
		showFrame();
	}
	
	private void showFrame() {
		
		// The frame is made visible before it is packed.
		setVisible(true);
		pack();
		pack();
		pack();
		
		if (settings.logEnabled) {
			final Dimension d = getSize();
			// The window is grown to at least windowWidth wide and windowHeight high. For example,
			// 300x200 with 500 and 400 becomes 500x400.
			setSize(d.width > settings.windowWidth ? d.width : settings.windowWidth, d.height > settings.windowHeight ? d.height : settings.windowHeight);
		}

		// The window is resizable only while logging is on.
		setResizable(settings.logEnabled);
	}
	
	private void setTooltipKey(final JComponent component, final int index) {
		component.setToolTipText(TextResources.lookupDefault(index));
	}

	/** Sets the tool tip of each appropriate component. */
	public final void updateTooltips() {
		setTooltipKey(htmlReloadLabel, 63);
		setTooltipKey(otherReloadLabel, 65);
		setTooltipKey(resetButton, 82);
		setTooltipKey(prefetchMaxCombo, 83);
		setTooltipKey(prefetchLabel, 85);
		setTooltipKey(honourReloadToggle, 90);
		setTooltipKey(filterToggle, 94);
		setTooltipKey(sessionIdToggle, 96);
		setTooltipKey(openButton, 104);
		setTooltipKey(clearButton, 106);
		setTooltipKey(showInPanel, 108);
		setTooltipKey(showOutPanel, 110);
		setTooltipKey(showErrPanel, 112);
	}
	
	/**
	 * Activate the appropriate scroll panes for the current combination of user preferences.
	 * 
	 * @return true if two or three scroll panes are active and split panes are used
	 */
	private boolean layoutLogPanes() {
		// bLayout stays true only in the cases that build split panes.
		boolean bLayout = true;
		logPanel.removeAll();
		logPanel.setLayout(new java.awt.BorderLayout());
		
		// With all logs hidden, logPanel stays empty but is still added below.
		if (!settings.showInLog && !settings.showOutLog && !settings.showErrLog) {
			bLayout = false;
		} else if (settings.showInLog && !settings.showOutLog && !settings.showErrLog) {
			logPanel.add(inLogScroll);
			bLayout = false;
		} else if (!settings.showInLog && settings.showOutLog && !settings.showErrLog) {
			logPanel.add(outLogScroll);
			bLayout = false;
		} else if (!settings.showInLog && !settings.showOutLog && settings.showErrLog) {
			logPanel.add(errLogScroll);
			bLayout = false;
		} else if (settings.showInLog && settings.showOutLog && !settings.showErrLog) {
			final JSplitPane inOutPanel = new JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, true, inLogScroll, outLogScroll);
			inOutPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder());
			inOutPanel.setDividerSize(7);
			inOutPanel.setOneTouchExpandable(true);
			logPanel.add(inOutPanel);
		} else if (settings.showInLog && !settings.showOutLog && settings.showErrLog) {
			final JSplitPane inErrPanel = new JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, true, inLogScroll, errLogScroll);
			inErrPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder());
			inErrPanel.setDividerSize(7);
			inErrPanel.setOneTouchExpandable(true);
			logPanel.add(inErrPanel);
		} else if (!settings.showInLog && settings.showOutLog && settings.showErrLog) {
			final JSplitPane outErrPanel = new JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, true, outLogScroll, errLogScroll);
			outErrPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder());
			outErrPanel.setDividerSize(7);
			outErrPanel.setOneTouchExpandable(true);
			logPanel.add(outErrPanel);
		} else if (settings.showInLog && settings.showOutLog && settings.showErrLog) {
			final JSplitPane inOutPanel = new JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, true, inLogScroll, outLogScroll);
			inOutPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder());
			inOutPanel.setDividerSize(7);
			inOutPanel.setOneTouchExpandable(true);
			// For three logs, the in/out split is nested inside a split with the err log.
			final JSplitPane logSplitPane = new JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, true, inOutPanel, errLogScroll);
			logSplitPane.setBorder(javax.swing.BorderFactory.createEmptyBorder());
			logSplitPane.setDividerSize(7);
			logSplitPane.setOneTouchExpandable(true);
			logPanel.add(logSplitPane);
		}
		// Invalidating before validating lays out the newly added children.
		logPanel.invalidate();
		logPanel.validate();
		contentPane.add(logPanel, java.awt.BorderLayout.CENTER);
		return bLayout;
	}

	/** Set the states of all controls to the current settings. */
	public final void syncControls() {
		// handle the on/off state
		final boolean enabled = settings.online;
		enableToggle.setSelected(enabled);setTooltipKey(enableToggle, enabled ? 60 : 61);
		// handle the cache time limit
		htmlReloadLabel.setEnabled(enabled);
		htmlReloadCombo.setSelectedIndex(((OptionListModel)htmlReloadCombo.getModel()).indexOf(new Product(settings.cacheTimeLimit, 0)));		
		htmlReloadCombo.setEnabled(enabled);
		// handle the maximal cache age
		otherReloadLabel.setEnabled(enabled);
		otherReloadCombo.setSelectedIndex(((OptionListModel)otherReloadCombo.getModel()).indexOf(new Product(settings.maxCacheAge, 0)));
		otherReloadCombo.setEnabled(enabled);
		// handle the reload request setting
		honourReloadToggle.setEnabled(true);
		honourReloadToggle.setSelected(settings.honourReload);
		// handle the session ID and filter toggles
		sessionIdToggle.setSelected(prefs.sessionCleanup);
		filterToggle.setSelected(prefs.filterEnabled);
		// handle tool tip of the log button
		setTooltipKey(logToggle, settings.logEnabled ? 99 : 98);
		// handle tool tip of the status panel button
		setTooltipKey(bottomToggle, settings.bottomEnabled ? 102 : 101);
		// handle in log switch
		showInPanel.setSelected(settings.showInLog);
		// handle out log switch
		showOutPanel.setSelected(settings.showOutLog);
		// handle err log switch
		showErrPanel.setSelected(settings.showErrLog);
		// This runs last so the enabled states use the settings just applied.
		updateEnabledState();
	}

	/**
	 * Appends an entry to the in log if it is shown.
	 * 
	 * @param line
	 *                 The text to add to the in log.
	 */
	public final void appendInLog(final String line) {
		if (settings.logEnabled && settings.showInLog) {
			if (inLogCount > 1000) {
				inLogArea.setText("");
				inLogCount = 0;
			}
			inLogArea.append(line);
			inLogCount++;
			SwingUtilities.invokeLater(new InLogScrollTask(this));
		}
	}

	public final void updateBrowserWindow() {
		// add a browser head viewer frame if not yet available
		if (settings.debugEnabled && browserFrame == null) {
			browserFrame = new JFrame("Browser Server Head");
			browserFrame.setSize(400, 800);
			browserFrame.setLocation(0, 0);
			browserFrame.addWindowListener(new HeadWindowListener(this));
			final java.awt.Container panel = browserFrame.getContentPane();
			panel.setLayout(new BorderLayout());
			browserText = new JTextArea(1, 1);
			panel.add(BorderLayout.CENTER, new JScrollPane(browserText));
			browserFrame.setVisible(true);
			browserFrame.setIconImage(ImageResources.firstImage);
		} else if (!settings.debugEnabled && browserFrame != null) {
			// close the head viewer
			browserFrame.dispose();
			browserFrame = null;
		}
	}
	
	/**
	 * Opens the settings dialog and moves it so that it does not reach past the screen.
	 * 
	 * @param tabValue
	 *                 The tab to select when the dialog is set up.
	 * 
	 * @return The dialog object itself.
	 */
	public final SettingsDialog openSettings(int tabValue) {
		// The dialog is created once and reused on later calls.
		if (settingsDialog == null) {
			settingsDialog = new SettingsDialog(this, settings);
		} else {
			// bring the open settings dialog to the front
			settingsDialog.toFront();
		}
		// Set-up and tab selection happen only while the dialog is hidden, so an open dialog keeps
		// its current tab.
		if (!settingsDialog.isVisible()) {
			// set up the settings dialog
			settingsDialog.initComponents();
			settingsDialog.selectTab(tabValue);
		}
		// keep the settings dialog within the screen
		final java.awt.Point location = settingsDialog.getLocation();
		int x = location.x;
		int y = location.y;
		final java.awt.Dimension size = settingsDialog.getSize();
		final int width = size.width;
		final int height = size.height;
		final java.awt.Dimension screenSize = getToolkit().getScreenSize();
		final int displayWidth = screenSize.width;
		final int displayHeight = screenSize.height;
		// Only the right and bottom edges are checked. For example, a 400-wide dialog at x=1000 on
		// a 1280-wide screen moves to x=880, and a dialog larger than the screen ends up at a
		// negative position.
		if (x + width > displayWidth) {
			x = displayWidth - width;
		}
		if (y + height > displayHeight) {
			y = displayHeight - height;
		}
		settingsDialog.setLocation(x, y);
		return settingsDialog;
	}
}
