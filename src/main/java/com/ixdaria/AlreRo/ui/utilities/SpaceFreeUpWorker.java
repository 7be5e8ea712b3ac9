package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.LogEventListener;
import com.alrero.backup.SpaceFreeUpLog;
import com.alrero.backup.SpaceFreeUpManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * This worker runs space freeing up on all backup sets, a single backup set, or one destination of
 * a backup set, and shows progress and the final result on the owner panel.
 */
final class SpaceFreeUpWorker extends SwingWorker {
    /**
     * the panel that invoked/owned/created this worker
     */
    private final JSpaceFreeingUpUtilityPanel ownerPanel;

    /**
     * the backup set ID against which the operation is run/executed
     */
    private String backupSetId;

    /**
     * the destination ID against which the operation is run/executed
     */
    private String destinationId;

    /**
     * whether to run the operation forcefully
     */
    private boolean forceRun;

    /**
     * The manager which manages actual the execution of space free up
     */
    private SpaceFreeUpManager spaceFreeUpManager;

    /**
     * The log writer
     */
    private SpaceFreeUpLog spaceFreeLog;

    /**
     * the listener which responds to progress events received from the space free up process
     */
    private LogEventListener progressListener = new SpaceFreeUpEventAdapter(this);

    /**
     * the error count records the number of errors received from the space free up process
     * it is used to display error information based on completion
     */
    private int errorCount = 0;

    /**
     * the warning count records the number of warnings received from the space free up process
     * it is used to display warning information based on completion
     */
    private int warningCount = 0;

    public SpaceFreeUpWorker(JSpaceFreeingUpUtilityPanel panel, String backupSetId, String destinationId,
                             boolean forceRun) {
        this.ownerPanel = panel;

        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        this.spaceFreeUpManager = projectInfo != null ? projectInfo.getSpaceFreeUpManager() : null;
        if (this.spaceFreeUpManager == null) {
            // error: the project info should have a space free up manager for managing space free up execution
            throw new RuntimeException(UIResources.resources.getMessage("CANNOT_RETRIEVE_SPACE_FREE_UP_MANAGER_MSG"));
        }

        this.spaceFreeLog = new SpaceFreeUpLog(projectInfo.getSettingHome());

        this.backupSetId = backupSetId;
        this.destinationId = destinationId;

        // The forceRun argument is ignored, so every run is started with force off no matter what
        // the caller passes.
        this.forceRun = false; // the forceRun argument is not used
    }

