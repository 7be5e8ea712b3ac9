/*
 * Proxy settings panel bound to a destination item panel. After a save it resets the owner's
 * access information and copies the proxy settings from the backup set's project profile into the
 * owner. After a cancel it clears the owner's proxy check box.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;

class JBSetDestinationItemPanel$8 extends JBSetProxySettingPanel {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$8(JBSetDestinationItemPanel panel, ComponentController componentController) {
        super(componentController);
        this.panel = panel;
    }

    public void afterSave() {
        JBSetDestinationItemPanel.resetAccessInfo(this.panel);

        UserProfile userProfile = null;
        ProjectInfo projectInfo = panel.backupSet.getProjectInfo();
        if (projectInfo != null) {
            userProfile = projectInfo.getProfile();
        }

        // With no project info or no profile, the owner's proxySettings keeps its earlier value.
        if (userProfile != null) {
            this.panel.proxySettings = userProfile.getProxySettings();
        }
    }

    public void afterCancel() {
        JBSetDestinationItemPanel.getProxyCheckBox(this.panel).setSelected(false);
    }
}
