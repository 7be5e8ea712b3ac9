/*
 * Runs the spooling stage of a VMware backup job and acts as the job's ErrorHandler2, turning each
 * OperationError type into a log line, a confirmation prompt, an event or an abort. runSpooling
 * builds the selected node tree through a LocalFileFactory and makes a first pass that matches
 * change-file local files against it without descending into VMs. It then sorts the VMs into
 * non-VDDK and VDDK lists and backs each one up through backupVm once a VM lock is acquired. For
 * each VM, spoolVmBackup refreshes the VM, prepares its disks again, takes an optional snapshot,
 * hands the files to VmFileBackup and waits for uploads and the request generator to finish. Two
 * fields hold shared state across these calls: skipped, which an "accessFail" error sets and the
 * walks reset, and pendingFiles, which holds local files that have a target path until a match is
 * found or they are flushed.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ClosableIterator;
import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.file.UnexpectedExpt;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Spools VMware virtual machines for backup and reports spooling errors.
 */
final class VmBackupSpooler implements UIConstants, ErrorHandler2
{
  /**
   * The owning job, which supplies logging, the stop state, the VM session, the change-file
   * handler, the request generator, snapshots and VM locks.
   */
  private final VMwareBackup job;

  /**
   * Holds local files that have a non-empty file system object target path. removeLocalFile takes
   * them out by that path, and removeLocalFiles can flush them all into a file set.
   */
  private ArrayList<BackupFileLocal>    pendingFiles;
  /**
   * Set only by an "accessFail" error. It is cleared when backupDisk and walkDiskTree start, and
   * by backupVmFiles when it is given a VM. Those two walks report failure when it is set
   * afterwards, and waitForBackup calls requestMore while it is set.
   */
  private boolean                       skipped;

