/*
 * Item listener that resets the owning panel's access information on every selection change,
 * whether an item is selected or deselected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetDestinationItemPanel$13 implements ItemListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$13(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public final void itemStateChanged(ItemEvent e) {
        JBSetDestinationItemPanel.resetAccessInfo(this.panel);
    }
}
