package com.alrero.backup;

import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreOption;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obc.core.rset.file.VirtualEntitySet;

import java.io.File;

/**
 * The parent restore command of a VmwareRestoreCmd: it gives the restore location, opens the
 * host, creates the file restore jobs and holds the options shared by the whole restore.
 */
public interface RestoreContext {

  VirtualEntitySet getRestoreLocation();

  SetDescriptor getSetDescriptor();

  VMHostBase openHost(SetDescriptor descriptor) throws RestoreException;

  RestoreFileSet createRestoreFileSet(DownloadFileSet file, File destination, String path, Long timestamp, VMHostVCenter host);

  File resolveTarget(String datastorePath, String fileName);

  /** Returns the options of the restore that this context runs. */
  RestoreOption getRestoreOption();

  /** Returns user name then password, or an empty array when the user stops. */
  String[] promptVmwareLogin(String host);

  ConfirmOption confirmVmReplace(String vmName);

  // Static accessors used by VmwareRestoreCmd; every one reads the same shared restore options.
  static RestoreOption getCleanupOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getConfigOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getCopyOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getDatastoreOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getDuplicateOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getDuplicateOptionsB(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getEmptyOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getEntryOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getErrorLogOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getErrorOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getErrorState(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getErrorTextOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getFailureOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getFileOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getInventoryOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getLogOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getNodeOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getOverwriteOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getProgressOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getRenameLogOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getRenameOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getStatusOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getStopOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getTranslateOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getUploadOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getUuidOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getVddkOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getVddkRestoreOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getVmListOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getVmOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getVmUuidOptions(RestoreContext c) { return c.getRestoreOption(); }
  static RestoreOption getWarningOptions(RestoreContext c) { return c.getRestoreOption(); }

  static String[] getHostCredentials(RestoreContext c, String host) { return c.promptVmwareLogin(host); }

  static ConfirmOption askReplaceOption(RestoreContext c, String vmName) { return c.confirmVmReplace(vmName); }

  /** Returns the confirm dialog of the restore when it can also ask a choice, otherwise null. */
  static ChoicePrompt getChoicePrompt(RestoreContext c) {
    ConfirmHandler dialog = c.getRestoreOption().CONFIRM_DIALOG;
    return dialog instanceof ChoicePrompt ? (ChoicePrompt) dialog : null;
  }
}
