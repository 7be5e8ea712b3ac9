package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.JSectionPopupBasePanel;

import javax.swing.JPanel;

/** Popup panel hosting the content of a {@link JChangePasswordSettingPanel}. */
public class JChangePasswordSettingPanel$JChangePasswordPopupPanel extends JSectionPopupBasePanel {
  /** Reference to parent panel for accessing state and managing visibility. */
  private final JChangePasswordSettingPanel settingsPanel;

  /**
   * Constructs the popup panel.
   *
   * @param panel the change password panel that owns this popup
   * @param peer the component controller from parent frame
   * @param contentPanel the content panel containing password entry field
   */
  public JChangePasswordSettingPanel$JChangePasswordPopupPanel(
	      JChangePasswordSettingPanel panel,
	      ComponentController peer,
	      JPanel contentPanel) {
	    // The controller must be passed to the superclass first. The error path in onOk reports
	    // through the inherited controller.
	    super(peer);
	    this.settingsPanel = panel;

    try {
      // Set the colour theme for this section
      this.setSectionColor(SETTINGS_SECTION_COLOR);
      // The delete link and help button do not apply to a password dialog. If hiding them fails,
      // the content is still attached below.
      this.deleteLink.setVisible(false);
      this.helpButton.setVisible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Set the content panel
    setContentPanel(contentPanel);
  }

  @Override
  protected final void onOk() {
    // The first OK press only checks the current password. Validation and saving wait for a later
    // press, or for the re-entry made by verifyCurrentPassword.
    if (!JChangePasswordSettingPanel.isVerified(settingsPanel)) {
      // Step 1: Verify current password
      JChangePasswordSettingPanel.verifyCurrentPassword(settingsPanel);
      return;
    }

    try {
      // Validation is skipped in the disable-lock flow, where no new password is entered.
      if (JChangePasswordSettingPanel.isConfirmRequired(settingsPanel)) {
        settingsPanel.validateNewPassword(); // Step 3: Validate new password
      }

      settingsPanel.onSave(); // Step 4: Save the password change
    } catch (Exception e) {
      // Show error message if validation or save fails
      JSettingsSectionPanel.openSection(listener, 0, e.getMessage());
      return;
    }

    // This is reached only after a successful save. The superclass then completes the OK action.
    super.onOk();
  }

  @Override
  protected final void onCancel() {
    // The content panel runs its cancel handling before the base class handles its own cancel.
    settingsPanel.onCancel();
    super.onCancel();
  }
}
