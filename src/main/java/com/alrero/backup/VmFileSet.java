package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSet;

/**
 * File set passing true for the flag in the superclass constructor.
 */
public final class VmFileSet extends BackupSetChangeFile2
{
  public VmFileSet(ProjectInfo projectInfo, BackupSet backupSet, RemoteBDB remoteBDB, BackupSetEvent bsEvent, RequestGenerator requestGenerator, String userName)
  {
    super(projectInfo, backupSet, remoteBDB, bsEvent, true, requestGenerator, userName);
  }
}
