/*
 * Wraps a filter panel in a wizard-style popup and maps the popup's buttons onto it. OK saves on a
 * background thread. Cancel lets the panel signal an edited filter. Delete opens a confirmation
 * dialog, and Help publishes a help key that depends on the filter mode. The static helpers give
 * the save thread and the delete dialog access to the owning panel, the controller and the
 * inherited OK handling, which those separate classes cannot reach directly.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;
import com.alrero.backup.Keyed;

import javax.swing.JPanel;

public class JBSetFilterItemPanel$JBSetFilterItemPopupPanel extends JWizardPopupBasePanel implements Keyed
{
    private final JBSetFilterItemPanel filterPanel;

    public JBSetFilterItemPanel$JBSetFilterItemPopupPanel(JBSetFilterItemPanel _filterPanel, ComponentController _parentFrame, JPanel _contentPane)
    {
        super(_parentFrame);
        filterPanel = _filterPanel;
        try
        {
            setSectionColor(BACKUP_SETS_SECTION_COLOR);
            deleteLink.setText2(UIResources.resources.getMessage("DELETE_THIS_BACKUP_FILTER"));
            // The delete link is shown only when the panel edits an existing filter, and it is
            // hidden when the panel creates a new one.
            deleteLink.setVisible(JBSetFilterItemPanel.getFilter(this.filterPanel) != null);
        }
        catch (Exception e)
        {
            // A failure while styling is only printed, so the content pane is still attached
            // below.
            e.printStackTrace();
        }
        this.setContentPanel(_contentPane);
    }

    /**
     * When the help button is clicked, display the help on Backup Filter Patterns.
     */
    protected final void onHelp()
    {
        if (this.listener == null)
        {
            return;
        }
        String filename = getKey();
        this.listener.setStatus(filename);
    }

    /**
     @return The key for the online help document for this panel.
     */
    public final String getKey()
    {
        if (JBSetFilterItemPanel.isContinuousFilterMode(this.filterPanel))
        {
            return "BS_CDP_Filter.html";
        }
        return "BS_Filter.html";
    }

    protected final void onOk()
    {
        // This returns at once; the thread calls superOnOk only after saveFilter returns true.
        new JBSetFilterItemPanel$JBSetFilterItemPopupPanel$1(this).start();
    }

    protected final void onCancel()
    {
        this.filterPanel.notifyFilterChanged();
        super.onCancel();
    }

    protected final void onDelete()
    {
        JBSetFilterItemPanel$JBSetFilterItemPopupPanel$ConfirmDeleteFilterPanel panel = new JBSetFilterItemPanel$JBSetFilterItemPopupPanel$ConfirmDeleteFilterPanel(this, this.listener);
        panel.showDeleteQuestion();
    }

    static JBSetFilterItemPanel getOwnerPanel(JBSetFilterItemPanel$JBSetFilterItemPopupPanel popup)
    {
        return popup.filterPanel;
    }

    static void invokeBaseSave(JBSetFilterItemPanel$JBSetFilterItemPopupPanel popup)
    {
        popup.superOnOk();
    }

    static ComponentController getParentFrame(JBSetFilterItemPanel$JBSetFilterItemPopupPanel popup)
    {
        return popup.listener;
    }

    static void cleanUpAfterDelete(JBSetFilterItemPanel$JBSetFilterItemPopupPanel popup)
    {
        popup.notifyListener();
    }

    /**
     * Lets the save thread run the inherited OK handling, because calling onOk here would start
     * another save thread.
     */
    private void superOnOk()
    {
        super.onOk();
    }
}
