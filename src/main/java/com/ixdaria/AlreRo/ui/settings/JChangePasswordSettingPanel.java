package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel for managing password changes in the settings UI.
 *
 * <p>This panel provides a three-step workflow for changing the lock password:
 *
 * <ol>
 *   <li><b>Confirm Current Password</b> - Verify the existing password
 *   <li><b>Enter New Password</b> - Input the new password
 *   <li><b>Confirm New Password</b> - Re-enter to confirm the new password
 * </ol>
 *
 * <p>The panel is displayed in a popup panel of type JChangePasswordSettingPanel$JChangePasswordPopupPanel.
 */
public class JChangePasswordSettingPanel extends JSettingsBasicPanel {
  /**
   * The popup panel that hosts this change password content. Created each time one of the show
   * methods is called.
   */
  private JChangePasswordSettingPanel$JChangePasswordPopupPanel popupPanel = null;

  /**
   * Tracks whether the current password has been verified. - {@code false}: Waiting for user to
   * confirm current password - {@code true}: Current password confirmed, proceeding to change step
   */
  private boolean verified = false;

  /** Tracks whether Confirm & Next is required. */
  private boolean confirmRequired = true;

  /** Reference to the parent component controller that owns this panel. */
  private ComponentController owner;

  // Panel components for the change password form UI.
  private JPanel jChangePasswordContentPanel; // Container for new password entry fields.
  private JPanel jChangePasswordPanel; // Main container panel for change password form.
  private JSubTitleLabel jTitleLabel; // Title label showing step-specific text.
  private JPanel jConfirmPasswordContentPanel; // Container for current password confirmation.
  private JFixedWidthPanel jFixedWidthPanel; // Wrapper providing consistent width.
  private JIxdariaPasswordField jNewPasswordField; // Entry field for new password.
  private JIxdariaTextLabel jNewPasswordLabel; // Label prompting for new password.
  private JPanel jNewPasswordPanel; // Wrapper panel for new password field.
  private JPanel jPasswordContentPanel; // Outer container for all password forms.
  private JIxdariaPasswordField jCurrentPasswordField; // Entry field for current password.
  private JIxdariaTextLabel jCurrentPasswordLabel; // Label prompting for current password.
  private JIxdariaPasswordField jReenterPasswordField; // Entry field to confirm new password.
  private JIxdariaTextLabel jReenterPasswordLabel; // Label prompting to re-enter new password.
  private JPanel
      jReenterNewPasswordPanel; // Wrapper panel for re-enter password field with top margin.
  private JIxdariaScrollPane jScrollPane; // Scroll pane containing the content panel.
  private JIxdariaScrollablePanel jScrollablePanel; // Custom scrollable panel implementation.

  /**
   * Constructs the change password panel.
   *
   * @param owner Component controller
   */
  public JChangePasswordSettingPanel(ComponentController owner) {
    // Kept so the popups created by the show methods and the error sections opened on a wrong
    // password are tied to the same controller.
    this.owner = owner;

    // Any failure while the form is being built is only printed. The panel is then left partly
    // built rather than the constructor failing.
    try {
      // Initialise panel components
      jScrollPane = new JIxdariaScrollPane();
      jScrollablePanel = new JIxdariaScrollablePanel();
      jFixedWidthPanel = new JFixedWidthPanel();
      jChangePasswordPanel = new JPanel();
      jTitleLabel = new JSubTitleLabel();
      jPasswordContentPanel = new JPanel();
      jConfirmPasswordContentPanel = new JPanel();
      jCurrentPasswordLabel = new JIxdariaTextLabel();
      jCurrentPasswordField = new JIxdariaPasswordField();
      jChangePasswordContentPanel = new JPanel();
      jNewPasswordPanel = new JPanel();
      jNewPasswordLabel = new JIxdariaTextLabel();
      jNewPasswordField = new JIxdariaPasswordField();
      jReenterNewPasswordPanel = new JPanel();
      jReenterPasswordLabel = new JIxdariaTextLabel();
      jReenterPasswordField = new JIxdariaPasswordField();

      // Layout settings
      this.setOpaque(false);
      this.setLayout(new BorderLayout());

      // Layout for scroll screen.
      jScrollablePanel.setLayout(new GridBagLayout());
      // This empty border adds 32 px above and 50 px below the form inside the fixed-width
      // wrapper.
      jFixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 50, 0));
      jFixedWidthPanel.setLayout(new BorderLayout());

      // Default section
      jChangePasswordPanel.setOpaque(false);
      jChangePasswordPanel.setLayout(new BorderLayout(0, 14));

      // Default title
      jTitleLabel.setForeground(SETTINGS_SECTION_COLOR);
      // This fallback title is replaced by the localised text set at the end of the constructor.
      // The show methods may replace it again.
      jTitleLabel.setText("Change Password");
      jChangePasswordPanel.add(jTitleLabel, BorderLayout.NORTH);

