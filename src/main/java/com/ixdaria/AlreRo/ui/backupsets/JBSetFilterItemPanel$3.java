/*
 * Forwards clicks on the Exclude radio button to the filter panel, which then gives the
 * unmatched-files checkbox its include wording.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JBSetFilterItemPanel$3 implements ActionListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$3(JBSetFilterItemPanel panel)
    {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        JBSetFilterItemPanel.onExcludeSelected(panel, e);
    }
}
