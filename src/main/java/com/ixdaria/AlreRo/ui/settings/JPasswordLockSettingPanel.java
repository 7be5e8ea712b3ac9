/*
 * Builds a settings page with a switch that turns a startup password lock on or off and a Change
 * Password button, both kept in step with the lock password of the profile given by setProfile.
 * Clicking the switch runs onPasswordLockToggled, which opens an enable or disable dialog. Saving
 * that dialog chains back to onSave, and cancelling it restores the switch; the button opens a
 * change dialog through openChangePasswordDialog in the same way. refreshFromProfile reads the
 * profile into the switch, while onSave only ever clears the password, so this page itself never
 * writes a non-empty one. rebuildLayout and the content-panel methods let a host restyle the page
 * after construction.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The profile field this page reads and writes is inherited from JSettingsBasicPanel and stays
 * null until setProfile is called.
 */
public class JPasswordLockSettingPanel extends JSettingsBasicPanel implements Keyed {
   /**
    * Controller handed to every JChangePasswordSettingPanel this page opens.
    */
   private ComponentController parentPanel = null;

   /**
    * Colour used for the title, the switch, and the label that rebuildLayout adds.
    */
   private Color sectionColor;

   private JIxdariaButton changePasswordButton;
   /**
    * Slot between the switch and the button; it starts hidden and is filled by setContentPanel.
    */
   private JPanel passwordLockContentPanel;
   private JPanel passwordLockPanel;
   private JPanel settingsPanel;
   private JSubTitleLabel passwordLockTitle;

   private JIxdariaSwitch passwordLockSwitch;
   private JPanel switchPanel;

   private JIxdariaScrollPane scrollPane;
   private JIxdariaScrollablePanel scrollablePanel;

   private JIxdariaTextParagraph descriptionParagraph;

