package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

/**
 * File set passing true for the flag in the superclass constructor.
 */
public final class VmFileSet extends com.ixdaria.obc.core.bset.file.g
{
  public VmFileSet(ProjectInfo projectInfo, BackupSet backupSet, com.ixdaria.obc.core.bset.file.Z remoteBDB, BackupSetEvent bsEvent, com.ixdaria.obc.core.bset.file.ac requestGenerator, String userName)
  {
    super(projectInfo, backupSet, remoteBDB, bsEvent, true, requestGenerator, userName);
  }
}
