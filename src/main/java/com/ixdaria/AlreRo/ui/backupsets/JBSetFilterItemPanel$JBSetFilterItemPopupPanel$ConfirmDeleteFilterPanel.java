/*
 * Asks the user to confirm deleting the filter that is being edited in the popup. On OK, it calls
 * the owning panel's onFilterSaved hook, then lets the popup notify its listener, and finally runs
 * the base OK handling that closes this dialog.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;

import javax.swing.JOptionPane;

public class JBSetFilterItemPanel$JBSetFilterItemPopupPanel$ConfirmDeleteFilterPanel extends JBasicConfirmPanel
{
    private final JBSetFilterItemPanel$JBSetFilterItemPopupPanel popupPanel;

    public JBSetFilterItemPanel$JBSetFilterItemPopupPanel$ConfirmDeleteFilterPanel(JBSetFilterItemPanel$JBSetFilterItemPopupPanel _popupPanel, ComponentController _parentFrame)
    {
        super(_parentFrame);
        popupPanel = _popupPanel;
        setSectionColor(BACKUP_SETS_SECTION_COLOR);
    }

    protected final void onOk()
    {
        JBSetFilterItemPanel$JBSetFilterItemPopupPanel.getOwnerPanel(this.popupPanel).onFilterSaved();
        JBSetFilterItemPanel$JBSetFilterItemPopupPanel.cleanUpAfterDelete(this.popupPanel);
        super.onOk();
    }

    public final void showDeleteQuestion()
    {
        // The question is shown through reportError with a question message type, not an error
        // type.
        String msg = UIResources.resources.getMessage("CONFIRM_DELETE_THIS_BACKUP_FILTER_QUESTION");
        reportError(JOptionPane.QUESTION_MESSAGE, msg);
    }
}