      // Password content panel default border layout
      jPasswordContentPanel.setOpaque(false);
      jPasswordContentPanel.setLayout(new BorderLayout());

      // Confirm current password panel default label text
      jConfirmPasswordContentPanel.setOpaque(false);
      jConfirmPasswordContentPanel.setLayout(new BorderLayout(0, 4));
      jCurrentPasswordLabel.setText("Please confirm current password");
      jConfirmPasswordContentPanel.add(jCurrentPasswordLabel, BorderLayout.NORTH);
      jConfirmPasswordContentPanel.add(jCurrentPasswordField, BorderLayout.CENTER);
      jPasswordContentPanel.add(jConfirmPasswordContentPanel, BorderLayout.NORTH);

      // Change new password panel
      jChangePasswordContentPanel.setOpaque(false);
      jChangePasswordContentPanel.setLayout(new BorderLayout());

      // Enter new password panel default label text
      jNewPasswordPanel.setOpaque(false);
      jNewPasswordPanel.setLayout(new BorderLayout(0, 4));
      jNewPasswordLabel.setText("New password");
      jNewPasswordPanel.add(jNewPasswordLabel, BorderLayout.NORTH);
      jNewPasswordPanel.add(jNewPasswordField, BorderLayout.CENTER);
      jChangePasswordContentPanel.add(jNewPasswordPanel, BorderLayout.NORTH);

      // Re-enter new password panel default label text
      jReenterNewPasswordPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
      jReenterNewPasswordPanel.setOpaque(false);
      jReenterNewPasswordPanel.setLayout(new BorderLayout(0, 4));
      jReenterPasswordLabel.setText("Reenter password");
      jReenterNewPasswordPanel.add(jReenterPasswordLabel, BorderLayout.NORTH);
      jReenterNewPasswordPanel.add(jReenterPasswordField, BorderLayout.CENTER);
      jChangePasswordContentPanel.add(jReenterNewPasswordPanel, BorderLayout.CENTER);

      // Add the new password content to the password content panel
      jPasswordContentPanel.add(jChangePasswordContentPanel, BorderLayout.CENTER);

      // Add the final design for change password panel
      jChangePasswordPanel.add(jPasswordContentPanel, BorderLayout.CENTER);
      jFixedWidthPanel.add(jChangePasswordPanel, BorderLayout.NORTH);

      // The fixed-width wrapper is the only cell in the grid. Weights of 1.0 let the cell take all
      // the space, so the wrapper stays centred horizontally. Vertical fill stretches it to the
      // full height of the viewport.
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.VERTICAL;
      c.weightx = 1.0;
      c.weighty = 1.0;
      jScrollablePanel.add(jFixedWidthPanel, c);
      jScrollPane.setViewportView(jScrollablePanel);
      this.add(jScrollPane, BorderLayout.CENTER);

