/*
 * Base for settings pages: setProfile stores the profile and at once calls refreshFromProfile, so
 * the page redraws from it even when it is set to null; subclasses write changes back in onSave.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.obc.core.profile.UserProfile;

import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;

public abstract class JSettingsBasicPanel extends JPanel implements UIConstants {
   protected UserProfile profile;
   
   public final void setProfile(UserProfile up) {
      this.profile = up;
      this.refreshFromProfile();
   }
   
   public abstract void onSave() throws InterruptedException, ExecutionException;
   
   protected abstract void refreshFromProfile();
}
