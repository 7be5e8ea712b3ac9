/*
 * Button whose click switches the owning item panel into its new-pool mode; the owner reference is
 * its only state.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.uicomponent.JIxdariaButton;

import java.awt.event.MouseEvent;

class JBSetDestinationItemPanel$12 extends JIxdariaButton {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$12(JBSetDestinationItemPanel panel) {
        super();
        this.panel = panel;
    }

    public void onClick(MouseEvent e) {
        this.panel.showNewPoolMode();
    }
}
