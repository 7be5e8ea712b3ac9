/*
 * Settings page for the update-notification switch and for checking, downloading and installing a
 * software update. jbInit builds the layout once, and refreshFromProfile must run before any check
 * or save because it loads the update manager and settings and resets the page to its check state.
 * One button carries an action name. "checkUpdate" runs showUpdateInfo on a new thread, which
 * fills the info panel and may switch the action to "update". "update" downloads the patch on
 * another thread with progress in the running panel, then opens a restart prompt whose OK starts
 * installation. onSave writes the switch state back to the profile.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JVMwareHypervisorLoginPanel;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.SoftwareUpdateSettings;
import com.alrero.backup.Environment;
import com.alrero.backup.InputResult;
import com.alrero.backup.Keyed;
import com.alrero.backup.LicenseException;
import com.alrero.backup.LicenseState2;
import com.alrero.backup.LogEventAdapter;
import com.alrero.backup.LogEventListener;
import com.alrero.backup.UpdateManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JSoftwareUpdateSettingPanel extends JSettingsBasicPanel implements UIConstants, Keyed
{

	/**
	 * Update found by the last check, or null when none was found, none was checked yet, or a
	 * refresh reset it.
	 */
	private LicenseState2 availableUpdate;

	/**
	 * Owner handed to the running, message and confirmation panels and to openSection for error
	 * reporting.
	 */
	private ComponentController parentFrame;
	/**
	 * Loaded in refreshFromProfile; onSave writes it back only when it is non-null.
	 */
	private SoftwareUpdateSettings updateSettings;
	/**
	 * Set in refreshFromProfile; both button actions call it, so a refresh must come first.
	 */
	private UpdateManager updateManager;
	private JMessagePanel messagePanel;

	/**
	 * Wait mask shown during a patch download; its message follows download progress through
	 * updateListener.
	 */
	private JRunningPanel runningPanel;

	/**
	 * Attached to the update manager only while doCheckForUpdate runs, relaying each progress
	 * event's text to the running panel.
	 */
	private LogEventListener updateListener = new LogEventAdapter()
	{
		public void onProgress2(FiredEvent e)
		{
			getRunningPanel().setMessage(e.toString());
		}
	};

	/**
	 * Layout errors are printed and swallowed, so the panel is still created even if jbInit
	 * stopped partway.
	 */
	public JSoftwareUpdateSettingPanel(ComponentController parentFrame)
	{
		this.parentFrame = parentFrame;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private JIxdariaTextLabel notifyLabel;

	private JPanel jNotificationPanel;

	private JIxdariaSwitch notifySwitch;

	private JSubTitleLabel notificationTitle;

	private JIxdariaScrollPane scrollPane;

	private JIxdariaScrollablePanel scrollablePanel;

	private JIxdariaButton checkUpdateButton;

	private JPanel jUpdateFeaturePanel;

	private JIxdariaTextParagraph updateDescription;

	private JPanel jUpdateInfoPanel;

	private JSubTitleLabel updateVersionTitle;

	private JPanel jUpdateMainPanel;

	private JPanel jUpdatePanel;

	private JPanel jUpdateSettingPanel;

	private JBulletLabel checkingLabel;

	private JPanel jUpdateStatusPanel;

	private JSubTitleLabel availableUpdateTitle;

	private void jbInit() throws Exception
	{
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		jUpdateMainPanel = new JPanel();
		jUpdateSettingPanel = new JPanel();
		jNotificationPanel = new JPanel();
		notificationTitle = new JSubTitleLabel();
		notifyLabel = new JIxdariaTextLabel();
		notifySwitch = new JIxdariaSwitch();
		jUpdatePanel = new JPanel();
		availableUpdateTitle = new JSubTitleLabel();
		jUpdateStatusPanel = new JPanel();
		checkingLabel = new JBulletLabel();
		// Clicks are routed by the button's current action name, set through setUpdateAction,
		// rather than by a fixed handler.
		checkUpdateButton = new JIxdariaButton()
		{
			protected void onMouseClick(MouseEvent e)
			{
				handleButtonClick(e);
			}
		};
		jUpdateInfoPanel = new JPanel();
		jUpdateFeaturePanel = new JPanel();
		updateDescription = new JIxdariaTextParagraph();
		updateVersionTitle = new JSubTitleLabel();
		// Nesting: scroll pane, then scrollable panel, then main panel with 50px side margins,
		// then setting panel holding the notification section at NORTH and the update section at
		// CENTER.
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollablePanel.setLayout(new BorderLayout());
		jUpdateMainPanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
		jUpdateMainPanel.setOpaque(false);
		jUpdateMainPanel.setLayout(new BorderLayout());
		jUpdateSettingPanel.setOpaque(false);
		jUpdateSettingPanel.setLayout(new BorderLayout());
		jNotificationPanel.setOpaque(false);
		jNotificationPanel.setLayout(new BorderLayout());
		notificationTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		notificationTitle.setForeground(SETTINGS_SECTION_COLOR);
		notificationTitle.setText("Notification");
		jNotificationPanel.add(notificationTitle, BorderLayout.NORTH);
		notifyLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		notifyLabel.setText("Notify me when an update is available");
		jNotificationPanel.add(notifyLabel, BorderLayout.CENTER);
		notifySwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jNotificationPanel.add(notifySwitch, BorderLayout.SOUTH);
		jUpdateSettingPanel.add(jNotificationPanel, BorderLayout.NORTH);
		jUpdatePanel.setOpaque(false);
		jUpdatePanel.setLayout(new BorderLayout());
		availableUpdateTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		availableUpdateTitle.setForeground(SETTINGS_SECTION_COLOR);
		availableUpdateTitle.setText("Available Update");
		jUpdatePanel.add(availableUpdateTitle, BorderLayout.NORTH);
		jUpdateStatusPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		jUpdateStatusPanel.setOpaque(false);
		jUpdateStatusPanel.setLayout(new GridBagLayout());
		checkingLabel.setText("Checking any software update available...");
		checkingLabel.setBulletType(1);
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		jUpdateStatusPanel.add(checkingLabel, gridBagConstraints1);
		checkUpdateButton.setButtonText("Check for update now");
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints2.weightx = 1.0D;
		jUpdateStatusPanel.add(checkUpdateButton, gridBagConstraints2);
		jUpdatePanel.add(jUpdateStatusPanel, BorderLayout.SOUTH);
		jUpdateInfoPanel.setOpaque(false);
		jUpdateInfoPanel.setLayout(new BorderLayout());
		jUpdateFeaturePanel.setOpaque(false);
		jUpdateFeaturePanel.setLayout(new GridBagLayout());
		jUpdateInfoPanel.add(jUpdateFeaturePanel, BorderLayout.PAGE_END);
		updateDescription.setBorder(BorderFactory.createEmptyBorder(9, 0, 8, 0));
		// showUpdateInfo overwrites this text and the version title below in every outcome before
		// jUpdateInfoPanel is made visible.
		updateDescription.setText("The 1.3.2.4 Update is recommended for all users. It includes fixes that enhance the speed, security and overall performance. These fixes include:");
		jUpdateInfoPanel.add(updateDescription, BorderLayout.CENTER);
		updateVersionTitle.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
		updateVersionTitle.setText("SampleSoft StoragePlus version 1.3.2.4 (75.4MB)");
		jUpdateInfoPanel.add(updateVersionTitle, BorderLayout.PAGE_START);
		jUpdatePanel.add(jUpdateInfoPanel, BorderLayout.CENTER);
		jUpdateSettingPanel.add(jUpdatePanel, BorderLayout.CENTER);
		jUpdateMainPanel.add(jUpdateSettingPanel, BorderLayout.NORTH);
		scrollablePanel.add(jUpdateMainPanel, BorderLayout.NORTH);
		scrollPane.setViewportView(scrollablePanel);
		this.add(scrollPane, BorderLayout.CENTER);
		
		runningPanel = new JRunningPanel(parentFrame);
		notifySwitch.setSwitchOn(false);
		notifySwitch.setSwitchColor(SETTINGS_SECTION_COLOR);
		// Initial state: the info panel and checking label are hidden, and the button is labelled
		// for the checkUpdate action.
		jUpdateInfoPanel.setVisible(false);
		checkingLabel.setVisible(false);
		setUpdateAction("checkUpdate");
		scrollPane.getViewport().setBackground(Color.white);

		// Localized texts replace the literal texts set during layout.
		notificationTitle.setText(UIResources.resources.getMessage("NOTIFICATION"));
		notifyLabel.setText(UIResources.resources.getMessage("NOTIFY_WHEN_UPDATE_IS_AVAILABLE"));
		availableUpdateTitle.setText(UIResources.resources.getMessage("AVAILABLE_UPDATE"));
		checkingLabel.setText(UIResources.resources.getMessage("CHECKING_UPDATE_AVAILABLE_MSG") + " ...");
		checkUpdateButton.setButtonText(UIResources.resources.getMessage("CHECK_FOR_UPDATE_NOW"));
		
		notifySwitch.refreshText();
		runningPanel.updateText();
// end jbInit()
	}

	/**
	 * A non-null update is shown without contacting the server; null makes showUpdateInfo check on
	 * the calling thread.
	 */
	public void setAvailableUpdate(LicenseState2 update)
	{
		availableUpdate = update;
		showUpdateInfo(availableUpdate);
// end setAvailableUpdate(LicenseState2)
	}

	protected void refreshFromProfile()
	{
		// With no profile nothing is loaded, and updateManager and updateSettings keep their
		// earlier values.
		if (profile == null)
		{
			return;
		}
		
		ProjectInfo cp = ProjectHolder.getProjectInfo();
		try
		{
			// A LicenseException is only printed, and updateManager keeps what it held before; the
			// null check below throws only if that is null.
			updateManager = (cp != null) ? cp.getUpdateManager() : null;
		}
		catch (LicenseException e)
		{
			e.printStackTrace();
		}
		if (updateManager == null)
		{
			throw new RuntimeException(UIResources.resources.getMessage("CANNOT_RETRIEVE_UPDATE_MANAGER_MSG"));
		}
		
		if (profile != null)
		{
			updateSettings = profile.getSoftwareUpdateSettings();
		}
		notifySwitch.setSwitchOn(updateSettings.getEnabled());
		
		// Returns to the check state and forgets any earlier result, so reopening the page does
		// not offer an update from a previous check.
		jUpdateInfoPanel.setVisible(false);
		jUpdateStatusPanel.setVisible(true);
		setUpdateAction("checkUpdate");
		checkUpdateButton.setVisible(true);
		checkUpdateButton.setEnabled(true);
		availableUpdate = null;
		
// end refreshFromProfile()
	}

	public void onSave()
	{
		// Only the switch state is stored; nothing is saved until refreshFromProfile has loaded
		// settings.
		if (profile != null && updateSettings != null)
		{
			updateSettings.setEnabled(notifySwitch.isSwitchOn());
			profile.setSoftwareUpdateSettings(updateSettings);
		}
	}

	/**
	 * Fills the info panel from an update, or when it is null, asks the update manager on the
	 * calling thread, so a button-triggered check runs on a background thread. Any failure is
	 * reported through the settings section and shown as "cannot check update".
	 */
	private void showUpdateInfo(LicenseState2 update)
	{
		// Hidden while working so this button cannot start a second check; the end of the method
		// shows it again only when an update is offered.
		checkUpdateButton.setVisible(false);
		try
		{
			UserProfile p;
			if (update == null)
			{
				p = ProjectHolder.getProjectInfo().getProfile();
				getMessagePanel();
				// Checks in the profile's language; a null result is treated as "up to date".
				availableUpdate = updateManager.checkUpdate(p.getLanguage());
			}
			else
			{
				availableUpdate = update;
			}
			if (availableUpdate == null)
			{
				// Up to date: the title names the project, and the description, feature list and
				// status row are hidden.
				updateVersionTitle.setText(UIResources.resources.getMessage("APPLICATION_IS_UP_TO_DATE_MSG",
																			ProjectHolder.getProjectName()));
				updateDescription.setText("");
				updateDescription.setVisible(false);
				jUpdateFeaturePanel.setVisible(false);
				jUpdateStatusPanel.setVisible(false);
			}
			else
			{
				GridBagConstraints constraints;
				int row = 0;
				// Built as the localized version label, a space, the update's action and its
				// expiry in parentheses; for example, action "A" and expiry "E" give "<label> A
				// (E)".
				String versionText = UIResources.resources.getMessage("APPLICATION_VERSION",
																	  ProjectHolder.getProjectName()) + " " + availableUpdate
						.getAction() + " (" + availableUpdate.getExpiry() + ")";
				String description = availableUpdate.getReason();
				updateVersionTitle.setText(versionText);
				updateDescription.setText(description);
				// an earlier check that found nothing or failed hid them
				updateDescription.setVisible(true);
				// Shown again here because an earlier check that found nothing or failed hid them.
				jUpdateFeaturePanel.setVisible(true);
				
				// Each entry becomes one grid row, with a triangle bullet in column 0 and its
				// toString text in column 1 taking the spare width. removeAll first drops rows
				// left by a previous check.
				ArrayList list = availableUpdate.getMachineIds();
				jUpdateFeaturePanel.removeAll();
				
				for (int i = 0; i < list.size(); i++)
				{
					JBulletLabel fb = new JBulletLabel();
					JIxdariaTextParagraph feature = new JIxdariaTextParagraph();
					fb.setIcon(JBulletLabel.triangleTypeIcon);
					constraints = new GridBagConstraints();
					constraints.gridx = 0;
					constraints.gridy = row;
					constraints.anchor = GridBagConstraints.NORTH;
					jUpdateFeaturePanel.add(fb, constraints);
					feature.setEditable(false);
					feature.setText(list.get(i).toString());
					constraints = new GridBagConstraints();
					constraints.gridx = 1;
					constraints.gridy = row;
					constraints.weightx = 1.0D;
					constraints.fill = GridBagConstraints.HORIZONTAL;
					constraints.anchor = GridBagConstraints.LINE_START;
					constraints.insets = new Insets(0, 5, 0, 0);
					jUpdateFeaturePanel.add(feature, constraints);
					row++;
					
				}
			}
		}
		catch (Exception e)
		{
			// On failure the title says the check could not be made, and the same parts as in the
			// up-to-date case are hidden.
			JSettingsSectionPanel.openSection(parentFrame, 0, e.getMessage());
			updateVersionTitle.setText(UIResources.resources.getMessage("CANNOT_CHECK_UPDATE",
																		ProjectHolder.getProjectName()));
			updateDescription.setText("");
			updateDescription.setVisible(false);
			jUpdateFeaturePanel.setVisible(false);
			jUpdateStatusPanel.setVisible(false);
		}
		// availableUpdate is null when no update was found or when a check that started from null
		// failed. In that case the info panel shows with the button hidden; otherwise the button
		// switches to the update action.
		if (availableUpdate == null)
		{
			jUpdateInfoPanel.setVisible(true);
			jUpdateFeaturePanel.setVisible(false);
			checkUpdateButton.setVisible(false);
		}
		else
		{
			jUpdateInfoPanel.setVisible(true);
			setUpdateAction("update");
			checkUpdateButton.setVisible(true);
		}
// end showUpdateInfo(LicenseState2)
	}

	/**
	 * Creates the message panel on first call; synchronized so concurrent callers share one
	 * instance.
	 */
	private synchronized JMessagePanel getMessagePanel()
	{
		if (messagePanel == null)
		{
			messagePanel = new JMessagePanel(parentFrame);
			messagePanel.setSectionColor(SETTINGS_SECTION_COLOR);
		}
		return messagePanel;
	}

	/**
	 * Synchronized on the panel, so a second update click waits for the first download to finish.
	 */
	private synchronized void doCheckForUpdate() throws IOException
	{
		updateManager.addListener(updateListener);
		getRunningPanel().showWait();
		
		try
		{
			updateManager.downloadPatch();
		}
		finally
		{
			getRunningPanel().hideMask();
			updateManager.removeListener(updateListener);
		}
	}

	private void handleButtonClick(MouseEvent event)
	{
		// Read once, so at most one branch below runs even if a worker thread later changes the
		// button's action.
		String action = checkUpdateButton.getActionName();
		if ("update".equals(action))
		{
			// Download the update in the background, then ask to restart
			new Thread()
			{
				public void run()
				{
					try
					{
						// Permission and running-backup checks come first; any failure's message
						// goes to settings section 0 and nothing is downloaded.
						if (!getUpdateManager().checkPermission(true))
						{
							throw new Exception(UIResources.resources.getMessage("AUA_INSUFFICIENT_PRIVILEGES"));
						}
						if (getUpdateManager().isBackupRunning())
						{
							throw new Exception(UIResources.resources.getMessage("ANOTHER_BACKUP_JOB_RUNNING_MSG"));
						}
						doCheckForUpdate();
						// Checked again after the download because a backup may have started
						// meanwhile; if so, the restart prompt is not shown.
						if (getUpdateManager().isBackupRunning())
						{
							throw new Exception(UIResources.resources.getMessage("ANOTHER_BACKUP_JOB_RUNNING_MSG"));
						}
						ProjectHolder.getProjectInfo();
						// Credentials are requested only when Environment.userAuthRequired is set.
						ConfirmRestartComputerPanel confirmPanel = new ConfirmRestartComputerPanel(parentFrame,
																								   Environment.userAuthRequired);
						confirmPanel.showMessage(2, UIResources.resources.getMessage(
								"CONFIRM_RESTART_APPLICATION_FOR_UPDATING_QUESTION", ProjectHolder.getProjectName()), false);
					}
					catch (Exception e)
					{
						JSettingsSectionPanel.openSection(parentFrame, 0, e.getMessage());
					}
				}
			}.start();
		}
		if ("checkUpdate".equals(action))
		{
			// Hidden at once so repeated clicks cannot start parallel checks; showUpdateInfo
			// decides whether it comes back.
			checkUpdateButton.setVisible(false);
			// Runs off the event thread so the UI stays responsive while the server is asked.
			new Thread()
			{
				public void run()
				{
					showUpdateInfo(null);
				}
			}.start();
		}
	}

	/**
	 * Sets both the label and the action name that handleButtonClick dispatches on; any other
	 * string leaves the button unchanged.
	 */
	private void setUpdateAction(String action)
	{
		if ("update".equals(action))
		{
			checkUpdateButton.setButtonText(UIResources.resources.getMessage("UPDATE"));
			checkUpdateButton.setActionName("update");
		}
		if ("checkUpdate".equals(action))
		{
			checkUpdateButton.setButtonText(UIResources.resources.getMessage("CHECK_UPDATE"));
			checkUpdateButton.setActionName("checkUpdate");
		}
// end setUpdateAction(String)
	}

	public String getKey()
	{
		return "Settings_Update.html";
// end getKey()
	}

	/**
	 * Helper dialog for usability API: UI Event.
	 * <p>
	 * A usability control to re-confirm to Restart Application.
	 * 
	 */
	public class ConfirmRestartComputerPanel extends JVMwareHypervisorLoginPanel
	{
		/**
		 * Credential fields are shown and watched only when authentication is required; setup
		 * errors are printed and the dialog is still built.
		 */
		public ConfirmRestartComputerPanel(ComponentController parentFrame, boolean isUserAuthRequired)
		{
			super(parentFrame, SETTINGS_SECTION_COLOR);
			
			try
			{
				// Show the user authentication panel
				jUserInputPanel.setVisible(isUserAuthRequired);
				if (isUserAuthRequired)
				{
					// Register key listeners on the user authentication fields
					usernameField.addFieldKeyListener(createKeyListener());
					passwordField.addFieldKeyListener(createKeyListener());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public void updateLabels()
		{
			super.updateLabels();
			
			// The OK button is relabelled with the localized restart text after the superclass
			// sets its labels.
			okButton.setButtonText(UIResources.resources.getMessage("RESTART_NOW"));
		}

		/**
		 * Create a key listener for ui event: buttons and fields when events
		 * occur.
		 */
		private KeyListener createKeyListener()
		{
			return new KeyAdapter()
			{
				public void keyReleased(KeyEvent e)
				{
					// Every key release in either field rechecks whether OK may be enabled.
					ConfirmRestartComputerPanel.this.updateButtonState();
				}
			};
		}

		public void showMessage(int msgType, String msg, boolean autoResize)
		{
			// Resets the user's choice and clears credentials from any earlier showing, so OK
			// starts disabled whenever the fields are shown.
			userOption = InputResult.UNKNOWN;
			
			if (jUserInputPanel.isVisible())
			{
				usernameField.setText("");
				passwordField.setText("");
				updateButtonState();
			}
			
			super.showMessage(msgType, msg, autoResize);
		}

		/**
		 * Update button state - enable/disable okButton.
		 */
		private synchronized void updateButtonState()
		{
			// Without credential fields the OK button's state is not touched here.
			if (!jUserInputPanel.isVisible())
			{
				return;
			}
			
			String username = usernameField.getText();
			String password = passwordField.getText();
			boolean enabled = false;
			// OK is enabled only when both fields hold non-blank text; for example, username "u"
			// with password "  " keeps it disabled.
			if ((username != null && !"".equals(username.trim())) && (password != null && !""
					.equals(password.trim()))) //
			{
				enabled = true;
			}
			
			okButton.setEnabled(enabled);
		}

		protected void onOk()
		{
			// After the superclass handles OK, installation starts with the entered password, and
			// a main-frame listener is then logged out with argument 1.
			super.onOk();
			
			// Start software update
			JSoftwareUpdateSettingPanel.this.getUpdateManager().startInstall(getPassword());
			if (listener instanceof JMainFrame)
			{
				((JMainFrame) listener).logout(1);
			}
		}

// end ConfirmRestartComputerPanel
	}

	private JRunningPanel getRunningPanel()
	{
		return runningPanel;
	}

	private UpdateManager getUpdateManager()
	{
		return updateManager;
// end getUpdateManager()
	}

}
