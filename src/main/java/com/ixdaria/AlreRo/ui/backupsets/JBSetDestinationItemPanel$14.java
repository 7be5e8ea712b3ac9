/*
 * Item listener that runs the panel's test-and-save step. It passes true only when the state
 * change equals 1, which is ItemEvent.SELECTED.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetDestinationItemPanel$14 implements ItemListener {
    private final JBSetDestinationItemPanel panel;

    JBSetDestinationItemPanel$14(JBSetDestinationItemPanel panel) {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e) {
        JBSetDestinationItemPanel.testAndSave(this.panel, e.getStateChange() == 1);
    }
}
