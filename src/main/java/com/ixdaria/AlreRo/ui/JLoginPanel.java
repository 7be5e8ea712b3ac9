/*
 * Shows a password prompt for the active user profile in a popup, checks what is typed against the
 * profile's stored password, logs each outcome, and on success closes the popup and may refresh
 * the main window. The static checkPassword is the entry point: it reads the profile's password
 * and builds a panel. A null or empty password completes the login at once; otherwise showPopup
 * wraps the panel in a JLoginPopupPanel shown over a mask. Enter in the field or a click on Login
 * calls verifyPassword, which leads either to completeLogin or to onPasswordIncorrect, and any
 * edit to the field hides the error label again.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JLoginPanel extends JPanel {

	/**
	 * Passed to the popup and used for the refresh after login; the constructor rejects null.
	 */
	protected ComponentController mainController;

	/**
	 * Set only by showPopup, so it stays null when the login passes without a prompt.
	 */
	private JLoginPopupPanel popupPanel = null;

	/**
	 * String.equals never matches null, so a null value can never be typed in, but checkPassword
	 * never shows the prompt in that case.
	 */
	private String savedPassword = null;

	// Set where the start's checks passed: the login's success then refreshes the main window
	private boolean refreshOnLogin = false;

	private Box.Filler filler1;

	protected JBulletLabel incorrectLabel;

	private JIxdariaButton loginButton;

	private JPanel jLoginPanel;

	private JPanel jPasswordAlignPanel;

	protected JIxdariaPasswordField passwordField;

	protected JIxdariaTextLabel messageLabel;

	private JPanel jPasswordPanel;

	private JPanel jStatusPanel;

	public JLoginPanel(ComponentController mainController, String savedPassword) {
		if (mainController == null) {
			throw new IllegalArgumentException("[JLoginPanel] mainController cannot be null.");
		}
		this.mainController = mainController;
		this.savedPassword = savedPassword;

		// jbInit must run first because hideStatus and refreshTexts use the components it creates;
		// an exception is only printed and leaves a partly built panel.
		try {
			jbInit();
			hideStatus();
			refreshTexts();

			// Each edit hides the error, so the label only reflects the latest attempt.
			passwordField.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					hideStatus();
				}

				public void insertUpdate(DocumentEvent e) {
					hideStatus();
				}

				public void removeUpdate(DocumentEvent e) {
					hideStatus();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		jLoginPanel = new JPanel();
		messageLabel = new JIxdariaTextLabel();
		jPasswordPanel = new JPanel();
		jPasswordAlignPanel = new JPanel();
		// Enter in the field and a click on the button both lead to verifyPassword.
		passwordField = new JIxdariaPasswordField() {
			protected void onEnterPressed() {
				verifyPassword();
			}
		};
		loginButton = new JIxdariaButton() {
			protected void onMouseClick(MouseEvent event) {
				// Calls super first so the base class keeps its own click handling.
				super.onMouseClick(event);
				verifyPassword();
			}
		};

		jStatusPanel = new JPanel();
		incorrectLabel = new JBulletLabel();
		// BorderLayout ignores hidden components, so this 20-pixel-high filler keeps the status
		// row's height fixed while the label is shown or hidden.
		filler1 = new Box.Filler(new Dimension(0, 20), new Dimension(0, 20), new Dimension(32767, 20));

		this.setOpaque(false);
		this.setLayout(new BorderLayout());

		jLoginPanel.setOpaque(false);
		jLoginPanel.setLayout(new BorderLayout());

		// English default, replaced right after construction by refreshTexts.
		messageLabel.setText("Please enter your password");
		jLoginPanel.add(messageLabel, BorderLayout.NORTH);

		jPasswordPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jPasswordPanel.setOpaque(false);
		jPasswordPanel.setLayout(new GridBagLayout());

		jPasswordAlignPanel.setOpaque(false);
		jPasswordAlignPanel.setLayout(new BorderLayout());
		// The field alone has no width of its own: room for the password's dots
		passwordField.getField().setColumns(20);
		jPasswordAlignPanel.add(passwordField, BorderLayout.CENTER);

		loginButton.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		loginButton.setButtonText("Login");
		jPasswordAlignPanel.add(loginButton, BorderLayout.EAST);

		// With weightx 1 and no fill, the field and button keep their preferred width and sit at
		// the leading edge of any extra space.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.weightx = 1;

		jPasswordPanel.add(jPasswordAlignPanel, constraints);

		jLoginPanel.add(jPasswordPanel, BorderLayout.CENTER);

		jStatusPanel.setOpaque(false);
		jStatusPanel.setLayout(new BorderLayout());
		incorrectLabel.setText("Incorrect password");
		incorrectLabel.setBulletType(1);
		jStatusPanel.add(incorrectLabel, BorderLayout.CENTER);
		jStatusPanel.add(filler1, BorderLayout.WEST);
		jLoginPanel.add(jStatusPanel, BorderLayout.SOUTH);

		this.add(jLoginPanel, BorderLayout.CENTER);
	}

	/**
	 * Only the prompt and the button get localized text here; the error label's text is set by
	 * onPasswordIncorrect.
	 */
	public void refreshTexts() {
		messageLabel.setText(UIResources.resources.getMessage("PLEASE_ENTER_PASSWORD"));
		loginButton.setButtonText(UIResources.resources.getMessage("LOGIN"));
	}

	/**
	 * Each call builds a new popup and replaces the stored reference that completeLogin later
	 * closes.
	 */
	public final void showPopup() {
		popupPanel = new JLoginPopupPanel(this, mainController);
		popupPanel.display();
	}

	protected final void hideStatus() {
		incorrectLabel.setVisible(false);
	}

	protected final void showStatus() {
		incorrectLabel.setVisible(true);
	}

	/**
	 * With a saved password of "abc", typing "abc" leads to completeLogin, while "ab" logs the
	 * failure and shows the error label.
	 */
	protected void verifyPassword() {
		if (passwordField.getText().equals(savedPassword)) {
			completeLogin();
		} else {
			onPasswordIncorrect();
		}
	}

	/**
	 * Falls back to an empty name when the project info or the profile is missing, so the log
	 * messages can still be built.
	 */
	protected String getProfileName() {
		UserProfile profile = null;
		ProjectInfo prjInfo = ProjectHolder.getProjectInfo();
		if(prjInfo != null) {
			profile = prjInfo.getProfile();
		}
		
		return (profile != null) ? profile.getLoginName() : "";
	}

	/**
	 * The reason is added after a space only when it is non-empty; any Throwable, such as a null
	 * project info, is swallowed so that logging never blocks the prompt.
	 */
	protected void logFailure(String errReason) {
		try {
			ProjectInfo prjInfo = ProjectHolder.getProjectInfo();
			ObcRes res = ProjectInfo.getResource();
			String msg = res.getMessage("LOGIN_FAILED", getProfileName());
			if ((errReason != null) && !("".equals(errReason))) {
				msg += " " + errReason;
			}
			prjInfo.getSystemLogger().error("JLoginPanel.logCheckPasswordFailed", "Login Logout", msg);
		} catch (Throwable t) {
			// Logging failures are ignored.
		}
	}

	/**
	 * One message is both written to the log and shown, replacing the label's default text.
	 */
	protected void onPasswordIncorrect() {
		ObcRes res = ObcRes.RESOURCES;
		String msg = res.getMessage("PASSWORD_INCORRECT");
		logFailure(msg);
		incorrectLabel.setText(msg);
		showStatus();
	}

	private void logSuccess() {
		try {
			ObcRes res = ObcRes.RESOURCES;
			String msg = res.getMessage("LOGIN_SUCCESS", getProfileName());
			ProjectInfo prjInfo = ProjectHolder.getProjectInfo();
			prjInfo.getSystemLogger().info("JLoginPanel.logCheckPasswordSuccess", "Login Logout", msg);
		} catch (Throwable t) {
			// Logging failures are ignored.
		}
	}

	/**
	 * Hook for subclasses; an override that skips super also skips the success log entry.
	 */
	protected void onLoginSuccess() {
		logSuccess();
	}

	/**
	 * onLoginSuccess runs before the popup closes; subclasses override it to add work on success.
	 * Only then, where the start's checks passed, a profile with no backup set gets the quick start wizard.
	 */
	protected final void completeLogin() {
		onLoginSuccess();

		if (popupPanel != null) {
			popupPanel.close();
		}
		if (refreshOnLogin) {
			mainController.refreshComponents();
		}
	}

	// Shows the login popup if the active profile has a password; otherwise the login passes at once.
	public static void checkPassword(ComponentController mainController, boolean refreshOnLogin) {
		// A missing profile is fatal and is thrown before any panel is built.
		UserProfile profile = BackupSetActions.getActiveProfile();
		if (profile == null) {
			throw new RuntimeException("[JLoginPanel.checkPassword] User profile not found.");
		}
		String password = profile.getPassword();

		JLoginPanel loginPanel = new JLoginPanel(mainController, password);
		// Must be set before completeLogin, which reads it on the no-password path.
		loginPanel.refreshOnLogin = refreshOnLogin;
		// Null and empty both count as having no password.
		if (password == null || "".equals(password)) {
			loginPanel.completeLogin();
		} else {
			loginPanel.showPopup();
		}
	}

	public static class JLoginPopupPanel extends JMessagePanel {

		private final JLoginPanel loginPanel;

		public JLoginPopupPanel(JLoginPanel loginPanel, ComponentController controller) {
			super(controller);

			this.loginPanel = loginPanel;

			try {
				jbInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void jbInit() throws Exception {
			this.setMessageHeader(AppResources.getLoginHeader());

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.weightx = 1;

			// Navigation buttons are hidden and the content is cleared, so the login panel is the
			// popup's only content.
			jNavigationButtonPanel.setVisible(false);
			jContentPanel.removeAll();
			jContentPanel.add(loginPanel, constraints);

			// Recolours the login labels with the message panel's text colour.
			loginPanel.messageLabel.setForegroundColor(messageTextColor);
			loginPanel.incorrectLabel.setForegroundColor(messageTextColor);
		}

		protected final JMessagePanel.JMaskPanel createMaskPanel() {
			return new JLoginMaskPanel(this);
		}

		public static class JLoginMaskPanel extends JMaskPanel {
			public JLoginMaskPanel(JLoginPopupPanel parentPanel) {
				super(parentPanel);
			}

			public void setVisible(boolean visible) {
				super.setVisible(visible);
			}
		}

		/**
		 * Without a listener nothing is shown; otherwise the mask goes to the listener's
		 * disableComponent and is revalidated so its layout updates.
		 */
		public final void display() {
			if (listener == null) {
				return;
			}
			listener.disableComponent(jMaskPanel);
			jMaskPanel.revalidate();
		}

		/**
		 * Closing goes through the inherited dismiss.
		 */
		public final void close() {
			dismiss();
		}
	}
}
