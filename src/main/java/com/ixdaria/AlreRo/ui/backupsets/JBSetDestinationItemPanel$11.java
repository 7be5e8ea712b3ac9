/*
 * Button whose click starts the owning item panel's test thread through a static accessor; it
 * keeps no state beyond the owner reference.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.uicomponent.JIxdariaButton;

import java.awt.event.MouseEvent;

class JBSetDestinationItemPanel$11 extends JIxdariaButton {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$11(JBSetDestinationItemPanel panel) {
        super();
        this.panel = panel;
    }

    public void onClick(MouseEvent e) {
        JBSetDestinationItemPanel.startTestThread(this.panel);
    }
}
