/*
 * Restores the delta files of one backed-up file into per-job temporary files, in backup-job
 * order. It returns the temporary file for every delta, including those it skips, in that same
 * order. For each delta it checks for a stop request, links the temporary file to any merge task
 * that uses it, and then skips it or submits a restorer job to the session's task queue.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.JobDescriptor;
import com.alrero.backup.RestoreException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class RestoreDeltaTask
  implements RestoreFileConstants
{
  private RestoreOption session;
  private RestoreFileSet locator;
  private ArrayList<RestoreFile> restoreFiles;

  public RestoreDeltaTask(RestoreOption session, RestoreFileSet locator, ArrayList<RestoreFile> restoreFiles)
  {
    this.session = session;
    this.locator = locator;
    this.restoreFiles = restoreFiles;
  }

  public final ArrayList<File> restoreDeltaFiles() throws RestoreException
  {
    ArrayList result = new ArrayList();

    // An empty list returns an empty result without sorting or touching the queue.
    if (this.restoreFiles.size() == 0) return result;

    // Sorts the list passed to the constructor in place: dated jobs go earliest first and the
    // Current job goes last.
    Collections.sort(this.restoreFiles, RestoreOption.backupJobComparator);
    for (int i = 0; i < this.restoreFiles.size(); i++) {
      // The stop check runs before each delta, so jobs for earlier deltas have already been
      // submitted when the exception is thrown.
      if (this.session.isStopRequested()) {
        throw new RestoreException(this.session.resource.getMessage("USER_INTERRUPTED"));
      }

      RestoreFile t2 = (RestoreFile)this.restoreFiles.get(i);
      String t2Job = t2.getBackupJob();
      File t2Tmp = this.locator.getDeltaTmpFile(t2Job);
      // The file is added before any skip, so the result always has one entry per delta.
      result.add(t2Tmp);

      boolean hasMergeTask = false;
      // Every merge task whose sources include this temporary file gets it as a merged file; the
      // break stops at the first match within each task.
      for (JobDescriptor r : this.session.taskQueue.getTasks()) {
        if ((r instanceof MergeDeltaTask)) {
          MergeDeltaTask m = (MergeDeltaTask)r;
          for (File t1 : m.getSourceFiles()) {
            if (t2Tmp.equals(t1)) {
              m.addMergedFile(t2Tmp);
              hasMergeTask = true;
              break;
            }
          }
        }
      }
    

      if (t2Tmp.exists()) {
        long localLength = t2Tmp.length();
        long m = t2.getFileSize();
        long orgLength = t2.getDataSize();
        // A temporary file whose length equals the original file size counts as already restored.
        // For example, 2048 bytes against an original of 2048 bytes only reduces the pending
        // totals.
        if (localLength == t2.getOriginalFileSize()) {
          long length = t2.getDataSize();
          long actualSize = t2.getActualOrgFileSizeLong();
          this.session.adjustPending(false, false, length, actualSize);
          continue;
        }
      }

      if (hasMergeTask) {
        long length = t2.getDataSize();
        long actualSize = t2.getActualOrgFileSizeLong();
        this.session.adjustPending(false, false, length, actualSize);
        continue;
      }

      String t2FilePath = new StringBuffer().append(t2.getFullPath()).append(" (").append(t2Job).append(")").toString();
      String t1Message = this.session.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", this.session.resource.getMessage("RESTORE_DELTA_FILE"), t2FilePath);
      this.session.statusListener.showMessage(t1Message);
      // Deltas are restored without a base file, and their message is always shown with the full
      // path and job name.
      FileRestorer t3 = this.locator.newRestoreJob(t2, t2Tmp, null, t1Message, false);
      this.session.taskQueue.submit(t3, new StringBuffer().append("[Restorer][Delta][").append(t2Job).append("] ").append(this.locator.getSourceName()).toString());
    }

    return result;
  }
}
