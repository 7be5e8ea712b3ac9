/*
 * Runs the popup's OK action on its own thread. It asks the owning filter panel to validate and
 * save, and it runs the popup's base OK handling only when that save reports success.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import javax.swing.JOptionPane;

final class JBSetFilterItemPanel$JBSetFilterItemPopupPanel$1 extends Thread
{
    private final JBSetFilterItemPanel$JBSetFilterItemPopupPanel owningPopup;

    JBSetFilterItemPanel$JBSetFilterItemPopupPanel$1(JBSetFilterItemPanel$JBSetFilterItemPopupPanel owningPopup)
    {
        super();
        this.owningPopup = owningPopup;
    }

    public void run()
    {
        try
        {
            // A false result means network access was refused, so the popup stays open. A
            // validation exception ends up in the error dialog below, showing its message.
            if (JBSetFilterItemPanel$JBSetFilterItemPopupPanel.getOwnerPanel(this.owningPopup).saveFilter())
            {
                JBSetFilterItemPanel$JBSetFilterItemPopupPanel.invokeBaseSave(this.owningPopup);
            }
        }
        catch (Exception e)
        {
            JBackupSetDetailsPanel.showMessage(JBSetFilterItemPanel$JBSetFilterItemPopupPanel.getParentFrame(this.owningPopup), JOptionPane.ERROR_MESSAGE, e.getMessage());
        }
    }
}
