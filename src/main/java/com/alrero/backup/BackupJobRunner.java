/*
 * Runs a backup set as two jobs in order, a system state backup and then temp-file cleanup, both
 * built only when SystemStateBackupHandler reports a supported OS.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

class BackupJobRunner
    implements JobDescriptor {
  protected SystemStateBackupHandler engine;
  protected BackupSetEvent event;
  protected CloudBackupSetCmd context;
  private SpoolJob stateBackupJob;
  private FileSpoolJob tempFileJob;

  public BackupJobRunner(
      BackupFileIndex engine, BackupSet backupSet, String jobName, String backupType, BackupSetEvent event, String master,
      CloudBackupSetCmd context, AbstractDestination dest) throws IOException {
    this.event = event;
    this.context = context;
    if (SystemStateBackupHandler.isSupportedOs()) {
      // Assigned before the jobs are built, since the task constructor reads runner.engine for its
      // target path.
      this.engine = (SystemStateBackupHandler) engine;
      stateBackupJob = new SystemStateBackupTask(backupSet, jobName, backupType, event, master, this, dest);
      // The cleanup job takes the File returned by the state job, so the state job must exist
      // first.
      File spoolDir = stateBackupJob.getBackupTypeName();
      tempFileJob = new DeleteTempFileBackupJob(backupSet, jobName, backupType, event, master, this, spoolDir, dest);
    }
  }

  public void interruptByUser()
  {
    event.fireInterruptedByUserEvent("");
  }

  /**
   * The cleanup starts only after the state job's run returns.
   */
  public void run()
  {
    //Run backup job
    stateBackupJob.run();

    //delete temp file if needed
    tempFileJob.run();
  }
}
