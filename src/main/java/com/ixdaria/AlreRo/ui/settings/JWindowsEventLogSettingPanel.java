/*
 * Builds a Swing settings page that turns writing the product's logs to the Windows Event Log on
 * or off, and picks which message types and activity areas get logged. The constructor lays out
 * nested panels inside a scroll pane: an on/off switch, three message-type check boxes and ten
 * area check boxes. It then replaces the texts with localized messages. refreshFromProfile copies
 * the inherited profile's event-log settings into these controls. onSave writes them back; when
 * the switch is on, it first makes sure a registry event-log entry for the product points at the
 * expected resource DLL, installing it with an external tool if needed, and then pushes the values
 * to the project's system logger.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.AppResources;
import com.alrero.backup.Environment;
import com.alrero.backup.LineCommand;
import com.alrero.backup.LineCommandNotifier;
import com.alrero.backup.ReportScheduler;
import com.alrero.backup.NotificationSettings;
import com.alrero.backup.SettingEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

/**
 * One settings section page; getKey gives its fixed key, and the profile field and
 * SETTINGS_SECTION_COLOR used below are not declared here, so they come from the supertypes.
 */
public class JWindowsEventLogSettingPanel extends JSettingsBasicPanel implements com.alrero.backup.Keyed
{
	/**
	 * Icons for the Error, Warning and Info bullet labels, loaded once from classpath images and
	 * shared by every instance of the panel.
	 */
	private static final Icon infoLogIcon = new ImageIcon(JWindowsEventLogSettingPanel.class.getResource("/images/msgtype_info_16.png"));
	private static final Icon warnLogIcon = new ImageIcon(JWindowsEventLogSettingPanel.class.getResource("/images/msgtype_warn_16.png"));
	private static final Icon errorLogIcon = new ImageIcon(JWindowsEventLogSettingPanel.class.getResource("/images/msgtype_erro_16.png"));
	/**
	 * Section controller handed to JSettingsSectionPanel.openSection when the save-time check
	 * fails, so the failure message is shown there.
	 */
	private com.ixdaria.AlreRo.ui.ComponentController parentSection;
	private JIxdariaCheckBox backupCheckBox;
	private JIxdariaCheckBox buyCheckBox;
	private JIxdariaCheckBox errorCheckBox;
	private JBulletLabel errorBulletLabel;
	private JPanel jErrorOptPanel;
	private JIxdariaTextParagraph descriptionParagraph;
	private JPanel jEventLogOnOffPanel;
	private JIxdariaCheckBox infoCheckBox;
	private JBulletLabel infoBulletLabel;
	private JPanel jInfoOptPanel;
	private JIxdariaCheckBox licenseCheckBox;
	private JPanel jLogOptionPanel;
	private JIxdariaTextLabel logOptionLabel;
	private JPanel jLogOptionValuePanel;
	private JPanel jLogTypeOptPanel;
	/**
	 * Holds both the log type group and the log option group; updateLogTypeVisibility shows or
	 * hides this whole panel, so no option is visible while logging is switched off.
	 */
	private JPanel jLogTypeOptionPanel;
	private JPanel jLogTypePanel;
	private JIxdariaTextLabel logTypeLabel;
	private JIxdariaCheckBox loginLogoutCheckBox;
	private JIxdariaCheckBox profileCheckBox;
	private JIxdariaCheckBox reportCheckBox;
	private JIxdariaCheckBox restoreCheckBox;
	private JIxdariaCheckBox servicesCheckBox;
	private JIxdariaCheckBox softwareUpdateCheckBox;
	private JIxdariaCheckBox utilitiesCheckBox;
	private JIxdariaCheckBox warnCheckBox;
	private JBulletLabel warnBulletLabel;
	private JPanel jWarnOptPanel;
	private JPanel jWindowsEventLogPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JSubTitleLabel subTitleLabel;
	/**
	 * Master on/off control; its state becomes the enabled flag that onSave stores, unless the
	 * registration check in onSave forces it off.
	 */
	private JIxdariaSwitch eventLogSwitch;

