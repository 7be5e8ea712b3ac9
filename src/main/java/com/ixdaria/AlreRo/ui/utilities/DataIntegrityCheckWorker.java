package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckLog;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckManager;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.LogEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * this class implements a worker to execute the data integrity check and sending progress information based on result events received from
 * the check process, normally invoked by the data integrity check utility panel
*/
final class DataIntegrityCheckWorker extends SwingWorker {

    /**
     * the error count records the number of errors received from the check process
     * it is used to display error information based on checking completion
     */
    private int errorCount = 0;

    /**
     * the warning count records the number of warnings received from the check process
     * it is used to display warning information based on checking completion
     */
    private int warningCount = 0;

    /**
     * the panel that invoked/owned/created this check worker
     */
    private final JDataIntegrityCheckUtilityPanel ownerPanel;

    /**
     * the backup set ID against which the check operation is run/executed
     */
    private String backupSetId;

    /**
     * the destination ID against which the check operation is run/executed
     */
    private String destinationId;

    /**
     * whether to run the check forcefully
     */
    private boolean forceRun;

    /**
     * the integrity check manager which manages actual the execution of the backup source integrity check
     */
    private IntegrityCheckManager integrityCheckManager;

    /**
     * the utility class for writing the log report resulting from an integrity check process
     */
    private IntegrityCheckLog integrityCheckLog;

    /**
     * the listener which responds to progress events received from the check process
     */
    private LogEventListener progressListener = new IntegrityCheckEventAdapter(this);

    /**
     * the confirm panel passed to the integrity check manager, created on first use
     */
    private JBasicConfirmPanel confirmPanel;

    /**
     * create a data integrity check worker, which obtains and references the integrity check manager and log utility instances to perform checking
     * @param ownerPanel the panel that invoked/owned/created this check worker
     * @param backupSetId the backup set ID against which the check operation is run/executed
     * @param destinationId the destination ID against which the check operation is run/executed
     * @param forceRun whether to run the check forcefully
     */
    DataIntegrityCheckWorker(JDataIntegrityCheckUtilityPanel ownerPanel, String backupSetId, String destinationId, boolean forceRun) {
        // The owner panel is kept before the manager lookup, but a failed lookup below throws, so
        // no half-built worker ever reaches the caller.
        this.ownerPanel = ownerPanel;

        // A null project info is treated the same as a missing manager, so both cases end in the
        // same localized exception rather than a NullPointerException.
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        this.integrityCheckManager = projectInfo != null ? projectInfo.getIntegrityCheckManager() : null;
        if (this.integrityCheckManager == null) {
            // error: the project info should have an integrity check manager for managing integrity check operation execution
            throw new RuntimeException(UIResources.resources.getMessage("CANNOT_RETRIEVE_INTEGRITY_CHECK_MANAGER_MSG"));
        }

        // The log is rooted at the project's setting home; projectInfo is known to be non-null
        // here because a null value would already have thrown above.
        this.integrityCheckLog = new IntegrityCheckLog(projectInfo.getSettingHome());

        this.backupSetId = backupSetId;
        this.destinationId = destinationId;

        // forceRun is passed unchanged to both runCheckAll and runCheck, so it applies whichever
        // scope is chosen.
        this.forceRun = forceRun;
    }

