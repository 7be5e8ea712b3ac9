/*
 * Delete progress panel that removes only the owning item panel's destination. The first call to
 * deleteNextDestination issues one delete; the next call ends the run with finish. Once deletion
 * is confirmed without an error, the owner is notified and its popup is closed.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obc.core.profile.BackupSet;

public class JBSetDestinationItemPanel$JBSetDeleteDestinationProgressPanel extends JBSetDeleteProgressPanel {
    /**
     * Records that the single delete was issued, so the next call finishes instead of deleting
     * again.
     */
    private boolean deleteRequested = false;
    private final JBSetDestinationItemPanel panel;

    public JBSetDestinationItemPanel$JBSetDeleteDestinationProgressPanel(JBSetDestinationItemPanel panel, ComponentController componentController, BackupSet backupSet) {
        super(componentController, backupSet);
        this.panel = panel;
    }

    public void afterConfirm() {
        // After an error the owner is left unchanged and its popup stays open.
        if (errorOccurred) {
            return;
        }

        this.panel.notifyChanged();
        this.panel.hidePopup();
    }

    protected void deleteNextDestination() {
        // Second call: the one destination was already requested, so the run ends here.
        if (deleteRequested) {
            finish();
            return;
        }

        deleteRequested = true;
        deleteDestination(panel.destination);
    }

    public void confirmDeleteFiles() {
        showMessage(3, UIResources.resources.getMessage("CONFIRM_DELETE_DEST_BACKUP_FILES_QUESTION"), true);
    }
}
