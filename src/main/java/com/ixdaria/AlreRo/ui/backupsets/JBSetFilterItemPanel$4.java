/*
 * Forwards selection changes of the simple-comparison radio button to the filter panel, which
 * enables the pattern-type combo box when it is selected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetFilterItemPanel$4 implements ItemListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$4(JBSetFilterItemPanel panel)
    {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e)
    {
        JBSetFilterItemPanel.onSimpleComparisonToggled(panel, e);
    }
}
