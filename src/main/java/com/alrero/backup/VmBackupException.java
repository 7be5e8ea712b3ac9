package com.alrero.backup;

/**
 * The backup of a virtual machine failed.
 */
public class VmBackupException extends VmException {
  public VmBackupException(String message) {
    super(message);
  }
}
