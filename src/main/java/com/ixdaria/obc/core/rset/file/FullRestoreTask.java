/*
 * Restores one full file for a restore session. It first links the target to every queued
 * merge-delta task that writes the same file. It then either counts the file as done, because the
 * target already exists at its original size or a merge task will build it, or it creates a
 * restorer job from the file set and submits it to the session's task queue.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.JobDescriptor;

import java.io.File;
import java.util.Date;

public final class FullRestoreTask
  implements RestoreFileConstants
{
  private final RestoreOption session;
  private RestoreFileSet locator;
  private RestoreFile restoreFile;
  private File target;
  private File baseFile;
  private boolean fullPathMessage;

  public FullRestoreTask(RestoreOption session, RestoreFileSet locator, RestoreFile restoreFile, File target, File baseFile, boolean fullPathMessage)
  {
    this.session = session;
    this.locator = locator;
    this.restoreFile = restoreFile;
    this.target = target;
    this.baseFile = baseFile;
    this.fullPathMessage = fullPathMessage;
  }

  public final void restore()
  {
    // The file set's last-modified time is handed to merge tasks as the modified time of the
    // merged result.
    Date fSetTime = this.locator.getFileSet().getLastModified();

    boolean isMergeDeltaTask = false;
    // Every matching merge task is updated, not just the first. When a base file is present it
    // becomes the task's original file; without one, the target itself is registered as a merged
    // file.
    for (JobDescriptor r : this.session.taskQueue.getTasks()) {
      if ((r instanceof MergeDeltaTask)) {
        MergeDeltaTask m = (MergeDeltaTask)r;
        if (m.getTargetFile().equals(this.target)) {
          if (this.baseFile != null) {
            m.setOriginalFile(this.baseFile);
            m.setModifiedTime(fSetTime.getTime());
          } else { 
            m.addMergedFile(this.target);
          }
          isMergeDeltaTask = true;
        }
      }
    }

    // An existing target whose length equals the original size is treated as already restored. For
    // example, a 4096-byte target against a 4096-byte original only reduces the pending totals by
    // the data size and the original length, and no job is queued.
    if ((this.target != null) && (this.target.exists())) {
      long target_fsize = this.target.length();
      long restoreFile_origlen = this.restoreFile.getActualOrgFileSizeLong();
      if (target_fsize == restoreFile_origlen) {
    	long restoreFile_orig_datasize = this.restoreFile.getDataSize();
        this.session.adjustPending(false, false, restoreFile_orig_datasize, restoreFile_origlen);
        return;
      }
    }
    // A merge task will produce this file, so only the pending totals are adjusted here.
    if (isMergeDeltaTask) {
      long restoreFile_orig_datasize = this.restoreFile.getDataSize();
      long restoreFile_actualorg_datasize = this.restoreFile.getActualOrgFileSizeLong();
      this.session.adjustPending(false, false, restoreFile_orig_datasize, restoreFile_actualorg_datasize);
    } else {
      FileRestorer r;
      // With full-path messages, the status line reads like "path (job)" and is shown right away;
      // otherwise a generic restore message is built and not shown. The last argument to
      // newRestoreJob mirrors this flag.
      if (this.fullPathMessage) {
        String t2Job = this.restoreFile.getBackupJob();

        String t2FilePath = new StringBuffer().append(this.restoreFile.getFullPath()).append(" (").append(t2Job).append(")").toString();
        String t1Message = this.session.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", this.session.resource.getMessage("RESTORE_FULL_FILE"), t2FilePath);
        this.session.statusListener.showMessage(t1Message);
        r = this.locator.newRestoreJob(this.restoreFile, this.target, this.baseFile, t1Message, true);
      } else {
        String t1Message = this.session.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.session.resource.getMessage("BS_RESTORE_FILE"));
        r = this.locator.newRestoreJob(this.restoreFile, this.target, this.baseFile, t1Message, false);
      }
      this.session.taskQueue.submit(r, new StringBuffer().append("[Restorer][Full] ").append(this.locator.getSourceName()).toString());
    }
  }
}
