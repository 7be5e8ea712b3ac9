/*
 * Action listener that resets the owning panel's access information on each action, but only while
 * isUpdatingItems returns true.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JBSetDestinationItemPanel$9 implements ActionListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$9(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        if (JBSetDestinationItemPanel.isUpdatingItems(this.panel)) {

            JBSetDestinationItemPanel.resetAccessInfo(this.panel);
        }
    }
}
