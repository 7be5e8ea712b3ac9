/*
 * Forwards selection changes of the regular-expression radio button to the filter panel, which
 * disables the pattern-type combo box when it is selected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetFilterItemPanel$5 implements ItemListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$5(JBSetFilterItemPanel panel)
    {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e)
    {
        JBSetFilterItemPanel.onRegexToggled(panel, e);
    }
}