    /**
     * invoked upon completion of the check process, to display the status icon and information based on the processing result, whether it was
     * interrupted, or whether it was completed with errors, some warnings, or without error and warning
     * @see javax.swing.SwingWorker#done()
     */
    public final void done() {
        // a failure thrown by the background work counts as an error
        boolean failed = false;
        if (!isCancelled()) {
            try {
                get();
            } catch (InterruptedException e) {
                failed = true;
            } catch (ExecutionException e) {
                failed = true;
            }
        }

        // Cancellation is tested first, so a cancelled run reports interruption even if errors or
        // warnings were counted before it stopped.
        if (isCancelled()) {
            // check process aborted by user
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setBulletType(5);
            // A cancelled run uses status 5, the same icon as a run with warnings; only the text
            // tells them apart.
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setText(UIResources.resources.getMessage("USER_INTERRUPTED"));
        } else if (failed || errorCount > 0) {
            // check process completed with error/s
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setBulletType(1);
            // Errors take priority over warnings: one error is enough to report failure whatever
            // the warning count is.
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setText(UIResources.resources.getMessage("DATA_INTEGRITY_CHECK_COMPLETED_WITH_ERROR"));
        } else if (warningCount > 0) {
            // check process completed with warning/s
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setBulletType(5);
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setText(UIResources.resources.getMessage("DATA_INTEGRITY_CHECK_COMPLETED_WITH_WARNING"));
        } else {
            // check process completed with no error
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setBulletType(3);
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setText(UIResources.resources.getMessage("DATA_INTEGRITY_CHECK_COMPLETED_SUCCESSFULLY"));
        }

        // display the button for viewing the log report generated from the check process
        JDataIntegrityCheckUtilityPanel.getViewLogButton(this.ownerPanel).setVisible(true);
        JDataIntegrityCheckUtilityPanel.getViewLogButton(this.ownerPanel).setButtonText(UIResources.resources.getMessage("VIEW_LOG"));
        // done() runs on the event dispatch thread, so the cursor and panel state are reset there
        // once the background work has ended, whether it succeeded, failed or was cancelled.
        this.ownerPanel.setCursor(null);
        // reset the stopping and running state of the panel
        this.ownerPanel.setStopping(false);
        // The running flag is cleared last, after the status and log button have been set, so the
        // panel is not marked idle before its final display is in place.
        this.ownerPanel.setRunning(false);
    }

    /**
     * return the confirm panel passed to the integrity check manager, creating it on first call
     * @return the confirm panel
     */
    private synchronized JBasicConfirmPanel getConfirmPanel() {
        // This is synchronized so that concurrent callers share one panel; without it two callers
        // could each create a panel and one would be lost.
        if (this.confirmPanel == null) {
            JBasicConfirmPanel confirmPanel = new JBasicConfirmPanel(JDataIntegrityCheckUtilityPanel.getConfirmPanelParent(this.ownerPanel));

            confirmPanel.setSectionColor(UIConstants.UTILITIES_SECTION_COLOR);

            this.confirmPanel = confirmPanel;
        }

        return this.confirmPanel;
    }

    /**
     * start the check of a list of backup sets
     * @param bsetList the list of backup set for check
     * @param checkDestinations not used
     */
    private void startCheck(ArrayList<BackupSet> bsetList, boolean checkDestinations) {
        // The project info is read again from ProjectHolder here instead of reusing the
        // constructor's copy, so the manager gets the current one at run time.
        this.integrityCheckManager.runCheckAll(ProjectHolder.getProjectInfo(),
                                               bsetList,
                                               this.forceRun,
                                               this.progressListener,
                                               JDataIntegrityCheckUtilityPanel.getCheckOption(this.ownerPanel),
                                               this.integrityCheckLog,
                                               getConfirmPanel());
    }

    /**
     * display the latest progress information, or the interruption message if the check was cancelled
     * @param progressList the list of progress information supplied for publishing, it is not used for the case of interruption
     * @see javax.swing.SwingWorker#process(java.util.List)
     */
    protected final void process(List progressList) {
        // Once cancelled, queued progress chunks are ignored and the interruption message is shown
        // instead, so late events cannot overwrite it.
        if (isCancelled()) {
            // check process aborted by user
            JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setText(UIResources.resources.getMessage("USER_INTERRUPTED"));
            return;
        }

        // extract the latest progress information
        String progressInfo = (String)progressList.get(progressList.size() - 1);

        // display the progress information through the status label of the owner panel
        JDataIntegrityCheckUtilityPanel.getStatusLabel(this.ownerPanel).setText(progressInfo);
    }

    /**
     * abort the check operation
     * @throws InterruptedException if data integrity check gets interrupted
     * @throws ExecutionException if data integrity check fail to be executed
     */
    public final void abort() throws InterruptedException, ExecutionException {
        // The manager is interrupted first and get() then blocks until doInBackground returns; an
        // exception thrown inside the background work comes back here as an ExecutionException.
        this.integrityCheckManager.interrupt();

        // wait for the worker to finish
        get();
    }

