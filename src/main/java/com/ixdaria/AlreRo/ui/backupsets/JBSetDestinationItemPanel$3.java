/*
 * Item listener that passes each selection event unchanged to the owning panel's pool-selection
 * handler, which decides how to react.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetDestinationItemPanel$3 implements ItemListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$3(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e) {
        JBSetDestinationItemPanel.onPoolSelected(this.panel, e);
    }
}
