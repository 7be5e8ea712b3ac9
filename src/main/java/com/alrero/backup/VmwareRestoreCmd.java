package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.vmware.vddk.VddkConfig;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.ixdaria.afc.vmware.vddk.VddkFileEntry;
import com.ixdaria.afc.vmware.vddk.VddkOutputStream;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreOption;
import com.ixdaria.obc.core.rset.file.RestoreSettings;
import com.ixdaria.obc.core.rset.file.VirtualEntitySet;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoHost;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Restore command for VMware backup sets; it also receives the host's events, because it registers
 * itself as the host's event handler before the inventory is loaded. The answers the user gives to
 * "to all" prompts live in the fields here, so they stay in force for the whole life of one
 * instance.
 */
public final class VmwareRestoreCmd implements VmConstants, ErrorHandler2 {

  /**
   * Stores the overwrite option to the VM files.
   */
  private ConfirmOption vmFileOverwriteOption;

  /**
   * Stores the option to move an inventory object.
   */
  private ConfirmOption inventoryMoveOption;

  /**
   * Stores the overwrite option to an inventory object.
   */
  private ConfirmOption conflictOverwriteOption;

  /**
   * Stores the rename option of an inventory object.
   */
  private ConfirmOption conflictRenameOption;

  /**
   * Stores the overwrite option to the VM uuid.
   */
  private ConfirmOption conflictVmUuidOption;

  /**
   * Overwrite flag passed on when inventory objects are applied.
   */
  private boolean overwriteEnabled;

  /**
   * Controls whether the temporary working directory is removed after the
   * restore.
   */
  private boolean cleanupTemp;

  /**
   * Set when the user accepts a new UUID for a conflicting VM; passed on to the
   * file upload.
   */
  private boolean registerVm;

  /**
   * The path separator of the remote host.
   */
  private String separator;

  /**
   * The virtual disks queued for the VDDK restore.
   */
  private ArrayList<String> deltaDiskNames;

  /**
   * The parent restore context.
   */
  private final RestoreContext restoreContext;

  /** Returns the parent restore context of the command. */
  public static RestoreContext getParentCmd(VmwareRestoreCmd cmd) {
    return cmd.restoreContext;
  }

  /**
   * Creates a new instance.
   * 
   * @param context
   *          the parent restore context.
   */
  public VmwareRestoreCmd(RestoreContext context) {
    // Every confirmation option starts as UNKNOWN, so the first conflict of each kind always
    // prompts the user.
    super();
    restoreContext = context;
    vmFileOverwriteOption = ConfirmOption.UNKNOWN;
    inventoryMoveOption = ConfirmOption.UNKNOWN;
    conflictOverwriteOption = ConfirmOption.UNKNOWN;
    conflictRenameOption = ConfirmOption.UNKNOWN;
    conflictVmUuidOption = ConfirmOption.UNKNOWN;
    overwriteEnabled = true;
    cleanupTemp = true;
    registerVm = true;
    separator = "/";
    deltaDiskNames = new ArrayList<String>();
  }

  /**
   * Restores the files and inventory objects of the backup set.
   * 
   * @param tree
   *          the queue of files and directories to restore.
   * @throws RestoreException
   *           if the restore is interrupted.
   */
  public final void restore(DownloadFileSetTree tree) throws RestoreException {
    // Both flags are reset on every run because earlier code on this instance may have changed
    // them; temporary-directory cleanup in the finally block depends on cleanupTemp.
    overwriteEnabled = true;
    cleanupTemp = true;
    VirtualEntitySet location = restoreContext.getRestoreLocation();
    VMHostBase host = null;
    VMHostVCenter vCenter = null;
    SetDescriptor descriptor = restoreContext.getSetDescriptor();
    // The host is opened with the alternate configuration only for an alternate location. Only a
    // vCenter connection is accepted, and any other host type throws an unchecked exception before
    // the finally block below has been entered.
    if (!((host = restoreContext.openHost(location.isAlternate() ? VmUtil.applyAltConfig(descriptor) : descriptor)) instanceof VMHostVCenter)) {
      throw new RuntimeException("[CloudRestoreVMwareWsCmd.restoreFiles] VMHostVCenter is required for VMware.");
    }
    vCenter = (VMHostVCenter) host;
    // The handler is registered before loadInventory so that prompts and errors raised while
    // loading reach this object.
    vCenter.setHandler(this);

    try {
      // A failure to load the inventory is only logged and the restore carries on, so later steps
      // must cope with entities that were not found.
      vCenter.loadInventory();
    } catch (Exception e) {
      logStatus(e.getMessage());
    }

    try {
      // The remote separator is read before collectFiles and the path building, because every
      // later test for a path ending and every path that gets appended uses it.
      separator = vCenter.getPathSeparator();

      ArrayList<VmFileGroup> list = new ArrayList<VmFileGroup>();

      // collect the list of files to restore.
      collectFiles(vCenter, tree, list);
      // An alternate location restores only the virtual machines, placed into the chosen
      // datastore; the original location rebuilds the whole inventory tree.
      if (location.isAlternate()) {

        restoreWithDatastores(vCenter, list);

      } else {

        restoreGroups(vCenter, list);

      }

    } catch (Exception e) {
      // Any failure, interruption included, ends the restore silently here; the messages were
      // already logged by the methods that caught the errors first.
      return;
    } finally {
      // Cleanup and disconnect run on every path out of the try, whether it succeeded, failed or
      // returned early.
      if (cleanupTemp) {
        FileUtil.deleteDir(RestoreContext.getCleanupOptions(restoreContext).restoreSet.getTempWorkingDir().getAbsolutePath());
      }
      vCenter.disconnect();
    }
  }

  /**
   * Confirms with the user whether the file should be overwritten.
   */
  private ConfirmOption confirmOverwrite(String fileName) {
    RestoreOption copyOptions = RestoreContext.getOverwriteOptions(restoreContext);

    // The 2 passed here is the prompt style, and the same value is used for every yes/no-to-all
    // question in this class.
    return copyOptions.askConfirm(2, new String[]
    {
      copyOptions.resource.getMessage("VMWARE_CONFIRM_OVERWRITE", fileName)
    });
  }

