package com.alrero.backup;

/**
 * The guest must be backed up from the computer on which the VMware product is installed.
 */
public class VmInstallLocationException extends VmException {
  public VmInstallLocationException(String message) {
    super(message);
  }
}
