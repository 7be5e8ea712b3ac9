/*
 * Forwards clicks on the Include radio button to the filter panel, which then gives the
 * unmatched-files checkbox its exclude wording.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JBSetFilterItemPanel$2 implements ActionListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$2(JBSetFilterItemPanel panel)
    {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        JBSetFilterItemPanel.onIncludeSelected(panel, e);
    }
}
