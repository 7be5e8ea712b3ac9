/*
 * Forwards changes of the File checkbox to the filter panel, which re-checks Folder whenever File
 * is cleared so that one stays selected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetFilterItemPanel$8 implements ItemListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$8(JBSetFilterItemPanel panel)
    {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e)
    {
        JBSetFilterItemPanel.onFileToggled(panel, e);
    }
}
