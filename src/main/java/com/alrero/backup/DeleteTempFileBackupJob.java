/*
 * Deletes the temporary image of a system backup as a spool job: when the backup set's
 * delete-temp-file option is on, execute logs the image path to the backup, local and server logs,
 * then calls prepareRun on the engine of the BackupJobRunner that built it. That runner also
 * supplies the command context, and user interrupts go back to it. createMonitors builds the
 * status thread that hasPendingWork checks beside the superclass job state.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupLogRecord;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.CloudFileBackupSet;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

public class DeleteTempFileBackupJob
    extends FileSpoolJob {
  private MSSvr08BackupSetIpcThread runningStatus;
  private BackupJobRunner runner;

  public DeleteTempFileBackupJob(BackupSet backupSet, String jobName, String backupType, BackupSetEvent event, String master,
      BackupJobRunner runner, File spoolDir, AbstractDestination dest) throws IOException {
    super(backupSet, jobName, backupType, event, master, runner.context, dest, spoolDir);
    this.runner = runner;
  }

  public final void interruptByUser()
  {
    runner.interruptByUser();
  }

  protected final void createMonitors()
  {
    super.createMonitors();
    String statusText =
        MSSvr08BackupSetIpcThread.formatBackupSetStatus(backupSet.getType(), backupSet.getName(), "BACKUP_WINDOWS_RUNNING_STATUS");
    // Must run before hasPendingWork can consult this thread; until then runningStatus is null.
    runningStatus = new MSSvr08BackupSetIpcThread(info, statusText, event);
  }

  public final void execute()
  {
    //delete imge file if option is on
    if (!backupSet.isDeleteTempFile()) {
      // With the option off nothing is logged and the engine is not touched.
      return;
    }

    String logStr = resource.getMessage("BS_DELETE_TEMP_FILE");
    BackupLogRecord log = new BackupLogRecord();
    log.text = logStr;
    log.path = this.runner.engine.getWindowsImageBackupPath();
    log.size = -1;
    event.fireLogBackupEvent(log);
    String log1 = resource.getMessage("BS_GENERAL_MSG", logStr, log.path);
    event.fireLogLocalInfoEvent(log1);
    logInfo(log1);
    event.fireLogServerInfoEvent(log1);
    // Called after the log events fire, so the path is recorded even if preparing the engine
    // fails.
    this.runner.engine.prepareRun();
  }

  protected final void createRequestGenerator()
  {
    requestGenerator = new CloudFileBackupSet(event, backupSet, jobName, resourceLock, info, backupType, remoteStore, workingDirPath);
  }

  protected final void createFileBackup(boolean backupComplete)
  {
    fileBackup = new MSWindowsFileBackupSet(info, backupSet, remoteBackup, event, requestGenerator, workingDirPath);
  }

  protected final String getRunningStatusText()
  {
    // Uses the same status key as the monitor built in createMonitors.
    return BackupIpcThread.formatBackupSetStatus(backupSet.getType(), backupSet.getName(), "BACKUP_WINDOWS_RUNNING_STATUS");
  }

  protected final boolean hasPendingWork(NamePair out)
  {
    boolean f1 = super.checkJobState(out);
    // A null runningStatus counts as no pending work from the status thread.
    boolean f2 = runningStatus == null ? false : deleteAndVerify(runningStatus, out);

    // Gives true if either check reports work, e.g. f1 false and f2 true returns true.
    if (!f1 && !f2) {
      return false;
    }
    return true;
  }

  protected final UploadProvider createBackupFileSource()
  {
    return new ClusterNodeCollector(resource, backupSet, event, startTime, true, runner.engine, workingDirPath, spoolDir);
  }

  protected final void checkDeltaMergeReply()
  {
  }
}
