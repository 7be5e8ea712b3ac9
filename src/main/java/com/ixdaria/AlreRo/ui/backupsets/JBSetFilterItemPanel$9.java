/*
 * Forwards changes of the Folder checkbox to the filter panel, which re-checks File whenever
 * Folder is cleared so that one stays selected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class JBSetFilterItemPanel$9 implements ItemListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$9(JBSetFilterItemPanel panel)
    {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e)
    {
        JBSetFilterItemPanel.onFolderToggled(panel, e);
    }
}