	/**
	 * Builds the component tree from the outside in: each nested block creates one panel, fills
	 * it, and then adds it to its parent, so a child is always complete before it is attached.
	 */
	public JWindowsEventLogSettingPanel(com.ixdaria.AlreRo.ui.ComponentController parentSection)
	{
		this.parentSection = parentSection;
		try
		{
			//  
			// Main panel
			//	
			setOpaque(false);
			setLayout(new BorderLayout());
			{
				// 
				//	Scroll Panel
				//
				scrollPane = new JIxdariaScrollPane();
				// The horizontal scrollbar is never shown, so only vertical scrolling is offered
				// for this page.
				scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				{
					//
					// Scrollable panel
					//
					scrollablePanel = new JIxdariaScrollablePanel();
					scrollablePanel.setLayout(new BorderLayout());
					{
						//
						// Windows Event Log panel
						//
						jWindowsEventLogPanel = new JPanel();
						// The empty border gives 50 px left and right margins and 40 px at the
						// bottom, and the BorderLayout leaves a 25 px vertical gap between the
						// switch block (north) and the option block (centre).
						jWindowsEventLogPanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
						jWindowsEventLogPanel.setOpaque(false);
						jWindowsEventLogPanel.setLayout(new BorderLayout(0, 25));
						{
							//
							//  Event Log Switch panel
							//
							jEventLogOnOffPanel = new JPanel();
							jEventLogOnOffPanel.setOpaque(false);
							// Children are placed north, centre and south, so the screen reads
							// subtitle, description, switch from top to bottom, even though they
							// are added in the reverse order.
							jEventLogOnOffPanel.setLayout(new BorderLayout());
							{
								//
								// Event Log on/off switch
								//
								eventLogSwitch = new JIxdariaSwitch()
								{

									// Lets the base class handle the click first, then reads
									// isSwitchOn, so the option panel follows whatever state the
									// click leaves the switch in.
									protected final void onMouseClick(MouseEvent event)
									{
										super.onMouseClick(event);
										updateLogTypeVisibility();
									}

								};
								eventLogSwitch.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
								jEventLogOnOffPanel.add(eventLogSwitch, BorderLayout.SOUTH);
							}
							{
								//
								// Description Paragraph
								//
								descriptionParagraph = new JIxdariaTextParagraph();
								descriptionParagraph.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
								descriptionParagraph.setText("Write ExampleApp's logs to Windows Event Log. It will be placed under the \"ExampleApp Log\" folder. Activities of backup, restore, and triggered utilities will be logged");
								jEventLogOnOffPanel.add(descriptionParagraph, BorderLayout.CENTER);
							}
							{
								//
								// Sub Title Label 
								//
								subTitleLabel = new JSubTitleLabel();
								subTitleLabel.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
								subTitleLabel.setForeground(SETTINGS_SECTION_COLOR);
								subTitleLabel.setText("Windows Event Log");
								jEventLogOnOffPanel.add(subTitleLabel, BorderLayout.NORTH);
							}
							jWindowsEventLogPanel.add(jEventLogOnOffPanel, BorderLayout.NORTH);
						}
						{
							//
							// Log type and log option panel
							//
							jLogTypeOptionPanel = new JPanel();
							jLogTypeOptionPanel.setOpaque(false);
							jLogTypeOptionPanel.setLayout(new BorderLayout(0, 25));
							{
								//
								// Log Type Panel
								//
								jLogTypePanel = new JPanel();
								jLogTypePanel.setOpaque(false);
								jLogTypePanel.setLayout(new BorderLayout(0, 15));
								{
									//
									//Log type option panel
									//
									jLogTypeOptPanel = new JPanel();
									jLogTypeOptPanel.setOpaque(false);
									GridBagLayout gridbag = new GridBagLayout();
									// Columns 0, 2 and 4 hold the Error, Warning and Info boxes;
									// columns 1 and 3 are empty 15 px spacers between them.
									gridbag.columnWidths = new int[] { 0, 15, 0, 15, 0 };
									// Row 0 holds the "Log Type" label, row 1 is a 5 px gap, and
									// row 2 holds the three message-type boxes.
									gridbag.rowHeights = new int[] { 0, 5, 0 };
									jLogTypeOptPanel.setLayout(gridbag);
									{
										//
										// Error panel
										//
										jErrorOptPanel = new JPanel();
										jErrorOptPanel.setOpaque(false);
										jErrorOptPanel.setLayout(new BorderLayout(5, 0));
										{
											//
											// Check Box for Error
											//
											errorCheckBox = new JIxdariaCheckBox();
											jErrorOptPanel.add(errorCheckBox, BorderLayout.WEST);
										}
										{
											//
											// Bullet Label for Error
											//
											errorBulletLabel = new JBulletLabel();
											errorBulletLabel.setText("Error");
											errorBulletLabel.setBulletType(1);
											jErrorOptPanel.add(errorBulletLabel, BorderLayout.CENTER);
										}
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 0;
										gridBagConstraints.gridy = 2;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogTypeOptPanel.add(jErrorOptPanel, gridBagConstraints);
									}
									{
										//
										// Warning panel
										//
										jWarnOptPanel = new JPanel();
										jWarnOptPanel.setOpaque(false);
										jWarnOptPanel.setLayout(new BorderLayout(5, 0));
										{
											//
											// Check Box for Warning
											//
											warnCheckBox = new JIxdariaCheckBox();
											jWarnOptPanel.add(warnCheckBox, BorderLayout.WEST);
										}
										{
											//
											// Bullet Label for Warning
											//
											warnBulletLabel = new JBulletLabel();
											warnBulletLabel.setText("Warning");
											warnBulletLabel.setBulletType(5);
											jWarnOptPanel.add(warnBulletLabel, BorderLayout.CENTER);
										}
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 2;
										gridBagConstraints.gridy = 2;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogTypeOptPanel.add(jWarnOptPanel, gridBagConstraints);
									}
									{
										//
										// info panel
										//
										jInfoOptPanel = new JPanel();
										jInfoOptPanel.setOpaque(false);
										jInfoOptPanel.setLayout(new BorderLayout(5, 0));
										{
											//
											// Check Box for Info
											//
											infoCheckBox = new JIxdariaCheckBox();
											jInfoOptPanel.add(infoCheckBox, BorderLayout.WEST);
										}
										{
											//
											// Bullet Label for Info
											//
											infoBulletLabel = new JBulletLabel();
											infoBulletLabel.setText("Info");
											jInfoOptPanel.add(infoBulletLabel, BorderLayout.CENTER);
										}
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 4;
										gridBagConstraints.gridy = 2;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										// Only the last column gets horizontal weight, so all
										// spare width goes to Info and the three boxes stay packed
										// at the left edge.
										gridBagConstraints.weightx = 1.0D;
										jLogTypeOptPanel.add(jInfoOptPanel, gridBagConstraints);
									}
									{
										//
										// Log Type Label
										//
										logTypeLabel = new JIxdariaTextLabel();
										logTypeLabel.setText("Log Type");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 0;
										gridBagConstraints.gridy = 0;
										// The label spans all five columns (0 to 4), so its width
										// does not stretch the first check-box column.
										gridBagConstraints.gridwidth = 5;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogTypeOptPanel.add(logTypeLabel, gridBagConstraints);
									}
									jLogTypePanel.add(jLogTypeOptPanel, BorderLayout.CENTER);
								}
								jLogTypeOptionPanel.add(jLogTypePanel, BorderLayout.NORTH);
							}
							{
								//
								//Log option panel
								//
								jLogOptionPanel = new JPanel();
								jLogOptionPanel.setOpaque(false);
								jLogOptionPanel.setLayout(new BorderLayout(0, 5));
								{
									//
									// Log option value panel
									//
									jLogOptionValuePanel = new JPanel();
									jLogOptionValuePanel.setOpaque(false);
									GridBagLayout gridbag = new GridBagLayout();
									// Even-numbered columns and rows hold check boxes, and odd
									// ones are 30 px and 2 px spacers. Column 0 holds Profile,
									// Backup, Restore and Services; column 2 holds Buy, License,
									// Software Update and Report; column 4 holds Utilities and
									// Login/Logout.
									gridbag.columnWidths = new int[] { 0, 30, 0, 30, 0, 30, 0, 30, 0 };
									gridbag.rowHeights = new int[] { 0, 2, 0, 2, 0, 2, 0 };
									jLogOptionValuePanel.setLayout(gridbag);
									{
										//
										//	Profile
										//
										profileCheckBox = new JIxdariaCheckBox();
										profileCheckBox.setText("Profile");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 0;
										gridBagConstraints.gridy = 0;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogOptionValuePanel.add(profileCheckBox, gridBagConstraints);
									}
									{
										//
										//	Buy
										//
										buyCheckBox = new JIxdariaCheckBox();
										buyCheckBox.setText("Buy");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 2;
										gridBagConstraints.gridy = 0;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogOptionValuePanel.add(buyCheckBox, gridBagConstraints);
									}
									{
										//
										//	Utilities
										//
										utilitiesCheckBox = new JIxdariaCheckBox();
										utilitiesCheckBox.setText("Utilities");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 4;
										gridBagConstraints.gridy = 0;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										// Column 4 is the only column given horizontal weight
										// (here and on Login/Logout), so leftover width goes there
										// and columns 0 and 2 keep their natural size.
										gridBagConstraints.weightx = 1.0D;
										jLogOptionValuePanel.add(utilitiesCheckBox, gridBagConstraints);
									}
									{
										//
										// License
										//
										licenseCheckBox = new JIxdariaCheckBox();
										licenseCheckBox.setText("License");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 2;
										gridBagConstraints.gridy = 2;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogOptionValuePanel.add(licenseCheckBox, gridBagConstraints);
									}
									{
										//
										// Login / Logout
										//
										loginLogoutCheckBox = new JIxdariaCheckBox();
										loginLogoutCheckBox.setText("Login/Logout");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 4;
										gridBagConstraints.gridy = 2;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										gridBagConstraints.weightx = 1.0D;
										jLogOptionValuePanel.add(loginLogoutCheckBox, gridBagConstraints);
									}
									{
										//
										// Software Update
										//
										softwareUpdateCheckBox = new JIxdariaCheckBox();
										softwareUpdateCheckBox.setText("Software Update");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 2;
										gridBagConstraints.gridy = 4;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogOptionValuePanel.add(softwareUpdateCheckBox, gridBagConstraints);
									}
									{
										//
										// Report
										//
										reportCheckBox = new JIxdariaCheckBox();
										reportCheckBox.setText("Report");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 2;
										gridBagConstraints.gridy = 6;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogOptionValuePanel.add(reportCheckBox, gridBagConstraints);
									}
									{
										//
										// Backup
										//
										backupCheckBox = new JIxdariaCheckBox();
										backupCheckBox.setText("Backup");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 0;
										gridBagConstraints.gridy = 2;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogOptionValuePanel.add(backupCheckBox, gridBagConstraints);
									}
									{
										//
										// Restore
										//
										restoreCheckBox = new JIxdariaCheckBox();
										restoreCheckBox.setText("Restore");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 0;
										gridBagConstraints.gridy = 4;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogOptionValuePanel.add(restoreCheckBox, gridBagConstraints);
									}
									{
										//
										// Services
										//
										servicesCheckBox = new JIxdariaCheckBox();
										servicesCheckBox.setText("Services (CDP & Scheduler)");
										GridBagConstraints gridBagConstraints = new GridBagConstraints();
										gridBagConstraints.gridx = 0;
										gridBagConstraints.gridy = 6;
										gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
										gridBagConstraints.anchor = GridBagConstraints.LINE_START;
										jLogOptionValuePanel.add(servicesCheckBox, gridBagConstraints);
									}
									jLogOptionPanel.add(jLogOptionValuePanel, BorderLayout.CENTER);
								}
								{
									//
									//Log option label
									//
									logOptionLabel = new JIxdariaTextLabel();
									logOptionLabel.setText("Log option");
									// The label sits above the option grid, with the 5 px gap from
									// this panel's BorderLayout.
									jLogOptionPanel.add(logOptionLabel, BorderLayout.PAGE_START);
								}
								jLogTypeOptionPanel.add(jLogOptionPanel, BorderLayout.CENTER);
							}
							jWindowsEventLogPanel.add(jLogTypeOptionPanel, BorderLayout.CENTER);
						}
						scrollablePanel.add(jWindowsEventLogPanel, BorderLayout.CENTER);
					}
					scrollPane.setViewportView(scrollablePanel);
				}
				add(scrollPane, BorderLayout.CENTER);
			}
			// The viewport itself is painted white, because the panels inside are all set
			// non-opaque and let it show through.
			scrollPane.getViewport().setBackground(Color.white);
			eventLogSwitch.setSwitchColor(SETTINGS_SECTION_COLOR);
			errorBulletLabel.setIcon(errorLogIcon);
			warnBulletLabel.setIcon(warnLogIcon);
			infoBulletLabel.setIcon(infoLogIcon);
			// From here on, every visible text is replaced by a localized message, which overrides
			// the literal texts set while the tree was built.
			subTitleLabel.setText(UIResources.resources.getMessage("WINDOWS_EVENT_LOG"));
			// The description message takes the project name as its argument.
			descriptionParagraph.setText(UIResources.resources.getMessage("WRTIE_LOGS_TO_WINDOWS_EVENT_LOG_MSG", ProjectHolder.getProjectName()));
			errorBulletLabel.setText(UIResources.resources.getMessage("UNIT_ERROR"));
			warnBulletLabel.setText(UIResources.resources.getMessage("UNIT_WARNING"));
			infoBulletLabel.setText(UIResources.resources.getMessage("EVT_LOG_INFO"));
			profileCheckBox.setText(UIResources.resources.getMessage("EVT_LOG_PROFILE"));
			buyCheckBox.setText(UIResources.resources.getMessage("SECTION_BUY"));
			utilitiesCheckBox.setText(UIResources.resources.getMessage("SECTION_UTILITIES"));
			backupCheckBox.setText(UIResources.resources.getMessage("SECTION_BACKUP"));
			licenseCheckBox.setText(UIResources.resources.getMessage("LICENSE"));
			loginLogoutCheckBox.setText(UIResources.resources.getMessage("EVT_LOG_LOGIN_LOGOUT"));
			restoreCheckBox.setText(UIResources.resources.getMessage("SECTION_RESTORE"));
			softwareUpdateCheckBox.setText(UIResources.resources.getMessage("SETTINGS_TAB_SOFTWARE_UPDATE"));
			servicesCheckBox.setText(UIResources.resources.getMessage(("EVT_LOG_SERVICE")));
			reportCheckBox.setText(UIResources.resources.getMessage("SECTION_REPORT"));
			eventLogSwitch.refreshText();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a constant key string that identifies this page through the Keyed interface.
	 */
	public final String getKey()
	{
		return "Settings_WinEventLog.html";
	}

	/**
	 * Loads the controls from the inherited profile; with no profile nothing changes. Each control
	 * is set from the matching getter on the profile's event-log settings.
	 */
	protected final void refreshFromProfile()
	{
		if (profile == null)
			return;
		profile.getWindowsEventLogSettings();
		eventLogSwitch.setSwitchOn(profile.getWindowsEventLogSettings().isEnabled());
		errorCheckBox.setSelected(profile.getWindowsEventLogSettings().isErrorEnabled());
		warnCheckBox.setSelected(profile.getWindowsEventLogSettings().isWarnEnabled());
		infoCheckBox.setSelected(profile.getWindowsEventLogSettings().isInfoEnabled());
		profileCheckBox.setSelected(profile.getWindowsEventLogSettings().isProfileEnabled());
		buyCheckBox.setSelected(profile.getWindowsEventLogSettings().isBuyEnabled());
		utilitiesCheckBox.setSelected(profile.getWindowsEventLogSettings().isUtilitiesEnabled());
		backupCheckBox.setSelected(profile.getWindowsEventLogSettings().isBackupEnabled());
		licenseCheckBox.setSelected(profile.getWindowsEventLogSettings().isLicenseEnabled());
		loginLogoutCheckBox.setSelected(profile.getWindowsEventLogSettings().isLoginLogoutEnabled());
		restoreCheckBox.setSelected(profile.getWindowsEventLogSettings().isRestoreEnabled());
		softwareUpdateCheckBox.setSelected(profile.getWindowsEventLogSettings().isSoftwareUpdateEnabled());
		servicesCheckBox.setSelected(profile.getWindowsEventLogSettings().isServicesEnabled());
		reportCheckBox.setSelected(profile.getWindowsEventLogSettings().isReportEnabled());
		// Runs last, so the option panel matches the switch state just loaded and is hidden when
		// logging is off.
		updateLogTypeVisibility();
	}

	/**
	 * Saves the page into the profile. With no profile it does nothing. When the switch is on, any
	 * failure while checking or installing the event-log registration turns logging off before the
	 * values are stored.
	 */
	public final void onSave()
	{
		if (profile == null)
			return;
		// Local copy of the flag; the catch block below may reset it to false, and that corrected
		// value is what gets saved and sent to the logger.
		boolean enabled = eventLogSwitch.isSwitchOn();
		if (enabled)
		{
			try
			{
				ProjectInfo info;
				File appHome;
				// Reads the application home from the project info. A missing project info or home
				// throws here; the catch below turns that into a visible message and a
				// switched-off state.
				if ((appHome = (info = ProjectHolder.getProjectInfo()) != null ? info.getAppHome() : null) == null)
					throw new RuntimeException("[JWindowsEventLogSettingPanel.checkEventLogFolderInstalled] The application home cannot be null.");
				// If the registry already points at the expected DLL, the whole install branch is
				// skipped.
				if (!isEventLogInstalled(appHome))
				{
					WindowsRegistryUtil winRegUtil;
					// Without a registry helper nothing can be checked, so this throws and the
					// catch switches logging off.
					if ((winRegUtil = AppResources.getWindowsRegistryUtil()) == null)
						throw new RuntimeException("[JWindowsEventLogSettingPanel.checkDotNetFrameworkInstalled] Windows Util cannot be null.");
					// These read the .NET Framework install flags. A value of exactly 1 at any of
					// the five keys lets the install go ahead. Any other value at all five, for
					// example 0 everywhere, leads to the message asking the user to install .NET.
					long dotNetVer4Full = winRegUtil.getRegistryDWORD("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full\\Install");
					long dotNetVer4Client = winRegUtil.getRegistryDWORD("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\v4\\Client\\Install");
					long dotNetVer3_5 = winRegUtil.getRegistryDWORD("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\v3.5\\Install");
					long dotNetVer3_0 = winRegUtil.getRegistryDWORD("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\v3.0\\Setup\\InstallSuccess");
					long dotNetVer2_0 = winRegUtil.getRegistryDWORD("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\v2.0.50727\\Install");
					if ((dotNetVer4Full == 1L) || (dotNetVer4Client == 1L) || (dotNetVer3_5 == 1L) || (dotNetVer3_0 == 1L) || (dotNetVer2_0 == 1L))
					{
						installEventLogFolder(appHome);
						// Checks again after installing, because the tool finishing does not by
						// itself show that the registry now points at the DLL. If it still does
						// not, the user is asked to enable logging again.
						if (!isEventLogInstalled(appHome))
							throw new Exception(UIResources.resources.getMessage("FAIL_TO_INSTALL_EVENT_LOG_FOLDER_AND_THEN_ENABLE_AGAIN_MSG"));
					}
					else
					{
						throw new Exception(UIResources.resources.getMessage("PLEASE_INSTALL_DOT_NET_AND_THEN_ENABLE_AGAIN_MSG"));
					}
				}
			}
			catch (Exception ex)
			{
				// Every failure on the enable path ends here. The message is shown through the
				// parent section, the switch is turned off, the local flag becomes false so the
				// profile stores it as disabled, and the options are hidden.
				JSettingsSectionPanel.openSection(parentSection, 0, ex.getMessage());
				eventLogSwitch.setSwitchOn(false);
				enabled = false;
				updateLogTypeVisibility();
			}
		}
		// All check boxes are read and saved whatever the enabled flag is, so the user's choices
		// are kept while logging is off.
		boolean isErrorEnabled = errorCheckBox.isSelected();
		boolean isWarnEnabled = warnCheckBox.isSelected();
		boolean isInfoEnabled = infoCheckBox.isSelected();
		boolean isProfileEnabled = profileCheckBox.isSelected();
		boolean isBuyEnabled = buyCheckBox.isSelected();
		boolean isUtilitiesEnabled = utilitiesCheckBox.isSelected();
		boolean isBackupEnabled = backupCheckBox.isSelected();
		boolean isLicenseEnabled = licenseCheckBox.isSelected();
		boolean isLoginLogoutEnabled = loginLogoutCheckBox.isSelected();
		boolean isRestoreEnabled = restoreCheckBox.isSelected();
		boolean isSoftwareUpdateEnabled = softwareUpdateCheckBox.isSelected();
		boolean isServicesEnabled = servicesCheckBox.isSelected();
		boolean isReportEnabled = reportCheckBox.isSelected();
		profile.getWindowsEventLogSettings().setEnabled(enabled);
		profile.getWindowsEventLogSettings().setErrorEnabled(isErrorEnabled);
		profile.getWindowsEventLogSettings().setWarnEnabled(isWarnEnabled);
		profile.getWindowsEventLogSettings().setInfoEnabled(isInfoEnabled);
		profile.getWindowsEventLogSettings().setProfileEnabled(isProfileEnabled);
		profile.getWindowsEventLogSettings().setBuyEnabled(isBuyEnabled);
		profile.getWindowsEventLogSettings().setUtilitiesEnabled(isUtilitiesEnabled);
		profile.getWindowsEventLogSettings().setBackupEnabled(isBackupEnabled);
		profile.getWindowsEventLogSettings().setLicenseEnabled(isLicenseEnabled);
		profile.getWindowsEventLogSettings().setLoginLogoutEnabled(isLoginLogoutEnabled);
		profile.getWindowsEventLogSettings().setRestoreEnabled(isRestoreEnabled);
		profile.getWindowsEventLogSettings().setSoftwareUpdateEnabled(isSoftwareUpdateEnabled);
		profile.getWindowsEventLogSettings().setServicesEnabled(isServicesEnabled);
		profile.getWindowsEventLogSettings().setReportEnabled(isReportEnabled);
		ReportScheduler reportScheduler = null;
		ProjectInfo pf;
		// Pushes the settings only when both the project info and its system logger exist;
		// otherwise only the profile is updated.
		if ((reportScheduler = (pf = ProjectHolder.getProjectInfo()) != null ? pf.getSystemLogger() : null) != null)
		{
			ArrayList<SettingEntry> msgTypeList;
			(msgTypeList = new ArrayList()).add(new SettingEntry("ERROR", isErrorEnabled));
			msgTypeList.add(new SettingEntry("WARN", isWarnEnabled));
			msgTypeList.add(new SettingEntry("INFO", isInfoEnabled));
			ArrayList<SettingEntry> logOptList;
			(logOptList = new ArrayList()).add(new SettingEntry("Profile", isProfileEnabled));
			logOptList.add(new SettingEntry("Buy", isBuyEnabled));
			logOptList.add(new SettingEntry("Utilities", isUtilitiesEnabled));
			logOptList.add(new SettingEntry("Backup", isBackupEnabled));
			logOptList.add(new SettingEntry("License", isLicenseEnabled));
			logOptList.add(new SettingEntry("Login Logout", isLoginLogoutEnabled));
			logOptList.add(new SettingEntry("Restore", isRestoreEnabled));
			logOptList.add(new SettingEntry("Software Update", isSoftwareUpdateEnabled));
			logOptList.add(new SettingEntry("Services", isServicesEnabled));
			logOptList.add(new SettingEntry("Report", isReportEnabled));
			// Sends the post-check enabled value, so a failed registration reaches the logger as
			// disabled too.
			reportScheduler.applySettings(new NotificationSettings(enabled, msgTypeList, logOptList));
		}
	}

	/**
	 * Returns true only when the product's event-log registry entry names exactly the DLL under
	 * the common bin folder. A missing registry helper or a missing DisplayNameFile value gives
	 * false without touching anything. Any other mismatch also triggers removal of the entry.
	 */
	private boolean isEventLogInstalled(File appHome)
	{
		WindowsRegistryUtil winRegUtil;
		if ((winRegUtil = AppResources.getWindowsRegistryUtil()) == null)
			return false;
		String productName;
		// Registry key under the services eventlog branch, named after the product name from the
		// project constants.
		String regName = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\services\\eventlog\\" + (productName = ProjectHolder.getProjectConstants().getProductName());
		String displayNameFile;
		if ((displayNameFile = winRegUtil.getRegistryString(regName + "\\" + "DisplayNameFile")) == null)
			return false;
		String strActualFilePath;
		strActualFilePath = "";
		// An empty value stays as "" and fails the test below, which leads to removal; a non-empty
		// value has its environment-variable form turned into a file path before comparing.
		if (!"".equals(displayNameFile))
			strActualFilePath = winRegUtil.CovertEnvPathToFilePath(displayNameFile);
		String strExpectedFilePath = FileUtil.joinPath(getCommonBinFolder(appHome), "EventLogRes.dll");
		// Plain string equality: a path that differs only in letter case or separator style counts
		// as a mismatch. For example, if the converted path is the same file written with
		// different case, the check still returns false and removal runs.
		if ((!"".equals(strActualFilePath)) && (strExpectedFilePath.equals(strActualFilePath)))
		{
			return true;
		}
		// Not registered to the expected resource file: remove the stale event log registration
		try
		{
			// Asks the tool to remove the entry that points elsewhere; errors from the removal are
			// ignored because the answer is false either way.
			runWindowsEventLogTools(appHome, "-r");
		}
		catch (Exception e) {}
		return false;
	}

	/**
	 * Makes sure EventLogRes.dll is in the common bin folder, copying it from util/bin when it is
	 * missing, and then registers it with the tool's -c action. Any error is rethrown as one
	 * localized install-failure message that carries the original reason.
	 */
	private void installEventLogFolder(File appHome)
	throws Exception
	{
		try
		{
			File eventLogDllFile;
			// The copy only happens when the target DLL is absent, so an existing file is never
			// overwritten.
			if (!FileUtil.fileExists(eventLogDllFile = new File(getCommonBinFolder(appHome), "EventLogRes.dll")))
			{
				File sourceEventLogFile;
				if (!FileUtil.fileExists(sourceEventLogFile = new File(getUtilBinFolder(appHome), "EventLogRes.dll")))
					throw new Exception(UIResources.resources.getMessage("RESOURCE_SOURCE_FILE_CANNOT_BE_FOUND_MSG", sourceEventLogFile.getAbsolutePath()));
				FileUtil.copy(sourceEventLogFile, eventLogDllFile);
				// Checks that the copy actually produced the file before going on to register it.
				if (!FileUtil.fileExists(eventLogDllFile))
					throw new Exception(UIResources.resources.getMessage("RESOURCE_FILE_CANNOT_BE_FOUND_MSG", eventLogDllFile.getAbsolutePath()));
			}
			// Registration runs whether the DLL was just copied or was already there.
			runWindowsEventLogTools(appHome, "-c");
		}
		catch (Exception ex)
		{
			throw new Exception(UIResources.resources.getMessage("FAIL_TO_INSTALL_EVENT_LOG_FOLDER_WITH_REASON_MSG", ex.getMessage()));
		}
	}

	/**
	 * Runs WindowsEventTools.exe from util/bin with the -c or -r action; any other action string
	 * throws a RuntimeException before anything runs.
	 */
	private void runWindowsEventLogTools(File appHome, String strAction)
	throws Exception
	{
		if (("-c".equals(strAction)) || ("-r".equals(strAction)))
		{
			File eventLogToolsFile;
			// A missing tool is reported with its absolute path in a localized message.
			if (!FileUtil.fileExists(eventLogToolsFile = new File(getUtilBinFolder(appHome), "WindowsEventTools.exe")))
				throw new Exception(UIResources.resources.getMessage("WINDOWS_EVENT_TOOLS_FILE_CANNOT_BE_FOUND_MSG", eventLogToolsFile.getAbsolutePath()));
			ArrayList<String> cmdList;
			(cmdList = new ArrayList()).add(eventLogToolsFile.getPath());
			cmdList.add(strAction);
			cmdList.add(ProjectInfo.getConstant().getProductName());
			cmdList.add(appHome.getName());
			cmdList.add("EventLogRes.dll");
			// The arguments are passed as an array, together with a File for
			// Environment.installDir and a new LineCommandNotifier.
			LineCommand.execute((String[])cmdList.toArray(new String[cmdList.size()]), null, new File(Environment.installDir), new LineCommandNotifier());
		}
		else
		{
			throw new RuntimeException("[JWindowsEventLogSettingPanel.runWindowsEventLogTools] The command for the Windows event log tools is invalid.");
		}
	}

	/**
	 * Returns the absolute path of the common app folder for this app home, joined with "bin";
	 * isEventLogInstalled and installEventLogFolder both use it as the DLL's home.
	 */
	private static String getCommonBinFolder(File appHome)
	{
		File commonAppFolder;
		return FileUtil.joinPath((commonAppFolder = ProjectInfo.getCommonAppFolder(appHome)).getAbsolutePath(), "bin");
	}

	private static String getUtilBinFolder(File appHome)
	{
		// Appends util and bin to the app home's absolute path; for example, a home of /opt/app
		// gives a path ending in util/bin under /opt/app.
		return FileUtil.joinPath(appHome.getAbsolutePath(), "util" + File.separator + "bin");
	}

	/**
	 * Shows the log type and option panel only while the switch is on. It is called after a click,
	 * after loading and after a failed save, so the panel always follows the switch.
	 */
	private void updateLogTypeVisibility()
	{
		if (eventLogSwitch.isSwitchOn())
			jLogTypeOptionPanel.setVisible(true);
		else
			jLogTypeOptionPanel.setVisible(false);
	}
}
