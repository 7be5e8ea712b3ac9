/*
 * Forwards selection changes of the all-drives radio button to the filter panel, which disables
 * the top-directory path field when it is selected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetFilterItemPanel$6 implements ItemListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$6(JBSetFilterItemPanel panel)
    {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e)
    {
        JBSetFilterItemPanel.onAllDrivesToggled(panel, e);
    }
}
