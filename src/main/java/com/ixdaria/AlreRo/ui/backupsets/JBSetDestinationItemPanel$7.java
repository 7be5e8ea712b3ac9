/*
 * Action listener that, while isUpdatingItems returns true, hides the location and top-directory
 * panels and resets access information. When that check is false, the event is ignored.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JBSetDestinationItemPanel$7 implements ActionListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$7(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        if (JBSetDestinationItemPanel.isUpdatingItems(this.panel)) {
            JBSetDestinationItemPanel.getLocationPanel(this.panel).setVisible(false);
            JBSetDestinationItemPanel.getTopDirectoryPanel(this.panel).setVisible(false);
            JBSetDestinationItemPanel.resetAccessInfo(this.panel);
        }
    }
}
