/*
 * Shows and edits the settings of one backup set as a side menu of sections with a content area.
 * setBackupSet fills the title and builds the menu for the set's type and the edition flags, and
 * loadSection creates each section's sub-panel on first use, hands it the current set and shows
 * it. backupSet, currentPanel and context are shared by every step: canLeave asks the panel on
 * screen to save before any switch or apply. Switching, reloading, applying and deleting run on
 * new threads, with the controls disabled until they finish. Deletion first checks over IPC that
 * no job is using the set, holds the IPC running state through confirmation and file removal, then
 * clears the panels, dismisses this panel and tells the section panel.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.JNotSupportedByFreeEditionMsgPanel;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JMenuSectionBasePanel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupIpcThread;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.Environment;
import com.alrero.backup.EnvironmentFlags;

import java.awt.Component;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBackupSetDetailsPanel extends JMenuSectionBasePanel
    {
        /**
         * Each item's number matches a case label in loadSection (4 is destination in both), so an
         * item and its case must be renumbered together.
         */
        private MenuItem generalItem = new MenuItem(0, "General");
        private MenuItem sourceItem = new MenuItem(1, "Source");
        private MenuItem scheduleItem = new MenuItem(2, "Schedule");
        private MenuItem continuousBackupItem = new MenuItem(3, "Continuous Backup");
        private MenuItem destinationItem = new MenuItem(4, "Destination");
        private MenuItem inFileDeltaItem = new MenuItem(5, "In-File Delta");
        private MenuItem retentionPolicyItem = new MenuItem(6, "Retention Policy");
        private MenuItem commandLineToolItem = new MenuItem(7, "Command Line Tool");
        private MenuItem reminderItem = new MenuItem(8, "Reminder");
        private MenuItem bandwidthControlItem = new MenuItem(9, "Bandwidth Control");
        private MenuItem othersItem = new MenuItem(10, "Others");

        /**
         * Sub-panels are created on a section's first visit and reused afterwards; showPanel gives
         * each one the current backupSet and clearPanels detaches them again.
         */
        private JBSetGeneralPanel generalPanel; // general
        private JBSetSourcePanel sourcePanel;  // source
        private JBSetSchedulePanel schedulePanel;  // schedule
        private JBSetDestinationPanel destinationPanel; // destination
        private JBSetContinuousBackupPanel continuousBackupPanel;
        private JBSetInFileDeltaPanel inFileDeltaPanel;  // inFileDelta
        private JBSetRetentionPolicyPanel retentionPolicyPanel;  // retention policy
        private JBSetCommandLineToolPanel commandLineToolPanel;
        private JBSetReminderPanel reminderPanel;  // reminder
        private JBSetBandwidthPanel bandwidthPanel;  // bandwidth
        private JBSetOtherPanel otherPanel;  // other
        /**
         * Used for index 10 instead of otherPanel when the edition is not CBP or the build is
         * lite.
         */
        private JBSetLiteOtherPanel liteOtherPanel;  // other
        /**
         * Created once and reused as the schedule page when scheduling is disabled, with its title
         * reset on each visit.
         */
        private JNotSupportedByFreeEditionMsgPanel notSupportedPanel;

        /**
         * Null until setBackupSet receives a non-null set; showPanel passes it to every section
         * panel and canLeave looks up its ID.
         */
        private BackupSet backupSet;
        /**
         * The section panel on screen, or null when none is shown or the not-supported message is
         * up; canLeave only saves when this is set.
         */
        private JBSetBasicPanel currentPanel;
        /**
         * Supplies the backup set list and saveBackupSets; finishDelete casts it to
         * JBackupSetsSectionPanel, so deletion requires that concrete type.
         */
        private QuickStartCallback context = null;

        /**
         * initComponents does not read context, so assigning it afterwards is harmless.
         */
        public JBackupSetDetailsPanel(ComponentController controller, QuickStartCallback context)
        {
            super(controller);
            initComponents();

            this.context = context;
        }

        /**
         * Any exception is only printed, so a failing resource lookup leaves the English default
         * button text set just before it.
         */
        private void initComponents()
        {
            try
            {
                titleLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                titleLabel.setFont(menuItemFont);
                titleLabel.setIconTextGap(10);

                // default button labels, replaced by localized text below
                deleteButton.setButtonText("Delete this backup set");
                saveButton.setButtonText("Save");

                // menu item text under general section
                generalItem.setTitle(UIResources.resources.getMessage("BSET_TAB_GENERAL"));
                sourceItem.setTitle(UIResources.resources.getMessage("BSET_TAB_SOURCE"));
                scheduleItem.setTitle(UIResources.resources.getMessage("BSET_TAB_SCHEDULE"));
                continuousBackupItem.setTitle(UIResources.resources.getMessage("BSET_TAB_CONTINUOUS_BACKUP"));
                destinationItem.setTitle(UIResources.resources.getMessage("BSET_TAB_DESTINATION"));

                // menu item text under advanced section
                inFileDeltaItem.setTitle(UIResources.resources.getMessage("BSET_TAB_INFILE_DELTA"));
                retentionPolicyItem.setTitle(UIResources.resources.getMessage("BSET_TAB_RETENTION_POLICY"));
                commandLineToolItem.setTitle(UIResources.resources.getMessage("BSET_TAB_COMMAND_LINE_TOOL"));
                reminderItem.setTitle(UIResources.resources.getMessage("BSET_TAB_REMINDER"));
                bandwidthControlItem.setTitle(UIResources.resources.getMessage("BSET_TAB_BANDWIDTH_CONTROL"));
                othersItem.setTitle(UIResources.resources.getMessage("BSET_TAB_OTHERS"));

                // label of buttons
                deleteButton.setButtonText(UIResources.resources.getMessage("DELETE_BACKUP_SET"));
                saveButton.setButtonText(UIResources.resources.getMessage("SAVE"));
                deleteButton.setVisible(true);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * The title is cleared first, so a null argument leaves an empty header while keeping the
         * previous backupSet and menu unchanged.
         */
        public final void setBackupSet(BackupSet b)
        {
            titleLabel.setIcon(null);
            titleLabel.setText("");
            if (b == null)
            {
                return;
            }

            backupSet = b;
            titleLabel.setIcon(BackupSetListItem.getTypeIcon(b.getType(), 1));
            titleLabel.setText(b.getName());

            populateMenuItems(b);
            // Clearing currentPanel means the next canLeave returns true without saving the panel
            // that showed the previous set.
            currentPanel = null;
        }

        /**
         * Rebuilds both menu columns from scratch. For example, a "System State" set on a non-CBP
         * full, non-lite edition gets General, Schedule, Destination, Reminder and Others, all in
         * the general column.
         */
        private void populateMenuItems(BackupSet b)
        {
            boolean isCBPEdition = ProjectHolder.isCbpEdition();

            String profileType = b.getType();

            // add general menu items
            jGeneralMenuItemsPanel.removeAll();
            addMenuItem(generalItem);
            // Sets of the "System State" type get no Source item.
            if (!"System State".equals(profileType))
            {
                addMenuItem(sourceItem);
            }
            addMenuItem(scheduleItem);

            // Continuous backup is offered only when both the CBP edition and the full edition
            // flags are true.
            if (isCBPEdition && Environment.isFullEdition)
            {
                addMenuItem(continuousBackupItem);
            }
            addMenuItem(destinationItem);

            // add advanced menu items
            jAdvancedMenuItemsPanel.removeAll();
            // The separator is hidden before the advanced column is refilled.
            separator.setVisible(false);
            if (isCBPEdition)
            {
                addAdvancedItem(inFileDeltaItem);
                addAdvancedItem(retentionPolicyItem);
                addAdvancedItem(commandLineToolItem);
                if (Environment.isFullEdition && !EnvironmentFlags.isLiteBuild)
                {
                    addAdvancedItem(reminderItem);
                }
                addAdvancedItem(bandwidthControlItem);
                addAdvancedItem(othersItem);
            }
            else
            {
                // no advanced menu items here, reminder and others go to the general section
                if (Environment.isFullEdition && !EnvironmentFlags.isLiteBuild)
                {
                    addMenuItem(reminderItem);
                }
                addMenuItem(othersItem);
            }
        }

        /**
         * Runs the switch off the calling thread so the UI stays responsive; controls are disabled
         * for the duration and re-enabled in finally, and an error of the page being left is shown.
         */
        protected final void selectSection(final int i)
        {
            new Thread()
            {
                @Override
                public final void run()
                {
                    setControlsEnabled(false);
                    try
                    {
                        // Outer-class super is needed because a plain super here would refer to
                        // Thread, not the base panel.
                        JBackupSetDetailsPanel.super.selectSection(i);
                    }
                    catch (Throwable t)
                    {
                        handleError(t);
                    }
                    finally
                    {
                        setControlsEnabled(true);
                    }
                }
            }.start();
        }

        /**
         * Same threading as selectSection, but with no catch: a failure is not passed to
         * handleError, though finally still re-enables the controls.
         */
        protected final void reload()
        {
            new Thread()
            {
                @Override
                public final void run()
                {
                    setControlsEnabled(false);
                    try
                    {
                        JBackupSetDetailsPanel.super.reload();
                    }
                    finally
                    {
                        setControlsEnabled(true);
                    }
                }
            }.start();
        }

        /**
         * Runs on the caller's thread. loadSection(0) first runs canLeave, which saves the panel
         * on screen, then shows the General page; if that save refuses, the page stays put but
         * super.save still runs.
         */
        public final void save()
        {
            try
            {
                loadSection(0);
                setBusy(false);
                super.save();
            }
            catch (Throwable t)
            {
                handleError(t);
            }
        }

        /**
         * Also toggles the buttons, menu items and visible section panel, which the base
         * setEnabled call does not reach here.
         */
        public void setEnabled(boolean b)
        {
            super.setEnabled(b);
            setControlsEnabled(b);
        }

        /**
         * Called by the worker threads to lock the whole page while a switch, reload, apply or
         * delete is in progress.
         */
        protected final void setControlsEnabled(boolean b)
        {
            closeButton.setEnabled(b);
            backButton.setEnabled(b);
            deleteButton.setEnabled(b);
            saveButton.setEnabled(b);

            setMenuItemsEnabled(jGeneralMenuItemsPanel, b);
            setMenuItemsEnabled(jAdvancedMenuItemsPanel, b);
            separator.setEnabled(b);
            if (currentPanel != null)
            {
                currentPanel.setEnabled(b);
            }
        }

        /**
         * Tolerates a null or empty panel; only MenuItem children are toggled, other components in
         * the column are left as they are.
         */
        private static void setMenuItemsEnabled(JPanel p, boolean b)
        {
            Component[] cs = p != null ? p.getComponents() : null;
            if (cs != null && cs.length > 0)
            {
                for (Component c : cs)
                {
                    if (c instanceof MenuItem)
                    {
                        ((MenuItem)c).setEnabled(b);
                    }
                }
            }
        }

        /**
         * If canLeave fails because the current panel refuses to save, the method returns before
         * the base loadSection and the page stays unchanged. Indices outside 0 to 10 only reach
         * super.loadSection; most cases also need a non-null controller, but 5 and 8 do not.
         */
        protected final void loadSection(int i) throws InterruptedException, ExecutionException
        {
            if (!canLeave()) return;

            super.loadSection(i);
            switch (i)
            {
                case 0: // general
                    if (controller != null)
                    {
                        if (generalPanel == null)
                        {
                            generalPanel = new JBSetGeneralPanel(controller, context);
                        }
                        showPanel(generalPanel);
                    }
                    break;
                case 1: // source
                    if (controller != null)
                    {
                        try
                        {
                            // The source panel is rebuilt when missing or when isUnchanged is
                            // true, so a panel holding unsaved edits is kept. runWithProgress
                            // loads the new panel for the current set.
                            if (sourcePanel == null || sourcePanel.isUnchanged())
                            {
                                sourcePanel = JBSetSourcePanel.createPanel(controller, backupSet);
                                sourcePanel.setBackupSet(backupSet);
                                sourcePanel.runWithProgress();
                            }
                        }
                        finally
                        {
                            // finally shows the source panel even when loading throws; the
                            // exception still propagates to the caller.
                            showPanel(sourcePanel);
                        }
                    }
                    break;
                case 2: // schedule
                    if (controller != null)
                    {
                        // With scheduling disabled, a message panel replaces the schedule page.
                        if (ProjectHolder.getProjectConstants().isSchedulingEnabled())
                        {
                            if (schedulePanel == null)
                            {
                                schedulePanel = new JBSetSchedulePanel(controller, context);
                            }
                            showPanel(schedulePanel);
                        }
                        else
                        {
                            // not supported in this edition
                            String title = UIResources.resources.getMessage("SCHEDULE");
                            // Clearing currentPanel keeps canLeave from trying to save the message
                            // panel.
                            currentPanel = null;

                            if(notSupportedPanel == null)
                            {
                                notSupportedPanel = new JNotSupportedByFreeEditionMsgPanel(BACKUP_SETS_SECTION_COLOR);
                            }
                            notSupportedPanel.setTitle(title);

                            setContentPanel(notSupportedPanel);
                        }
                    }
                    break;
                case 3: // Continuous Backup
                    if (controller != null)
                    {
                        if (continuousBackupPanel == null)
                        {
                            continuousBackupPanel = new JBSetContinuousBackupPanel(controller);
                        }
                        showPanel(continuousBackupPanel);
                    }
                    break;
                case 4: // destination
                    if (controller != null)
                    {
                        if (destinationPanel == null)
                        {
                            destinationPanel = new JBSetDestinationPanel(controller, context);
                        }
                        showPanel(destinationPanel);
                    }
                    break;
                case 5: // InFile Delta
                    if (inFileDeltaPanel == null)
                    {
                        inFileDeltaPanel = new JBSetInFileDeltaPanel();
                    }
                    showPanel(inFileDeltaPanel);
                    break;
                case 6: // retention policy
                    if (controller != null)
                    {
                        if (retentionPolicyPanel == null)
                        {
                            retentionPolicyPanel = new JBSetRetentionPolicyPanel(controller);
                        }
                        showPanel(retentionPolicyPanel);
                    }
                    break;
                case 7: // Command Line Tool
                    if (controller != null)
                    {
                        if (commandLineToolPanel == null)
                        {
                            commandLineToolPanel = new JBSetCommandLineToolPanel(controller);
                        }
                        showPanel(commandLineToolPanel);
                    }
                    break;
                case 8: // reminder
                    if (reminderPanel == null)
                    {
                        reminderPanel = new JBSetReminderPanel();
                    }
                    showPanel(reminderPanel);
                    break;
                case 9: // bandwidth
                    if (controller != null)
                    {
                        if (bandwidthPanel == null)
                        {
                            bandwidthPanel = new JBSetBandwidthPanel(controller);
                        }
                        showPanel(bandwidthPanel);
                    }
                    break;
                // other
                case 10:
                    if (controller != null)
                    {
                        final JBSetBasicPanel panel;
                        // The full Others page needs the CBP edition and a non-lite build; every
                        // other combination gets the lite page.
                        if (ProjectHolder.isCbpEdition() && !EnvironmentFlags.isLiteBuild)
                        {
                            if (otherPanel == null) otherPanel = new JBSetOtherPanel(controller);
                            panel = otherPanel;
                        }
                        else
                        {
                            if (liteOtherPanel == null) liteOtherPanel = new JBSetLiteOtherPanel(controller);
                            panel = liteOtherPanel;
                        }

                        showPanel(panel);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * currentPanel is set before the panel is shown, so the next canLeave saves this panel;
         * the set is handed over before setContentPanel displays it.
         */
        private void showPanel(JBSetBasicPanel p)
        {
            currentPanel = p;
            p.setBackupSet(backupSet);
            setContentPanel(p);
        }

        /**
         * Synchronized because the selectSection and applyChanges threads and save can each call
         * it. It returns true with nothing to save when no panel or set is present, or when the
         * set's ID is no longer in context's list (indexOfBackupSet gives -1), for example after
         * deletion. Otherwise it returns the current panel's save result.
         */
        protected final synchronized boolean canLeave()
        {
            if (currentPanel == null || backupSet == null || BackupSetActions.indexOfBackupSet(context.getBackupSets(), backupSet.getID()) == -1)
            {
                return true;
            }

            return currentPanel.save();
        }

        /**
         * Detaches every panel created so far from the set but keeps the panel objects for reuse;
         * currentPanel is cleared so canLeave no longer saves.
         */
        protected final void clearPanels()
        {
            currentPanel = null;
            if (generalPanel != null)
            {
                generalPanel.setBackupSet((BackupSet)null);
            }
            if (sourcePanel != null)
            {
                sourcePanel.setBackupSet((BackupSet)null);
            }
            if (schedulePanel != null)
            {
                schedulePanel.setBackupSet((BackupSet)null);
            }
            if (continuousBackupPanel != null)
            {
                continuousBackupPanel.setBackupSet((BackupSet)null);
            }
            if (destinationPanel != null)
            {
                destinationPanel.setBackupSet((BackupSet)null);
            }
            if (inFileDeltaPanel != null)
            {
                inFileDeltaPanel.setBackupSet((BackupSet)null);
            }
            if (retentionPolicyPanel != null)
            {
                retentionPolicyPanel.setBackupSet((BackupSet)null);
            }
            if (commandLineToolPanel != null)
            {
                commandLineToolPanel.setBackupSet((BackupSet)null);
            }
            if (reminderPanel != null)
            {
                reminderPanel.setBackupSet((BackupSet)null);
            }
            if (bandwidthPanel != null)
            {
                bandwidthPanel.setBackupSet((BackupSet)null);
            }
            if (otherPanel != null)
            {
                otherPanel.setBackupSet((BackupSet)null);
            }
            if (liteOtherPanel != null)
            {
                liteOtherPanel.setBackupSet((BackupSet)null);
            }
            super.clearPanels();
        }

        /**
         * On a worker thread: the current panel must save first, and if it refuses nothing is
         * persisted. The return still passes through finally, so the controls are re-enabled.
         */
        protected final void applyChanges()
        {
            new Thread()
            {
                @Override
                public final void run()
                {
                    setControlsEnabled(false);
                    try
                    {
                        if (!canLeave()) return;

                        // Persists all backup sets held by context, not only this one, before the
                        // base applyChanges runs.
                        context.saveBackupSets();

                        JBackupSetDetailsPanel.super.applyChanges();
                    }
                    catch (Throwable t)
                    {
                        handleError(t);
                    }
                    finally
                    {
                        setControlsEnabled(true);
                    }
                }
            }.start();
        }

        protected final void deleteBackupSet()
        {
            // Without a loaded set there is nothing to delete, so no thread is started.
            if (backupSet == null)
            {
                return;
            }

            new Thread()
            {
                @Override
                public final void run()
                {
                    // Check if the backup set is in running state before deletion, proceed to delete if it is not in running state
                    String displayStatus = BackupIpcThread.formatBackupSetStatus(backupSet.getType(), backupSet.getName(), "DELETE_BSET_RUNNING_STATUS");
                    BackupIpcThread ipcThread = null;
                    try
                    {
                        // If the IPC helper for the set's IPC directory cannot be built, the error
                        // message is shown and deletion stops.
                        ipcThread = new BackupIpcThread(backupSet.getIpcDir(), displayStatus, null);
                    }
                    catch (Throwable t)
                    {
                        showMessage(controller, 0, t.getMessage());
                        return;
                    }

                    // A set that a job is currently using is not deleted; the user sees the
                    // running error text instead.
                    if (ipcThread.isRunning2())  // if there is backup job running for the same backup set
                    {
                        // inform user that the backup set is busy
                        String runningError = ipcThread.getRunningErrorMessage();
                        String msg = UIResources.resources.getMessage("CANNOT_DELETE_BACKUPSET_MSG", runningError);
                        showMessage(controller, 0, msg);
                        return;
                    }
                    else  // if there is no backup job running for the same backup set
                    {
                        try
                        {
                            // Marking the IPC as running keeps other jobs off the set while the
                            // dialog and deletion proceed. The finally below releases it on every
                            // path, including a "No" answer and exceptions.
                            ipcThread.start();  // help to set IPC in running state

                            JBasicConfirmPanel confirm = new JBasicConfirmPanel(controller);
                            confirm.setSectionColor(BACKUP_SETS_SECTION_COLOR);
                            confirm.showMessage(3, UIResources.resources.getMessage("CONFIRM_BSET_DEL_MSG", backupSet.getName()), true);
                            if (!confirm.isYes())
                            {
                                return;
                            }

                            // finishDelete runs only when file deletion reports no error, so a
                            // failed delete leaves this panel open and the set still listed.
                            JBSetDeleteProgressPanel progressPanel = new JBSetDeleteProgressPanel(controller, backupSet)
                            {
                                @Override
                                public final void afterConfirm()
                                {
                                    if (!errorOccurred)
                                    {
                                        finishDelete(JBackupSetDetailsPanel.this);
                                    }
                                }
                            };
                            progressPanel.confirmDeleteFiles();
                        }
                        finally
                        {
                            ipcThread.stopRunning2();  // release the IPC running state
                        }
                    }
                }
            }.start();
        }

        /**
         * Shows a message in the backup sets colour through JMainPanel and waits for it.
         */
        public static void showMessage(ComponentController controller, int type, String msg)
        {
            JMainPanel.showColoredMessageWait(controller, BACKUP_SETS_SECTION_COLOR, type, msg, false);
        }

        /**
         * MUST be called after deleting the files.
         */
        /*package*/ static void finishDelete(JBackupSetDetailsPanel backupSetDetailsPanel)
        {
            // Panels are cleared before the callback removes the set, so no section panel still
            // refers to the deleted set; the cast below throws ClassCastException when context is
            // another QuickStartCallback.
            backupSetDetailsPanel.clearPanels();  // clear panel in memory
            backupSetDetailsPanel.dismiss();
            ((JBackupSetsSectionPanel) backupSetDetailsPanel.context).deleteSelectedBackupSet();  // notify the callback about the deletion
        }
    }
