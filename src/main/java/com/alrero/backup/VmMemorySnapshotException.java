package com.alrero.backup;

/**
 * A memory snapshot cannot be taken of the virtual machine.
 */
public class VmMemorySnapshotException extends VmException {
  public VmMemorySnapshotException(String message) {
    super(message);
  }
}
