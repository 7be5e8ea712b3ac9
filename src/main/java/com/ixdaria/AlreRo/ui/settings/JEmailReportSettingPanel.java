/*
 * Builds a Swing settings page for emailed backup reports and moves values between its widgets and
 * the profile's EmailReportSettings. The constructor lays out the widgets, fills the three report
 * combos, swaps in localized texts and only then attaches listeners. Later, refreshFromProfile
 * copies stored settings into the fields, and onSave validates them, re-tests the SMTP connection
 * when reporting is on, and writes them back, throwing on the first problem. The address and
 * report section stays hidden until an SMTP connection is confirmed. The connectionTested flag and
 * the saved snapshot of host, port, login and password let keystroke listeners hide that section
 * again as soon as any of those four fields differ.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.EmailReportSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.Keyed;
import com.alrero.backup.MailServer;
import com.alrero.backup.NamePair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class JEmailReportSettingPanel extends JSettingsBasicPanel implements Keyed
{
	/**
	 * Settings object taken from the profile in refreshFromProfile; it stays null until then, and
	 * onSave returns without doing anything while it is null.
	 */
	private EmailReportSettings emailReportSettings;

	/**
	 * Storage alert choices, reusing DayRange as a value-and-label pair; the value is what onSave
	 * passes to setUsage. Index 0 (50) is the default selection, and refreshFromProfile uses index
	 * 0 whenever the storage alert is off.
	 */
	private DayRange[] spaceThresholds =
	{
	  new DayRange(50, UIResources.resources.getMessage("WHEN_AVAILABLE_SPACE_IS_UNDER", 50)),
	  new DayRange(40, UIResources.resources.getMessage("WHEN_AVAILABLE_SPACE_IS_UNDER", 40)),
	  new DayRange(30, UIResources.resources.getMessage("WHEN_AVAILABLE_SPACE_IS_UNDER", 30)),
	  new DayRange(20, UIResources.resources.getMessage("WHEN_AVAILABLE_SPACE_IS_UNDER", 20)),
	  new DayRange(10, UIResources.resources.getMessage("WHEN_AVAILABLE_SPACE_IS_UNDER", 10))
	};


	/**
	 * Choices for the missed-backup combo; built in initExtraComponents from the range 1 to 30
	 * rather than here, and searched by value in refreshFromProfile.
	 */
	private DayRange[] reportDays;

	/**
	 * Error/warning report modes; the name of the chosen pair is what onSave stores through
	 * setSendBkpRptMode, and refreshFromProfile looks the stored mode up by that name.
	 */
	private NamePair[] reportFrequencies =
	{
	  new NamePair("ERROR_WARNING_ONLY", UIResources.resources.getMessage("AT_MID_NIGHT_ON_THE_DAY")),
	  new NamePair("EVERY_DAY", UIResources.resources.getMessage("AT_MID_NIGHT_EVERYDAY"))
	};


	private ComponentController parentFrame;

	/**
	 * True once the current SMTP values are known to connect, either from a test or because
	 * showEmailSettings accepted the stored values; resetConnectionIfChanged does nothing while it
	 * is false.
	 */
	private boolean connectionTested = false;

	/**
	 * Cleared by refreshFromProfile while it sets the three checkboxes, so the item listeners do
	 * not change combo enablement during loading; refreshFromProfile sets enablement itself.
	 */
	private boolean listenersEnabled = true;

	/**
	 * Snapshot of the four SMTP fields taken by cacheSmtpFields; resetConnectionIfChanged compares
	 * the live fields against these values.
	 */
	private String savedHost;
	private String savedPort;
	private String savedLoginName;
	private String savedPassword;

	/**
	 * Most recent connection test; onSave starts a fresh one and then reads its boolean result
	 * through get().
	 */
	private EmailReportTestWorker connectTask;
	private EmailReportSender sendTestTask;

	private ProjectInfo projectInfo;

	public JEmailReportSettingPanel(ComponentController parent)
	{
		// The parent controller is kept so errors from background actions can be shown through
		// JSettingsSectionPanel.openSection.
		this.parentFrame = parent;
		this.projectInfo = ProjectHolder.getProjectInfo();
		try
		{
			// Order matters: widgets must exist before the combos get their models, localized
			// texts replace the hard-coded English ones, and listeners are attached last so that
			// setup does not trigger them. Any exception is printed, and construction continues
			// with whatever was built.
			initComponents();
			initExtraComponents();
			updateLang();
			initListeners();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		// Every widget is created first and wired into containers afterwards; the English texts
		// set here are overwritten by updateLang.
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		jEmailReportPanel = new JPanel();
		jEmailOnOffSmtpServerSettingPanel = new JPanel();
		jEmailReportOnOOffPanel = new JPanel();
		emailReportTitle = new JSubTitleLabel();
		emailReportDescLabel = new JIxdariaTextLabel();
		// The anonymous subclass runs toggleEmailReport after the switch's own click handling, so
		// the settings section is shown or hidden on each click.
		emailReportSwitch = new JIxdariaSwitch()
		{
			protected final void onMouseClick(MouseEvent e)
			{
				super.onMouseClick(e);
				toggleEmailReport(JEmailReportSettingPanel.this, e);
			}
		};
		jEmailReportSettingPanel = new JPanel();
		jOutgoingSmtpServerPanel = new JPanel();
		outgoingSmtpTitle = new JSubTitleLabel();
		jOutgoingSmtpServerSettingPanel = new JPanel();
		loginNameLabel = new JIxdariaTextLabel();
		loginNameField = new JIxdariaTextField();
		passwordLabel = new JIxdariaTextLabel();
		jSMTPHostPortPanel = new JPanel();
		hostLabel = new JIxdariaTextLabel();
		portLabel = new JIxdariaTextLabel();
		hostField = new JIxdariaTextField();
		portField = new JIxdariaTextField();
		passwordField = new JIxdariaPasswordField();
		jSmtpSevrerStatusPanel = new JPanel();
		// Clicking Connect starts a connection test with whatever values are currently in the four
		// SMTP fields.
		connectButton = new JIxdariaButton()
		{
			protected final void onClick(MouseEvent e)
			{
				super.onClick(e);
				testSmtpConnectionFor(JEmailReportSettingPanel.this);
			}
		};
		smtpStatusLabel = new JBulletLabel();
		filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		jEmailAddressReportSettingPanel = new JPanel();
		jEmailAddressPanel = new JPanel();
		emailAddressTitle = new JSubTitleLabel();
		jEmailAddressSettingPanel = new JPanel();
		recipientsLabel = new JIxdariaTextLabel();
		recipientsField = new JIxdariaTextField();
		// Starts an EmailReportSender for this panel; a failure while creating or starting it is
		// reported through openSection.
		sendTestButton = new JIxdariaButton()
		{
			protected final void onClick(MouseEvent e)
			{
				super.onClick(e);
				sendTestEmail(JEmailReportSettingPanel.this, e);
			}
		};
		reportSenderLabel = new JIxdariaTextLabel();
		senderField = new JIxdariaTextField();
		jReportToReceivePanel = new JPanel();
		reportsToReceiveTitle = new JSubTitleLabel();
		jReportToReceiveSettingPanel = new JPanel();
		jErrorWarningReportPanel = new JPanel();
		errorWarningCheckBox = new JIxdariaCheckBox();
		errorWarningCombo = new JIxdariaComboBox();
		jMissedBackupReportPanel = new JPanel();
		missedBackupCheckBox = new JIxdariaCheckBox();
		missedBackupCombo = new JIxdariaComboBox();
		daysLabel = new JIxdariaTextLabel();
		jStorageAlertReportPanel = new JPanel();
		storageAlertCheckBox = new JIxdariaCheckBox();
		storageAlertCombo = new JIxdariaComboBox();

		this.setOpaque(false);
		this.setLayout(new java.awt.BorderLayout());

		// Only vertical scrolling is allowed, so the content must fit the viewport width.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollablePanel.setLayout(new java.awt.BorderLayout());

		// Outer page margins: 50 pixels left and right, 40 at the bottom, none at the top. The
		// on/off block sits at PAGE_START and the detailed settings at PAGE_END.
		jEmailReportPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 50, 40, 50));
		jEmailReportPanel.setOpaque(false);
		jEmailReportPanel.setLayout(new java.awt.BorderLayout());

		jEmailOnOffSmtpServerSettingPanel.setOpaque(false);
		jEmailOnOffSmtpServerSettingPanel.setLayout(new java.awt.BorderLayout());

		jEmailReportOnOOffPanel.setOpaque(false);
		jEmailReportOnOOffPanel.setLayout(new java.awt.BorderLayout());

		emailReportTitle.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 0, 0, 0));
		emailReportTitle.setForeground(SETTINGS_SECTION_COLOR);
		emailReportTitle.setText("Email Report");
		jEmailReportOnOOffPanel.add(emailReportTitle, java.awt.BorderLayout.NORTH);

		emailReportDescLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 0, 0, 0));
		emailReportDescLabel.setText("Send backup related reported to me through email");
		jEmailReportOnOOffPanel.add(emailReportDescLabel, java.awt.BorderLayout.CENTER);

		emailReportSwitch.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jEmailReportOnOOffPanel.add(emailReportSwitch, java.awt.BorderLayout.SOUTH);

		jEmailOnOffSmtpServerSettingPanel.add(jEmailReportOnOOffPanel, java.awt.BorderLayout.NORTH);

		jEmailReportPanel.add(jEmailOnOffSmtpServerSettingPanel, java.awt.BorderLayout.PAGE_START);

		jEmailReportSettingPanel.setOpaque(false);
		jEmailReportSettingPanel.setLayout(new java.awt.BorderLayout());

		jOutgoingSmtpServerPanel.setOpaque(false);
		jOutgoingSmtpServerPanel.setLayout(new java.awt.BorderLayout());

		outgoingSmtpTitle.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 0, 0, 0));
		outgoingSmtpTitle.setForeground(SETTINGS_SECTION_COLOR);
		outgoingSmtpTitle.setText("Outgoing SMTP Server");
		jOutgoingSmtpServerPanel.add(outgoingSmtpTitle, java.awt.BorderLayout.NORTH);

		jOutgoingSmtpServerSettingPanel.setOpaque(false);
		// One column with zero-height spacer rows between items: the host/port block is at row 0,
		// the login label at row 2, the login field at row 4, the password label at row 6 and the
		// password field at row 8.
		java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0};
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0};
		jOutgoingSmtpServerSettingPanel.setLayout(gridBagLayout);

		loginNameLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 0, 0, 0));
		loginNameLabel.setText("Login name");
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jOutgoingSmtpServerSettingPanel.add(loginNameLabel, gridBagConstraints);

		loginNameField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jOutgoingSmtpServerSettingPanel.add(loginNameField, gridBagConstraints);

		passwordLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 0, 0, 0));
		passwordLabel.setText("Password");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jOutgoingSmtpServerSettingPanel.add(passwordLabel, gridBagConstraints);

		jSMTPHostPortPanel.setOpaque(false);
		// Three columns: the host is in column 0, column 1 is a 5-pixel gap, and the port is in
		// column 2. Labels are in row 0 and fields in row 2.
		java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
		gridBagLayout1.columnWidths = new int[] { 0, 5, 0};
		gridBagLayout1.rowHeights = new int[] { 0, 0, 0};
		jSMTPHostPortPanel.setLayout(gridBagLayout1);

		hostLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 0, 0, 0));
		hostLabel.setText("Host");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		jSMTPHostPortPanel.add(hostLabel, gridBagConstraints);

		portLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 0, 0, 0));
		portLabel.setText("Port");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		jSMTPHostPortPanel.add(portLabel, gridBagConstraints);

		hostField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		hostField.setColumns(345);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		jSMTPHostPortPanel.add(hostField, gridBagConstraints);

		portField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		portField.setColumns(50);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		// Only the port column takes extra width (weightx 1.0), so the host column keeps its
		// preferred size.
		gridBagConstraints.weightx = 1.0;
		jSMTPHostPortPanel.add(portField, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jOutgoingSmtpServerSettingPanel.add(jSMTPHostPortPanel, gridBagConstraints);

		passwordField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jOutgoingSmtpServerSettingPanel.add(passwordField, gridBagConstraints);

		jOutgoingSmtpServerPanel.add(jOutgoingSmtpServerSettingPanel, java.awt.BorderLayout.CENTER);

		jSmtpSevrerStatusPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 0, 0, 0));
		jSmtpSevrerStatusPanel.setOpaque(false);
		// The status row holds the bullet label in column 0, the Connect button in column 1, and a
		// filler in column 2 that absorbs spare width so the first two stay packed to the left.
		jSmtpSevrerStatusPanel.setLayout(new java.awt.GridBagLayout());

		connectButton.setButtonText("Connect");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jSmtpSevrerStatusPanel.add(connectButton, gridBagConstraints);

		smtpStatusLabel.setText("Connecting to smtp.example");
		smtpStatusLabel.setBulletType(1);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
		jSmtpSevrerStatusPanel.add(smtpStatusLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		jSmtpSevrerStatusPanel.add(filler1, gridBagConstraints);

		jOutgoingSmtpServerPanel.add(jSmtpSevrerStatusPanel, java.awt.BorderLayout.SOUTH);

		// The SMTP block goes at NORTH, and the address and report block goes at CENTER of the
		// same settings panel; hideEmailSettings hides both by hiding this parent.
		jEmailReportSettingPanel.add(jOutgoingSmtpServerPanel, java.awt.BorderLayout.NORTH);

		jEmailAddressReportSettingPanel.setOpaque(false);
		jEmailAddressReportSettingPanel.setLayout(new java.awt.BorderLayout());

		jEmailAddressPanel.setOpaque(false);
		jEmailAddressPanel.setLayout(new java.awt.BorderLayout());

		emailAddressTitle.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 0, 0, 0));
		emailAddressTitle.setForeground(SETTINGS_SECTION_COLOR);
		emailAddressTitle.setText("Email Address");
		jEmailAddressPanel.add(emailAddressTitle, java.awt.BorderLayout.NORTH);

		jEmailAddressSettingPanel.setOpaque(false);
		// Grid rows give the on-screen order: sender label at row 0, sender field at row 1,
		// recipients label at row 2, recipients field at row 3, and the test button at row 4. The
		// sender therefore appears above the recipients even though it is added later.
		jEmailAddressSettingPanel.setLayout(new java.awt.GridBagLayout());

		recipientsLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 0, 0, 0));
		recipientsLabel.setText("Send reports to these emails");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jEmailAddressSettingPanel.add(recipientsLabel, gridBagConstraints);

		recipientsField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jEmailAddressSettingPanel.add(recipientsField, gridBagConstraints);

		sendTestButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 0, 0, 0));
		sendTestButton.setButtonText("Send test email");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jEmailAddressSettingPanel.add(sendTestButton, gridBagConstraints);

		reportSenderLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 0, 0, 0));
		reportSenderLabel.setText("Report sender");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jEmailAddressSettingPanel.add(reportSenderLabel, gridBagConstraints);

		senderField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jEmailAddressSettingPanel.add(senderField, gridBagConstraints);

		jEmailAddressPanel.add(jEmailAddressSettingPanel, java.awt.BorderLayout.CENTER);

		jEmailAddressReportSettingPanel.add(jEmailAddressPanel, java.awt.BorderLayout.NORTH);

		jReportToReceivePanel.setOpaque(false);
		jReportToReceivePanel.setLayout(new java.awt.BorderLayout());

		reportsToReceiveTitle.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 0, 0, 0));
		reportsToReceiveTitle.setForeground(SETTINGS_SECTION_COLOR);
		reportsToReceiveTitle.setText("Reports to Receive");
		jReportToReceivePanel.add(reportsToReceiveTitle, java.awt.BorderLayout.NORTH);

		jReportToReceiveSettingPanel.setOpaque(false);
		jReportToReceiveSettingPanel.setLayout(new java.awt.GridBagLayout());

		// Each report row is a small grid: checkbox in column 0, a 5-pixel gap, and a combo in
		// column 2, with a 20-pixel top margin on this first row and 5 pixels on the rows below
		// it.
		jErrorWarningReportPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 0, 0, 0));
		jErrorWarningReportPanel.setOpaque(false);
		java.awt.GridBagLayout gridBagLayout2 = new java.awt.GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 0, 5, 0};
		gridBagLayout2.rowHeights = new int[] { 0};
		jErrorWarningReportPanel.setLayout(gridBagLayout2);

		errorWarningCheckBox.setText("Backup Error/Warning Report");
		// Each checkbox enables or disables its own combo through a static toggle method, which
		// honours listenersEnabled.
		errorWarningCheckBox.addItemListener(new ItemListener()
		{
			public final void itemStateChanged(ItemEvent evt)
			{
				toggleErrorWarningCombo(JEmailReportSettingPanel.this, evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jErrorWarningReportPanel.add(errorWarningCheckBox, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jErrorWarningReportPanel.add(errorWarningCombo, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jReportToReceiveSettingPanel.add(jErrorWarningReportPanel, gridBagConstraints);

		jMissedBackupReportPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 0, 0));
		jMissedBackupReportPanel.setOpaque(false);
		java.awt.GridBagLayout gridBagLayout3 = new java.awt.GridBagLayout();
		// The missed-backup row has five columns: checkbox, gap, day combo, gap, and the "days"
		// unit label in column 4.
		gridBagLayout3.columnWidths = new int[] { 0, 5, 0, 5, 0};
		gridBagLayout3.rowHeights = new int[] { 0};
		jMissedBackupReportPanel.setLayout(gridBagLayout3);

		missedBackupCheckBox.setText("Missed Backup Report when backup missed for");
		missedBackupCheckBox.addItemListener(new ItemListener()
		{
			public final void itemStateChanged(ItemEvent evt)
			{
				toggleMissedBackupCombo(JEmailReportSettingPanel.this, evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jMissedBackupReportPanel.add(missedBackupCheckBox, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		jMissedBackupReportPanel.add(missedBackupCombo, gridBagConstraints);

		daysLabel.setText("days");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		jMissedBackupReportPanel.add(daysLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jReportToReceiveSettingPanel.add(jMissedBackupReportPanel, gridBagConstraints);

		jStorageAlertReportPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 0, 0));
		jStorageAlertReportPanel.setOpaque(false);
		java.awt.GridBagLayout gridBagLayout4 = new java.awt.GridBagLayout();
		gridBagLayout4.columnWidths = new int[] { 0, 5, 0};
		gridBagLayout4.rowHeights = new int[] { 0};
		jStorageAlertReportPanel.setLayout(gridBagLayout4);

		storageAlertCheckBox.setText("Storage Alert Report");
		storageAlertCheckBox.addItemListener(new ItemListener()
		{
			public final void itemStateChanged(ItemEvent evt)
			{
				toggleStorageAlertCombo(JEmailReportSettingPanel.this, evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jStorageAlertReportPanel.add(storageAlertCheckBox, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jStorageAlertReportPanel.add(storageAlertCombo, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jReportToReceiveSettingPanel.add(jStorageAlertReportPanel, gridBagConstraints);

		jReportToReceivePanel.add(jReportToReceiveSettingPanel, java.awt.BorderLayout.CENTER);

		jEmailAddressReportSettingPanel.add(jReportToReceivePanel, java.awt.BorderLayout.CENTER);

		jEmailReportSettingPanel.add(jEmailAddressReportSettingPanel, java.awt.BorderLayout.CENTER);

		jEmailReportPanel.add(jEmailReportSettingPanel, java.awt.BorderLayout.PAGE_END);

		scrollablePanel.add(jEmailReportPanel, java.awt.BorderLayout.NORTH);

		scrollPane.setViewportView(scrollablePanel);

		this.add(scrollPane, java.awt.BorderLayout.CENTER);
	}

	private void initExtraComponents() throws Exception
	{
		// The combo models are filled here; initComponents leaves them empty. Each combo starts on
		// index 0 until refreshFromProfile picks stored values.
		reportDays = DayRange.createRange(1, 30, false);
		errorWarningCombo.setModel(new DefaultComboBoxModel(reportFrequencies));
		missedBackupCombo.setModel(new DefaultComboBoxModel(reportDays));
		storageAlertCombo.setModel(new DefaultComboBoxModel(spaceThresholds));
		errorWarningCombo.setSelectedIndex(0);
		missedBackupCombo.setSelectedIndex(0);
		storageAlertCombo.setSelectedIndex(0);
		emailReportSwitch.setSwitchColor(SETTINGS_SECTION_COLOR);
		scrollPane.getViewport().setBackground(Color.white);
	}

	/**
	 * Replaces every hard-coded English caption from initComponents with a localized message.
	 */
	private void updateLang()
	{
		emailReportTitle.setText(UIResources.resources.getMessage("EMAIL_REPORT"));
		emailReportDescLabel.setText(UIResources.resources.getMessage("SEND_BACKUP_RELATED_REPORT"));
		outgoingSmtpTitle.setText(UIResources.resources.getMessage("OUTGOING_SMTP_SERVER"));
		loginNameLabel.setText(UIResources.resources.getMessage("LOGIN_NAME"));
		passwordLabel.setText(UIResources.resources.getMessage("PASSWORD"));
		hostLabel.setText(UIResources.resources.getMessage("HOST"));
		portLabel.setText(UIResources.resources.getMessage("PORT"));
		connectButton.setButtonText(UIResources.resources.getMessage("CONNECT"));
		emailAddressTitle.setText(UIResources.resources.getMessage("EMAIL_ADDRESS"));
		recipientsLabel.setText(UIResources.resources.getMessage("SEND_REPORTS_TO_THESE_EMAILS"));
		sendTestButton.setButtonText(UIResources.resources.getMessage("SEND_TEST_EMAIL"));
		reportSenderLabel.setText(UIResources.resources.getMessage("REPORT_SENDER"));
		reportsToReceiveTitle.setText(UIResources.resources.getMessage("REPORTS_TO_RECEIVE"));
		errorWarningCheckBox.setText(UIResources.resources.getMessage("BACKUP_ERROR_OR_WARNING_REPORT"));
		missedBackupCheckBox.setText(UIResources.resources.getMessage("MISSED_BACKUP_REPORT_WHEN_BACKUP_MISSED_FOR"));
		daysLabel.setText(UIResources.resources.getMessage("UNIT_DAYS"));
		storageAlertCheckBox.setText(UIResources.resources.getMessage("STORAGE_ALERT_REPORT"));
	}

	private void initListeners()
	{
		// Refreshes the switch's displayed text now that the constructor has applied its other
		// settings.
		emailReportSwitch.refreshText();

		// Any edit to one of the four SMTP fields goes through resetConnectionIfChanged, so a
		// previously confirmed connection is invalidated once the values differ from the snapshot.
		hostField.addFieldKeyListener(new KeyAdapter()
		{
			public final void keyReleased(KeyEvent evt)
			{
				JEmailReportSettingPanel.resetConnectionIfChanged(JEmailReportSettingPanel.this);
			}
		});

		portField.addFieldKeyListener(new KeyAdapter()
		{
			public final void keyReleased(KeyEvent evt)
			{
				JEmailReportSettingPanel.resetConnectionIfChanged(JEmailReportSettingPanel.this);
			}
		});

		// port accepts at most 5 digits
		portField.addFieldKeyListener(new KeyAdapter()
		{
			public final void keyTyped(KeyEvent evt)
			{
				char vChar = evt.getKeyChar();
				if ( (vChar != KeyEvent.VK_BACK_SPACE) && (vChar != KeyEvent.VK_ESCAPE) && (vChar != KeyEvent.VK_DELETE)
					&& (vChar != KeyEvent.VK_TAB) )
				{
					if (!(Character.isDigit(vChar)))
					{
						evt.consume();
					}

					Component vComp = evt.getComponent();
					if (vComp instanceof JTextField)
					{
						if ( ( (JTextField) vComp).getText().length() == 5)
						{
							evt.consume();
						}
					}
					// This check runs before the typed character is inserted, so it sees the old
					// text; the keyReleased handler below repeats it with the updated text.
					JEmailReportSettingPanel.resetConnectionIfChanged(JEmailReportSettingPanel.this);
				}
			}

			@Override
			public final void keyReleased(KeyEvent e)
			{
				JEmailReportSettingPanel.resetConnectionIfChanged(JEmailReportSettingPanel.this);
			}
		});

		loginNameField.addFieldKeyListener(new KeyAdapter()
		{
			public final void keyReleased(KeyEvent evt)
			{
				JEmailReportSettingPanel.resetConnectionIfChanged(JEmailReportSettingPanel.this);
			}
		});

		passwordField.addFieldKeyListener(new KeyAdapter()
		{
			public final void keyReleased(KeyEvent evt)
			{
				JEmailReportSettingPanel.resetConnectionIfChanged(JEmailReportSettingPanel.this);
			}
		});

		senderField.addFieldKeyListener(new KeyAdapter()
		{

			// When the field still shows the grey hint put there by refreshFromProfile or
			// validateEmailAddresses, the first key press clears it so the user types into an
			// empty field.
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (UIResources.resources.getMessage("SENDER_EMAIL_HINT_MSG").equals(senderField.getText()))
				{
					senderField.setText("");
				}
			}

			@Override
			public void keyTyped(KeyEvent evt)
			{
				// Restores normal text colour once the user types, undoing the grey used for the
				// hint.
				senderField.setTextColor(Color.BLACK);
			}

		});
	}

	protected final void refreshFromProfile()
	{
		// Nothing is loaded until a profile has been set on the base panel.
		if (profile == null)
		{
			return;
		}

		if (profile != null)
		{
			emailReportSettings = profile.getEmailReportSettings();
		}

		emailReportSwitch.setSwitchOn(emailReportSettings.isEnabled());

		hostField.setText(emailReportSettings.getSmtpHostName());

		String sender = emailReportSettings.getReportSenderEmail();

		// An empty stored sender is shown as a grey hint message, which means the field text is
		// then the hint itself and not an address.
		if ("".equals(sender))
		{
			senderField.setTextColor(Color.GRAY);
			senderField.setText(UIResources.resources.getMessage("SENDER_EMAIL_HINT_MSG"));
		}
		else
		{
			senderField.setText(sender);
		}
		portField.setText(emailReportSettings.getSmtpPort());
		loginNameField.setText(emailReportSettings.getSmtpAuthUser());
		passwordField.setText(emailReportSettings.getSmtpAuthPwd());
		recipientsField.setText(emailReportSettings.getEmail());

		boolean sendBkpRpt = emailReportSettings.isSendBkpRpt();
		boolean sendMissedBkpRpt = emailReportSettings.isSendMissedBkpRpt();
		boolean sendStorageAlert = emailReportSettings.isSendStorageAlert();

		// The checkboxes are set with listeners muted, and each combo's enabled state is then set
		// directly from the same flag.
		listenersEnabled = false;

		errorWarningCheckBox.setSelected(sendBkpRpt);
		missedBackupCheckBox.setSelected(sendMissedBkpRpt);
		storageAlertCheckBox.setSelected(sendStorageAlert);

		errorWarningCombo.setEnabled(sendBkpRpt);
		// Index 0 is used when a report type is off, so a disabled combo always shows its first
		// choice. When it is on, the stored mode, interval or usage value is looked up to find the
		// index.
		int idx = 0;
		if (sendBkpRpt)
		{
			idx = NamePair.findByName(reportFrequencies, emailReportSettings.getSendBkpRptMode());
		}
		errorWarningCombo.setSelectedIndex(idx);

		missedBackupCombo.setEnabled(sendMissedBkpRpt);
		idx = 0;
		if (sendMissedBkpRpt)
		{
			idx = DayRange.findByValue(reportDays, emailReportSettings.getMissedBkpInterval());
		}
		missedBackupCombo.setSelectedIndex(idx);

		storageAlertCombo.setEnabled(sendStorageAlert);
		idx = 0;
		if (sendStorageAlert)
		{
			idx = DayRange.findByValue(spaceThresholds, emailReportSettings.getUsage());
		}
		storageAlertCombo.setSelectedIndex(idx);

		listenersEnabled = true;

		// hide or show email report setting panel based on the selection
		if (emailReportSwitch.isSwitchOn())
		{
			showEmailSettings();
		}
		else
		{
			hideEmailSettings();
		}

		// Takes the snapshot after the fields are filled, so the loaded values become the baseline
		// for change detection.
		cacheSmtpFields();
	}

	public final String getKey()
	{
		// Fixed key required by Keyed; it is the same for every instance.
		return "Settings_EmailReport.html";
	}

	/**
	 * Shows the SMTP block but keeps the address and report section hidden, with a fresh Connect
	 * button and no status text, until a connection is confirmed.
	 */
	private void showEmailSettings()
	{
		jEmailReportSettingPanel.setVisible(true);
		jOutgoingSmtpServerPanel.setVisible(true);
		jEmailAddressReportSettingPanel.setVisible(false);
		connectButton.setButtonText(UIResources.resources.getMessage("CONNECT"));
		connectButton.setVisible(true);
		jSmtpSevrerStatusPanel.setVisible(true);
		smtpStatusLabel.setVisible(false);

		// Only acts when all four SMTP fields are non-empty. When each field differs from the
		// stored settings, a real test is started. If any field still matches its stored value,
		// the code skips the network call, marks the connection as tested, and reveals the address
		// section through updateConnectionStatus(true, false).
		if (!StringUtil.isEqual(hostField.getText(), "") && !StringUtil.isEqual(portField.getText(), "")
			&& !StringUtil.isEqual(loginNameField.getText(), "") && !StringUtil.isEqual(passwordField.getText(), ""))
		{
			if (!StringUtil.isEqual(emailReportSettings.getSmtpHostName(), hostField.getText())
				&& !StringUtil.isEqual(emailReportSettings.getSmtpPort(), portField.getText())
				&& !StringUtil.isEqual(emailReportSettings.getSmtpAuthUser(), loginNameField.getText())
				&& !StringUtil.isEqual(emailReportSettings.getSmtpAuthPwd(), passwordField.getText()))
			{
				testSmtpConnection();
				return;
			}
			connectionTested = true;
			updateConnectionStatus(true, false);
		}
	}

	/**
	 * Replaces connectTask with a new worker for the current field values and starts it. A failure
	 * while creating or starting it is shown through openSection, and connectTask then still
	 * refers to the previous worker, if any.
	 */
	private void testSmtpConnection()
	{
		try
		{
			connectTask = new EmailReportTestWorker(this);
			connectTask.execute();
		}
		catch (Throwable e)
		{
			JSettingsSectionPanel.openSection(parentFrame, 0, e.getMessage());
		}
	}

	private void hideEmailSettings()
	{
		// Hiding the parent panel hides the SMTP, address and report blocks together; the on/off
		// switch stays visible.
		jEmailReportSettingPanel.setVisible(false);
	}

	/**
	 * Validates, optionally re-tests, then writes. Any problem is thrown before anything is
	 * written to emailReportSettings, so a failed save leaves the stored settings unchanged.
	 */
	public final void onSave() throws InterruptedException, ExecutionException
	{
		try
		{
			if ( (profile == null) || (emailReportSettings == null))
			{
				return;
			}

			// Blank or malformed SMTP values are rejected before any connection attempt is made.
			validateSmtpFields();

			if (emailReportSwitch.isSwitchOn())
			{
				// Every save with reporting on makes a new connection test and waits for its
				// result, even if a test already succeeded in the panel.
				testSmtpConnection();

				boolean success = connectTask.get();

				if (!success)
				{
					throw new Exception(UIResources.resources.getMessage("CANNOT_CONNECT_TO_SMTP_SERVER_MSG"));
				}
			}

			// Validate email addresses
			validateEmailAddresses();

			// When reporting is off, only the enabled flag is written; host, addresses and report
			// choices keep their previously stored values.
			emailReportSettings.setEnabled(emailReportSwitch.isSwitchOn());

			if (emailReportSwitch.isSwitchOn())
			{
				emailReportSettings.setSmtpHostName(hostField.getText());
				emailReportSettings.setSmtpPort(portField.getText());
				emailReportSettings.setSmtpAuthUser(loginNameField.getText());
				emailReportSettings.setSmtpAuthPwd(passwordField.getText());
				emailReportSettings.setReportSenderEmail(senderField.getText());
				emailReportSettings.setEmail(recipientsField.getText());

				// A report type's combo value is written only when its checkbox is selected. If
				// unchecked, the stored mode, interval or usage stays as it was and only the
				// on/off flag changes.
				boolean sendBkpRpt = errorWarningCheckBox.isSelected();
				boolean sendMissedBkpRpt = missedBackupCheckBox.isSelected();
				boolean sendStorageAlert = storageAlertCheckBox.isSelected();

				emailReportSettings.setSendBkpRpt(sendBkpRpt);
				Object item;
				if (sendBkpRpt)
				{
					item = errorWarningCombo.getSelectedItem();
					if (item instanceof NamePair)
					{
						emailReportSettings.setSendBkpRptMode( ( (NamePair) item).getName());
					}
				}

				emailReportSettings.setSendMissedBkpRpt(sendMissedBkpRpt);
				if (sendMissedBkpRpt)
				{
					item = missedBackupCombo.getSelectedItem();
					if (item instanceof DayRange)
					{
						emailReportSettings.setMissedBkpInterval(((DayRange) item).getValue());
					}
				}

				emailReportSettings.setSendStorageAlert(sendStorageAlert);
				if (sendStorageAlert)
				{
					item = storageAlertCombo.getSelectedItem();
					if (item instanceof DayRange)
					{
						emailReportSettings.setUsage(((DayRange) item).getValue());
					}
				}
			}
		}
		catch (Throwable t)
		{
			// checked exceptions are passed on to the caller undeclared
			throw sneakyThrow(t);
		}
	}

	/**
	 * At the call site T is inferred as RuntimeException, and because generic casts are erased the
	 * cast is not checked at runtime. The original throwable is therefore thrown as is, without
	 * being declared or wrapped. The method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	// Variables declaration
	private Box.Filler filler1;
	private JIxdariaButton connectButton;
	private JPanel jEmailAddressPanel;
	private JPanel jEmailAddressReportSettingPanel;
	private JPanel jEmailAddressSettingPanel;
	private JSubTitleLabel emailAddressTitle;
	private JPanel jEmailOnOffSmtpServerSettingPanel;
	private JPanel jEmailReportOnOOffPanel;
	private JPanel jEmailReportPanel;
	private JIxdariaScrollPane scrollPane;
	private JPanel jEmailReportSettingPanel;
	private JSubTitleLabel emailReportTitle;
	private JIxdariaSwitch emailReportSwitch;
	private JIxdariaScrollablePanel scrollablePanel;
	private JIxdariaCheckBox errorWarningCheckBox;
	private JIxdariaComboBox errorWarningCombo;
	private JPanel jErrorWarningReportPanel;
	private JIxdariaComboBox missedBackupCombo;
	private JIxdariaTextLabel daysLabel;
	private JIxdariaCheckBox missedBackupCheckBox;
	private JPanel jMissedBackupReportPanel;
	private JPanel jOutgoingSmtpServerPanel;
	private JPanel jOutgoingSmtpServerSettingPanel;
	private JSubTitleLabel outgoingSmtpTitle;
	private JIxdariaTextLabel recipientsLabel;
	private JIxdariaTextField recipientsField;
	private JPanel jReportToReceivePanel;
	private JPanel jReportToReceiveSettingPanel;
	private JSubTitleLabel reportsToReceiveTitle;
	private JPanel jSMTPHostPortPanel;
	private JIxdariaTextLabel emailReportDescLabel;
	private JIxdariaButton sendTestButton;
	private JIxdariaTextLabel reportSenderLabel;
	private JIxdariaTextField senderField;
	private JIxdariaTextLabel hostLabel;
	private JIxdariaTextField hostField;
	private JIxdariaTextLabel loginNameLabel;
	private JIxdariaTextField loginNameField;
	private JIxdariaPasswordField passwordField;
	private JIxdariaTextLabel passwordLabel;
	private JIxdariaTextField portField;
	private JIxdariaTextLabel portLabel;
	private JPanel jSmtpSevrerStatusPanel;
	private JBulletLabel smtpStatusLabel;
	private JIxdariaCheckBox storageAlertCheckBox;
	private JPanel jStorageAlertReportPanel;
	private JIxdariaComboBox storageAlertCombo;
	// End of variables declaration
	
	public final void setConnectionTested(boolean b) {
		connectionTested = b;
	}

	/**
	 * Records the current host, port, login and password as the baseline that
	 * resetConnectionIfChanged compares against; call it after those fields hold values that are
	 * known to connect.
	 */
	public final void cacheSmtpFields()
	{
		String host = hostField.getText();
		savedHost = host;
		String port = portField.getText();
		savedPort = port;
		String loginName = loginNameField.getText();
		savedLoginName = loginName;
		String password = passwordField.getText();
		savedPassword = password;
	}

	private void validateSmtpFields() throws Exception
	{
		// Checks run only with reporting on and stop at the first failure: host present, host
		// valid as a name or an address, port present, port valid, login present, password
		// present. Each failure throws an Exception carrying a localized message.
		if (emailReportSwitch.isSwitchOn())
		{
			// validate host
			if (hostField.getText() == null || "".equals(hostField.getText()))
			{
				throw new Exception(UIResources.resources.getMessage("HOST_CANNOT_BE_LEFT_BLANK"));
			}

			if (!BackupSetActions.isValidHostName(hostField.getText()) && !BackupSetActions.isValidHostAddress(hostField.getText()))
			{
				throw new Exception(UIResources.resources.getMessage("INVALID_HOST"));
			}

			// validate port
			if (portField.getText() == null || "".equals(portField.getText()))
			{
				throw new Exception(UIResources.resources.getMessage("PORT_CANNOT_BE_LEFT_BLANK"));
			}

			if (!BackupSetActions.isValidPort(portField.getText()))
			{
				throw new Exception(UIResources.resources.getMessage("INVALID_PORT"));
			}

			// validate login name
			if (loginNameField.getText() == null || "".equals(loginNameField.getText()))
			{
				throw new Exception(UIResources.resources.getMessage("LOGIN_NAME_CANNOT_BE_LEFT_BLANK"));
			}

			// validate password
			if (passwordField.getText() == null || "".equals(passwordField.getText()))
			{
				throw new Exception(UIResources.resources.getMessage("PASSWORD_CANNOT_BE_LEFT_BLANK"));
			}
		}
	}

	/**
	 * Checks run only with reporting on. An empty sender puts the grey hint back into the field
	 * before throwing, a sender that fails isValidEmail throws, and the recipients must yield at
	 * least one valid address.
	 */
	private void validateEmailAddresses() throws Exception
	{
		if (emailReportSwitch.isSwitchOn())
		{
			String senderEmailStr = senderField.getText();
			String recipientStr = recipientsField.getText();

			// validate sender email
			if (senderEmailStr == null || "".equals(senderEmailStr))
			{
				senderField.setTextColor(Color.GRAY);
				senderField.setText(UIResources.resources.getMessage("SENDER_EMAIL_HINT_MSG"));
				throw new Exception(UIResources.resources.getMessage("NO_SENDER_EMAIL_ADDRESS"));
			}
			else if (!BackupSetActions.isValidEmail(senderEmailStr))
			{
				throw new Exception(UIResources.resources.getMessage("INVALID_SENDER_EMAIL_MSG"));
			}

			// validate recipient
			if (recipientStr == null || "".equals(recipientStr))
			{
				throw new Exception(UIResources.resources.getMessage("NO_RECIPIENT_EMAIL_ADDRESS"));
			}
			else
			{
				ArrayList<String> emailList = parseRecipients(recipientStr);
				// The text can be non-empty yet contain no addresses. For example, ";;" splits
				// into empty pieces that parseRecipients skips, giving an empty list.
				if (emailList.isEmpty())
				{
					throw new Exception(UIResources.resources.getMessage("NO_RECIPIENT_EMAIL_ADDRESS"));
				}
			}
		}
	}

	
	private static ArrayList<String> parseRecipients(String originalStr) throws Exception
	{
		String[] strs = null;
		ArrayList<String> emailList = new ArrayList<String>();

		strs = StringUtil.split(originalStr, ";");
		for (String email : strs)
		{
			if ("".equals(email))
			{
				continue;
			}

			if (!BackupSetActions.isValidEmail(email))
			{
				throw new Exception(UIResources.resources.getMessage("INVALID_RECIPIENT_EMAIL_MSG") + " - " + '"' + email
					+ '"');
			}
			emailList.add(email);
		}

		return emailList;
	}

	/**
	 * The first argument decides the outcome. On success, the label shows the connected message
	 * with bullet type 3, the Connect button is hidden, and the address section appears. On
	 * failure, the label shows bullet type 1 with a retry caption and the address section is
	 * hidden. The second argument only controls whether the status panel is visible.
	 */
	private void updateConnectionStatus(boolean pValidateSuccessful, boolean pToValidate)
	{
		if (pToValidate)
		{
			jSmtpSevrerStatusPanel.setVisible(true);
		}
		else
		{
			jSmtpSevrerStatusPanel.setVisible(false);
		}

		if (pValidateSuccessful)
		{
			smtpStatusLabel.setVisible(true);
			smtpStatusLabel.setBulletType(3);
			smtpStatusLabel.setText(UIResources.resources.getMessage("SUCCESSFULLY_CONNECTED_MSG"));
			connectButton.setVisible(false);
			jEmailAddressReportSettingPanel.setVisible(true);
		}
		else
		{
			smtpStatusLabel.setVisible(true);
			smtpStatusLabel.setBulletType(1);
			smtpStatusLabel.setText(UIResources.resources.getMessage("FAIL_TO_CONNECT_MSG"));
			connectButton.setButtonText(UIResources.resources.getMessage("TRY_AGAIN"));
			connectButton.setVisible(true);
			jEmailAddressReportSettingPanel.setVisible(false);
		}
	}

	/**
	 * Only acts after a connection has been accepted. If any of the four fields differs from the
	 * snapshot, the status text is hidden, Connect is offered again, and the address section is
	 * hidden. connectionTested itself is left true, so the check keeps running on later edits.
	 */
	static void resetConnectionIfChanged(JEmailReportSettingPanel panel) {
		if (panel.connectionTested) {
			boolean changed = true;
			String host = panel.hostField.getText();
			if (StringUtil.isEqual(host, panel.savedHost)) {
				String port = panel.portField.getText();
				if (StringUtil.isEqual(port, panel.savedPort)) {
					String loginName = panel.loginNameField.getText();
					if (StringUtil.isEqual(loginName, panel.savedLoginName)) {
						String password = panel.passwordField.getText();
						if (StringUtil.isEqual(password, panel.savedPassword))
							changed = false; 
					} 
				} 
			} 
			if (changed) {
				panel.jSmtpSevrerStatusPanel.setVisible(true);
				panel.smtpStatusLabel.setVisible(false);
				panel.connectButton.setButtonText(UIResources.resources.getMessage("CONNECT"));
				panel.connectButton.setVisible(true);
				panel.jEmailAddressReportSettingPanel.setVisible(false);
			} 
		} 
	}
	/**
	 * Package-private static bridge giving access to the private sender field.
	 */
	static JIxdariaTextField getSenderField(JEmailReportSettingPanel panel) {
		return panel.senderField;
	}
	
	/**
	 * Shows or hides the settings section to match the switch; the event argument is not used.
	 */
	static void toggleEmailReport(JEmailReportSettingPanel panel, MouseEvent event) {
		if (panel.emailReportSwitch.isSwitchOn()) {
		  panel.showEmailSettings();
		} else {
		  panel.hideEmailSettings();
		} 
	 }
	
	/**
	 * Package-private static bridge that starts a connection test for the given panel.
	 */
	static void testSmtpConnectionFor(JEmailReportSettingPanel panel) {
		panel.testSmtpConnection();
	}
	/**
	 * Keeps the new sender in sendTestTask and starts it; a failure while creating or starting it
	 * is shown through openSection on the panel's parent.
	 */
	static void sendTestEmail(JEmailReportSettingPanel panel, MouseEvent event) {
	    try {
	      panel.sendTestTask = new EmailReportSender(panel);
	      panel.sendTestTask.execute();
	    } catch (Throwable throwable) {
	      JSettingsSectionPanel.openSection(panel.parentFrame, 0, throwable.getMessage());
	    } 
	  }
	
	/**
	 * Ignored while refreshFromProfile has listeners muted; otherwise the combo is enabled exactly
	 * when its checkbox is selected.
	 */
	static void toggleErrorWarningCombo(JEmailReportSettingPanel panel,
			ItemEvent event)
	{
		if (panel.listenersEnabled)
			panel.errorWarningCombo.setEnabled(panel.errorWarningCheckBox.isSelected());
	}
	
	static void toggleMissedBackupCombo(JEmailReportSettingPanel panel, ItemEvent event)
	{
		if (panel.listenersEnabled)
			panel.missedBackupCombo.setEnabled(panel.missedBackupCheckBox.isSelected());
	}
	
	static void toggleStorageAlertCombo(JEmailReportSettingPanel panel, ItemEvent event)
	{
		if (panel.listenersEnabled)
			panel.storageAlertCombo.setEnabled(panel.storageAlertCheckBox.isSelected());
	}

	/**
	 * Package-private static bridges to private state and checks of the given panel.
	 */
	static ProjectInfo getProjectInfo(JEmailReportSettingPanel panel) {
		return panel.projectInfo;
	}
	static void validateSmtpFieldsFor(JEmailReportSettingPanel panel) throws Exception {
		panel.validateSmtpFields();
	}
	 static JIxdariaTextField getHostField(JEmailReportSettingPanel panel) {
		    return panel.hostField;
		  }

	/**
	 * Builds the server address as "host:port", or just the host when the port field is empty; for
	 * example, host "h" with port "587" gives "h:587". Login and password are passed as typed.
	 */
	static MailServer createMailConfig(JEmailReportSettingPanel panel) {
		String host = panel.hostField.getText();
		String port = panel.portField.getText();
		String loginName = panel.loginNameField.getText();
		String password = panel.passwordField.getText();
		return new MailServer("".equals(port) ? host : (host + ":" + port), loginName, password);
	}
	
	/**
	 * Package-private static bridges to the parent controller, the status label and the Connect
	 * button.
	 */
	static ComponentController getParentFrame(JEmailReportSettingPanel panel) {
		return panel.parentFrame;
	}

	static JBulletLabel getStatusLabel(JEmailReportSettingPanel panel) {
		return panel.smtpStatusLabel;
	}
	static JIxdariaButton getConnectButton(JEmailReportSettingPanel panel) {
		    return panel.connectButton;
		  }
	static void updateConnectionStatusFor(JEmailReportSettingPanel panel, boolean validateSuccessful, boolean toValidate) {
		panel.updateConnectionStatus(validateSuccessful, true);
	}
	/**
	 * Package-private static bridges to the address checks and the recipients field.
	 */
	static void validateEmailAddressesFor(JEmailReportSettingPanel panel) throws Exception {
		panel.validateEmailAddresses();
	}
	static JIxdariaTextField getRecipientsField(JEmailReportSettingPanel panel) {
		return panel.recipientsField;
	}

}