      // Languages Support
      jTitleLabel.setText(UIResources.resources.getMessage("CHANGE_PASSWORD"));
      jCurrentPasswordLabel.setText(
          UIResources.resources.getMessage("PLEASE_CONFIRM_CURRENT_PASSWORD"));
      jNewPasswordLabel.setText(UIResources.resources.getMessage("NEW_PASSWORD"));
      jReenterPasswordLabel.setText(UIResources.resources.getMessage("REENTER_PASSWORD"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Stores the new password in the profile. */
  public void onSave() {
    // Nothing to save without a profile
    if (profile == null) {
      return;
    }

    // This always stores the new-password field, even in the disable-lock flow. That flow never
    // shows the field, so whatever it holds is saved.
    profile.setLockPassword(jNewPasswordField.getText());
  }

  protected void onCancel() {}

  protected final void refreshFromProfile() {}

  /**
   * Validates that the new password and confirmation password match and is not empty.
   *
   * @return {@code true} if passwords match and are non-empty
   * @throws Exception if passwords do not match or the new password is empty
   */
  public final boolean validateNewPassword() throws Exception {
    String pw = jNewPasswordField.getText();
    String reenterPw = this.jReenterPasswordField.getText();
    // The match check runs before the empty check. Two different entries report a mismatch. Two
    // empty entries pass the match check and are reported as empty.
    if (!pw.equals(reenterPw)) {
      throw new Exception(
          UIResources.resources.getMessage("NEW_PASSWORDS_NOT_MATCH_MSG"));
    } else if ("".equals(pw)) {
      throw new Exception(
          UIResources.resources.getMessage("NEW_PASSWORD_CANNOT_BE_EMPTY_MSG"));
    }
    return true;
  }

  /**
   * Shows the change password workflow. The workflow is: 1) Confirm current password 2) Enter new
   * password 3) Confirm new password. This method creates the popup panel and starts with the
   * confirm step.
   */
  public final void showChangePassword() {
    // Create the popup panel
    popupPanel = new JChangePasswordSettingPanel$JChangePasswordPopupPanel(this, owner, this);

    // Set initial visibility: show confirm step, hide change step
    showConfirmStep();

    popupPanel.requestClose();
  }

  /**
   * Shows the disable lock workflow. Only the current password is asked for; no new password has to
   * be entered. The title is updated to "Disable Lock" text.
   */
  public final void showDisableLock() {
    // No method shown sets this flag back to true. Later calls on the same instance keep the
    // one-step behaviour.
    confirmRequired = false;
    // Create the popup panel
    popupPanel = new JChangePasswordSettingPanel$JChangePasswordPopupPanel(this, owner, this);

    // Set initial visibility: show confirm step, hide change step
    showConfirmStep();
    // The title is set after showConfirmStep, which leaves the title alone, so the disable-lock
    // wording stays. The message key depends on the edition.
    jTitleLabel.setText(
        UIResources.resources.getMessage(
            ProjectInfo.getConstant().isFullEdition()
                ? "DISABLE_PASSWORD_LOCK"
                : "DISABLE_PRIVACY_LOCK"));

    popupPanel.requestClose();
  }

  /**
   * Shows the enable lock workflow. User directly enters a password to enable lock. Skips the
   * confirm step and goes directly to the new password entry.
   */
  public final void showEnableLock() {
    // Create the popup panel
    popupPanel = new JChangePasswordSettingPanel$JChangePasswordPopupPanel(this, owner, this);

    // Set initial visibility: hide confirm step, show change step
    showChangeStep();
    // This replaces the generic change-password title with the edition-specific enable-lock title.
    jTitleLabel.setText(
        UIResources.resources.getMessage(
            ProjectInfo.getConstant().isFullEdition()
                ? "ENABLE_PASSWORD_LOCK"
                : "ENABLE_PRIVACY_LOCK"));
    // Automatically mark as verified since skipping confirm step
    verified = true;

    popupPanel.requestClose();
  }

  /**
   * Shows the confirm current password step. Displays the current password entry field and hides
   * the new password entry fields. Sets the OK button text to "Next" if a new password follows,
   * otherwise to "OK".
   */
  private void showConfirmStep() {
    // Show current password entry
    jConfirmPasswordContentPanel.setVisible(true);
    // Hide new password fields
    jChangePasswordContentPanel.setVisible(false);
    // The shown methods create the popup before calling this, but the guard lets the step switch
    // run without one. In that case only visibility changes.
    if (popupPanel != null) {
      // The label is "Next" only when the new-password step follows confirmation. In the
      // disable-lock flow, confirming is the last step.
      if (confirmRequired) {
        popupPanel.setOkText(UIResources.resources.getMessage("NEXT"));
      } else {
        popupPanel.setOkText(UIResources.resources.getMessage("OK"));
      }
    }
  }

  /**
   * Shows the change new password step. Hides the current password entry fields and displays the
   * new password entry fields. Updates the OK button text to "OK" to indicate this is the final
   * step.
   */
  private void showChangeStep() {
    // Hide current password entry
    jConfirmPasswordContentPanel.setVisible(false);
    // Show new password fields
    jChangePasswordContentPanel.setVisible(true);

    // Without a popup, only the field visibility changes.
    if (popupPanel != null) {
      // Change button text to "OK" for final step
      popupPanel.setOkText(UIResources.resources.getMessage("OK"));
    }
  }

  /**
   * Returns the content panel containing the new password entry fields.
   *
   * @return the change password content panel
   */
  public final JPanel getChangePasswordContentPanel() {
    return this.jChangePasswordContentPanel;
  }

  /** Returns whether the current password of the given panel has been verified. */
  static boolean isVerified(JChangePasswordSettingPanel panel) {
    return panel.verified;
  }

  /** Returns whether the given panel requires a new password after the confirm step. */
  static boolean isConfirmRequired(JChangePasswordSettingPanel panel) {
    return panel.confirmRequired;
  }

  /**
   * Verifies the entered current password against the profile. Based on the verification result: -
   * Success + confirmRequired: Mark verified, show new password entry step - Success +
   * !confirmRequired: Mark verified, continue with the OK handling of the popup - Failure: Show
   * error message
   */
  static void verifyCurrentPassword(JChangePasswordSettingPanel panel) {
    // The stored password is compared as an exact, case-sensitive string. A null stored password
    // never matches, so the user sees the incorrect-password message.
    String existingPassword = panel.profile.getLockPassword();
    String enteredPassword = panel.jCurrentPasswordField.getText();

    if (enteredPassword.equals(existingPassword)) {
      panel.verified = true;
      if (panel.confirmRequired) {
        panel.showChangeStep();
      } else {
        // Current password correct, proceed to save
        panel.popupPanel.onOk();
      }
    } else {
      // Current password incorrect, show error message
      JSettingsSectionPanel.openSection(
          panel.owner, 0, UIResources.resources.getMessage("CURRENT_PASSWORD_INCORRECT_MSG"));
    }
  }
}