   public JPasswordLockSettingPanel(ComponentController parent, Color sectionColor) {
      parentPanel = parent;
      this.sectionColor = sectionColor;

      try {
         scrollPane = new JIxdariaScrollPane();
         scrollablePanel = new JIxdariaScrollablePanel();
         passwordLockPanel = new JPanel();
         passwordLockTitle = new JSubTitleLabel();
         settingsPanel = new JPanel();
         switchPanel = new JPanel();

         descriptionParagraph = new JIxdariaTextParagraph();
         // The base click handling runs first, so onPasswordLockToggled reads isSwitchOn only
         // after it.
         passwordLockSwitch = new JIxdariaSwitch() {
            @Override
            protected final void onMouseClick(MouseEvent e) {
               super.onMouseClick(e);
               onPasswordLockToggled();
            }
         };

         passwordLockContentPanel = new JPanel();

         // Passes this page to the static openChangePasswordDialog, which needs its controller,
         // its profile and its onSave.
         changePasswordButton = new JIxdariaButton() {
            @Override
            protected final void onClick(MouseEvent e) {
               super.onClick(e);
               openChangePasswordDialog(JPasswordLockSettingPanel.this);
            }
         };

         this.setOpaque(false);
         this.setLayout(new BorderLayout());

         scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
         scrollablePanel.setLayout(new BorderLayout());

         passwordLockPanel.setOpaque(false);
         passwordLockPanel.setLayout(new BorderLayout());

         passwordLockTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
         passwordLockTitle.setText("Password Lock");
         passwordLockTitle.setForegroundColor(sectionColor);

         passwordLockPanel.add(passwordLockTitle, BorderLayout.PAGE_START);

         settingsPanel.setOpaque(false);
         settingsPanel.setLayout(new BorderLayout());

         switchPanel.setOpaque(false);
         switchPanel.setLayout(new BorderLayout());

         descriptionParagraph.setText("Require password to unlock AlreRo during startup");

         switchPanel.add(descriptionParagraph, BorderLayout.CENTER);

         passwordLockSwitch.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
         passwordLockSwitch.setSwitchColor(sectionColor);
         // Starts off; setProfile calls refreshFromProfile, which sets the real state.
         passwordLockSwitch.setSwitchOn(false);

         switchPanel.add(passwordLockSwitch, BorderLayout.PAGE_END);

         settingsPanel.add(switchPanel, BorderLayout.NORTH);

         passwordLockContentPanel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
         passwordLockContentPanel.setOpaque(false);
         passwordLockContentPanel.setLayout(new BorderLayout());

         settingsPanel.add(passwordLockContentPanel, BorderLayout.CENTER);

         changePasswordButton.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
         changePasswordButton.setButtonText("Change Password");
         settingsPanel.add(changePasswordButton, BorderLayout.SOUTH);

         passwordLockPanel.add(settingsPanel, BorderLayout.CENTER);

         scrollablePanel.add(passwordLockPanel, BorderLayout.NORTH);

         scrollPane.setViewportView(scrollablePanel);

         add(scrollPane, BorderLayout.CENTER);

         // The slot and the button stay hidden until a host supplies content or a password is in
         // effect.
         passwordLockContentPanel.setVisible(false);
         changePasswordButton.setVisible(false);

         // The English texts set above are replaced by resource messages chosen by edition; the
         // full-edition description also receives the project name as an argument.
         passwordLockTitle.setText(UIResources.resources.getMessage(ProjectInfo.getConstant().isFullEdition() ? "PASSWORD_LOCK" : "PRIVACY_LOCK"));
         descriptionParagraph.setText(ProjectInfo.getConstant().isFullEdition() ? UIResources.resources.getMessage("REQUIRE_PASSWORD_TO_UNLOCK_DURING_STARTUP", ProjectHolder.getProjectName()) : UIResources.resources.getMessage("REQUIRE_PRIVACY_PASSWORD_TO_UNLOCK_DURING_STARTUP"));
         changePasswordButton.setButtonText(UIResources.resources.getMessage("CHANGE_PASSWORD"));
         passwordLockSwitch.refreshText();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The button is shown whenever the switch is now on. With the switch on and no stored password
    * (null or empty), the enable dialog opens, and cancelling it turns the switch off and hides
    * the button. Otherwise the disable dialog opens, and its cancel turns the switch back on and
    * shows the button. Saving either dialog runs the dialog's own save first, then this page's
    * onSave.
    */
   public void onPasswordLockToggled() {
      changePasswordButton.setVisible(this.passwordLockSwitch.isSwitchOn());
      String password = this.profile.getLockPassword();
      if (this.passwordLockSwitch.isSwitchOn() && (password == null || "".equals(password))) {
         JChangePasswordSettingPanel enablePanel = new JChangePasswordSettingPanel(this.parentPanel) {
            public final void onSave() {
               super.onSave();
               JPasswordLockSettingPanel.this.onSave();
            }

            protected final void onCancel() {
               JPasswordLockSettingPanel.this.passwordLockSwitch.setSwitchOn(false);
               JPasswordLockSettingPanel.this.changePasswordButton.setVisible(false);
            }
         };
         enablePanel.setProfile(this.profile);
         enablePanel.showEnableLock();
      } else {
         JChangePasswordSettingPanel disablePanel = new JChangePasswordSettingPanel(this.parentPanel) {
            public final void onSave() {
               super.onSave();
               JPasswordLockSettingPanel.this.onSave();
            }

            protected final void onCancel() {
               JPasswordLockSettingPanel.this.passwordLockSwitch.setSwitchOn(true);
               JPasswordLockSettingPanel.this.changePasswordButton.setVisible(true);
            }
         };
         disablePanel.setProfile(this.profile);
         disablePanel.showDisableLock();
      }
   }

   /**
    * Returns one of two page names, picked by whether this is the full edition.
    */
   public final String getKey() {
      return ProjectInfo.getConstant().isFullEdition() ? "Settings_Password.html" : "Settings_Privacy.html";
   }

   /**
    * Does nothing without a profile. With the switch off it stores an empty password, which
    * refreshFromProfile reads as lock off; with the switch on it leaves the stored password
    * untouched.
    */
   public void onSave() {
      if (this.profile != null) {
         if (!this.passwordLockSwitch.isSwitchOn()) {
            this.profile.setLockPassword("");
         }
      }
   }

   /**
    * Example: a stored password of null or "" turns the switch off and hides the button, and any
    * non-empty value turns both on.
    */
   protected void refreshFromProfile() {
      if (this.profile != null) {
         String password = this.profile.getLockPassword();
         this.passwordLockSwitch.setSwitchOn(password != null && !"".equals(password));
         this.changePasswordButton.setVisible(this.passwordLockSwitch.isSwitchOn());
      }
   }

   /**
    * Hides the title built in the constructor; the larger label from rebuildLayout stays.
    */
   public final void hideTitleLabel(boolean visible) {
      this.passwordLockTitle.setVisible(false);
   }

   /**
    * Drops the side padding and the old content, then re-wraps passwordLockPanel in a fixed-width
    * panel inside a GridBagLayout, with 50 pixels of bottom padding. The title text is copied at
    * call time into a larger centred label placed above the scroll pane, so it carries the
    * localized text set in the constructor.
    */
   public final void rebuildLayout() {
      this.scrollablePanel.setBorder(null);
      this.scrollablePanel.removeAll();
      this.scrollablePanel.setLayout(new GridBagLayout());
      JFixedWidthPanel scrollablePanelContent = new JFixedWidthPanel();
      GridBagConstraints gbc = new GridBagConstraints();
      // 3 is GridBagConstraints.VERTICAL, so the content stretches only in height.
      gbc.fill = 3;
      gbc.weightx = 1.0D;
      gbc.weighty = 1.0D;
      scrollablePanelContent.setLayout(new BorderLayout());
      scrollablePanelContent.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
      scrollablePanelContent.add(this.passwordLockPanel, BorderLayout.CENTER);
      this.scrollablePanel.add(scrollablePanelContent, gbc);
      if (this.passwordLockTitle != null) {
         JSectionTitleLabel pLabel = new JSectionTitleLabel();
         pLabel.setText(this.passwordLockTitle.getText());
         pLabel.setForegroundColor(this.sectionColor);
         // 0 is SwingConstants.CENTER.
         pLabel.setHorizontalAlignment(0);
         pLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 43, 0));
         this.add(pLabel, BorderLayout.NORTH);
      }

   }

   public final boolean isPasswordLockEnabled() {
      return this.passwordLockSwitch.isSwitchOn();
   }

   /**
    * Replaces whatever the slot already holds, so only one host panel shows at a time.
    */
   public final void setContentPanel(JPanel contentPanel) {
      this.passwordLockContentPanel.removeAll();
      this.passwordLockContentPanel.add(contentPanel, BorderLayout.CENTER);
      this.passwordLockContentPanel.setVisible(true);
   }

   public final void hideContentPanel() {
      this.passwordLockContentPanel.setVisible(false);
   }

   /**
    * Open the Change Password dialog
    *
    * @param panel the JPasswordLockSettingPanel reference which has changePasswordButton
    */
   static void openChangePasswordDialog(JPasswordLockSettingPanel panel) {
      // Saving chains to the page's onSave. The button is visible only while the switch is on, so
      // that call leaves the stored password in place.
      JChangePasswordSettingPanel changePasswordPanel = new JChangePasswordSettingPanel(panel.parentPanel) {
         public final void onSave() {
            super.onSave();
            panel.onSave();
         }
      };
      changePasswordPanel.setProfile(panel.profile);
      changePasswordPanel.showChangePassword();
   }
}