    /**
     * do the actual backup source integrity check operation on all backup sets, a backup set or a backup set destination
     * @see javax.swing.SwingWorker#doInBackground()
     */
    protected final Object doInBackground() {
        // The running flag is set from the worker thread, so the panel counts as running only once
        // the background work has actually started.
        this.ownerPanel.setRunning(true);

        AbstractDestination destination = null;
        // retrieve the backup set for check from the latest backup set list managed by the backup set tree
        if ("All".equals(this.backupSetId)) {
            ArrayList<BackupSet> backupSetList = JDataIntegrityCheckUtilityPanel.getProfile(this.ownerPanel).getBackupSets();
            // A null list from the tree stops the run with an exception; that exception surfaces
            // through get() and done() reports it as an error status.
            if (backupSetList == null) {
                // error: error has occurred in obtaining the current backup set list being managed by the backup set tree
                throw new RuntimeException("[JDataIntegrityCheckUtilityPanel.runCheck] " + UIResources.resources.getMessage("BACKUP_SET_LIST_NOT_FOUND_MSG"));
            }

            // execute integrity check on the backup set list
            startCheck(backupSetList, true);

        } else {
            // retrieve the backup set managed by the backup set tree
            BackupSet backupSet = JDataIntegrityCheckUtilityPanel.getProfile(this.ownerPanel).getBackupSetById(this.backupSetId);
            if (backupSet == null) {
                // error: error has occurred in obtaining the current backup set instance managed by the backup set tree
                throw new RuntimeException("[JDataIntegrityCheckUtilityPanel.runCheck] " + UIResources.resources.getMessage("BACKUP_SET_NOT_FOUND_WITH_ID_MSG", backupSetId));
            }

            // "All" destinations on a single set is run as a one-item list through runCheckAll,
            // not through runCheck.
            if ("All".equals(this.destinationId)) {
                ArrayList<BackupSet> backupSetList = new ArrayList<BackupSet>();
                backupSetList.add(backupSet);

                // execute integrity check on the backup set list
                startCheck(backupSetList, false);
            } else {
                // obtain the destination against which the check is run/executed
                destination = backupSet.getDestinationSettings().findDestinationById(this.destinationId);
                if (destination == null) {
                    // error: error has occurred in obtaining the current destination instance within a backup set configuration
                    throw new RuntimeException("[JDataIntegrityCheckUtilityPanel.runCheck] " + UIResources.resources.getMessage("DESTINATION_NOT_FOUND_WITH_ID_MSG", destinationId));
                }

                // execute integrity check on the backup set and destination
                this.integrityCheckManager.runCheck(ProjectHolder.getProjectInfo(),
                                                    backupSet,
                                                    destination,
                                                    this.forceRun,
                                                    this.progressListener,
                                                    JDataIntegrityCheckUtilityPanel.getCheckOption(this.ownerPanel),
                                                    this.integrityCheckLog,
                                                    getConfirmPanel());
            }
        }

        // The result value is never used; any non-null object would do.
        return "";
    }

    /**
     * increment the error count, which records the number of errors received from the check process
     * it is used to display error information based on checking completion
     */
    static int incrementErrorCount(DataIntegrityCheckWorker worker) {
        // This is a post-increment, so it returns the count as it was before the increment; the
        // caller ignores the value.
        return worker.errorCount++;
    }

    /**
     * publish the messages received from the check process, to show the processing progress
     * @param progressInfo the progress information messages supplied for publishing
     */
    static void publishError(DataIntegrityCheckWorker worker, Object progressInfo[]) {
        // publish() may merge several calls into one process() call, and only the last message of
        // each batch is displayed.
        worker.publish(progressInfo);
    }

    /**
     * increment the warning count, which records the number of warnings received from the check process
     * it is used to display warning information based on checking completion
     */
    static int incrementWarningCount(DataIntegrityCheckWorker worker) {
        return worker.warningCount++;
    }

    /**
     * publish the messages received from the check process, to show the processing progress
     * @param progressInfo the progress information messages supplied for publishing
     */
    static void publishWarning(DataIntegrityCheckWorker worker, Object progressInfo[]) {
        worker.publish(progressInfo);
    }

    /**
     * publish the messages received from the check process, to show the processing progress
     * @param progressInfo the progress information messages supplied for publishing
     */
    static void publishInfo(DataIntegrityCheckWorker worker, Object progressInfo[]) {
        worker.publish(progressInfo);
    }
}
