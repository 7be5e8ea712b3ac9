/*
 * Builds a Swing panel where the user enters a Windows domain, user name and password for a backup
 * set, and writes them back into that set. setBackupSet stores the set and fills the fields
 * through reloadSettings; save reads the fields, may verify the account through
 * BackupSetActions.authenticateLanUser, and then writes the three values back to the set. The
 * static authenticate method wraps a fresh panel in an inner confirm popup, whose OK handler calls
 * save on a new thread. The popup's inProgress flag, read through isChecking, forces the account
 * check while the popup is open.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import lombok.SneakyThrows;

public class JBSetWindowsUserAuthenticationPanel extends JBSetBasicPanel implements UIConstants {
	/**
	 * Masks the panel with a progress message while save waits on authenticateLanUser.
	 */
	private JRunningPanel runningPanel;

	/**
	 * Null when the no-argument constructor is used; it is passed as given to the running panel
	 * and the popup.
	 */
	private ComponentController uiContext;

	private JBSetWindowsUserAuthenticationPopupPanel popupPanel;
	private JIxdariaTextLabel domainLabel;
	private JPanel jDomainPanel;
	private JIxdariaTextField domainField;
	private JPanel jDomainUserNamePasswordPanel;
	private JIxdariaTextLabel passwordLabel;
	private JPanel jPasswordPanel;
	private JIxdariaPasswordField passwordField;
	private JIxdariaTextLabel userNameLabel;
	private JPanel jUserNamePanel;
	private JIxdariaTextField userNameField;
	private JPanel jWindowUserAuthenticationPanel;
	private JSubTitleLabel titleLabel;

	/**
	 * Delegates with a null controller.
	 */
	public JBSetWindowsUserAuthenticationPanel() {
		this(null);
	}

	public JBSetWindowsUserAuthenticationPanel(ComponentController uiContext) {

		this.uiContext = uiContext;
		runningPanel = new JRunningPanel(uiContext);
		// Any Throwable while building the components is only printed, so a failure here can leave
		// the panel partly built.
		try {
			jWindowUserAuthenticationPanel = new JPanel();
			titleLabel = new JSubTitleLabel();
			jDomainUserNamePasswordPanel = new JPanel();
			jDomainPanel = new JPanel();
			domainLabel = new JIxdariaTextLabel();
			domainField = new JIxdariaTextField();
			jUserNamePanel = new JPanel();
			userNameLabel = new JIxdariaTextLabel();
			userNameField = new JIxdariaTextField();
			jPasswordPanel = new JPanel();
			passwordLabel = new JIxdariaTextLabel();
			passwordField = new JIxdariaPasswordField();

			// The panel starts as BorderLayout with the whole form in NORTH; layoutPanel later
			// removes this and rebuilds it inside a scroll pane.
			setOpaque(false);
			setLayout(new BorderLayout());

			jWindowUserAuthenticationPanel.setOpaque(false);
			jWindowUserAuthenticationPanel.setLayout(new BorderLayout());

			// win user auth title label
			titleLabel.setBorder(BorderFactory.createEmptyBorder(23, 0, 14, 0));
			titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
			titleLabel.setText("Windows User Authentication");
			jWindowUserAuthenticationPanel.add(titleLabel, BorderLayout.NORTH);

			// jDomainUserNamePasswordPanel
			jDomainUserNamePasswordPanel.setOpaque(false);
			// A vertical gap of 9 separates domain, user name and password; the gap of 4 below
			// each label comes from the sub-panel gaps, or from the user-name field's empty top
			// border.
			jDomainUserNamePasswordPanel.setLayout(new BorderLayout(0, 9));

			// jDomainPanel
			jDomainPanel.setOpaque(false);
			jDomainPanel.setLayout(new BorderLayout(0, 4));

			domainLabel.setText("Domain");
			jDomainPanel.add(domainLabel, BorderLayout.NORTH);
			jDomainPanel.add(domainField, BorderLayout.CENTER);

			jDomainUserNamePasswordPanel.add(jDomainPanel, BorderLayout.NORTH);

			// jUserNamePanel
			jUserNamePanel.setOpaque(false);
			jUserNamePanel.setLayout(new BorderLayout());

			userNameLabel.setText("User name");
			jUserNamePanel.add(userNameLabel, BorderLayout.NORTH);

			userNameField.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			jUserNamePanel.add(userNameField, BorderLayout.CENTER);

			jDomainUserNamePasswordPanel.add(jUserNamePanel, BorderLayout.CENTER);

			// jPasswordPanel
			jPasswordPanel.setOpaque(false);
			jPasswordPanel.setLayout(new BorderLayout(0, 4));

			passwordLabel.setText("Password");
			jPasswordPanel.add(passwordLabel, BorderLayout.NORTH);
			jPasswordPanel.add(passwordField, BorderLayout.CENTER);

			jDomainUserNamePasswordPanel.add(jPasswordPanel, BorderLayout.SOUTH);

			jWindowUserAuthenticationPanel.add(jDomainUserNamePasswordPanel, BorderLayout.CENTER);

			add(jWindowUserAuthenticationPanel, BorderLayout.NORTH);

			// Replaces the English texts set above with localized messages from UIResources.
			updateTexts();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void updateTexts() {
		titleLabel.setText(UIResources.resources.getMessage("WINDOWS_USER_AUTH"));
		domainLabel.setText(UIResources.resources.getMessage("WIN_DOMAIN_HOST_NAME"));
		userNameLabel.setText(UIResources.resources.getMessage("WIN_USER_NAME"));
		passwordLabel.setText(UIResources.resources.getMessage("WIN_PASSWORD"));
	}

	/**
	 * Treats a missing backup set and null values alike as empty strings, so the fields never
	 * receive null.
	 */
	protected void reloadSettings() {
		String domainName = backupSet != null ? backupSet.getLanDomain() : "";
		String username = backupSet != null ? backupSet.getLanUsername() : "";
		String password = backupSet != null ? backupSet.getLanPassword() : "";
		domainName = (domainName == null) ? "" : domainName;
		username = (username == null) ? "" : username;
		password = (password == null) ? "" : password;

		// Only when both domain and user name are empty are they filled from the registry helper,
		// if it exists; the password is never filled this way. For example, a set with domain ""
		// and user "" shows the registry's domain and user, while a set with user "bob" keeps its
		// own values.
		if ("".equals(domainName) && "".equals(username)) {
			WindowsRegistryUtil winRegUtil = AppResources.getWindowsRegistryUtil();
			if (winRegUtil != null) {
				domainName = winRegUtil.getDomainName();
				username = winRegUtil.getUsername();
			}
		}

		setDomainName(domainName);
		userNameField.setText(username);
		passwordField.setText(password);
	}

	protected void setControlsEnabled(boolean isEnabled) {
		domainField.setEnabled(isEnabled);
		userNameField.setEnabled(isEnabled);
		passwordField.setEnabled(isEnabled);
	}

	/**
	 * Lombok's SneakyThrows lets the checked Exception below escape without a throws clause; the
	 * popup's onOk catches it and shows its message.
	 */
	@SneakyThrows
	public boolean save() {
		if (backupSet == null) {
			return false;
		}

		String domainName = domainField.getText();
		// The domain and user name are trimmed, but the password is kept as typed.
		domainName = (domainName != null) ? domainName.trim() : "";
		String username = userNameField.getText();
		username = (username != null) ? username.trim() : "";

		String password = passwordField.getText();

		WindowsRegistryUtil winRegUtil = AppResources.getWindowsRegistryUtil();
		if (winRegUtil != null) {
			// The check is forced while the popup is open, or when the schedule runs on this
			// computer and BackupSetActions says Windows authentication is needed.
			boolean isAuthCheckRequired = (popupPanel != null && popupPanel.isChecking())
				|| backupSet.isRunScheduleOnThisComputer() && BackupSetActions.isWindowsUserAuthRequired(backupSet);
			// a non-empty user name is also checked when a password is given or it differs from the current user
			if (!isAuthCheckRequired && !"".equals(username)) {
				// For example, user "bob" with an empty password while the registry reports
				// "alice" triggers a check. User "alice" with an empty password does not, unless
				// the condition above already required one.
				if (!"".equals(password)) {
					isAuthCheckRequired = true;
				} else {
					String expectedUsername = winRegUtil.getUsername();
					if (expectedUsername != null && !"".equals(expectedUsername)
						&& !username.equals(expectedUsername)) {
						isAuthCheckRequired = true;
					}
				}
			}

			// When no registry helper exists, this whole block is skipped and the values are saved
			// without any check.
			if (isAuthCheckRequired) {
				if (username == null || "".equals(username)) {
					throw new Exception(UIResources.resources.getMessage("USERNAME_CANNOT_BE_LEFT_BLANK"));
				}

				// An empty domain is replaced by the registry domain and shown in the field, so
				// that the domain used to authenticate is also the one saved below.
				if (domainName == null || "".equals(domainName)) {
					domainName = winRegUtil.getDomainName();
					setDomainName(domainName);
				}
				runningPanel.showWithMessage(UIResources.resources.getMessage("CHECKING_WINDOWS_USER_AUTH"));
				try {
					BackupSetActions.authenticateLanUser(domainName, username, password);
				} finally {
					runningPanel.hideMask();
				}
			}
		}

		// Reached only when no check was needed or authentication returned normally.
		backupSet.setLanDomain(domainName);
		backupSet.setLanUsername(username);
		backupSet.setLanPassword(password);

		return true;
	}

	/**
	 * Settings are reloaded only for a non-null set; with null the fields keep whatever they
	 * showed before.
	 */
	protected void setBackupSet(BackupSet backupSet) {
		if (backupSet == null) {
			this.backupSet = backupSet;
		} else {
			this.backupSet = backupSet;
			reloadSettings();
		}
	}

	public void hideTitleLabel(boolean isHide) {
		titleLabel.setVisible(false);
	}

	private void setDomainName(String domainName) {
		domainField.setText(domainName);
	}

	protected void showWithTitle() {
		layoutPanel(true);
	}

	/**
	 * Each call rebuilds the panel's children from scratch, so it must run before the panel is
	 * added to the popup.
	 */
	private void layoutPanel(boolean isShowSettingTitle) {
		setBorder(null);
		removeAll();
		JFixedWidthPanel settingPanel = new JFixedWidthPanel();
		{
			settingPanel.setLayout(new BorderLayout());
			settingPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
			settingPanel.add(jWindowUserAuthenticationPanel, BorderLayout.NORTH);
		}
		// With the heading shown, the section title is copied into a centered JSectionTitleLabel
		// above the scroll pane.
		if (isShowSettingTitle && titleLabel != null) {
			JSectionTitleLabel lblTitle = new JSectionTitleLabel();
			lblTitle.setText(titleLabel.getText());
			lblTitle.setForegroundColor(titleLabel.getForegroundColor());
			lblTitle.setHorizontalAlignment(SwingConstants.CENTER);
			lblTitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 43, 0));
			add(lblTitle, BorderLayout.NORTH);
			hideTitleLabel(false);
		}

		// Reporting the preferred height as the minimum height keeps a parent layout from
		// squeezing the scroll pane shorter than its content.
		JIxdariaScrollPane scrollPane = new JIxdariaScrollPane() {

			@Override
			public Dimension getMinimumSize() {
				Dimension minumumSize = super.getMinimumSize();
				minumumSize.height = super.getPreferredSize().height;
				return minumumSize;
			}

		};

		JIxdariaScrollablePanel compositePanel = new JIxdariaScrollablePanel();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		compositePanel.setLayout(new GridBagLayout());
		{
			GridBagConstraints constraints = new GridBagConstraints();
			// With both weights at 1 and fill VERTICAL, the fixed-width panel stays centered
			// horizontally and stretches to the viewport's height.
			constraints.fill = GridBagConstraints.VERTICAL;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			compositePanel.add(settingPanel, constraints);
		}
		scrollPane.setViewportView(compositePanel);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Returns whether the user confirmed the popup, as reported by isYes.
	 */
	public static boolean authenticate(ComponentController uiContext, BackupSet bSet) {
		JBSetWindowsUserAuthenticationPanel winUserAuthPanel = new JBSetWindowsUserAuthenticationPanel(uiContext);
		winUserAuthPanel.setBackupSet(bSet);
		// A newly built panel has no popup yet, so this branch runs on every call. It lays the
		// panel out without the large heading, under a 30-pixel top border.
		if (winUserAuthPanel.popupPanel == null) {
			Border border = BorderFactory.createEmptyBorder(30, 0, 0, 0);
			winUserAuthPanel.setBorder(border);
			winUserAuthPanel.layoutPanel(false);
			winUserAuthPanel.popupPanel = winUserAuthPanel.new JBSetWindowsUserAuthenticationPopupPanel(winUserAuthPanel.uiContext);
			winUserAuthPanel.popupPanel.addContentPanel(winUserAuthPanel);
		}
		return winUserAuthPanel.popupPanel.showAndConfirm();
	}

	/**
	 * Basic popup confirmation panel.
	 */
	public class JBSetWindowsUserAuthenticationPopupPanel extends JBasicConfirmPanel {
		/**
		 * True only during showAndConfirm; save reads it through isChecking to force the account
		 * check.
		 */
		private boolean inProgress = false;

		public JBSetWindowsUserAuthenticationPopupPanel(ComponentController uiContext) {
			super(uiContext);

			try {
				setBorderColor(BACKUP_SETS_SECTION_COLOR);
				setBackground(Color.WHITE);

				okButton.setButtonText(UIResources.resources.getMessage("OK"));
				cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * save runs on a new thread, so the parent's onOk, and thus the confirmation, is reached
		 * only if save returns without throwing; otherwise its message is shown through
		 * JBackupSetDetailsPanel.showMessage.
		 */
		protected void onOk() {
			Thread t = new Thread() {
				public void run() {
					try {
						JBSetWindowsUserAuthenticationPanel.this.save();
						JBSetWindowsUserAuthenticationPopupPanel.super.onOk();
					} catch (Exception _e) {
						JBackupSetDetailsPanel.showMessage(listener, 0, _e.getMessage());
					}
				}
			};
			t.start();
		}

		/**
		 * The flag is set before the popup is shown and cleared in finally, even if showMessage
		 * throws.
		 */
		public boolean showAndConfirm() {
			try {
				inProgress = true;
				super.showMessage(3, "", true);
				return isYes();
			} finally {
				inProgress = false;
			}
		}

		@Override
		protected synchronized void addContentPanel(JPanel contentJPanel) {
			super.addContentPanel(contentJPanel);
		}

		protected boolean isChecking() {
			return inProgress;
		}
	}
}
