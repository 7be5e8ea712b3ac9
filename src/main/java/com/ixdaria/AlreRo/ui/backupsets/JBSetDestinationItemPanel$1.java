/*
 * Action listener that drops the panel's pending edit: it clears the editor, nulls the new
 * destination, then has the panel refresh its destination fields.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JBSetDestinationItemPanel$1 implements ActionListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$1(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent e) {
        panel.editor.clear();
        panel.newDestination = null;
        JBSetDestinationItemPanel.refreshDestinationFields(panel);
    }
}
