/*
 * Adds nothing to SystemStateBackupTask; the constructor drops owner and passes the rest on, so
 * the task reads command context and engine from runner alone.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;

public final class SystemStateBackupJob
    extends SystemStateBackupTask {
  public SystemStateBackupJob(BackupJobRunner owner, BackupSet backupSet, String jobName, String backupType, BackupSetEvent event, String master,
      BackupJobRunner runner, AbstractDestination dest)
      throws IOException {
    super(backupSet, jobName, backupType, event, master, runner, dest);
  }
}
