package com.alrero.backup;

/**
 * Another task is in progress on the virtual machine.
 */
public class VmTaskInProgressException extends VmException {
  public VmTaskInProgressException(String message) {
    super(message);
  }
}
