/*
 * Document listener that resets the panel's access information when text is inserted or removed,
 * but only while isUpdatingItems returns true.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class JBSetDestinationItemPanel$5 implements DocumentListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$5(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public final void insertUpdate(DocumentEvent e) {
        if (JBSetDestinationItemPanel.isUpdatingItems(this.panel)) {
            JBSetDestinationItemPanel.resetAccessInfo(this.panel);
        }
    }

    public final void removeUpdate(DocumentEvent e) {
        if (JBSetDestinationItemPanel.isUpdatingItems(this.panel)) {
            JBSetDestinationItemPanel.resetAccessInfo(this.panel);
        }
    }

    /**
     * Attribute-only changes are ignored, so they never cause a reset.
     */
    public final void changedUpdate(DocumentEvent e) {
    }
}
