package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

public final class TempFileBackupJob
    extends DeleteTempFileBackupJob {
  /**
   * Both BackupJobRunner arguments are used only for their types; owner is dropped, and runner
   * is passed on where the superclass expects a BackupJobRunner.
   */
  public TempFileBackupJob(BackupJobRunner owner, BackupSet backupSet, String jobName, String backupType, BackupSetEvent event, String master,
      BackupJobRunner runner, File spoolDir, AbstractDestination dest) throws IOException {
    super(backupSet, jobName, backupType, event, master, runner, spoolDir, dest);
  }
}