  /*---------------------------------------------------------
   * Error handler callbacks
   *--------------------------------------------------------*/
  public final void addError(OperationError error)
  {
    if(null == error) return;

    String action, objectRef;
    action    = error.getType();
    // The decoded object name is the VM reference that every message below quotes.
    objectRef = VMHostVCenter.decodeUrl(error.getObjectName());

    // Each known type logs its message and returns. Any other type falls through to handleAbort at
    // the end of the method.
    if("accessFail".equals(action))
    {
      String result;
      result = ProjectInfo.getResource().getMessage("VMWARE_ACCESS_FAILED")
                             + " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE")
                             + " = \"" + objectRef + "\"";
      String[] reason = error.getReasons();
      if(null != reason)
      {
        // Reasons are joined with spaces: the first gets the REASON label and an opening quote,
        // and the closing quote comes after the loop. For example, reasons {"a","b"} give `
        // <REASON> = "a b"`.
        for(int i = 0; i < reason.length; i++)
        {
          if(0 == i) result += " " + ProjectInfo.getResource().getMessage("REASON") + " = \"" + reason[i];
          else result += " " + reason[i];
        }
        result += "\"";
      }
      job.logError(result);
      // Setting skipped makes the disk walk that is running report failure, so spoolVmBackup
      // retries or skips the VM.
      skipped = true;
      return;
    }
    // A fault is only logged, and skipped is left unchanged, so the job carries on.
    if("fault".equals(action))
    {
      job.logError(ProjectInfo.getResource().getMessage("UNCLASSIFIED_MSG") + ": " + VMHostVCenter.decodeUrl(error.toString()));
      return;
    }
    if("vmVddkOptEnable".equals(action))
    {
      job.logMessage(ProjectInfo.getResource().getMessage("VMWARE_VDDK_VM_CBT_ENABLE")
                  + " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE")
                  + " = \"" + objectRef + "\"", true);
      return;
    }
    if("vmUpgrade".equals(action))
    {
      job.logMessage(ProjectInfo.getResource().getMessage("VMWARE_VDDK_VM_UPGRADE")
                  + " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE")
                  + " = \"" + objectRef + "\"", true);
      return;
    }
    // Unlike accessFail, reasons here are added without a label or quotes.
    if("vmUpgradeAbort".equals(action))
    {
      String result;
      result = ProjectInfo.getResource().getMessage("VMWARE_VDDK_VM_UPGRADE_ABORTED")
                             + " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE")
                             + " = \"" + objectRef + "\"";
      String[] reason = error.getReasons();
      if(null != reason)
      {
        for(String reasonStr: reason)
        {
          result += " " + reasonStr;
        }
      }
      job.logMessage(result, true);
      return;
    }
    // vmNotReady is logged as an error, but it does not set skipped.
    if("vmNotReady".equals(action))
    {
      String result = ProjectInfo.getResource().getMessage("VMWARE_VM_NOT_READY", objectRef);
      String[] reason = error.getReasons();
      if(null != reason)
      {
        for(int i = 0; i < reason.length; i++)
        {
          if(0 == i) result += " " + ProjectInfo.getResource().getMessage("REASON") + " = \"" + reason[i];
          else result += " " + reason[i];
        }
        result += "\"";
      }
      job.logError(result);

      return;
    }
    job.handleAbort(ProjectInfo.getResource().getMessage("UNCLASSIFIED_MSG") + ": " + VMHostVCenter.decodeUrl(error.toString()));
  }

  public final void removeError(OperationError error)
  {
    if(null == error) return;

    // Fires the interrupted-by-error event with the decoded error text, whatever the error type.
    job.event.fireInterruptedByErrorEvent( ProjectInfo.getResource().getMessage("UNCLASSIFIED_MSG") + ": " + VMHostVCenter.decodeUrl(error.toString()) );
  }

  /**
   * Only "choice" errors prompt. The result is the name of the chosen option, or null when there
   * is no error, the type is different, there is no confirm handler, or the user picked no option.
   */
  public final String formatError(OperationError error)
  {
    String result   = null;
    if (error == null) return result;

    String remoteId = VMHostVCenter.decodeUrl(error.getRemoteId());
    String objectRef= VMHostVCenter.decodeUrl(error.getObjectName());

    if ("choice".equals(error.getType())){
      TypedConfirmHandler confirmHandler = job.jobControl.getConfirmHandler();
      if (confirmHandler != null){
        // The first prompt argument is 2 for a skippable error and 3 otherwise.
        confirmHandler.prompt(error.isSkippable()? 2 : 3,
                              VmUtil.buildMessage(remoteId, objectRef, error.getChoiceDetail()),
                              error.getChoices(), error.getDefaultChoice());
        if (confirmHandler.getUserOption() != null) result = confirmHandler.getUserOption().getName();
      }
    }

    return result;
  }

  /**
   * Reports the spooling progress of a file.
   * @param path of a file
   * @param perc completion percentage
   */
  public final void setProgress(String path, int perc)
  {
    // The path is extended with the label and percentage. For example, "disk.vmdk" at 40 becomes
    // "disk.vmdk (<label> 40%)".
    path = path + " (" + ProjectInfo.getResource().getMessage("VMWARE_VDDK_LABLE") + " " + perc + "%)";
    job.logMessage(ProjectInfo.getResource().getMessage("VMWARE_SPOOLING_FILE", path), true);
  }

  public final String translate(String rawMessage)
  {
    return VmUtil.translateMessage(ProjectInfo.getResource(), rawMessage);
  }

  public final boolean hasErrors()
  {
    // Reports the job's stop state rather than any count of errors logged here.
    return job.isStopState();
  }

  /*---------------------------------------------------------
   * Worker Method
   *--------------------------------------------------------*/
  private VMHostVCenter getVmContext()
  {
    // The cast throws ClassCastException if the job's session is not a VMHostVCenter.
    return (VMHostVCenter)job.vmSession;
  }

  private VmFileSet getFileHandler()
  {
    return (VmFileSet)job.fileBackup;
  }

  /**
   * Backup this VM including its disks and VM files.
   *
   * @param factory
   * @param changeFile
   * @param node
   */
  private void spoolVmBackup(LocalFileFactory        factory,
                             BackupSetChangeFile2      changeFile,
                             VmNode               node)
          throws VddkException2,
                 UnexpectedExpt  , VmBackupException,
                 VmModifiedException, FileNotFoundException
  {
    boolean                   retry       , isVddk;
    VmConfig                  vmNode      , refreshedVm;
    VmNode                    destVmNode,
                              spoolVmNode , vmTreeNode  , spoolRoot;
    DeltaFileSet              fileSet;
    String                    vmName;

    // fileSet is the data of the VM's own node. Its title is the VM name used in every log line
    // below.
    fileSet     = node.getVmNode().getData();
    vmName      = fileSet.getTitle();

    // A first backup does not match local files against the change file.
    boolean firstBackup = fileSet.getLastFile(false) == null;

    isVddk      = false;
    vmNode = (VmConfig)fileSet.getSource();
    // Snapshot removal is requested before any spooling starts. Its flags differ from the removals
    // made after the upload.
    job.removeSnapshot(vmNode, true, false);

    // Only VddkVm sources open a VDDK connection, and the finally block closes it under the same
    // condition.
    if (vmNode instanceof VddkVm)
    {
      isVddk = true;
      getVmContext().openVddkConnection((VddkVm)vmNode);
    }

    try
    {
      // Reuse the cached disk set of this VM, or load and cache it.
      String vmwareName = vmNode.getVmId();
      // The lookup and the store happen under the jobControl lock. Callers that use the same lock
      // therefore load a VM id's bundle once and reuse it from the cache.
      synchronized (job.jobControl)
      {
        DiskSetBundle diskSetBundle = job.jobControl.getCachedDiskSet(vmwareName);
        if (null != diskSetBundle) vmNode.loadCache(diskSetBundle);
        else
        {
          diskSetBundle = vmNode.loadDiskSetBundle(true);
          job.jobControl.setCachedValue(vmwareName, diskSetBundle);
        }
      }

      retry      = false;
      // destVmNode is created once, outside the loop, so every pass adds its disk nodes to the
      // same tree.
      destVmNode = factory.createRootNode();
      // This loop repeats only through "continue" after a failed disk step. Every other path
      // returns, so a VM that is still missing on a retry just stops, with no
      // snapshot and no upload.
      while (true)
      {
        // When the job is stopping, the pass is skipped, the upload block below is also skipped,
        // and the method returns.
        if (!job.isStopState())
        {
          // Refresh the VM; give up if it is still missing on a retry.
          boolean found;
          // On the first pass, a VM that cannot be found is not an error: found stays true and the
          // old source is kept.
          refreshedVm = (VmConfig)getVmContext().findDuplicate(fileSet.getSource());
          if (null != refreshedVm)
          {
            fileSet.setSource(refreshedVm);
            found = true;
          }
          else if (retry)
          {
            job.logError(ProjectInfo.getResource().getMessage("VMWARE_SPOOLING_FAILED") + " (" + vmName + ")");
            job.logError(ProjectInfo.getResource().getMessage("VMWARE_BACKUP_SKIP", vmName));
            found = false;
          }
          else found = true;

          if (!found)
          {
            retry = true;
          }
          else
          {
            // On a later backup, the set is marked done when its last VMX file commits through the
            // file handler.
            if ((null != changeFile) && !firstBackup && commitLocalFile(fileSet.getLastFile(false)))
            {
              fileSet.setDone();
            }

            spoolVmNode = factory.createRootNode();

            vmTreeNode = factory.createNode(fileSet);
            String msg = ProjectInfo.getResource().getMessage("VMWARE_SPOOLING_FROM", LocalFileFactory.titleOf(vmTreeNode));
            if (isVddk)
            {
              msg = msg + " (" + ProjectInfo.getResource().getMessage("VMWARE_VDDK_LABLE") + ")";
            }
            job.logMessage(msg, true);

            factory.loadIfNormal(vmTreeNode, false);

            // spoolRoot wraps the VM's tree node so that backupDisk walks it as a child. The
            // prepared paths are added under spoolVmNode.
            spoolRoot = factory.createRootNode();
            spoolRoot.addChildNode(vmTreeNode);

            // A first failure to prepare or spool the disks sets retry and starts the loop again
            // with a fresh spool node; a second failure skips the VM. destVmNode is kept, so
            // children from an earlier pass stay attached.
            if (!backupDisk(factory, firstBackup ? null : changeFile, spoolRoot, spoolVmNode, true) ||
                !spoolVmDisks(destVmNode, spoolVmNode, vmName))
            {
              if (retry)
              {
                job.logError(ProjectInfo.getResource().getMessage("VMWARE_BACKUP_SKIP", vmName));
                return;
              }
              retry = true;
              continue;
            }
            // A successful pass clears retry so that the snapshot and upload block runs.
            retry = false;
          }
        }

        // Reached once, after a successful pass. Stopping, or a VM that is missing on a retry,
        // skips it and the method returns.
        if (!job.isStopState() && !retry)
        {
          boolean snapshot = false;
          // A snapshot is only created for a VM that is powered on and not suspended.
          if (vmNode.isPoweredOn() && vmNode.getPermissionLevel() != EntityStatus.Suspended)
          {
            // createSnapshot reports whether a snapshot was taken, and only then is removal
            // attempted afterwards.
            snapshot = job.createSnapshot(vmNode, isVddk);
          }
          try
          {
            if (isVddk) destVmNode.process();

            if (!vmNode.isPoweredOn() && !snapshot)
            {
              job.logMessage(ProjectInfo.getResource().getMessage("VM_REMIND_NOT_POWER_ON_VM", vmName), true);
            }

            // The files of the node's own set are added to the destination tree's data before the
            // file backup runs.
            moveLocalFiles(node.getData(), destVmNode.getData());
            // A non-null VM makes backupVmFiles reset skipped and wait with auto set to true.
            backupVmFiles (factory, changeFile, destVmNode, vmNode);

            // Wait until the transfer has finished.
            while (!job.isStopState())
            {
              // Polls every 500 ms until the session has no pending uploads or the job stops.
              if (getVmContext().countPendingUploads() == 0) break;
              (new SignalGate()).await(500L);
            }
          }
          catch (Throwable t)
          {
            // On any failure, a snapshot that was taken is removed before the original throwable
            // is rethrown. A failed removal aborts the job, and exceptions raised by the removal
            // itself are swallowed.
            if (snapshot)
            {
              try
              {
                if (!job.removeSnapshot(vmNode, false, false))
                {
                  job.handleAbort(ProjectInfo.getResource().getMessage("VMWARE_SNAPSHOT_REMOVE_FAILED") + " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE") + " = \"" + vmName + "\"");
                }
              }
              catch (Exception ex){/*No op*/}
            }
            throw t;
          }
          try
          {
            // On the normal path, a snapshot that was taken is removed, and if removal fails the
            // job is aborted.
            if (snapshot && !job.removeSnapshot(vmNode, false, false))
            {
              job.handleAbort(ProjectInfo.getResource().getMessage("VMWARE_SNAPSHOT_REMOVE_FAILED") + " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE") + " = \"" + vmName + "\"");
            }
          }
          catch (Exception ex){ /* No op */ }
        }
        return;
      }
    }
    catch (Exception e)
    {
      // If the VM can still be found, the failure is reported as VmModifiedException, which
      // backupVm logs with the VM-modified message. Otherwise the original exception is rethrown.
      if (getVmContext().findDuplicate(vmNode) != null)
      {
        throw new VmModifiedException(e.getMessage());
      }
      throw e;
    }
    finally
    {
      // Runs on every exit, pairing with the VDDK open above.
      if (vmNode instanceof VddkVm) getVmContext().closeVddkConnection();
    }
  }

  private void backupVmFiles(LocalFileFactory factory,
                             BackupSetChangeFile2       changeFile,
                             VmNode              dest,
                             Object              vmNode)
          throws UnexpectedExpt, FileNotFoundException
  {
    // isSnapshot is true for per-VM calls, and false for the tree-wide call from runSpooling,
    // which passes null.
    boolean isSnapshot = false;

    if (null != vmNode)
    {
      skipped    = false;
      isSnapshot = true;
    }
    // Without a change file, nothing is backed up and there is no wait.
    if (null != changeFile)
    {
      VmFileSet file = getFileHandler();
      if (null != file)
      {
        // The file handler is told which VM is current (null for the tree-wide pass) and reset
        // before VmFileBackup runs.
        file.setCurrentVm(vmNode);
        file.reset();
      }

      if (!job.isStopState() && null != changeFile)
      {
        // Backs up the backup set's selected sources against the change file into dest.
        new VmFileBackup(changeFile, factory, job.event, false, dest, false)
            .backup(job.backupSet, job.backupSet.getSelectedSourceList());
      }

      // Blocks until the request generator is complete or the job stops.
      if (null != job.requestGenerator) waitForBackup(job.requestGenerator, isSnapshot);
    }
  }

  private boolean spoolVmDisks(VmNode      rootNode,
                               VmNode      destNode,
                               String      vmName)
          throws VddkException2
  {
    VmNode[] children;

    // A spool node without VM nodes logs a skip and returns false, so spoolVmBackup retries or
    // skips the VM.
    if (null == (children = destNode.getVmNodes()))
    {
      job.logError(ProjectInfo.getResource().getMessage("VMWARE_BACKUP_SKIP", vmName));
      return false;
    }

    // The spooled children are moved onto the destination root, which keeps the children from
    // earlier retry passes.
    for (VmNode child:children) rootNode.addChildNode(child);

    try
    {
      // Returns false when an accessFail error set skipped during the walk.
      return walkDiskTree(rootNode)? true : false;
    }
    catch (VddkException2 ve)
    {
      // VDDK exceptions reach spoolVmBackup. Any other exception is reported as an accessFail
      // error, which logs it and sets skipped.
      throw ve;
    }
    catch (Exception pe)
    {
      addError(new OperationError("accessFail", null, vmName, null, new String[]{"doBackupVm"}));
      return false;
    }
  }

  private void skipUnsupportedVms(ArrayList<VmNode> backupWithoutVddk, ArrayList<VmNode> backupWithVddk)
  {
    // When no-fallback is set, one whole list is dropped with a log line per VM. The non-VDDK list
    // goes if VDDK is enabled, and the VDDK list goes otherwise.
    if (getVmContext().isNoVddkFallback())
    {
      // skip all backups without vddk
      if (getVmContext().isVddkEnabled())
      {
        for (VmNode vmNode: backupWithoutVddk)
        {
          logVmError (vmNode, ProjectInfo.getResource().getMessage("VMWARE_VM_BACKUP_SKIP_VDDK"),
                      ProjectInfo.getResource().getMessage("VMWARE_VDDK_NOT_SUPPORT"));
        }
        backupWithoutVddk.clear();
      }
      // skip all vddk backups
      else
      {
        for (VmNode vmNode: backupWithVddk)
        {
          logVmError (vmNode, ProjectInfo.getResource().getMessage("VMWARE_VM_BACKUP_SKIP_VDDK"),
                      ProjectInfo.getResource().getMessage("VMWARE_VDDK_NOT_ENABLE"));
        }
        backupWithVddk.clear();
      }
    }

    // Check that each vddk backup can open its VM, if not skip it
    for (VmNode fileNode: backupWithVddk)
    {
      DeltaFileSet      dfs; // vm's delta file set, which is root of this file set
      ManagedEntityConfig vm;  // vm of this file set

      dfs = fileNode.getVmNode().getData();
      vm  = dfs.getSource();

      // A VM whose VDDK open fails, or whose source is not a VddkVm, is logged and marked failed.
      // runSpooling then leaves it out of its backup queue.
      if (vm instanceof VddkVm)
      {
        try
        {
          ((VddkVm)vm).open(false, false);
        }
        catch (Exception ex)
        {
          logVmError (fileNode, ProjectInfo.getResource().getMessage("VMWARE_VM_BACKUP_SKIP_VDDK"), ex.getMessage());
          fileNode.markFailed();
        }
      }
      else
      {
        logVmError (fileNode, ProjectInfo.getResource().getMessage("VMWARE_VM_BACKUP_SKIP_VDDK"),
                    ProjectInfo.getResource().getMessage("VMWARE_VDDK_NOT_SUPPORT"));
        fileNode.markFailed();
      }
    }
    return;
  }

  /**
   * Verify and set common attributes of the spooling node.
   *
   * @param spoolNode
   * @param destNode
   * @param isBackup
   * @return
   */
  private boolean prepareDisk(VmNode      spoolNode,
                              VmNode      destNode,
                              boolean     isBackup)
  {
    ManagedEntityConfig dfs;
    ConfigFile          subNode;
    VmNode              folderNode;
    ArrayList<ConfigFile> subNodes = null;
    String              diskName, tmpPath, vmUuid;
    boolean             isVm, isRR, isError;

    // A missing node or missing data fails. A null source succeeds, so walkDisks still descends
    // into the node.
    if (spoolNode == null || spoolNode.getData() == null) return false;

    dfs = spoolNode.getData().getSource();
    if (dfs == null) return true;

    // ConfigFile sources skip the isActive check and are later treated as their own single file
    // entry.
    isRR = dfs instanceof ConfigFile;
    // An inactive non-ConfigFile entity returns true without preparing anything, so its children
    // are still walked.
    if (!isRR && dfs.isActive() == false)
    {
      return true;
    }

    diskName = dfs.getName2();
    isVm     = isError = false;
    if (dfs instanceof VmConfig)
    {
      try
      {
        // A non-empty UUID conflict, or an exception while reading it, flags an error. The node is
        // marked failed only after it has been moved into the destination tree.
        vmUuid = spoolNode.getUuidConflict();
        if (vmUuid != null && !"".equals(vmUuid))
        {
          isError = true;
          job.logError(ProjectInfo.getResource().getMessage("VMWARE_ERROR_VM_UUID") + " "+ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE")+" = \"" + diskName + "\" , \"" + vmUuid + "\"");
        }
      }
      catch (Exception ex)
      {
        isError = true;
        job.logError(ProjectInfo.getResource().getMessage("VMWARE_ACCESS_FAILED", diskName) + " "+ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE")+" UUID");
      }
      isVm = true;
    }
    else if (dfs instanceof VmDriveConfig)
    {
      // buildPath returns the owning VM, whose power state decides whether independent disks are
      // skipped.
      VmConfig vmNode  = ((VmDriveConfig)dfs).buildPath();
      if (isBackup)
      {
        EntityStatus mode = ((VmDriveConfig)dfs).getPermissionLevel();
        // Only during a backup pass: raw disks are always skipped, and independent disks only
        // while the VM is powered on. Both return true, but walkDisks does not descend into
        // skipped nodes.
        if (EntityStatus.RawDisc == mode)
        {
          // Raw disks are skipped.
          job.logMessage(ProjectInfo.getResource().getMessage("VMWARE_RAW_DISK_SKIPPED", diskName), true);
          spoolNode.markSkipped();
          return true;
        }
        else if ((EntityStatus.IndependentDisc == mode) && vmNode.isPoweredOn())
        {
          job.logMessage(ProjectInfo.getResource().getMessage("VMWARE_INDEP_DISK_SKIPPED", diskName), true);
          spoolNode.markSkipped();
          return true;
        }
      }
      isVm = true;
    }

    // folderNode is the node marked failed on error. It is the spool node, or its new parent once
    // the node has been moved.
    folderNode = spoolNode;
    // Get this node in the current dest tree, add it if necessary.
    if (FileUtil.getParentPath(dfs.getPath()) != null)
    {
      // addPath finds or creates the parent path in the destination tree, and the spool node is
      // then detached and attached under it.
      VmNode parentNode = destNode.addPath(FileUtil.getParentPath(dfs.getPath()), dfs, false);
      // Move the spool node under its parent node.
      if (dfs.getPath() != null)
      {
        spoolNode.detach();
        parentNode.addChildNode(spoolNode);
        spoolNode.setParent(parentNode);
        folderNode = parentNode;
      }
    }

    if (isVm)
    {
      if (isError)
      {
        folderNode.markFailed();
        job.logError(ProjectInfo.getResource().getMessage("VMWARE_BACKUP_SKIP", diskName));
        return false;
      }

      // VM and disk nodes on a non-backup pass stop here with false, so walkDisks neither builds
      // their file entries nor descends into them.
      if (isBackup == false) return false;
    }

    tmpPath = VMwareBackup.getSpoolPath(job, dfs);

    // The entries are either the ConfigFile itself or the entity's file entries.
    if(isRR)
    {
      subNodes = new ArrayList<ConfigFile>();
      subNodes.add((ConfigFile)dfs);
    }
    else
    {
      subNodes = dfs.getFileEntries();
    }

    if(subNodes != null)
    {
      for(ConfigFile subNodeTmp: subNodes)
      {
        subNode = subNodeTmp;
        // Stopping returns true without logging, leaving the remaining entries unadded.
        if (job.isStopState()) return true;

        try
        {
          // Only local files get a path under the spool directory. Every entry is selected and
          // added to the destination tree at its own path.
          if (subNode.isLocalFile())
          {
            subNode.buildPath(tmpPath, null, null);
          }

          subNode.setSelected(true);
          destNode.addPath(subNode.getPath(), subNode, true);
        }
        catch (Exception e)
        {
          // Any exception logs its class and abandons the remaining entries with false.
          job.logError(ProjectInfo.getResource().getMessage("VMWARE_SPOOLING_FAILED", e.getClass().toString()));
          return false;
        }
      }
    }

    return true;
  }

  private boolean walkDisks (VmNode rootNode, VmNode destNode, boolean isBackup)
  {
    VmNode[]             children;

    // Null nodes fail, and a node without children succeeds.
    if ((rootNode == null) || (destNode == null)) return false;

    if ((children = rootNode.getChildren()) == null || children.length == 0) return true;

    try
    {
      for (VmNode vmNode:children)
      {
        // A stop returns false, so backupDisk reports failure.
        if (job.isStopState()) return false;

        DeltaFileSet         dfs; // vm's delta file set, which is root of this file set
        ManagedEntityConfig    vm;  // vm (disk or VM file) of this file set

        dfs = vmNode.getData();
        // Only process "normal" file sets
        if (!dfs.getType().equals("normal")) continue;
        vm = dfs.getSource();

        if (null != vm)
        {
          // Applicability only gates the readiness check and preparation. A node that is not
          // applicable is still descended into unless it is failed or skipped.
          if(vmNode.isApplicable(job.backupSet))
          {
            // A node that is not ready is marked failed and logged, and its siblings are still
            // processed.
            if (vm.isReady() == false)
            {
              vmNode.markFailed();
              job.logError(ProjectInfo.getResource().getMessage("VMWARE_ACCESS_FAILED", vm.getName2()));
              continue;
            }

            if(prepareDisk(vmNode, destNode, isBackup) == false) continue;
          }

          // A false result from any child ends the whole walk with false.
          if(!vmNode.isFailed() && !vmNode.isSkipped())
            if(walkDisks(vmNode, destNode, isBackup) == false) return false;
        }
      }
      return true;
    }
    catch (Exception e)
    {
       // Any exception is printed and the walk returns false.
       e.printStackTrace();
    }
    return false;
  }

  /**
   * Adds a local file to the file set, deferring files that have a file system object target.
   *
   * @param factory
   * @param fileSet
   * @param lFile
   * @param found
   */
  private void handleLocalFile(LocalFileFactory factory,
                               DeltaFileSet        fileSet,
                               BackupFileLocal     lFile,
                               boolean             found)
  {
    BackupFileLocal oldfs;
    String      fsotPath;
    if((null == lFile) ||
       (null == fileSet))
    {
      return;
    }

    // VDDK backup files and paths unrelated to the backup set are dropped, and files with a
    // non-empty target path are deferred. Any other file is added to the set, along with a pending
    // file whose target path equals this file's canonical path.
    if (VMwareQuotaReporter.isVddkBackup(lFile))
    {
      // Ignore
    }
    else if (!job.backupSet.isRelated (lFile.getFullPath()))
    {
      // Ignore
    }
    else if (null != (fsotPath = lFile.getFileSystemObjectTargetCanonicalPath())
       && !("".equals(fsotPath)))
    {
      pendingFiles.add(lFile);
    }
    else
    {
      fileSet.addFile (lFile, false);
      if (null != (oldfs = removeLocalFile (lFile.getCanonicalPath())))
      {
        fileSet.addFile(oldfs, false);
      }
    }
  }

  /**
   * Match and sync local files of the change file to the node tree.
   *
   * @param factory
   * @param changeFile
   * @param dest
   * @param all
   */
  private void processVmFiles(LocalFileFactory factory,
                              BackupSetChangeFile2       changeFile,
                              VmNode              dest,
                              boolean             all)
  {
    // Needs a change file and a destination that has data.
    if ((null == changeFile) ||
        (null == dest)       ||
        null == dest.getData()) return;

    ClosableIterator     bkIt, lIt;
    BackupFileLocal      lFile         , bFile;
    VmNode[]             children;
    VmNode               rChild;
    DeltaFileSet         fileSet       , rSet  , tSet = null;
    ArrayList<BackupFileLocal> exceededFiles = new ArrayList<BackupFileLocal>();

    fileSet = dest.getData();
    // With all set to false, VM configuration sets are not descended into, which leaves VMs to the
    // per-VM pass.
    if(!all && fileSet.isVmConfig()) return;

    // Collect the files that are over quota.
    bkIt = changeFile.getFileIterator(fileSet.getPath());
    // This first pass gathers the VDDK backup files under this path. After the merge they are
    // added to the last VDDK disk set that was matched, or to this set.
    while (bkIt != null && bkIt.hasNext())
    {
      lFile = toLocalFile((BackupFile) bkIt.next());
      if (lFile != null && VMwareQuotaReporter.isVddkBackup(lFile)) exceededFiles.add(lFile);
    }
    closeIterator(bkIt);

    // A second iterator over the same path is merged step by step against the children by
    // directory path. The matching is only correct when both are in the same order.
    lIt = changeFile.getFileIterator(fileSet.getPath());
    lFile = null;
    children = dest.getChildren();

    for (int i = 0; children != null && i < children.length; i++)
    {
      if (job.isStopState()) { closeIterator(lIt); return; }

      rChild = children[i];
      rSet   = rChild.getData();

      // Children that the factory does not count as applicable are passed over without using up a
      // local file.
      if (!factory.isApplicable(rChild)) continue;

      // Skip the files that are over quota.
      while (true)
      {
        // lFile carries one look-ahead entry from one child to the next.
        if (lFile == null && lIt != null && lIt.hasNext()) lFile = toLocalFile((BackupFile) lIt.next());
        if (lFile == null || !VMwareQuotaReporter.isVddkBackup(lFile)) break;
        lFile = null;
      }

      // Children without a backup file are neither matched nor descended into.
      if((bFile = factory.getBackupFile(rChild, false)) != null)
      {
        BackupFileKey key;

        key = new BackupFileKey<>("Current", bFile);

        // A positive comparison means the local file comes first; zero means it belongs to this
        // child; negative means it belongs later. For example, with child "vm/b", a local file
        // "vm/a" goes to the parent, "vm/b" matches, and "vm/c" waits for a later child.
        if((lFile != null) && (0 <= (key.compareDirPath((BackupFileKey) (lFile.getKey())))))
        {
          if(0 < (key.compareDirPath((BackupFileKey) (lFile.getKey()))))
          {
            // The local file belongs before this child: add it to the parent and retry this child.
            rSet.setLastFile((BackupFileLocal)null, false);
            handleLocalFile(factory, fileSet, lFile, true);
            // Decrementing i makes the loop revisit the same child with the next local file.
            i--;
            lFile = null;
            continue;
          }

          // The matched file becomes the child's last file, and the child is marked done when that
          // file commits.
          rSet.setLastFile(lFile, false);
          if (commitLocalFile (lFile))
          {
            rSet.setDone();
          }

          // Remembers the most recently matched VDDK disk set as the target for the files gathered
          // in the first pass.
          if(rSet.isVddkDiskFile()) tSet = rSet;

          lFile = null;
        }
        else
        {
          // The child gets no last file, and the look-ahead file is kept for a later child.
          rSet.setLastFile((BackupFileLocal)null, false);
        }

        // Each child with a backup file is descended into, matched or not, and the recursion opens
        // its own iterators for the child's path.
        processVmFiles(factory, changeFile, rChild, all);
      }
    }

    // The files gathered in the first pass are attached only after all children have been handled.
    for (BackupFileLocal ef:exceededFiles)
    {
      if (tSet != null) tSet.addFile(ef, false);
      else fileSet.addFile(ef, false);
    }

    // The leftover look-ahead file, and then every remaining iterator entry, go to the parent
    // through handleLocalFile.
    if (lFile != null) handleLocalFile(factory, fileSet, lFile, true);

    // Add all remaining local files to the parent.
    while ((lIt != null) && lIt.hasNext())
    {
      if (null != (lFile = toLocalFile ((BackupFile) lIt.next()))) handleLocalFile(factory, fileSet, lFile, true);
    }
    closeIterator(lIt);
    return;
  }

  /**
   * Prepare the disks under the root node and read the local files of the change file.
   *
   * @param factory
   * @param changeFile
   * @param rootNode
   * @param dest
   * @param br
   * @return
   */
  private boolean backupDisk (LocalFileFactory factory,
                                     BackupSetChangeFile2       changeFile,
                                     VmNode              rootNode,
                                     VmNode              dest,
                                     boolean             br)
  {
    // The walk fails if walkDisks returns false or if an accessFail error set skipped during it.
    skipped = false;

    if((walkDisks(rootNode, dest, br) && (!skipped)) == false)
    {
      return false;
    }

    // In a backup pass the walk ran from a wrapper root, so file matching starts at the
    // destination's root child.
    if (br) dest = dest.getRootChild();

    // Without a change file no local files are read and the result is still true.
    if(changeFile != null)
    {
      String msg = ProjectInfo.getResource().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ProjectInfo.getResource().getMessage("BS_START_READ_LOCAL_FILES"));
      BackupLogEvent info = new BackupLogEvent();
      info.message = msg;
      info.source  = "";
      info.code    = -1;
      job.event.fireLogBackupEvent(info);
      job.event.fireLogInfoEvent(msg);
      // The completion message is logged in finally, so it appears even if matching throws.
      try
      {
        processVmFiles(factory, changeFile, dest, br);
      }
      finally
      {
        String startMsg = ProjectInfo.getResource().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ProjectInfo.getResource().getMessage("BS_START_READ_LOCAL_FILES"));
        String doneMsg  = ProjectInfo.getResource().getMessage("BS_GENERAL_MSG", startMsg, ProjectInfo.getResource().getMessage("BS_COMPLETE"));
        job.logMessage(doneMsg, false);
      }
    }

    return true;
  }

  private boolean walkDiskTree (VmNode rootNode) throws VddkException2
  {
    // Resetting skipped means only an accessFail raised during this walk makes it return false.
    // Failed prepares only mark their own nodes.
    skipped = false;
    walkDiskTree2 (rootNode);
    return !skipped;
  }

  private void walkDiskTree2 (VmNode rootNode)
  {
    VmNode[]         children;
    DeltaFileSet     fileSet;
    ConfigFile       info;
    ManagedEntityConfig subNode;

    if(rootNode == null) return;

    children = rootNode.getChildren();
    if ((null != children) && children.length > 0)
    {
      for (VmNode dVmNode: children)
      {
        if (job.isStopState()) return;

        // Only applicable nodes that are neither failed nor skipped are handled.
        if (dVmNode.isApplicable(job.backupSet))
        {
          if ((!dVmNode.isFailed()) && (!dVmNode.isSkipped()))
          {
            fileSet = dVmNode.getData();
            subNode = fileSet.getSource();

            // Local ConfigFile nodes are prepared, and other ConfigFile nodes are left alone.
            // Nodes with any other source are descended into.
            if (subNode instanceof ConfigFile)
            {
              info = (ConfigFile)subNode;
              if(info.isLocalFile())
              {
                job.logMessage(ProjectInfo.getResource().getMessage("VMWARE_SPOOLING_FILE", info.getName()), true);
                boolean is;
                // prepare runs under the jobControl lock, the same lock that guards the disk set
                // cache.
                synchronized (job.jobControl)
                {
                  is = info.prepare();
                }
                // A failed prepare logs an access error and marks only this node failed.
                if (is == false){
                  job.logError(ProjectInfo.getResource().getMessage("VMWARE_ACCESS_FAILED", info.getName()));
                  dVmNode.markFailed();
                }
              }
            }
            else
            {
              walkDiskTree2(dVmNode);
            }
          }
        }
      }
    }

    return;
  }

  /**
   * Application logging.
   *
   * @param node
   * @param errMsg
   * @param extraMsg
   */
  private void logVmError (VmNode node, String errMsg, String extraMsg)
  {
    Object vmName;

    vmName = node.getData().getTitle();
    errMsg = errMsg +
             " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE") +
              " = \"" + vmName + "\"";
    // The reason is added only when the extra text is non-null and non-empty.
    if ((extraMsg != null) &&
        (!"".equals(extraMsg)))
    {
      errMsg += " " + ProjectInfo.getResource().getMessage("REASON")+" = \"" + extraMsg + "\"";
    }
    job.logError(errMsg);
  }

  private BackupFileLocal removeLocalFile(String oriCanPath)
  {
    ArrayList<BackupFileLocal>    list;
    BackupFileLocal                    file, tmp;

    list = pendingFiles;
    file = null;

    // Takes out the first pending file whose target canonical path equals the given path, or
    // returns null when none does.
    for(BackupFileLocal lFile: list)
    {
      tmp = lFile;
      if(tmp.getFileSystemObjectTargetCanonicalPath().equals(oriCanPath))
      {
        file = tmp;
        break;
      }
    }

    if(file != null) list.remove(file);
    return file;
  }

  private void removeLocalFiles(DeltaFileSet fileSet, String oriCanPath)
  {
    BackupFileLocal               file;

    // With a path, at most one matching pending file is moved into the set. With null, every
    // pending file is flushed into the set and the list is emptied.
    if(null != oriCanPath)
    {
      if(null != (file = removeLocalFile(oriCanPath)))
      {
        fileSet.addFile(file, false);
      }
      return;
    }

    for(BackupFileLocal lFile: pendingFiles) fileSet.addFile(lFile, false);
    pendingFiles.clear();
  }

  private static void moveLocalFiles(DeltaFileSet from, DeltaFileSet to)
  {
    ArrayList<BackupFileLocal>   list;

    if ((from == null) || (to == null)) return;

    // Each file is added to the target. The source set is not emptied here.
    list = from.getFiles (false);

    for(BackupFileLocal lFile: list)
    {
      to.addFile(lFile, false);
    }
  }

  private UploadProvider createSpoolTask()
  {
    ObcRes res = ProjectInfo.getResource();
    BackupSet set = job.backupSet;
    BackupSetEvent event = job.event;
    // Each call builds a new factory rooted at the job's spool path, with no entity given.
    // runSpooling casts the result back to LocalFileFactory.
    return new LocalFileFactory(res,
                                set,
                                event,
                                getVmContext(),
                                VMwareBackup.getSpoolPath(job, null),
                                job.jobName);
  }

  /**
   * Wait until all processing is done.
   *
   * @param requester
   * @param auto
   */
   private void waitForBackup(RequestGenerator requester, boolean auto)
   {
    if(requester == null) return;

    try
    {
      // An initial 2 s sleep, then a 1 s sleep before each check, so the call takes at least 3 s.
      // Interrupts are ignored and only the stop state or completion ends the loop.
      Thread.sleep (2000);
    }
    catch (InterruptedException e)
    {
    }

    while (true)
    {
      // While an accessFail has set skipped during a per-VM backup, more requests are asked for
      // each round.
      if(auto && skipped) requester.requestMore();

      try
      {
        Thread.sleep (1000);
      }
      catch (InterruptedException e)
      {
      }

      if (job.isStopState() || requester.isComplete()) break;
    }
  }

  private boolean commitLocalFile(BackupFileLocal doc)
  {
    VmFileSet file;
    file = getFileHandler();
    // Without a file handler nothing commits, and the result is false.
    if(file != null) return file.commit(doc);
    return false;
  }

  private static BackupFileLocal toLocalFile (BackupFile file)
  {
    // Returns null for null, for full backup files with checksum -2, for checksum pair files, and
    // for incomplete files. Callers skip nulls.
    if((file == null) ||
       ((file.isFullBackupFile() == true) &&
        (file.getCheckSum() == -2)) ||
       file.isChecksumPairFile())
    {
      return null;
    }

    // Only completed files are used.
    return (file.isCompleted()? new BackupFileLocal(file) : null);
  }

  private static void closeIterator(ClosableIterator it)
  {
    if (it == null) return;
    try
    {
      // Errors while closing are ignored.
      it.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Backup a VM that is ready, unless it has to be skipped.
   *
   * @param factory
   * @param changeFile
   * @param node
   */
  private void backupVm(LocalFileFactory factory, BackupSetChangeFile2 changeFile, VmNode node)
  {
    DeltaFileSet fileSet;

    // Failed nodes, a stopping job, missing data and non-VM sets return without logging.
    if (node == null || node.isFailed()) return;
    if (job.isStopState() || (fileSet = node.getData()) == null || !fileSet.isVmConfig()) return;

    // A VM that is not ready is logged as skipped. The quota check and the spooling happen only
    // when there is a change file.
    if (!fileSet.getSource().isReady())
    {
      String msg = ProjectInfo.getResource().getMessage("SKIP_BACKUP_VM", LocalFileFactory.titleOf(node)) +
                   " " + ProjectInfo.getResource().getMessage("REASON") +
                   " = \"" + ProjectInfo.getResource().getMessage("VMWARE_VM_NOT_READY", LocalFileFactory.titleOf(node)) +
                   "\"";
      job.logError(msg);
    }
    else if (changeFile != null && fileSet.isQuotaExceeded(false))
    {
      String msg = ProjectInfo.getResource().getMessage("SKIP_BACKUP_VM", LocalFileFactory.titleOf(node)) +
                   " " + ProjectInfo.getResource().getMessage("REASON") +
                   " = \"" + ProjectInfo.getResource().getMessage("VM_QUOTA_EXCEEDED") +
                   "\"";
      job.logError(msg);
    }
    else if (!job.isStopState() && changeFile != null)
    {
      try
      {
        VmFileSet file;
        if ((file = getFileHandler()) != null)
        {
          // The current VM is cleared before spooling. backupVmFiles later sets it to the VM being
          // spooled.
          file.setCurrentVm(null);
        }
        spoolVmBackup(factory, changeFile, node);
        // A handler that asks for a retry after a successful spool is reported through
        // VmModifiedException, so it is logged as a modified VM.
        if (file != null && file.needsRetry())
        {
          throw new VmModifiedException(ProjectInfo.getResource().getMessage("VMWARE_REQUEST_GENERATOR_RETRY"));
        }
      }
      catch (Exception e)
      {
        String message;
        // The reason text is the VM-modified message or the exception's message. A null or empty
        // message leaves no reason part.
        if (e instanceof VmModifiedException) message = ProjectInfo.getResource().getMessage("VMWARE_VM_MODIFIED");
        else message = e.getMessage();

        if (message != null && !"".equals(message))
        {
          message = " " + ProjectInfo.getResource().getMessage("REASON") + " = \"" + message + "\"";
        }
        else message = "";

        String msg = ProjectInfo.getResource().getMessage("VMWARE_VM_BACKUP_ERROR") +
                     " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE") +
                     " = \"" + LocalFileFactory.titleOf(node) + "\"" + message;
        job.logError(msg);
        // Exceptions stop here, and runSpooling removes the VM from its queue after this call
        // whatever the outcome.
        e.printStackTrace();
      }
    }
  }

  /*---------------------------------------------------------
   * Constructor
   *--------------------------------------------------------*/
  VmBackupSpooler(VMwareBackup job)
  {
    this.job    = job;
    // pendingFiles starts empty and is filled by handleLocalFile during file matching.
    pendingFiles= new ArrayList<BackupFileLocal>();
    skipped     = false;
  }

  static final UploadProvider getSpoolTask(VmBackupSpooler spooler)
  {
    // Gives static callers access to the private factory builder.
    return spooler.createSpoolTask();
  }

  static final void runSpooling(VmBackupSpooler spooler)
  {
    LocalFileFactory spoolFactory;
    VmNode           rootNode;
    VmNode[]         vmNodes;
    boolean          done;

    try
    {
      // done becomes true only through the tree-wide backupDisk call. A null root leaves it false
      // and returns early.
      done = false;
      try
      {
        spoolFactory = (LocalFileFactory)spooler.createSpoolTask();
        spooler.job.logMessage(ProjectInfo.getResource().getMessage("VMWARE_SPOOLING_SERVER", spooler.job.vmSession.getHost()), true);
        String spoolPath = VMwareBackup.getSpoolPath(spooler.job, null);

        boolean keep;
        // With project info, the profile is reloaded and the factory is initialised with keep set
        // to true.
        if (null != spooler.job.backupSet.getProjectInfo())
        {
          spooler.job.backupSet.getProjectInfo().getProfile().reload();
          keep = true;
        }
        else keep = false;

        spoolFactory.init (spoolPath, keep);
        // Builds the tree of selected entities, which may be null.
        rootNode = spoolFactory.loadSelected(true);

        // Abort quickly without error message.
        if (spooler.job.isStopState()) return;

        // Start the request generator thread.
        if (spooler.job.fileBackup != null)
        {
          // The request generator thread is started only when there is a change file, and then 500
          // ms is allowed for it to start.
          spooler.job.workerThread = new Thread(spooler.job.requestGenerator,"RequestGenerator");
          spooler.job.workerThread.start();
          Thread.sleep(500);
        }

        try
        {
          if(null != rootNode)
          {
            // The non-backup pass walks the whole tree without preparing VM and disk nodes. Its
            // file matching stops at VM configuration sets.
            done = spooler.backupDisk(spoolFactory, spooler.job.fileBackup, rootNode, rootNode, false);
          }

          // An early return still runs both finally blocks: onFinished, the thread join and the
          // statistics report.
          if (!done) return;

          if (null != (vmNodes = rootNode.getVmNodes()))
          {
            for (VmNode dVmNode: vmNodes)
            {
              // A pending file whose target path equals a VM's path moves into that VM's set, and
              // every remaining pending file is then flushed into the root set.
              spooler.removeLocalFiles (dVmNode.getData(), dVmNode.getData().getPath());
            }
          }
          spooler.removeLocalFiles(rootNode.getData(), null);

          // Paths that the factory could not find are each logged as a skipped VM.
          for(String vmName: spoolFactory.getMissingPaths())
          {
            //No backup, skip this vm.
            spooler.job.logError(ProjectInfo.getResource().getMessage("VMWARE_BACKUP_SKIP", vmName));
          }

          // Prepares the local ConfigFile nodes across the tree, and the result is ignored.
          spooler.walkDiskTree(rootNode);
          // The tree-wide backup passes a null VM, so it does not reset skipped and waits without
          // requesting more.
          spooler.backupVmFiles         (spoolFactory, spooler.job.fileBackup, rootNode, null);

          if (null == vmNodes)
          {
            return;
          }

          // Separate the VMs backed up without and with VDDK.
          ArrayList<VmNode> nvmList = new ArrayList<VmNode>();
          ArrayList<VmNode> vvmList = new ArrayList<VmNode>();

          for (VmNode dVmNode: vmNodes)
          {
            // Failed VMs are left out, and the session is refreshed before each VM is classified.
            if (dVmNode.isFailed()) continue;
            spooler.getVmContext().refresh();
            BackupFileLocal vmxFile = dVmNode.getData().getLastFile(false);

            VddkVm   vddk = null;
            VmConfig vmNode;
            ManagedEntityConfig node = dVmNode.getVmNode().getData().getSource();
            // A VddkVm source also supplies its base VM as the non-VDDK fallback.
            if (node instanceof VddkVm)
            {
              vddk   = (VddkVm)node;
              vmNode = vddk.getBaseVm();
            }
            else
            {
              vmNode = (VmConfig)node;
            }

            boolean vddkFailed = false;
            boolean isVddk = spooler.getVmContext().isVddkEnabled();
            // VDDK use starts from whether the session has it enabled. It is dropped when the
            // source is not a VddkVm, or when an open error is recognised as a VDDK error. Other
            // open errors leave it on.
            if (null == vddk)
            {
              isVddk = false;
            }
            else if (isVddk)
            {
              try
              {
                vddk.open(false, false);
              } catch (Exception e)
              {
                spooler.getVmContext();
                if (VMHostVCenter.isVddkError(e.getMessage()))
                {
                  String errMsg;
                  errMsg = ProjectInfo.getResource().getMessage("VMWARE_VDDK_BACKUP_NOT_SUPPORT") +
                           " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE") +
                           " = \"" + dVmNode.getVmNode().getData().getTitle() + "\" ";
                  errMsg +=
                           ProjectInfo.getResource().getMessage("REASON") +
                           " = \"" + e.getMessage() + "\"";
                  spooler.job.logMessage(errMsg, true);
                  isVddk = false;
                  // vddkFailed stops the later "not supported" message from being logged a second
                  // time for this VM.
                  vddkFailed = true;
                }
              }
            }

            // A VM that has been backed up before keeps the mode of its VMX file.
            boolean useVddk = isVddk;
            if(vmxFile != null)
            {
              // The previous VMX file's type overrides the choice made above in either direction.
              // For example, a VM last backed up through VDDK stays on VDDK even after a
              // recognised open failure.
              useVddk = InventoryType.VddkVm.toString().equals(vmxFile.getExtType());
            }

            if (useVddk)
            {
              // The VM's source is replaced with the chosen variant before it is queued.
              dVmNode.getVmNode().getData().setSource(vddk);
              vvmList.add(dVmNode);
            }
            else
            {
              // A VDDK source that is not used, and that has not already been reported, is logged
              // as not supported.
              if ((null != vddk) && (!vddkFailed))
              {
                String errMsg = ProjectInfo.getResource().getMessage("VMWARE_VDDK_BACKUP_NOT_SUPPORT") +
                                " " + ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE") +
                                " = \"" + dVmNode.getVmNode().getData().getTitle() + "\"";
                spooler.job.logMessage(errMsg, true);
              }
              dVmNode.getVmNode().getData().setSource(vmNode);
              nvmList.add(dVmNode);
            }
          }

          // This may empty one list entirely, and it marks failed the VDDK VMs that cannot be
          // opened.
          spooler.skipUnsupportedVms(nvmList, vvmList);

          ArrayList<CacheEntry3> cacheMap = new ArrayList<CacheEntry3>();
          VmNode          vmNode2 = null;

          // Regular VMs first, then the VDDK ones.
          for (VmNode vm:nvmList)
          {
            vmNode2 = (VmNode)vm;
            if (vmNode2.isFailed()) continue;
            // Each queue entry pairs the node with its VM id. Failed nodes are not queued.
            cacheMap.add(new CacheEntry3(vmNode2, vmNode2.getVm().getVmId()));
          }

          for (VmNode vm:vvmList)
          {
            vmNode2 = (VmNode)vm;
            if (vmNode2.isFailed()) continue;
            cacheMap.add(new CacheEntry3(vmNode2, vmNode2.getVm().getVmId()));
          }

          // Back up the VMs once they are ready, retrying those that are not.
          while (cacheMap.size() > 0)
          {
            // A stop ends the queue loop at once, and the finally blocks still run.
            if (spooler.job.isStopState()) return;

            for (Iterator it = cacheMap.iterator(); it.hasNext();)
            {
              if (spooler.job.isStopState()) break;

              CacheEntry3 ce = (CacheEntry3)it.next();
              try
              {
                boolean isErr = false;
                // continue still runs the finally block, which releases the lock.
                if ((vmNode2 = (VmNode)ce.getValue()).isFailed()) continue;

                // An entry whose isIdle reports true is logged as not ready and removed.
                if (ce.isIdle())
                {
                  String msg = ProjectInfo.getResource().getMessage("SKIP_BACKUP_VM", LocalFileFactory.titleOf(vmNode2)) +
                               " " + ProjectInfo.getResource().getMessage("REASON") +
                               " = \"" + ProjectInfo.getResource().getMessage("VMWARE_VM_NOT_READY", LocalFileFactory.titleOf(vmNode2)) +
                               "\"";
                  spooler.job.logError(msg);
                  isErr = true;
                }
                else if (ce.isExpired())
                {
                  // An expired entry whose lock is acquired is backed up and then removed whatever
                  // the outcome. Otherwise its idle timer is started with LONG_TIMEOUT, its expiry
                  // is reset, and it stays queued.
                  if (spooler.job.acquireVmLock(((VmNode)ce.getValue()).getVm()))
                  {
                    spooler.backupVm(spoolFactory, spooler.job.fileBackup, vmNode2);
                    isErr = true;
                  }
                  else
                  {
                    // Set next backup retry.
                    ce.startIdleTimer(CacheEntry3.LONG_TIMEOUT);
                    ce.setExpiry(CacheEntry3.DEFAULT_TIMEOUT);
                    String msg = ProjectInfo.getResource().getMessage("VMWARE_VM_NOT_READY", LocalFileFactory.titleOf(vmNode2));
                    if (cacheMap.size() == 1)
                    {
                      Object retry;
                      // The retry delay is shown in seconds only when this is the last entry. For
                      // example, a DEFAULT_TIMEOUT of 30000 ms shows 30.
                      retry = new Long(CacheEntry3.DEFAULT_TIMEOUT / 1000);
                      msg += " " + ProjectInfo.getResource().getMessage("RETRY", retry);
                    }
                    spooler.job.logMessage(msg, true);
                  }
                }
                else if (cacheMap.size() == 1)
                {
                  (new SignalGate()).await(CacheEntry3.DEFAULT_TIMEOUT);
                }

                // Remove the entry once it has been handled.
                if (isErr) it.remove();
              }
              finally
              {
                // The lock is released after every entry, including entries whose lock was never
                // acquired.
                spooler.job.releaseVmLock(((VmNode)ce.getValue()).getVm(), null);
              }
            }
          }
        }
        catch(Exception ex)
        {
            // Printed and rethrown. The inner finally still calls onFinished.
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
          if (spooler.job.fileBackup != null)
          {
            spooler.job.fileBackup.onFinished();
          }
        }
        return;
      }
      finally
      {
        // Runs on every exit: it waits for the request generator thread, reports its statistics,
        // signals upload completion, then requests garbage collection and finalization.
        if(spooler.job.workerThread != null)
        {
          spooler.job.workerThread.join();
        }
        if(spooler.job.fileBackup != null)
        {
          ReportManager mgr = spooler.job.getRemoteResult();
          spooler.job.requestGenerator.reportStatistics(mgr);
          spooler.job.onUploadDone();
        }
        System.gc();
        System.runFinalization();
      }
    }
    catch (Throwable t)
    {
      // Any throwable, checked ones included, is rethrown unchanged without being declared.
      throw rethrow(t);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // Because of erasure the cast is not checked at run time, so the original throwable is thrown
    // as it is. The RuntimeException return type lets callers write throw rethrow(t).
    throw (T) thrown;
  }

}