  /**
   * Confirms with the user whether the object should be moved to a suggested
   * relative path in the inventory.
   */
  private boolean confirmInventoryMove(String vmDisplayName, String path) {
    // Once the user has answered with a "to all" option, that answer is reused and no prompt is
    // shown again.
    if (ConfirmOption.NO_TO_ALL == inventoryMoveOption || ConfirmOption.YES_TO_ALL == inventoryMoveOption) {
      // the earlier "to all" answer applies
    } else {
      RestoreOption inventoryOptions = RestoreContext.getInventoryOptions(restoreContext);
      inventoryMoveOption = inventoryOptions.askConfirm(2, new String[]
      {
        inventoryOptions.resource.getMessage("VMWARE_CONFIRM_RECONFIG", vmDisplayName)
      });
    }

    // Only YES and YES_TO_ALL allow the move; NO, NO_TO_ALL and UNKNOWN all refuse it.
    if (ConfirmOption.YES != inventoryMoveOption && ConfirmOption.YES_TO_ALL != inventoryMoveOption) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Logs a message reported by the host.
   * 
   * @param error
   *          the reported message.
   */
  public final void addError(OperationError error) {
    // A callback from the host for informational events. Only "vmNotReady" goes to the warning
    // log, unknown types go to the error log, and everything else is logged as a status or notice.
    RestoreOption errorOptions = RestoreContext.getErrorOptions(restoreContext);
    if (error != null) {
      String errorType = error.getType();
      String childName = VMHostVCenter.decodeUrl(error.getObjectName());
      String parentName = VMHostVCenter.decodeUrl(error.getParentName());
      String vmName = VMHostVCenter.decodeUrl(error.getNewName());
      if ("rename".equals(errorType)) {
        logStatus(errorOptions.resource.getMessage("VMWARE_RENAME", childName, parentName, vmName));
      } else if ("create".equals(errorType)) {
        logStatus(errorOptions.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", errorOptions.resource.getMessage("VMWARE_CREATE", childName)));
      } else if ("accessFail".equals(errorType)) {
        errorOptions.statusListener.logInfo(errorOptions.resource.getMessage("VMWARE_ACCESS_FAILED", childName));
      } else if ("vmNotReady".equals(errorType)) {
        String details = errorOptions.resource.getMessage("VMWARE_VM_NOT_READY", childName);
        String names[] = error.getReasons();
        // The reasons are joined with spaces inside one quoted value. For example, the reasons
        // {"a","b"} give: REASON = "a b".
        if (names != null) {
          for (int i = 0; i < names.length; i++) {
            if (i == 0) {
              details += " " + errorOptions.resource.getMessage("REASON") + " = \"" + names[i];
            } else {
              details += " " + names[i];
            }
          }
          details += "\"";
        }
        logWarning(details);
      } else {
        logError(errorOptions.resource.getMessage("UNCLASSIFIED_MSG") + ": " + VMHostVCenter.decodeUrl(error.toString()));
      }
    }
  }

  /**
   * Logs an error reported by the host.
   * 
   * @param error
   *          the reported error.
   */
  public final void removeError(OperationError error) {
    // A callback from the host for failures. A failed login is logged only as a status, a missing
    // host as an error, an "instanceFault" as an error, and every other failure only as a notice.
    RestoreOption options = RestoreContext.getFailureOptions(restoreContext);
    if (error != null) {
      Exception ex = error.getException();
      String objName = VMHostVCenter.decodeUrl(error.getObjectName());
      if (ex instanceof InvalidLogin) {
        // login failed
        logStatus(options.resource.getMessage("VMWARE_LOGIN_FAILED", objName));
      } else if (ex instanceof NoHost) {
        logError(options.resource.getMessage("VMWARE_RESTORE_NOHOST", objName));
      } else {
        String details = options.resource.getMessage("UNCLASSIFIED_MSG") + ": " + VMHostVCenter.decodeUrl(error.toString());
        String errorType = error.getType();
        if ("instanceFault".equals(errorType)) {
          logError(details);
        } else {
          options.statusListener.logInfo(details);
        }
      }
    }
  }

  /**
   * Asks the user how to handle a choice or a duplicated object.
   * 
   * @param error
   *          the reported prompt.
   * 
   * @return the chosen action, or null.
   */
  public final String formatError(OperationError error) {
    // Returns the action string for the host: a choice prompt returns the selected action, and a
    // duplicate returns "overwrite", "rename" or "skip". It returns null when the prompt is absent
    // or cancelled, or when the answer cannot be mapped to an action.
    if (error == null) {
      return null;
    }

    RestoreOption localOptions = RestoreContext.getDuplicateOptions(restoreContext);
    String parentName = VMHostVCenter.decodeUrl(error.getParentName()), childName = VMHostVCenter.decodeUrl(error.getObjectName());
    String errorType = error.getType();

    if ("choice".equals(errorType)) {
      if (RestoreContext.getChoicePrompt(restoreContext) != null) {
        // A yes/no choice uses prompt style 2 and any other choice uses style 3.
        RestoreContext.getChoicePrompt(restoreContext).show(error.isYesNo() ? 2 : 3, VmUtil.buildMessage(parentName, childName, error.getChoiceDetail()), error.getChoices(), error.getDefaultChoice());

        if (RestoreContext.getChoicePrompt(restoreContext).getSelection() != null) {
          return RestoreContext.getChoicePrompt(restoreContext).getSelection().getValue();
        }
      }
    } else if ("duplicated".equals(errorType)) {
      String suggestedName = VMHostVCenter.decodeUrl(error.getNewName());
      // Only renamable objects are offered a rename; any other object is skipped when overwriting
      // is refused.
      boolean isFile = error.isRenamable();

      if (ConfirmOption.NO_TO_ALL == conflictOverwriteOption || ConfirmOption.YES_TO_ALL == conflictOverwriteOption) {
        // the earlier "to all" answer applies
      } else {
        conflictOverwriteOption = confirmOverwrite(childName);
      }

      if (ConfirmOption.YES == conflictOverwriteOption || ConfirmOption.YES_TO_ALL == conflictOverwriteOption) {
        return "overwrite";
      } else if (ConfirmOption.NO == conflictOverwriteOption || ConfirmOption.NO_TO_ALL == conflictOverwriteOption) {
        if (!isFile) {
          logStatus(localOptions.resource.getMessage("VMWARE_RESTORE_SKIP", childName));
          return "skip";
        }
        // The rename question is asked only after overwriting has been refused, and a "to all"
        // answer to it is remembered separately from the overwrite answer.
        if (ConfirmOption.NO_TO_ALL != conflictRenameOption && ConfirmOption.YES_TO_ALL != conflictRenameOption) {
          RestoreOption renameOptions = RestoreContext.getRenameOptions(restoreContext);
          conflictRenameOption =
            renameOptions.askConfirm(2, new String[]
            {
              renameOptions.resource.getMessage("VMWARE_CONFIRM_RENAME", childName, suggestedName)
            });
        }

        if (ConfirmOption.YES == conflictRenameOption || ConfirmOption.YES_TO_ALL == conflictRenameOption) {
          return "rename";
        } else if (ConfirmOption.NO == conflictOverwriteOption || ConfirmOption.NO_TO_ALL == conflictOverwriteOption) {
          logStatus(localOptions.resource.getMessage("VMWARE_RESTORE_SKIP", childName));
          return "skip";
        }
      }
      // This is reached only when the overwrite answer is neither yes nor no, such as UNKNOWN
      // after a cancelled prompt; the status log is failed and null is returned.
      RestoreContext.getStatusOptions(restoreContext).statusListener.error(null);

    }

    return null;
  }

  /**
   * Adds a progress entry to the restore log.
   * 
   * @param record
   *          the logged item.
   * @param fail
   *          the entry's size value.
   */
  public final void setProgress(String record, int fail) {
    RestoreOption progressOptions = RestoreContext.getProgressOptions(restoreContext);
    // The size argument is passed through unchanged to the restore log entry.
    logEntry(progressOptions.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", progressOptions.resource.getMessage("RESTORE_MGR_DOWNLOADING_STATUS")), record, fail);
  }

  /**
   * Translates the product-specific error message to a user-friendly string.
   * 
   * @param message
   *          the error message to translate.
   * 
   * @return the translated message.
   */
  public final String translate(String message) {
    // The host calls this to turn its messages into localized text.
    return VmUtil.translateMessage(RestoreContext.getTranslateOptions(restoreContext).resource, message);
  }

  /**
   * Checks whether the restore session has been stopped.
   */
  public final boolean hasErrors() {
    // The host polls this to stop its work. All the loops in this class also check it, so that an
    // interrupted session stops at the next item.
    return RestoreContext.getErrorState(restoreContext).isStopRequested();
  }

  /**
   * Adds a message to the error log.
   */
  private void logError(String message) {
    RestoreContext.getErrorLogOptions(restoreContext).statusListener.error(message);
  }

  /**
   * Adds a message to the warning log.
   */
  private void logWarning(String message) {
    RestoreContext.getWarningOptions(restoreContext).statusListener.logWarning(message);
  }

  /**
   * Adds a message with an optional reason to the warning log.
   */
  private void logWarningWithReason(String message, String reason) {
    if (reason != null && reason.length() > 0) {
      message += " " + RestoreContext.getErrorTextOptions(restoreContext).resource.getMessage("ERROR") + " = \"" + reason + "\"";
    }
    logWarning(message);
  }

  /**
   * Adds a message to the status log.
   */
  private void logStatus(String message) {
    RestoreContext.getLogOptions(restoreContext).statusListener.info(message);
    // Every status message is also written to the restore log as an entry with an empty type and a
    // size of -1.
    logEntry(message, "", -1);
  }

  /**
   * Adds an entry to the restore log.
   * 
   * @param name
   *          the message of the entry.
   * @param type
   *          the logged item.
   * @param size
   *          the entry's size value.
   */
  private void logEntry(String name, String type, int size) {
    RestoreContext.getEntryOptions(restoreContext).statusListener.updateProgress(name, type, size);
  }

  /**
   * Groups the queued files to restore by the directories that own them.
   * 
   * @param host
   *          the virtual host.
   * @param tree
   *          the queue of items to restore.
   * @param list
   *          receives the file groups.
   */
  private void collectFiles(VMHostVCenter host, DownloadFileSetTree tree, ArrayList<VmFileGroup> list) throws RestoreException {
    // Consumes the download queue while it is still being filled. A file is attached to the group
    // of the most recent directory delivered, so the queue must deliver each directory before its
    // files.
    RestoreOption vmListOptions = RestoreContext.getVmListOptions(restoreContext);

    VmFileGroup currentEntry = null;
    // The loop keeps going while the producer is still running, items remain queued, or tasks are
    // active; stopping on an empty queue alone would lose files that arrive later.
    while (!tree.isFinished() || !tree.isEmpty() || vmListOptions.taskQueue.getActiveCount() > 0) {
      if (hasErrors()) {
        // interrupted
        throw new RestoreException(vmListOptions.resource.getMessage("USER_INTERRUPTED"));
      }
      // wait for more file sets
      if (tree.isEmpty()) {
        // Polls every 500 ms while the queue is empty and waiting for more sets.
        new SignalGate().sleep(500);
      } else {
        DownloadFileSet set = tree.removeFirst();

        // debug
        if (RestoreSettings.debug)
          System.out.println("[RestoreFilesCmd.restoreFiles]" + set.getCanonicalPath());

        boolean isNew = true;

        // skip this directory if it has already been added
        if (set.isDirectory()) {
          for (VmFileGroup group : list) {
            if (set.getCanonicalPath().equals(group.getPath())) {
              // A directory whose canonical path already has a group is not added a second time.
              // In that case currentEntry points at that existing group, so the files that
              // follow are attached there.
              isNew = false;
              currentEntry = group;
              break;
            }
          }
          String permission;
          // A directory without a permission, whether null or empty, produces no group.
          if (isNew && (permission = VmUtil.getPermission(set)) != null && permission.length() != 0) {
            currentEntry = new VmFileGroup(this, permission, set.getCanonicalPath());
            currentEntry.setExpanded(true);
            list.add(currentEntry);
          }
        } else {
          String permission = VmUtil.getPermission(set);
          if (set.isFile() && permission != null && permission.length() != 0) {
            // A file that arrives before any accepted directory cannot be placed anywhere, so it
            // is logged as a warning and dropped.
            if (currentEntry != null) {
              currentEntry.setExpanded(true);
              currentEntry.addEntry(new VmFileEntry(this, set, permission, host));
            } else {
              // a file without an owning directory
              String errorDetails = vmListOptions.resource.getMessage("VMWARE_FILE_WITHOUT_OWNER");
              logWarningWithReason(vmListOptions.resource.getMessage("VMWARE_RESTORE_ERROR", set.getCanonicalPath()), errorDetails);
            }
          }
        }
      }
    }
  }

  /**
   * Restores the collected file groups as a tree of inventory nodes.
   * 
   * @param host
   *          the virtual host.
   * @param list
   *          the collected file groups.
   */
  private void restoreGroups(VMHostVCenter host, ArrayList<VmFileGroup> list) {

    // The root node builds the inventory tree from the groups. The root itself is not restored;
    // only its children and the nodes below them are.
    RestoreNode root = new RestoreNode(this);
    root.setGroups(list);

    try {

      // start from the root's children
      RestoreNode[] nodes = root.getChildren();

      if (nodes == null)
        return;

      for (RestoreNode node : nodes) {
        restoreNode(host, node);
      }

    } catch (Throwable e) {
      // Any failure, interruption included, ends the tree restore at this point without
      // rethrowing; restoreFiles then continues on to cleanup.
      e.printStackTrace();
    }

  }

  /**
   * Renames a virtual inventory object and logs the change.
   * 
   * @param host
   *          the virtual host.
   * @param config
   *          the object configuration.
   * @param name
   *          the new name of the object.
   */
  private void renameObject(VMHostVCenter host, ManagedEntityConfig config, String name) {
    // The old name is read before the rename so that the log can show both names.
    String oldName = config.getName2();

    host.renameNode(config, name);

    // log rename
    logStatus(RestoreContext.getRenameLogOptions(restoreContext).resource.getMessage("VMWARE_RENAME", config.getEntityId(), VMHostVCenter.decodeUrl(oldName), VMHostVCenter.decodeUrl(name)));
  }

  /**
   * Waits until all threads are idle.
   * 
   * @return true if all threads are done, false if the restore was stopped.
   */
  private boolean waitForTasks() {
    RestoreOption emptyOptions = RestoreContext.getEmptyOptions(restoreContext);
    // Polls every 500 ms until no tasks are active. It returns false as soon as the session is
    // interrupted, without waiting for the running tasks to finish.
    while (emptyOptions.taskQueue.getActiveCount() > 0) {
      if (hasErrors()) {
        return false;
      }
      new SignalGate().sleep(500);
    }

    return true;
  }

  /**
   * Downloads a file of the backup set to a local directory.
   * 
   * @param output
   *          the local directory.
   * @param name
   *          the file name to use, or null for the original name.
   * @param input
   *          the file to download.
   * 
   * @return the downloaded file, or null on failure.
   */
  private File downloadFile(String output, String name, DownloadFileSet input) {
    try {
      RestoreOption options = RestoreContext.getFileOptions(restoreContext);
      // The file is first extracted to the restore path and then moved into the target directory
      // under the name that was asked for.
      File file = RestoreFileSet.resolveFile(input.getCanonicalPath(), options.restoreSet.getTempWorkingDir().getAbsolutePath(), restoreContext.getRestoreLocation().getRestorePath());
      String filename = name != null ? name : file.getName();

      // The empty child name makes dir the output directory itself.
      File dir = new File(output, "");
      File fileEntry = new File(dir, filename);

      FileUtil.makeDirectory(dir);
      FileUtil.moveFile(file, fileEntry);

      String path = dir.getAbsolutePath();
      RestoreFileSet s3 = restoreContext.createRestoreFileSet(input, fileEntry, path, null, null);
      // A restore file set is started for the moved file, and the method blocks until every task
      // is idle, because callers read or upload the file right after this returns.
      s3.restore();
      // wait until the file download is complete, as it is needed for uploading.

      if (!waitForTasks()) {
        return null;
      }

      return fileEntry;
    } catch (Exception e) {
      // Every failure returns null; callers treat null as a failed download.
      return null;
    }
  }

  /**
   * Confirms with the user whether a VM file should be overwritten.
   * 
   * @param host
   *          the VMHost to check.
   * @param path
   *          the file path to check.
   * @param name
   *          the name shown to the user.
   * 
   * @return true if the file can be created.
   */
  private boolean confirmVmFileOverwrite(VMHostVCenter host, String path, String name) {
    boolean overwrite = false;
    // check if the file exists
    try {
      // If the existence check fails, the file is treated as absent, so the upload goes ahead
      // without asking.
      overwrite = host.fileExists(path);
    } catch (Exception e) {
    }

    // confirm
    if (overwrite) {
      if (ConfirmOption.NO_TO_ALL == vmFileOverwriteOption || ConfirmOption.YES_TO_ALL == vmFileOverwriteOption) {
        // the earlier "to all" answer applies
      } else {
        vmFileOverwriteOption = confirmOverwrite(name);
      }

      // A refusal returns false and the caller skips the file. UNKNOWN, for example after a
      // cancelled prompt, is treated as a fatal state and throws.
      if (ConfirmOption.NO == vmFileOverwriteOption || ConfirmOption.NO_TO_ALL == vmFileOverwriteOption) {
        return false;
      } else if (ConfirmOption.UNKNOWN == vmFileOverwriteOption) {
        throw new RuntimeException("[CloudRestoreVMwareWsCmd.getVmFileOverwriteUserOption] User option cannot be unknown.");
      }
    }

    return true;
  }

  /**
   * Uploads the files of a virtual machine to the virtual host.
   * 
   * @param host
   *          the host to upload files to.
   * @param restoreEntries
   *          the list of files to upload.
   * @param vmConfig
   *          the virtual machine being uploaded.
   * @param autoRegister
   *          passed on as the configuration filter flag.
   * @param autoRename
   *          true to replace the source paths by the destination paths.
   * @param sourcePaths
   *          the list of original path names (may be null).
   * @param destinationPaths
   *          the list of destination path names (may be null).
   * 
   * @return true if no errors occurred.
   */

  private boolean uploadFiles(VMHostVCenter host, ArrayList<VmFileEntry> restoreEntries, VmConfig vmConfig, boolean autoRegister, boolean autoRename, ArrayList<String> sourcePaths, ArrayList<String> destinationPaths, boolean preserve)
    throws Exception {
    // Walks the entries in order. Backup-file content is ignored, VDDK disks are only queued for
    // restoreVddkDisks, and all other content is copied to the host.
    RestoreOption emptyOptions = RestoreContext.getUploadOptions(restoreContext);
    if (restoreEntries != null) {
      for (VmFileEntry restoreFileEntry : restoreEntries) {
        if (hasErrors()) {
          throw new RestoreException(emptyOptions.resource.getMessage("USER_INTERRUPTED"));
        }

        // Entries whose content is a BackupFile2 are skipped entirely in this loop.
        if (!(restoreFileEntry.getContent() instanceof BackupFile2)) {
          if (restoreFileEntry.getContent() instanceof VddkDiskFile) {
            RestoreOption vddkRestoreOptions = RestoreContext.getVddkOptions(restoreContext);
            VddkDiskFile dFile = (VddkDiskFile) restoreFileEntry.getContent();

            String guestName = host.toDatastorePath(FileUtil.getParentPath(vmConfig.getVmxPath()));
            String destPath = host.getEncodedPath(guestName);
            // ensure separator char exists at the end of path
            if (!destPath.endsWith(separator)) {
              // The trailing separator is needed because relocate treats destPath as a directory
              // prefix.
              destPath += separator;
            }

            if (autoRename) {
              dFile.collectPaths(destPath, sourcePaths, destinationPaths);
            }

            // The download flag is always true here, so only hasTarget decides whether the
            // overwrite prompt appears.
            boolean download = true;
            if (download && dFile.isReady2()) {
              String displayName = vddkRestoreOptions.resource.getMessage("VMWARE_VDDK_VDISK") + " - " + dFile.getVddkPath();

              // get the confirmation to overwrite.
              if (!confirmVmFileOverwrite(host, dFile.getVddkPath(), displayName)) {
                logStatus(vddkRestoreOptions.resource.getMessage("VMWARE_RESTORE_SKIP", displayName));
                continue;
              }
            }
            // the disk is restored later through VDDK
            deltaDiskNames.add(dFile.getVddkPath());
            dFile.setCredentials(vmConfig.getVmLink());

            continue;

          }

          boolean fileRestored =
            copyFile(host, restoreFileEntry.getDestinationPath(), restoreFileEntry.getDirectory(), restoreFileEntry.getFileName(), restoreFileEntry.getSource(), vmConfig, autoRegister, autoRename, sourcePaths, destinationPaths, !vmConfig
            .isDiskBacked());

          // An interruption is reported as a RestoreException, and any other copy failure as a
          // plain Exception carrying the upload-failed message.
          if (!fileRestored) {

            if (hasErrors()) {
              throw new RestoreException(emptyOptions.resource.getMessage("USER_INTERRUPTED"));
            }
            throw new Exception(emptyOptions.resource.getMessage("VMWARE_UPLOAD_FILE_FAILED"));
          }
          try {
            // Streams are released after each file without forcing, and then all of them are
            // released once the loop ends.
            host.waitUploads(false);
          } catch (InterruptedException e) {
            throw new RestoreException(emptyOptions.resource.getMessage("USER_INTERRUPTED"));
          }
        }
      }

      // release all remaining streams
      try {
        host.waitUploads(true);
      } catch (InterruptedException e) {
        throw new RestoreException(emptyOptions.resource.getMessage("USER_INTERRUPTED"));
      }
    }
    // This is always true when the method returns normally; every failure is thrown instead.
    return true;
  }

  /**
   * Copies the given file to the virtual host.
   * 
   * @param host
   *          the host to upload to.
   * @param target
   *          the target directory on the virtual host.
   * @param path
   *          the local directory for a temporary copy.
   * @param name
   *          the name of the file to upload.
   * @param source
   *          the file of the backup set.
   * @param vmConfig
   *          the virtual machine that owns the file.
   * @param isVmx
   *          true to filter a VM configuration file.
   * @param autoRename
   *          true to replace the source paths by the destination paths.
   * @param sourcePaths
   *          the list of original path names (may be null).
   * @param destinationPaths
   *          the list of destination path names (may be null).
   * @param preserve
   *          true to ask before an existing file is overwritten.
   * 
   * @return true if the copy was successful or skipped.
   */
  private boolean copyFile(VMHostVCenter host, String target, String path, String name, DownloadFileSet source, VmConfig vmConfig, boolean isVmx, boolean autoRename, ArrayList<String> sourcePaths, ArrayList<String> destinationPaths, boolean preserve) {
    boolean success = true;
    RestoreOption options = RestoreContext.getCopyOptions(restoreContext);
    boolean isText = vmConfig.isVmFile(name);

    // Only a file that VmConfig recognises as a configuration file is ever filtered as one,
    // whatever the caller passed in.
    if (!VmConfig.isVmx(name)) {
      isVmx = false;
    }
    // Renaming needs two non-empty lists of equal length, used as matching pairs; otherwise it is
    // turned off.
    if (sourcePaths == null || destinationPaths == null || sourcePaths.size() != destinationPaths.size() || sourcePaths.size() == 0) {
      // no paths
      autoRename = false;
    }
    // A configuration file is always overwritten without a prompt.
    if (isVmx) {
      preserve = false;
    }

    try {
      String vmPath = target;

      String separator = FileUtil.getSeparatorString(vmPath);
      // A single trailing separator is removed before the directory is created, and put back
      // afterwards to build the remote file path.
      if (vmPath.endsWith(separator)) {
        vmPath = vmPath.substring(0, vmPath.length() - 1);
      }
      host.mkdirs(vmPath);

      String restoreFileName;
      if (name != null) {
        restoreFileName = name;
      } else {
        File sourceFile = new File(source.getCanonicalPath());
        restoreFileName = sourceFile.getName();
      }
      File fileEntry = restoreContext.resolveTarget(FileUtil.toDatastorePath(vmPath), restoreFileName);

      if (!vmPath.endsWith(separator)) {
        vmPath += separator;
      }

      String remoteFile = vmPath + restoreFileName;
      // confirm the VM file overwrite
      if (preserve && !confirmVmFileOverwrite(host, remoteFile, restoreFileName)) {
        // A file the user declines to overwrite counts as success, so the caller goes on to the
        // next file.
        return true;
      }
      // A file is streamed straight to the host when it is not text, or when it needs no
      // filtering, no renaming and no direct upload. Otherwise it is downloaded, filtered into a
      // ".bak" copy, and that copy is uploaded.
      if (!isText || !isVmx && !autoRename && !vmConfig.isDiskBacked()) {
        // restore the file directly to the host
        Date fileTimestamp = source.getLastModified();

        RestoreFileSet s3 = restoreContext.createRestoreFileSet(source, fileEntry, remoteFile, fileTimestamp.getTime(), host);
        s3.restore();

        // The result depends only on whether the tasks finished before an interruption.
        success = waitForTasks();
      } else {
        // download, filter and upload the configuration file
        File fileToUpload = downloadFile(path, restoreFileName, source);

        if (fileToUpload == null) {
          success = false;
        } else {
          String inputPath = fileToUpload.getAbsolutePath();
          String outputPath = inputPath + ".bak";

          // filter the fields
          vmConfig.filterFile(inputPath, outputPath, isVmx, autoRename, sourcePaths, destinationPaths);

          // send the configuration data to the target object.
          InputStream input = new FileInputStream(outputPath);
          // The length of the filtered copy is passed because filtering can change the size of the
          // file.
          OutputStream output = host.openOutputStream(remoteFile, new File(outputPath).length());

          try {
            // transfer bytes from in to out
            int byteRead;
            byte[] buf = new byte[1024 * 4];
            // The copy uses a 4 KiB buffer.
            while ((byteRead = input.read(buf)) > 0) {
              output.write(buf, 0, byteRead);
            }
          } catch (Exception e) {
            success = false;
          } finally {
            // If output.close throws, input.close is skipped.
            try {
              if (output != null)
                output.close();
              input.close();
            } catch (IOException e) {
              success = false;
            }
          }
        }
      }
    } catch (Exception e) {
      // Every failure in the copy is logged as an access failure and reported as false instead of
      // being thrown.
      logWarning(options.resource.getMessage("VMWARE_ACCESS_FAILED", VMHostVCenter.decodeUrl(name)));
      success = false;
    }
    return success;
  }

  /**
   * Applies the saved profile configurations to the host group.
   * 
   * @param hostGroup
   *          the group to configure.
   * @param entries
   *          the configuration files.
   * @return false if there is no group, otherwise true.
   */
  private boolean applyConfigs(HostProfileGroup hostGroup, ArrayList<VmFileEntry> entries) throws RestoreException {
    // A missing group returns false, and an empty list of entries returns true.
    if (hostGroup == null) {
      return false;
    } else if (entries == null || entries.size() == 0) {
      return true;
    } else {
      // read the configs from the archives.
      RestoreOption configOptions = RestoreContext.getConfigOptions(restoreContext);
      for (VmFileEntry entry : entries) {
        if (hasErrors()) {
          throw new RestoreException(configOptions.resource.getMessage("USER_INTERRUPTED"));
        }

        try {

          // download each file
          String fileName = entry.getFileName();
          File targetFile = downloadFile(entry.getDirectory(), fileName, entry.getSource());
          if (targetFile != null) {
            String conf = "";
            String line;

            FileInputStream fstream = new FileInputStream(targetFile.getCanonicalPath());
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            // Read File Line By Line
            while ((line = br.readLine()) != null) {
              // Lines are joined with their line breaks removed. An empty file sets no profile
              // configuration.
              conf += line;
            }
            // Close the input stream
            in.close();

            if (conf.length() > 0) {
              hostGroup.setProfileConfig(fileName, conf);
            }
          }

        } catch (Exception e) {
          // files that cannot be read are skipped
        }
      }

    }

    return true;
  }

  /**
   * Restores a virtual machine to its original location, resolving a conflict
   * with an existing VM first.
   * 
   * @param host
   *          the hosting object.
   * @param vmConfig
   *          the virtual machine configuration.
   * @param restoreFiles
   *          the list of VM files to restore.
   * 
   * @return true if the VM files were restored.
   */
  private boolean restoreVm(VMHostVCenter host, VmConfig vmConfig, ArrayList<VmFileEntry> restoreFiles) throws Exception {
    if (vmConfig == null) {
      return false;
    }

    RestoreOption vmOptions = RestoreContext.getVmOptions(restoreContext);

    // After the try block, delete holds -1 when there is nothing to replace.
    VirtualMachine vm = null;
    // 0: the VM exists, 1: a conflicting object exists, 2: the VM files exist
    int delete = -1;
    try {
      ManagedEntity duplicate = vmConfig.getEntity2();
      if (null != duplicate) {
        vm = (VirtualMachine) duplicate;
        if (host.checkPendingQuestion(vm, vmConfig.getEntityId(), vmConfig.getName2())) {
          // A VM held by a question that nobody answers is never replaced, and false is returned.
          return false;
        }
        delete = 0;
      } else if (vmConfig.hasEntity()) {
        delete = 1;
      } else if (host.fileExists(vmConfig.getVmxPath())) {
        delete = 2;
      }
    } catch (Exception e) {
    }

    String vmDisplayName = vmConfig.getEntityId();
    String vmName = VMHostVCenter.decodeUrl(vmConfig.getName2());

    if (delete >= 0) {
      // The replace answer is stored in the shared options instead of on this object, so a "to
      // all" answer can carry across commands that share those options.
      if (ConfirmOption.NO_TO_ALL == vmOptions.vmReplaceOption || ConfirmOption.YES_TO_ALL == vmOptions.vmReplaceOption) {
        // the earlier "to all" answer applies
      } else {
        vmOptions.vmReplaceOption = RestoreContext.askReplaceOption(restoreContext, vmDisplayName);
      }

      if (ConfirmOption.NO == vmOptions.vmReplaceOption || ConfirmOption.NO_TO_ALL == vmOptions.vmReplaceOption) {
        logEntry(vmOptions.generalMessage, vmDisplayName, -1);
        // When replacing is refused, a conflict with another object stops the VM. An existing VM
        // that is not at its original location, or that no longer matches, may still be moved if
        // the user agrees.
        if (delete == 1) {
          return false;
        }

        if (!(vmConfig.existsOnServer() && (vm == null || vmConfig.matchesEntity(vm)))) {
          return confirmInventoryMove(vmDisplayName, vmName);
        } else {
          return false;
        }
      } else if (ConfirmOption.UNKNOWN == vmOptions.vmReplaceOption) {
        throw new RuntimeException("[CloudRestoreVMwareWsCmd.restoreVmFiles] User option cannot be unknown.");
      }
    }

    // verify the VM's UUID.
    if (!confirmVmUuid(vmConfig)) {
      return false;
    }

    if (delete >= 0) {

      if (delete == 1 && !vmConfig.removeConflicts()) {
        logWarningWithReason(vmOptions.resource.getMessage("VMWARE_RESTORE_ERROR", vmConfig.getEntityId()), "removeConflictFail");

        return false;
      }

      // The power-off must come before unregistering. If the shutdown fails, the VM is skipped and
      // nothing is removed.
      if (vm != null) {
        if (VMHostVCenter.isPoweredOn(vm)) {
          try {
            String message = vmOptions.resource.getMessage("VM_POWERING_OFF_VM", vmDisplayName);
            logStatus(vmOptions.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message));

            host.powerOffGuest(vm, null, null);
          } catch (Exception e1) {
            String parent = vmOptions.resource.getMessage("VMWARE_VM_AUTO_SHUTDOWN_GUEST_FAILED", vmDisplayName);
            String reason = e1.getMessage();
            String message = vmOptions.resource.getMessage("MSG_WITH_REASON", parent, reason);

            logWarning(message);
            logEntry(message, "", -1);

            logError(vmOptions.resource.getMessage("BS_GENERAL_MSG", vmOptions.generalMessage, vmDisplayName));

            logEntry(vmOptions.generalMessage, vmDisplayName, -1);

            return false;
          }
        }

        try {
          // The VM is unregistered only when the inventory state allows removal; otherwise the
          // files are uploaded over the registered VM.
          if (host.getType().isRemoteSupported()) {
            // remove the existing VM from the inventory
            logStatus(vmOptions.resource.getMessage("VM_REMOVE_FROM_INVENTORY", vmDisplayName));

            host.unregisterVm(vm);
          }
        } catch (VmException ex) {
          logWarning(vmOptions.resource.getMessage(vmOptions.errorKey, vmDisplayName, "(error: " + ex.getMessage() + ")"));

          logEntry(vmOptions.resource.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR_FAILED"), "", -1);

          return false;
        }
      }
    }

    // The registerVm value set by confirmVmUuid is passed on for the upload.
    return uploadFiles(host, restoreFiles, vmConfig, registerVm, false, null, null, true);
  }

  /**
   * Confirms with the user whether to proceed with the VM UUID replacement.
   * 
   * @param vmConfig
   *          the virtual machine configuration.
   * 
   * @return true if the VM can be restored.
   */

  private boolean confirmVmUuid(VmConfig vmConfig) {
    // The flag is cleared first, so that every path except a YES answer leaves registerVm false
    // for the upload that follows.
    registerVm = false;
    RestoreOption uuidOptions = RestoreContext.getUuidOptions(restoreContext);

    String vmDisplayName = vmConfig.getEntityId();

    try {
      String vmUuid = vmConfig.getCacheKey();
      // A null or empty cache key skips the UUID question. registerVm stays false in that case.
      if (vmUuid == null || "".equals(vmUuid)) {
        // assume no conflict
        return true;
      } else if (ConfirmOption.NO_TO_ALL == conflictVmUuidOption || ConfirmOption.YES_TO_ALL == conflictVmUuidOption) {
        // the earlier "to all" answer applies
      } else {
        RestoreOption vmUuidOptions = RestoreContext.getVmUuidOptions(restoreContext);
        conflictVmUuidOption =
          vmUuidOptions.askConfirm(2, new String[]
          {
            vmUuidOptions.resource.getMessage("VMWARE_CONFIRM_VM_UUID_CONFLICT", vmDisplayName)
          });
      }

      if (ConfirmOption.YES == conflictVmUuidOption || ConfirmOption.YES_TO_ALL == conflictVmUuidOption) {
        logStatus(uuidOptions.resource.getMessage("VMWARE_VM_NEW_UUID", vmDisplayName));
        registerVm = true;
        return true;
      } else if (ConfirmOption.NO == conflictVmUuidOption || ConfirmOption.NO_TO_ALL == conflictVmUuidOption) {
        return false;
      } else {
        // UNKNOWN, for example after a cancelled prompt, fails the status log and refuses the VM.
        uuidOptions.statusListener.error(null);
        return false;
      }
    } catch (Exception e) {
      logWarning(uuidOptions.resource.getMessage("VMWARE_ACCESS_FAILED", vmDisplayName) + " " + uuidOptions.resource.getMessage("VIRTUAL_MACHINE") + " UUID");
      return false;
    }
  }

  /**
   * Asks the user how to resolve a duplicated inventory object.
   * 
   * @param host
   *          the virtual host.
   * @param config
   *          the object configuration.
   * @param isEntity
   *          true if the object may be renamed.
   * 
   * @return true if the duplicate was resolved.
   */
  private boolean resolveDuplicate(VMHostVCenter host, ManagedEntityConfig config, boolean isEntity) {
    RestoreOption options = RestoreContext.getDuplicateOptionsB(restoreContext);

    String oldName = config.getName2();
    String name = VMHostVCenter.getDatastoreDirectory(oldName);

    // Builds the same "duplicated" prompt the host would raise, so that the answers the user gave
    // earlier in formatError still apply.
    OperationError error = new OperationError("duplicated", null, config.getEntityId(), oldName, null);

    error.setNewName(name, isEntity);

    String fileOption = formatError(error);
    if ("rename".equals(fileOption)) {
      // The entity is renamed only when it allows renaming; a rename answer for any other object
      // still counts as resolved.
      if (isEntity) {
        renameObject(host, config, name);
      }
    } else if ("overwrite".equals(fileOption)) {

      if (config.removeConflicts()) {
        return true;
      } else {
        logWarningWithReason(options.resource.getMessage("VMWARE_RESTORE_ERROR", config.getEntityId()), "removeConflictFail");

        return false;
      }

    } else {
      return false;
    }

    return true;
  }

  /**
   * Restores a host entity, asking for its credentials until it is created.
   * 
   * @param host
   *          the virtual host.
   * @param hostConfig
   *          the host entity configuration.
   */
  private boolean restoreFileSet(VMHostVCenter host, HostEntity hostConfig) {
    String[] credentials;
    // Asks for credentials again each time the host cannot be created. An empty credentials array
    // means the user stopped, and any other array must hold the user name followed by the
    // password.
    do {
      credentials = RestoreContext.getHostCredentials(restoreContext, hostConfig.getEntityId());
      if (credentials.length == 0) {
        // the user stopped the restore.
        logStatus(RestoreContext.getStopOptions(restoreContext).resource.getMessage("RESTORE_STOP_BY_USER"));

        return false;
      }
      hostConfig.setCredentials(credentials[0], credentials[1]);

    } while (!hostConfig.isSynced());

    // The inventory is refreshed so that the new host is visible to the child nodes.
    host.refresh();

    return true;
  }

  /**
   * Recursively restores an object configuration node and all nodes below it.
   * 
   * @param host
   *          the virtual host.
   * @param node
   *          the restore node to process.
   */
  private void restoreNode(VMHostVCenter host, RestoreNode node) throws RestoreException {
    RestoreOption nodeOptions = RestoreContext.getNodeOptions(restoreContext);

    if (node == null) {
      // recursive termination
      return;
    } else if (hasErrors()) {
      throw new RestoreException(nodeOptions.resource.getMessage("USER_INTERRUPTED"));
    }

    ManagedEntityConfig config = null;
    if (node.isResolvable()) {
      config = node.resolve(host);
    }
    ManagedEntity duplicate = null;
    boolean isRestored = true;
    boolean hasFullData = false;
    VMwareIpcThread ipcClient = null;
    try {
      if (config != null) {
        // Leaving this labelled block skips the remaining type checks and goes on to resolve
        // duplicates. A VM config reaches that point only after restoreVm has run.
        typeCheck: {
          if (config instanceof HostProfileGroup) {
            isRestored = applyConfigs(((HostProfileGroup) config), node.getFiles());
          } else if (config instanceof VmConfig) {
            VmConfig vmConfig = (VmConfig) config;
            InventoryLink vmLink = vmConfig.getVmLink();
            InventoryLink vmHost = vmConfig.getHostRef();
            if (vmLink.getEntity() == null) {
              String errorDetails = nodeOptions.resource.getMessage("OBJECT_NOT_FOUND", "\"" + vmLink.getId() + "\"");
              logWarningWithReason(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", vmConfig.getEntityId()), errorDetails);
              // A VM whose link or host cannot be resolved is skipped with a warning, and its
              // child nodes are not restored.
              return;
            } else if (vmHost.getEntity() == null) {
              String info = host.vmPathIn(vmHost.getId(), vmLink.getEntity());
              String errorDetails = nodeOptions.resource.getMessage("VMWARE_RESTORE_VM_NOHOST", info);
              logWarningWithReason(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", vmConfig.getEntityId()), errorDetails);
              return;
            }
            CacheEntry3 vEntry = new CacheEntry3(vmConfig, vmConfig.getVmId());

            // wait until the VM is ready
            while (!hasErrors()) {

              if (vEntry.isIdle()) {
                logWarning(nodeOptions.resource.getMessage("VMWARE_VM_NOT_READY", vmConfig.getEntityId()));
                return;
              } else if (vEntry.isExpired()) {
                ipcClient =
                  VMwareIpcThread.create(nodeOptions.getProjectInfo(), "restore", null, vEntry.getName());
                // The IPC client is held until the finally block, so it stays open for the whole
                // of restoreVm.
                if (ipcClient != null) {
                  isRestored = restoreVm(host, vmConfig, node.getFiles());
                  break typeCheck;
                }
                // When no IPC client could be created, the idle timer and the expiry are restarted
                // before the next retry.
                vEntry.startIdleTimer(CacheEntry3.LONG_TIMEOUT);
                vEntry.setExpiry(CacheEntry3.DEFAULT_TIMEOUT);
                logStatus(nodeOptions.resource.getMessage("VMWARE_VM_NOT_READY", vmConfig.getEntityId()) +
                  " " + nodeOptions.resource.getMessage("RETRY", new Long(CacheEntry3.DEFAULT_TIMEOUT / 1000L)));

              }

              // sleep before re-trying
              new SignalGate().sleep(CacheEntry3.DEFAULT_TIMEOUT);

            }
            return;
          } else if (config instanceof InventoryFolder && ((InventoryFolder) config).isLinked()) {
            // A linked folder is not created or updated, but its child nodes are still restored.
            isRestored = false;
            hasFullData = true;
          }
        }

        boolean renamable = !config.isSingleton() && config.isEditable();

        // resolve an existing object
        if (isRestored && (duplicate = config.getEntity2()) != null && !(config instanceof VmConfig)) {
          if (config.matchesEntity(duplicate)) {
            // An object that matches but cannot be updated is kept as it is and logged as
            // existing.
            if (!host.checkEntity(duplicate)) {
              hasFullData = true;
              logStatus(nodeOptions.resource.getMessage("OBJECT_ALREADY_EXISTS", "\"" + config.getEntityId() + "\""));
            }
          } else if (!config.isEditable()) {
            if (config.hasEntity()) {
              if (!resolveDuplicate(host, config, false)) {
                logWarningWithReason(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", config.getEntityId()), "removeConflictFail");
                return;
              }
            } else if (!config.existsOnServer() && !confirmInventoryMove(config.getEntityId(), config.getName2())) {
              isRestored = false;
            }
          } else {
            String oldName = config.getName2();
            String name = VMHostVCenter.getDatastoreDirectory(oldName);
            OperationError error = new OperationError("duplicated", null, config.getEntityId(), oldName, null);
            error.setNewName(name, renamable);
            String fileOption = formatError(error);
            // After a rename, the original object is no longer in the way, so clearing duplicate
            // makes the next step create a new object.
            if ("rename".equals(fileOption)) {
              renameObject(host, config, name);
              duplicate = null;
            } else if (!"overwrite".equals(fileOption)) {
              isRestored = false;
              hasFullData = true;
            }
          }
        }

        // create the object if it does not exist
        if (isRestored && duplicate == null) {
          if (!config.isEditable()) {
            logWarning(nodeOptions.resource.getMessage("OBJECT_NOT_FOUND", "\"" + config.getEntityId() + "\""));
            return;
          }
          logStatus(nodeOptions.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", nodeOptions.resource.getMessage("BS_RESTORE_FILE") + " (" + config.getEntityId() + ")"));
          hasFullData = true;
          if (config.hasEntity() && !resolveDuplicate(host, config, renamable)) {
            logWarningWithReason(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", config.getEntityId()), "removeConflictFail");
            return;
          }
          if (config instanceof HostEntity) {
            if (!restoreFileSet(host, (HostEntity) config)) {
              logWarning(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", config.getEntityId()));
              return;
            }
          } else {
            boolean created = config.isSynced();
            if (created) {
              if (config instanceof VddkVm) {
                // A VDDK VM restores its disks only after it has been created; a disk failure
                // counts as a failed creation.
                created = restoreVddkDisks(host, ((VddkVm) config), node.getFiles(), config.getEntityId());
              }
            }
            if (!created) {
              logWarning(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", config.getEntityId()));
              return;
            }
          }
        }
      }

      // restore the children
      RestoreNode[] nodes = node.getChildren();
      // Child nodes are restored before this node is applied, so that the objects it refers to
      // already exist.
      if (nodes != null) {
        for (RestoreNode childNode : nodes) {
          restoreNode(host, childNode);
        }
      }

      if (isRestored && config != null) {
        if (config.allValid()) {
          if (!hasFullData) {
            logStatus(nodeOptions.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", nodeOptions.resource.getMessage("BS_RESTORE_FILE") + " (" + config.getEntityId() + ")"));

            hasFullData = true;
          }

          isRestored = true;
          if (duplicate != null) {
            // apply updates to the existing entity
            if (!config.matchesEntity(duplicate)) {
              // An existing entity that already matches is not applied again.
              isRestored = config.applyEntity(duplicate, true, overwriteEnabled);
            }
          } else {
            isRestored = config.applyEntity(config.getEntity2(), config.isRequired(), overwriteEnabled);

          }

          if (!isRestored) {
            logWarning(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", config.getEntityId()));

          }

        } else {
          String errorDetails = nodeOptions.resource.getMessage("VMWARE_REFERENCES_OBJ_MISSING");
          logWarningWithReason(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", config.getEntityId()), errorDetails);
        }
      }
      if (!hasFullData && config != null) {
        logStatus(nodeOptions.resource.getMessage("VMWARE_RESTORE_SKIP", config.getEntityId()));
      }
    } catch (Exception e) {
      // A node that was not resolved has no config, so an empty name is logged for it.
      logWarningWithReason(nodeOptions.resource.getMessage("VMWARE_RESTORE_ERROR", config != null ? config.getEntityId() : ""), e.getMessage());
      return;
    } finally {
      // The IPC client is stopped on every exit, including the early returns.
      if (ipcClient != null) {
        VMwareIpcThread.stop(ipcClient);
      }
    }
  }

  /**
   * Restores the virtual machines to the chosen datacenter and datastore.
   * 
   * @param host
   *          the host to restore to.
   * @param list
   *          the groups of files to restore.
   * 
   */
  private void restoreWithDatastores(VMHostVCenter host, ArrayList<VmFileGroup> list) {
    RestoreOption datastoreOptions = RestoreContext.getDatastoreOptions(restoreContext);

    // The name of the current VM, kept outside the loop so the catch block can report it.
    String buffer = "";

    try {
      for (VmFileGroup backupFileGroup : list) {
        // check for user termination
        if (hasErrors()) {
          throw new RestoreException(datastoreOptions.resource.getMessage("USER_INTERRUPTED"));
        }

        ManagedEntityConfig currentEntry = backupFileGroup.resolveHost(host);

        // only virtual machines are restored here.
        if (currentEntry instanceof VmConfig) {

          VmConfig vmConfig = (VmConfig) currentEntry;
          String vmName = vmConfig.getEntityId();

          // check if there is VM file to restore
          ArrayList<VmFileEntry> restoreFiles = backupFileGroup.getEntries();

          if (restoreFiles == null || restoreFiles.size() == 0) {
            logWarningWithReason(datastoreOptions.resource.getMessage("VMWARE_RESTORE_ERROR", vmName),
              datastoreOptions.resource.getMessage("VMWARE_NO_FILES"));
            continue;
          }

          VirtualEntitySet location = restoreContext.getRestoreLocation();
          String datacenter = location.getEntityName();

          ManagedEntity dataCenter = location.findRootEntity(host);
          ManagedEntity cluster = location.findHostEntity(host);
          ManagedEntity resourcePool = location.findNetworkEntity(host);
          ManagedEntity datastoreEntity = location.findFolderEntity(host);

          // determine if the restore location is valid
          if (datacenter != null && !"".equals(datacenter) && dataCenter != null && cluster != null && resourcePool != null && datastoreEntity != null) {
            VmValidationResult valid = host.validateVmCreation(datacenter, dataCenter, cluster, resourcePool, datastoreEntity, vmConfig.isTemplateVm());

            if (valid != VmValidationResult.Valid) {
              logWarningWithReason(datastoreOptions.resource.getMessage("VMWARE_RESTORE_ERROR", vmName), valid.toString());
              continue;
            }
          } else {
            logWarningWithReason(datastoreOptions.resource.getMessage("VMWARE_RESTORE_ERROR", vmName),
              datastoreOptions.resource.getMessage("VMWARE_NO_RESTORE_LOCATION"));
            continue;

          }

          String encodedDatacenter = VMHostVCenter.encodeUrl(datacenter);

          // the original directory of the VM
          String vmPath = vmConfig.getVmxPath();
          // Assumes the VMX path contains the remote separator; without one, substring receives -1
          // and throws.
          String sourceDir = host.toDatastorePath(vmPath.substring(0, vmPath.lastIndexOf(separator)));
          if (!sourceDir.endsWith(separator)) {
            sourceDir = sourceDir + separator;
          }

          // move the VM configuration to the new restore location.
          buffer = VMHostVCenter.decodeUrl(vmConfig.moveTo(encodedDatacenter, dataCenter, cluster, resourcePool, datastoreEntity));

          if (buffer == null) {
            String errorDetails = datastoreOptions.resource.getMessage("VMWARE_INVALID_RESTORE_LOCATION");
            logWarningWithReason(datastoreOptions.resource.getMessage("VMWARE_RESTORE_ERROR", vmName), errorDetails);
            continue;
          }

          // The UUID is confirmed after moveTo and before anything is uploaded.
          if (!confirmVmUuid(vmConfig)) {
            logStatus(datastoreOptions.resource.getMessage("VMWARE_RESTORE_SKIP", buffer));
            continue;
          }

          // the target directory on the datastore
          String datastore = host.toDatastorePath(host.datastorePathOf(encodedDatacenter, (Datastore) datastoreEntity));

          if (!datastore.endsWith(separator)) {
            datastore = datastore + separator;
          }

          // the original paths and the paths that replace them
          ArrayList<String> list1 = new ArrayList<String>();
          ArrayList<String> list2 = new ArrayList<String>();

          // The first pair maps the original VM directory to the target datastore directory. Each
          // file outside that directory adds its own pair that maps its full path to a relative
          // name.
          list1.add(host.getEncodedPath(sourceDir));
          list2.add(host.getEncodedPath(datastore));

          for (VmFileEntry entry : restoreFiles) {
            String vmdkPath = entry.getRemotePath();
            String vmdkFileName = entry.getFileName();

            // files outside the VM directory get new paths
            if (!vmdkPath.startsWith(sourceDir)) {

              // find if there are any duplicates
              boolean isDuplicate = false;

              for (VmFileEntry entryB : restoreFiles) {
                // A file name that also appears under a different path keeps its parent directory,
                // so that the two files do not collide in the target directory.
                if (entryB.getFileName().equals(vmdkFileName) && !entryB.getRemotePath().equals(vmdkPath)) {
                  isDuplicate = true;
                  break;
                }
              }
              String relativeParent = "";

              if (isDuplicate) {
                relativeParent = entry.getParentDir();
                if (!relativeParent.endsWith(separator)) {
                  relativeParent = relativeParent + separator;
                }
                entry.setParentDir(relativeParent);
              }

              if (!vmdkPath.endsWith(separator)) {
                vmdkPath = vmdkPath + separator;
              }

              String datastorePath = vmdkPath + vmdkFileName;

              list1.add(host.getEncodedPath(datastorePath));
              // For example, "[ds2] disks/a.vmdk" maps to "a.vmdk", or to "disks/a.vmdk" when
              // another "a.vmdk" exists elsewhere.
              list2.add(relativeParent + vmdkFileName);
            }
            entry.setRelativePath(datastore + entry.getRelativePath());
          }

          // The result is not checked, because uploadFiles only ever returns true or throws.
          uploadFiles(host, restoreFiles, vmConfig, registerVm, true, list1, list2, true);

          logStatus(datastoreOptions.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", datastoreOptions.resource.getMessage("BS_RESTORE_FILE") + " (" + buffer + ")"));

          // The VM is created after its files are uploaded, its VDDK disks are restored next, and
          // only then is the configuration applied.
          boolean isCreated = currentEntry.isSynced();
          if (isCreated) {
            if (currentEntry instanceof VddkVm) {
              isCreated = restoreVddkDisks(host, (VddkVm) currentEntry, backupFileGroup.getEntries(), buffer);
            }
          }
          if (isCreated) {
            isCreated = vmConfig.applyEntity(vmConfig.getVm(), vmConfig.isRequired(), overwriteEnabled);
          }

          if (!isCreated) {
            logWarning(datastoreOptions.resource.getMessage("VMWARE_RESTORE_ERROR", buffer));
            continue;
          }

        }
      }

    } catch (Throwable e) {
      // Any failure, interruption included, stops the remaining VMs in the list.
      logWarningWithReason(datastoreOptions.resource.getMessage("VMWARE_RESTORE_ERROR", buffer), e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Restores the delta disks of a VDDK virtual machine.
   * 
   * @param host
   *          the hosting object.
   * @param vm
   *          the virtual machine configuration.
   * @param files
   *          the group of VM files to restore.
   * @param remotePath
   *          the name of the VM shown in the log.
   * 
   * @return false if the disks could not be restored.
   */
  private boolean restoreVddkDisks(VMHostVCenter host, VddkVm vm, ArrayList<VmFileEntry> files, String remotePath) {
    // With nothing to restore, the method succeeds without opening a connection.
    if (vm == null || files == null || files.size() == 0) {
      return true;
    }
    RestoreOption vddkRestoreOptions = RestoreContext.getVddkRestoreOptions(restoreContext);

    String message = null;
    if (!host.isVddkEnabled()) {
      message = vddkRestoreOptions.resource.getMessage("VMWARE_VDDK_NOT_ENABLE");

    } else if (!host.isVddkSupported() || !host.isVddkLicensed()) {
      message = vddkRestoreOptions.resource.getMessage("VMWARE_VDDK_NOT_SUPPORT");

    }
    if (message != null && !"".equals(message)) {
      logWarning(vddkRestoreOptions.resource.getMessage("VMWARE_VDDK_RESTORE_FAILED") + " " + vddkRestoreOptions.resource.getMessage("VIRTUAL_MACHINE") + " = \"" + vm.getEntityId() + "\" " + vddkRestoreOptions.resource.getMessage("REASON") + " = \"" + message
        + "\"");
      return false;
    }

    logStatus(vddkRestoreOptions.resource.getMessage("VMWARE_VDDK_RESTORE_START") + " " + vddkRestoreOptions.resource.getMessage("VIRTUAL_MACHINE") + " = \"" + vm.getEntityId() + "\"");

    try {
      host.openVddkConnection(vm);

      Collection<ManagedEntityConfig> entries = vm.getChildEntries();
      for (ManagedEntityConfig drive : entries) {
        // Only drives whose data matches a disk queued by uploadFiles are restored.
        if (drive instanceof VmDriveConfig && deltaDiskNames.contains(((VmDriveConfig) drive).buildData())) {

          // collect the delta files of the disk
          ArrayList<VmFileEntry> filterList = new ArrayList<VmFileEntry>();

          for (VmFileEntry entry : files) {
            if (entry.isDelta()) {
              DownloadFileSet source = entry.getSource();
              int key = -1;
              if (source != null && BackupSetActions.isVddkFile(source.getMailID())) {
                // Delta files whose ID is not a VDDK ID keep the key -1 and never match a drive.
                key = Integer.valueOf(BackupSetActions.getVddkKey(source.getMailID()));
              }

              if (key == ((VmDriveConfig) drive).getDiskKey()) {
                filterList.add(entry);
              }
            }
          }

          if (filterList.size() != 0) {
            // filterDeltas returns the deltas in the order they must be applied, and throws if the
            // chain is empty or cannot be resolved.
            VmFileEntry files2[] = filterDeltas(host, filterList);

            for (VmFileEntry entry : files2) {
              // check for user termination
              if (hasErrors()) {
                throw new VddkException2(vddkRestoreOptions.resource.getMessage("USER_INTERRUPTED"));
              }
              if (VddkConfig.debug) {
                File disk = downloadFile(entry.getDirectory(), entry.getFileName(), entry.getSource());
                if (disk == null) {
                  throw new VddkException2(vddkRestoreOptions.resource.getMessage("BROKEN_LINK_DELTA_TPLATE"));
                }

                BackupFile2.restoreDisk(host, host.getVddkLibrary(), host.getVddkConnection(), (VmDriveConfig) drive, disk.getCanonicalPath());
                disk.delete();
                // Removing the entry from files while files2 is being iterated is allowed, because
                // files2 is a separate array.
                files.remove(entry);

              } else {
                // stream the delta into the disk
                String path = entry.getDirectory();

                VddkOutputStream vddkOutStream = new VddkOutputStream(host, host.getVddkLibrary(), host.getVddkConnection(), (VmDriveConfig) drive, path);
                host.addWriteStream(vddkOutStream);

                Date fileTimestamp = entry.getSource().getLastModified();
                RestoreFileSet s3 =
                  restoreContext.createRestoreFileSet(entry.getSource(), new File(path), path, fileTimestamp
                    .getTime(), host);
                s3.restore();
                // The result is ignored, and an interruption shows up at the next hasErrors check.
                waitForTasks();

                try {
                  // wait until all output streams are released
                  host.waitAllStreams();
                } catch (InterruptedException e) {
                  throw new RestoreException(vddkRestoreOptions.resource.getMessage("USER_INTERRUPTED"));
                }
              }

            }
          }
        }
      }

    } catch (Exception e) {
      logWarning(vddkRestoreOptions.resource.getMessage("VMWARE_VDDK_RESTORE_FAILED") + " " + vddkRestoreOptions.resource.getMessage("VIRTUAL_MACHINE") + " = \"" + vm.getEntityId() + "\" " + vddkRestoreOptions.resource.getMessage("REASON") + " = \""
        + e.getMessage() + "\"");
      // When the disks fail, the newly created VM is unregistered so that it does not stay in the
      // inventory without its disks.
      try {
        logStatus(vddkRestoreOptions.resource.getMessage("VM_REMOVE_FROM_INVENTORY", remotePath));
        host.unregisterVm(vm.getVm());
        return false;
      } catch (Exception ex) {
        return false;
      }
    } finally {
      // The connection is always closed and the queued disk list is always cleared, so a later VM
      // starts with no disks queued.
      host.closeVddkConnection();
      logStatus(vddkRestoreOptions.resource.getMessage("VMWARE_VDDK_RESTORE_COMPLETED"));
      deltaDiskNames.clear();
    }

    VddkVm.isSupportedByDefault();

    return true;
  }

  /**
   * Selects the delta files to restore from the specified list.
   * 
   * @param host
   *          the host that owns the file list.
   * @param files
   *          the list of files to check.
   * 
   * @return the delta files to restore.
   */
  private static VmFileEntry[] filterDeltas(VMHostVCenter host, ArrayList<VmFileEntry> files) throws VddkException2 {

    // An empty list counts as a broken chain.
    if (files.size() == 0) {
      throw new VddkException2("Delta is broken");
    }

    ArrayList<VddkFileEntry> list = new ArrayList<VddkFileEntry>();
    for (VmFileEntry entry : files) {
      DownloadFileSet set = entry.getSource();
      VddkFileEntry entry2 = VddkFileEntry.parse(set.getMailID(), entry);
      // Entries whose ID cannot be parsed are dropped before the deltas are resolved.
      if (entry2 != null) {
        list.add(entry2);
      }
    }

    Object[] list3 = VMwareQuotaReporter.sortDeltas(list);
    if (list3 == null || list3.length == 0) {
      throw new VddkException2("Delta is broken");
    }

    VmFileEntry files2[] = new VmFileEntry[list3.length];
    for (int j = 0; j < files2.length; j++) {
      files2[j] = (VmFileEntry) list3[j];
      host.logVddk(files2[j].getSource().getMailID());
    }

    return files2;
  }

  /**
   * A static accessor that gives other classes in the package the restore context of this command.
   */
  static RestoreContext getContext(VmwareRestoreCmd cmd) {
    return cmd.restoreContext;
  }
}
