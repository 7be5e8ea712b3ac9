package com.alrero.backup;

/**
 * The snapshot failed because the virtual machine has independent disks.
 */
public class VmIndependentDiskException extends VmException {
  public VmIndependentDiskException(String message) {
    super(message);
  }
}
