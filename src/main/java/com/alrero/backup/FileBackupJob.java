package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.CloudFileBackupSet;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

public final class FileBackupJob
    extends FileSpoolJob {
  private final BackupJobRunner owner;

  /**
   * Instantiates a FileBackupJob object with the given backupSet, resource objects.
   *
   * @param owner the command notified when the job is interrupted by the user
   * @param backupSet the BackupSet to be backed up
   * @param event BackupEvent to be registered with
   * @param runner the runner providing the command context
   */
  public FileBackupJob(BackupJobRunner owner, BackupSet backupSet, String jobName, String backupType, BackupSetEvent event,
      String master, BackupJobRunner runner, File spoolDir, AbstractDestination dest) throws IOException {
    // The superclass takes the command context from the runner, so runner must be non-null here.
    super(backupSet, jobName, backupType, event, master, runner.context, dest, spoolDir);
    this.owner = owner;
  }

  public final void interruptByUser()
  {
    owner.interruptByUser();
  }

  /**
   * Builds the generator from state the superclass set up, so it must run after the superclass
   * constructor has finished.
   */
  protected final void createRequestGenerator()
  {
    requestGenerator = new CloudFileBackupSet(event, backupSet, jobName, resourceLock, info, backupType, remoteStore, workingDirPath);
  }

  /**
   * The backupComplete flag is ignored, and the same task type is built whatever its value.
   */
  protected final void createFileBackup(boolean backupComplete)
  {
    fileBackup = new FileBackupSetTask(info, backupSet, remoteBackup, event, requestGenerator, workingDirPath);
  }

  /**
   * Left empty because this job does no delta merge reply check.
   */
  protected final void checkDeltaMergeReply()
  {
  }
}