    /**
     * invoked upon completion of the space free up process, to display the status icon and information based on the processing result, whether it was interrupted, or whether it was completed with errors, some warnings, or without error and warning
     *
     * @see javax.swing.SwingWorker#done()
     */
    public final void done() {
        // a failure thrown by the background work counts as an error
        boolean failed = false;
        if (!isCancelled()) {
            try {
                get();
            } catch (Exception e) {
                failed = true;
            }
        }
        // Cancellation is tested first, so a cancelled run shows interruption even if errors were
        // counted before it stopped.
        if (isCancelled()) {
            // process aborted by user
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel).setBulletType(5);
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel).setText(UIResources.resources.getMessage("USER_INTERRUPTED"));
        } else if (failed || errorCount > 0) {
            // process completed with error/s
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel).setBulletType(1);
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel)
                    .setText(UIResources.resources.getMessage("SPACE_FREEING_UP_COMPLETED_WITH_ERROR"));
        } else if (warningCount > 0) {
            // process completed with warning/s
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel).setBulletType(5);
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel)
                    .setText(UIResources.resources.getMessage("SPACE_FREEING_UP_COMPLETED_WITH_WARNING"));
        } else {
            // process completed with no error
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel).setBulletType(3);
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel)
                    .setText(UIResources.resources.getMessage("SPACE_FREEING_UP_COMPLETED_SUCCESSFULLY"));
        }

        // display the button for viewing the log report generated from the process
        JSpaceFreeingUpUtilityPanel.getViewLogButton(this.ownerPanel).setVisible(true);
        JSpaceFreeingUpUtilityPanel.getViewLogButton(this.ownerPanel).setButtonText(UIResources.resources.getMessage("VIEW_LOG"));
        // Here the cursor and the running and stopping flags are reset on the event dispatch
        // thread after the background work has ended in any way.
        this.ownerPanel.setCursor(null);
        // reset the stopping and running state of the panel
        this.ownerPanel.setStopping(false);
        this.ownerPanel.setRunning(false);
    }

    /**
     * display the latest progress information, or the interruption message if the process was cancelled
     *
     * @param progressList the list of progress information supplied for publishing, it is not used for the case of interruption
     * @see javax.swing.SwingWorker#process(java.util.List)
     */
    protected final void process(List progressList) {
        // After cancellation, queued messages are dropped so the interruption text stays on the
        // label.
        if (isCancelled()) {
            // process aborted by user
            JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel).setText(UIResources.resources.getMessage("USER_INTERRUPTED"));
            return;
        }

        // extract the latest progress information
        String progressInfo = (String) progressList.get(progressList.size() - 1);

        // display the progress information through the status label of the owner panel
        JSpaceFreeingUpUtilityPanel.getStatusLabel(this.ownerPanel).setText(progressInfo);

    }

    /**
     * start the space free up of a list of backup sets
     *
     * @param bsetList the list of backup sets
     */
    private void startSpaceFreeUp(ArrayList<BackupSet> bsetList) {
        // The free-up option is read from the backup set tree each time a run starts, and the log
        // and listener are passed in a different order than in runSpaceFreeUp's call below.
        this.spaceFreeUpManager.runSpaceFreeUpAll(ProjectHolder.getProjectInfo(), bsetList, this.forceRun,
                spaceFreeLog, progressListener, JSpaceFreeingUpUtilityPanel.getProfile(this.ownerPanel).getProxySettings());
    }

    /**
     * do the actual space free up operation on all backup sets, a backup set or a backup set destination
     *
     * @see javax.swing.SwingWorker#doInBackground()
     */
    protected final Object doInBackground() {
        this.ownerPanel.setRunning(true);

        AbstractDestination destination = null;
        // retrieve the backup set from the latest backup set list managed by the
        // backup set tree
        if ("All".equals(this.backupSetId)) {
            ArrayList<BackupSet> backupSetList = JSpaceFreeingUpUtilityPanel.getProfile(this.ownerPanel).getBackupSets();
            if (backupSetList == null) {
                // error: error has occurred in obtaining the current backup set list being managed by the backup set tree
                throw new RuntimeException("[JSpaceFreeingUpUtilityPanel.runCheck] " + UIResources.resources
                        .getMessage("BACKUP_SET_LIST_NOT_FOUND_MSG"));
            }

            // execute space free up on the backup set list
            startSpaceFreeUp(backupSetList);

        } else {
            // retrieve the backup set managed by the backup set tree
            BackupSet backupSet = JSpaceFreeingUpUtilityPanel.getProfile(this.ownerPanel).getBackupSetById(this.backupSetId);
            if (backupSet == null) {
                // error: error has occurred in obtaining the current backup set instance managed by the backup set tree
                throw new RuntimeException("[JSpaceFreeingUpUtilityPanel.runCheck] " + UIResources.resources
                        .getMessage("BACKUP_SET_NOT_FOUND_WITH_ID_MSG", backupSetId));
            }

            // "All" destinations on a single set is run as a one-item list through runSpaceFreeUp
            // All.
            if ("All".equals(this.destinationId)) {
                ArrayList<BackupSet> backupSetList = new ArrayList<BackupSet>();
                backupSetList.add(backupSet);

                // execute space free up on the backup set list
                startSpaceFreeUp(backupSetList);
            } else {
                // obtain the destination against which the operation is run/executed
                destination = backupSet.getDestinationSettings().findDestinationById(this.destinationId);
                if (destination == null) {
                    // error: error has occurred in obtaining the current destination instance within a backup set configuration
                    throw new RuntimeException("[JSpaceFreeingUpUtilityPanel.runCheck] " + UIResources.resources
                            .getMessage("DESTINATION_NOT_FOUND_WITH_ID_MSG", destinationId));
                }

                // execute space free up on the backup set and destination
                this.spaceFreeUpManager
                        .runSpaceFreeUp(ProjectHolder.getProjectInfo(), backupSet, destination, this.forceRun,
                                spaceFreeLog, progressListener,
                                JSpaceFreeingUpUtilityPanel.getProfile(this.ownerPanel).getProxySettings()
                               );
            }

        }

        // The result value is never used.
        return "";
    }

    /**
     * abort the space free up operation
     */
    public final void abort() {
        // stop the current running operation
        this.spaceFreeUpManager.cancel();

    }

    /**
     * increment the error count, which records the number of errors received from the process
     * it is used to display error information based on completion
     */
    static int incrementErrorCount(SpaceFreeUpWorker worker) {
        // This is a post-increment, so it returns the count before the increment.
        return worker.errorCount++;
    }

    /**
     * publish the messages received from the process, to show the processing progress
     *
     * @param progressInfo the progress information messages supplied for publishing
     */
    static void publishError(SpaceFreeUpWorker worker, Object progressInfo[]) {
        // Several publish calls may be merged into one batch, and process() shows only the last
        // message of it.
        worker.publish(progressInfo);
    }

    /**
     * increment the warning count, which records the number of warnings received from the process
     * it is used to display warning information based on completion
     */
    static int incrementWarningCount(SpaceFreeUpWorker worker) {
        return worker.warningCount++;
    }

    /**
     * publish the messages received from the process, to show the processing progress
     *
     * @param progressInfo the progress information messages supplied for publishing
     */
    static void publishWarning(SpaceFreeUpWorker worker, Object progressInfo[]) {
        worker.publish(progressInfo);
    }

    /**
     * publish the messages received from the process, to show the processing progress
     *
     * @param progressInfo the progress information messages supplied for publishing
     */
    static void publishInfo(SpaceFreeUpWorker worker, Object progressInfo[]) {
        worker.publish(progressInfo);
    }
}
