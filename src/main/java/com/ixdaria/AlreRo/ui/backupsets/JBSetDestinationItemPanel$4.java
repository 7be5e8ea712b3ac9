/*
 * Mouse listener that hands every click on its component, with the event, to the panel's routine
 * for opening the sign-up page.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class JBSetDestinationItemPanel$4 extends MouseAdapter {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$4(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public void mouseClicked(MouseEvent e) {
        JBSetDestinationItemPanel.openSignUpPage(this.panel, e);
    }
}
