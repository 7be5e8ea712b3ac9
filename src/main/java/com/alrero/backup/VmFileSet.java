package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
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

  /** The VM whose files are fed in, or null between VMs. */
  private Object currentVm = null;
  /** Set when a file of the current VM did not complete, so the VM is read again. */
  private boolean retry = false;

  public final void setCurrentVm(Object vm)
  {
    this.currentVm = vm;
  }

  /** Clears the retry request and the finished entries before the files of a VM are fed in. */
  public final void reset()
  {
    this.retry = false;
    onReset();
  }

  public final boolean needsRetry()
  {
    return this.retry;
  }

  /**
   * Takes the last backed-up file of a set: true when its upload did not complete, so it is sent
   * again; while a VM is read, that VM is read again too.
   */
  public final boolean commit(BackupFileLocal doc)
  {
    boolean again = (doc != null) && !doc.isCompleted();
    if (again && (this.currentVm != null))
      this.retry = true;
    return again;
  }
}
