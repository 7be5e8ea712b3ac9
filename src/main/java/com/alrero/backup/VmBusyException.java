package com.alrero.backup;

/**
 * The VMware host is busy with another operation on the object.
 */
public class VmBusyException extends VmException {
  public VmBusyException(String message) {
    super(message);
  }
}
