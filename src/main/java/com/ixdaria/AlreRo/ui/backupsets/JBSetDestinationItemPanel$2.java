/*
 * Item listener that forwards every selection event, unchanged and together with the event, to the
 * panel's single-storage handler.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetDestinationItemPanel$2 implements ItemListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$2(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public final void itemStateChanged(ItemEvent e) {
        JBSetDestinationItemPanel.onSingleStorageSelected(this.panel, e);
    }
}
