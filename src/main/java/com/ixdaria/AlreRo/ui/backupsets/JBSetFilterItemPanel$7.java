/*
 * Forwards selection changes of the this-folder radio button to the filter panel, which enables
 * the top-directory path field when it is selected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetFilterItemPanel$7 implements ItemListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$7(JBSetFilterItemPanel panel)
    {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e)
    {
        JBSetFilterItemPanel.onThisFolderToggled(panel, e);
    }
}
