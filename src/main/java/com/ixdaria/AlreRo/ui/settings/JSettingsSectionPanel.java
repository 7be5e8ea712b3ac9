/*
 * Hosts the settings section, a menu of up to six pages. Each page is built on first selection and
 * shown with a working copy of the project's profile. Switching pages first runs the current
 * page's onSave, then hands the copy to the new page through setProfile. loadSettings makes the
 * copy and opens page 0. applyChanges saves the open page, copies each settings group and the lock
 * password into the live profile, persists through BackupSetActions.saveSettings, and clears every
 * page's profile. In the free edition the email report and Windows event log pages show a
 * not-supported panel instead.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.JNotSupportedByFreeEditionMsgPanel;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JMenuSectionBasePanel;
import com.ixdaria.AlreRo.uicomponent.JMenuSectionBasePanel.MenuItem;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.EmailReportSettings;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.ixdaria.obx.cxp.cloud.SoftwareUpdateSettings;
import com.ixdaria.obx.cxp.cloud.WindowsEventLogSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Environment;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.LicenseState2;

import java.util.concurrent.ExecutionException;

public class JSettingsSectionPanel extends JMenuSectionBasePanel {
	/**
	 * The numbers given to MenuItem are the section IDs that selectSection switches on, so they
	 * must match its cases.
	 */
	private MenuItem proxyItem = new MenuItem(this, 0, "Proxy");
	private MenuItem emailReportItem = new MenuItem(this, 1, "Email Report");
	private MenuItem windowsEventLogItem = new MenuItem(this, 2, "Windows Event Log");
	private MenuItem softwareUpdateItem = new MenuItem(this, 3, "Software Update");
	private MenuItem licenseItem = new MenuItem(this, 4, "License");
	private MenuItem passwordLockItem = new MenuItem(this, 5, "Password Lock");
	
	private JProxySettingPanel proxyPanel;
	private JEmailReportSettingPanel emailReportPanel;
	private JWindowsEventLogSettingPanel windowsEventLogPanel;
	private JSoftwareUpdateSettingPanel softwareUpdatePanel;
	private JLicenseSettingPanel licensePanel;
	private JPasswordLockSettingPanel passwordLockPanel;
	private JNotSupportedByFreeEditionMsgPanel notSupportedPanel;
	
	/**
	 * Page whose onSave runs on the next switch or apply; it is null while the not-supported panel
	 * shows, so nothing is saved from it.
	 */
	private JSettingsBasicPanel currentPanel;
	/**
	 * Working copy made in loadSettings; it is null when the project has no profile, and then
	 * saveCurrentPanel skips saving.
	 */
	private UserProfile profile;
	/**
	 * Registered as license listener when the license page is first built.
	 */
	private SettingsEventAdapter frame;
	
	public JSettingsSectionPanel(ComponentController parent, SettingsEventAdapter frame) {
		super(parent);
		this.frame = frame;
		
		try {
			this.titleLabel.setText("Settings");
			this.addMenuItem(this.proxyItem);
			this.addMenuItem(this.emailReportItem);
			// Items are added only where the environment or edition allows, but the titles below
			// are set on all six.
			if (Environment.windowsEventLogSupported) {
				this.addMenuItem(this.windowsEventLogItem);
			}
			if (!Environment.softwareUpdateHidden && !EnvironmentFlags.softwareUpdateDisabled) {
				this.addMenuItem(this.softwareUpdateItem);
			}
			if (ProjectInfo.getConstant().isFullEdition()) {
				this.addMenuItem(this.licenseItem);
			}
			this.addMenuItem(this.passwordLockItem);

			this.backButton.setVisible(false);
			this.saveButton.setButtonText("Save");
			
			this.setSectionColor(SETTINGS_SECTION_COLOR);
			
			this.titleLabel.setText(UIResources.resources.getMessage("SETTINGS"));
			this.proxyItem.setTitle(UIResources.resources.getMessage("SETTINGS_TAB_PROXY"));
			this.emailReportItem.setTitle(UIResources.resources.getMessage("SETTINGS_TAB_EMAIL_REPORT"));
			this.windowsEventLogItem.setTitle(UIResources.resources.getMessage("SETTINGS_TAB_WINDOWS_EVENT_LOG"));
			this.softwareUpdateItem.setTitle(UIResources.resources.getMessage("SETTINGS_TAB_SOFTWARE_UPDATE"));
			this.licenseItem.setTitle(UIResources.resources.getMessage("SETTINGS_TAB_LICENSE"));
			this.passwordLockItem.setTitle(ProjectInfo.getConstant().isFullEdition() ? UIResources.resources.getMessage("SETTINGS_TAB_PASSWORD_LOCK") : UIResources.resources.getMessage("PRIVACY_LOCK"));
			this.saveButton.setButtonText(UIResources.resources.getMessage("SAVE"));
			
			// Marks page 0 as selected; its panel is built later, when loadSettings calls
			// selectSection(0).
			this.selectedSection = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Selecting section 3 builds the software update page if needed, before the update info is
	 * handed to it.
	 */
	public final void onSoftwareUpdate(LicenseState2 updateInfo) {
		try {
			selectSection(3);
			this.softwareUpdatePanel.setAvailableUpdate(updateInfo);
		} catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	public final void showLicense() {
		try {
			this.selectSection(4);
		} catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	/**
	 * Order matters: the outgoing page is saved before the base class switches the menu and before
	 * the new page reloads from the copy. Example: choosing section 5 from the proxy page runs the
	 * proxy page's onSave, then the password page's refreshFromProfile sets its switch from the
	 * copy's lock password.
	 */
	protected final void selectSection(int sectionID) throws InterruptedException, ExecutionException {
		this.saveCurrentPanel();
		
		super.selectSection(sectionID);
		
		switch(sectionID) {
			case 0: {
				if(proxyPanel == null)
					this.proxyPanel = new JProxySettingPanel(this.controller);
				this.showBasicPanel(proxyPanel);
				break;
			}
			case 1: {
				// In the free edition this shows a placeholder and returns before any page is
				// built, leaving currentPanel null.
				if (!ProjectInfo.getConstant().isFullEdition()) {
					this.showNotSupported(UIResources.resources.getMessage("EMAIL_REPORT"));
					return;
				}
				if(emailReportPanel == null)
					this.emailReportPanel = new JEmailReportSettingPanel(this.controller);
				this.showBasicPanel(emailReportPanel);
				break;
			}
			case 2: {
				if (!ProjectInfo.getConstant().isFullEdition()) {
					this.showNotSupported(UIResources.resources.getMessage("WINDOWS_EVENT_LOG"));
					return;
				}
				if(windowsEventLogPanel == null)
					this.windowsEventLogPanel = new JWindowsEventLogSettingPanel(this.controller);
				this.showBasicPanel(windowsEventLogPanel);
				break;
			}
			case 3: {
				if(softwareUpdatePanel == null)
					this.softwareUpdatePanel = new JSoftwareUpdateSettingPanel(this.controller);
				try {
					this.showBasicPanel(softwareUpdatePanel);
				} catch (Throwable t) {
					this.handleError(t);
				}
				break;
			}
			case 4: {
				if(licensePanel == null) {
					this.licensePanel = new JLicenseSettingPanel(this.controller);
					// Adding the listener here means it is added only once.
					this.licensePanel.addLicenseListener(this.frame);
				}
				try {
					this.showBasicPanel(licensePanel);
				} catch (Throwable t) {
					this.handleError(t);
				}
				break;
			}
			case 5: {
				if(passwordLockPanel == null)
					this.passwordLockPanel = new JPasswordLockSettingPanel(this.controller, SETTINGS_SECTION_COLOR);
				this.showBasicPanel(passwordLockPanel);
				break;
			}
		}
	}
	
	/**
	 * Does nothing without a current page or a working copy; otherwise it runs that page's onSave
	 * against the profile it was given.
	 */
	private void saveCurrentPanel() throws InterruptedException, ExecutionException {
		if(this.currentPanel == null)
			return;
		
		if(this.profile == null)
			return;
		
		this.currentPanel.onSave();
	}
	
	/**
	 * setProfile makes the page reload from the copy every time it is shown, not only when it is
	 * created.
	 */
	private void showBasicPanel(JSettingsBasicPanel targetPanel) {
		this.currentPanel = targetPanel;
		this.currentPanel.setProfile(profile);
		this.setContentPanel(targetPanel);
	}
	
	private void showNotSupported(String name) {
		this.currentPanel = null;
		
		if(this.notSupportedPanel == null)
			this.notSupportedPanel = new JNotSupportedByFreeEditionMsgPanel(SETTINGS_SECTION_COLOR);
		
		this.notSupportedPanel.setTitle(name);
		this.setContentPanel(notSupportedPanel);
	}

	/**
	 * Sets the profile of every page built so far to null, so each refreshes against null.
	 */
	@Override
	protected final void clearPanels() {
		if(this.proxyPanel != null)
			this.proxyPanel.setProfile((UserProfile)null);
		
		if(this.emailReportPanel != null)
			this.emailReportPanel.setProfile((UserProfile)null);
		
		if(this.windowsEventLogPanel != null)
			this.windowsEventLogPanel.setProfile((UserProfile)null);
		
		if(this.softwareUpdatePanel != null)
			this.softwareUpdatePanel.setProfile((UserProfile)null);
		
		if(this.licensePanel != null)
			this.licensePanel.setProfile((UserProfile)null);
		
		if(this.passwordLockPanel != null)
			this.passwordLockPanel.setProfile((UserProfile)null);
		
		super.clearPanels();
	}
	
	/**
	 * Saves the open page first so its last edits reach the copy. Each settings group is copied
	 * into the live profile's existing object, or set to null when the copy's group is null, and
	 * the lock password is copied as is. With either profile missing nothing is written, but the
	 * pages are still cleared.
	 */
	@Override
	protected final void applyChanges() {
		try {
			this.saveCurrentPanel();
			
			UserProfile projectUp;
			if((projectUp = ProjectHolder.getProjectInfo().getProfile()) != null && this.profile != null) {

				// Save Settings to Profile object - <S>
				EmailReportSettings ers = profile.getEmailReportSettings();
				projectUp.setEmailReportSettings(ers != null ? ers.copyTo(projectUp.getEmailReportSettings()) : null);

				ProxySettings ps = profile.getProxySettings();
				projectUp.setProxySettings(ps != null ? ps.copyInto(projectUp.getProxySettings()) : null);

				WindowsEventLogSettings wels = profile.getWindowsEventLogSettings();
				projectUp.setWindowsEventLogSettings(wels != null ? wels.copyTo(projectUp.getWindowsEventLogSettings()) : null);

				SoftwareUpdateSettings sus = profile.getSoftwareUpdateSettings();
				projectUp.setSoftwareUpdateSettings(sus != null ? sus.copyTo(projectUp.getSoftwareUpdateSettings()) : null);

				projectUp.setLockPassword(profile.getLockPassword());
				// Save Settings to Profile object - <E>

				BackupSetActions.saveSettings();
			}
			
			this.clearPanels();
		} catch (Throwable t) {
			this.handleError(t);
		}
	}

	@Override
	public final void loadSettings() {
		try {
			UserProfile up = ProjectHolder.getProjectInfo().getProfile();
			// Pages edit a copy, so changes reach the live profile only through applyChanges. The
			// profile is set before selectSection(0), so the first page gets it.
			this.profile = up != null ? up.copy2() : null;
			
			this.selectSection(0);
			
			super.loadSettings();
		} catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	/**
	 * Opens the settings section at the given page without waiting.
	 */
	public static void openSection(ComponentController panel, int section, String name) {
		openSectionWithFlag(panel, section, name, false);
	}
	
	/**
	 * Passes the settings colour, the page and the name to JMainPanel.showColoredMessageWait, with
	 * wait passed straight through.
	 */
	public static void openSectionWithFlag(ComponentController panel, int section, String name, boolean wait) {
		JMainPanel.showColoredMessageWait(panel, SETTINGS_SECTION_COLOR, section, name, wait);
	}
}
