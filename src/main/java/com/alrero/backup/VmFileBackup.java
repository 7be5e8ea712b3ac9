/*
 * Walks a tree of VmNode from a starting node and feeds each node's current backup file into the
 * change table, either as an update of its last file or as a new entry. It then passes the node's
 * listed files to shallUpload, recurses into the node's children, and finally climbs from the
 * starting node to its parent. curDirIndices is one shared stack of positions: an index is pushed
 * before each descent and popped in a finally block, so its depth always matches the recursion.
 * The event listener is attached only while processEntries runs.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.BackupFileChangeTable;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.UnexpectedExpt;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;

public final class VmFileBackup extends HotUploadWatcher
{
  private LocalFileFactory vmFile;
  private VmNode rootNode;
  private boolean readLocal;

  public VmFileBackup(BackupSetChangeFile2 changeFile, UploadProvider uploadProvider, BackupSetEvent event, boolean enableHIT, VmNode rootNode, boolean localCopy)
    throws UnexpectedExpt
  {
    super(changeFile, uploadProvider, event, false);

    // Node files are read through vmFile, which is set only when the upload provider is a
    // LocalFileFactory.
    if ((uploadProvider instanceof LocalFileFactory)) {
      this.vmFile = ((LocalFileFactory)uploadProvider);
    }

    this.rootNode = rootNode;
    // readLocal stays false, so every file lookup below asks for the non-local variant.
    this.readLocal = false;

    // The change table is cleared when the walker is built, before any walk adds entries.
    this.fileTable.onReset();
  }

  public final void processEntries(MailFileFilter filter, boolean touchFileItem)
  {
    this.event.addListener(this.listener);
    ArrayList curDirIndices;
    try {
      curDirIndices = new ArrayList(64);
      // The starting node is treated as a virtual root, so its own checks are skipped and it may
      // climb to its parent; markChecked true makes the walk skip marked nodes.
      backupNode(this.fileTable, filter, touchFileItem, this.rootNode, true, true, curDirIndices);
    } finally {
      this.event.removeListener(this.listener);
    }
  }

  private void backupNode(BackupSetChangeFile2 bsFile, MailFileFilter filter, boolean syncLog, VmNode node, boolean virtualRoot, boolean markChecked, ArrayList<Integer> curDirIndices)
  {
    if ((bsFile == null) || (node == null))
    {
      return;
    }
    DeltaFileSet lastFileSet = node.getData();
    boolean normalLog = false;
    // Counts the indices handed out below this node; files take the first ones and children
    // follow, so 3 files get 0, 1 and 2, and the first child gets 3.
    int size = 0;

    // The virtual root and nodes without data skip the applicability, marked and skipped checks as
    // well as the current-file step.
    if ((!virtualRoot) && (lastFileSet != null)) {
      if (!this.vmFile.isApplicable(node)) {
        return;
      }
      if ((markChecked) && (node.isMarked())) {
        return;
      }
      // A skipped node logs one error to both the remote and the local log, then returns without
      // visiting its files or children.
      if (node.isSkipped()) {
        String title = this.resource.getMessage("VMWARE_BACKUP_SKIP", lastFileSet.getTitle());

        title = this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.resource.getMessage(title));

        if (this.localCopy)
          title = this.resource.getMessage("BS_GENERAL_MSG", this.resource.getMessage("BS_LOCAL_COPY"), title);
        this.event.fireLogErrorEvent(title);
        this.event.fireLogLocalErrorEvent(title);
        return;
      }

      BackupFileLocal lastFile = lastFileSet.getLastFile(this.readLocal);
      BackupFileLocal currFile;
      // When the node has a current file, a start entry is logged; normalLog records this and is
      // passed to backupFileFor below.
      if ((currFile = this.vmFile.getBackupFile(node, this.readLocal)) != null)
      {
        String title = this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.resource.getMessage(this.resource.getMessage("BS_START_READ_LOCAL_FILES")));

        if (this.localCopy)
          title = this.resource.getMessage("BS_GENERAL_MSG", this.resource.getMessage("BS_LOCAL_COPY"), title);
        com.ixdaria.afc.event.BackupLogRecord logEvent;
        (logEvent = new com.ixdaria.afc.event.BackupLogRecord()).text = title;
        logEvent.path = this.localFileManager.getRemotePath(currFile);
        logEvent.size = -1;
        this.event.fireLogBackupEvent(logEvent);
        normalLog = true;
        // With syncLog set (touchFileItem from processEntries), only the log entry is written and
        // the change table is left untouched.
        if (!syncLog) {
          if (lastFile != null) {
            // An existing last file turns this into an update that carries the last file's done
            // state; otherwise the file is added as new.
            bsFile.updateFile(currFile, curDirIndices, lastFile, lastFileSet.isDone(this.readLocal));
          }
          else {
            bsFile.addToNew(currFile, curDirIndices);
            String key;
            BackupFileLocal symlink;
            // A pending symlink keyed by the new file's full path is removed from symlinkTargets
            // and added at its own stored directory index, so each symlink is added at most once.
            if ((symlink = this.symlinkTargets.remove(key = currFile.getFullPath())) != null)
              bsFile.addToNew(symlink, ((BackupFileChangeTable.BackupFileChangeKey)symlink.getKey()).getDirIdx());
          }
        }
      }
    }
    BackupFileLocal currFile;
    if ((currFile = this.vmFile.backupFileFor(node, this.readLocal, normalLog)) != null) {
      if (!syncLog) {
        bsFile.addToNew(currFile, curDirIndices);
        String key;
        BackupFileLocal symlink;
        if ((symlink = this.symlinkTargets.remove(key = currFile.getFullPath())) != null) {
          bsFile.addToNew(symlink, ((BackupFileChangeTable.BackupFileChangeKey)symlink.getKey()).getDirIdx());
        }
      }
    }

    if (lastFileSet != null) {
      ArrayList<BackupFileLocal> curFiles = lastFileSet.getFiles(this.readLocal);
      for (BackupFileLocal file : curFiles) {
        // Each file gets the next index for the duration of its shallUpload call, and the finally
        // block pops it even if the call throws.
        curDirIndices.add(new Integer(size++));
        try {
          shallUpload(filter, file, curDirIndices, true);
        } finally {
          curDirIndices.remove(curDirIndices.size() - 1);
        }
      }
    }

    VmNode[] subNodes = node.getChildren();
    for (int idx = 0; (subNodes != null) && (idx < subNodes.length); idx++) {
      // Cancellation is checked before each child; once cancelled, the remaining children and the
      // climb to the parent are skipped.
      if (this.cancelled)
        return;
      curDirIndices.add(new Integer(size++));
      try {
        backupNode(bsFile, filter, syncLog, subNodes[idx], false, markChecked, curDirIndices);
      } finally {
        curDirIndices.remove(curDirIndices.size() - 1);
      }
    }

    VmNode parent;
    if ((virtualRoot) && ((parent = node.getParent()) != null)) {
      // After its children, only the starting node climbs to its parent with the next index;
      // nodes reached during the walk do not climb again.
      curDirIndices.add(new Integer(size));
      try {
        // The parent is visited with virtualRoot false, so it gets the full checks, and with
        // markChecked false, so it is processed even when marked.
        backupNode(bsFile, filter, syncLog, parent, false, false, curDirIndices);
      } finally {
        curDirIndices.remove(curDirIndices.size() - 1);
      }
      return;
    }
  }
}
