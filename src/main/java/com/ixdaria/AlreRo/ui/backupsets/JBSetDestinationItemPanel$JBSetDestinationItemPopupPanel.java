/*
 * Wizard popup that hosts a destination item panel's content and runs its save, cancel, help and
 * delete actions. OK and delete each run on a new thread. OK disables the owner, saves, and closes
 * through the base onOk only when the save reports success. Delete first checks through an IPC
 * status object that the backup set is not busy, keeps that status running while the user
 * confirms, and then builds a delete progress panel. The static getters give the anonymous threads
 * access to the owner and the listener controller.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;
import com.alrero.backup.BackupIpcThread;

import javax.swing.JPanel;

public class JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel extends JWizardPopupBasePanel {
    private final JBSetDestinationItemPanel owner;

    public JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel(JBSetDestinationItemPanel owner, ComponentController frame, JPanel contentPanel) {
        super(frame);

        this.owner = owner;

        // Styling failures are printed and ignored, so the content panel is still attached below.
        try {
            this.setSectionColor(this.owner.sectionColor);

            this.deleteLink.setText2(UIResources.resources.getMessage("DELETE_THIS_STORAGE_DESTINATION"));
            // The delete link is hidden when the owner has no destination.
            this.deleteLink.setVisible(this.owner.destination != null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.setContentPanel(contentPanel);
    }

    /**
     * Enables or disables the OK, cancel and help buttons and the delete link together.
     */
    static void setFieldsEnabled(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel panel, boolean b) {
        panel.okButton.setEnabled(b);
        panel.cancelButton.setEnabled(b);
        panel.helpButton.setEnabled(b);
        panel.deleteLink.setEnabled(b);
    }

    /**
     * The flag is ignored; the delete link is always hidden.
     */
    protected void hideButton(boolean b) {
        this.deleteLink.setVisible(false);
    }

    /**
     * The heading text is written into the delete link.
     */
    protected void setHeading(String heading) {
        this.deleteLink.setText2(heading);
    }

    /**
     * Hides the help button whatever the flag says.
     */
    protected void hideNextButton(boolean b) {
        this.helpButton.setVisible(false);
    }

    protected void onHelp() {
        // With no listener there is nowhere to report the owner's key, so the call does nothing.
        if (this.listener == null)
            return;

        String keyword = this.owner.getKey();

        this.listener.setStatus(keyword);
    }

    protected void onOk() {
        // Saving runs off the event thread; the owner stays disabled for the whole save and is
        // re-enabled in finally, even when saveDestination throws.
        new Thread() {
            public void run() {
                getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).setEnabled(false);
                try {
                    // The popup closes only when saveDestination returns true; false leaves it
                    // open.
                    if (getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).saveDestination()) {
                        JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.super.onOk();
                    }
                }
                catch (Throwable t) {
                    // Errors are shown through the listener controller in the owner's section
                    // color.
                    JMainPanel.showColoredMessageWait(getOwnerFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this),
                            getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).sectionColor, 0, t.getMessage(), true);
                }
                finally {
                    getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).setEnabled(true);
                }
            }
        }.start();
    }

    protected void onCancel() {
        // The owner is told editing ended before the base cancel runs.
        owner.onDestinationEdited();
        super.onCancel();
    }

    protected void onDelete() {
        new Thread() {
            public void run() {
                // The status text names the backup set by its type and name.
                String runningMsg = BackupIpcThread.formatBackupSetStatus(getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).backupSet.getType(), getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).backupSet.getName(), "DELETE_DEST_RUNNING_STATUS");
                BackupIpcThread status = null;
                try {
                    // If the IPC status object cannot be created, the error is shown and nothing
                    // is deleted.
                    status = new BackupIpcThread(getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).backupSet.getIpcDir(), runningMsg, null);
                }
                catch (Throwable e) {
                    JMainPanel.showColoredMessage(getParentFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this), getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).sectionColor, 0, e.getMessage());
                    return;
                }
                // Deletion is refused while isRunning2 reports true; the message includes the
                // status object's running error text.
                if (status.isRunning2()) {
                    String msg = UIResources.resources.getMessage("CANNOT_DELETE_DEST_MSG", status.getRunningErrorMessage());
                    JMainPanel.showColoredMessage(getConfirmFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this), getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).sectionColor, 0, msg);
                    return;
                }
                try {
                    // The status is started before the question. From here the finally block stops
                    // it on every path, including a "no" answer.
                    status.start();

                    JBasicConfirmPanel confirmPanel = new JBasicConfirmPanel(getPopupFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this));
                    confirmPanel.setSectionColor(getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).sectionColor);
                    confirmPanel.showMessage(3, UIResources.resources.getMessage("CONFIRM_DELETE_DESTINATION_QUESTION"), true);

                    // Any answer other than yes ends here without deleting.
                    if (!confirmPanel.isYes())
                        return;
                    JBSetDestinationItemPanel$JBSetDeleteDestinationProgressPanel popup =
                            new JBSetDestinationItemPanel$JBSetDeleteDestinationProgressPanel(getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this), getFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this), getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.this).backupSet);

                    // The progress panel asks its own second question about the destination's
                    // backup files.
                    popup.confirmDeleteFiles();
                }
                finally {
                    status.stopRunning2();
                }
            }
        }.start();
    }

    /**
     * Lets the anonymous threads reach the owner.
     */
    static JBSetDestinationItemPanel getOwner(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel panel) {
        return panel.owner;
    }

    /**
     * getOwnerFrame, getParentFrame, getConfirmFrame, getPopupFrame and getFrame all return the
     * same listener field.
     */
    static ComponentController getOwnerFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel panel) {
        return panel.listener;
    }

    static ComponentController getParentFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel panel) {
        return panel.listener;
    }

    static ComponentController getConfirmFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel panel) {
        return panel.listener;
    }

    static ComponentController getPopupFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel panel) {
        return panel.listener;
    }

    static ComponentController getFrame(JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel panel) {
        return panel.listener;
    }
}
