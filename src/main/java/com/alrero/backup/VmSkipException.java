package com.alrero.backup;

/**
 * The virtual machine is skipped; the message names the step (CREATE or SKIP).
 */
public class VmSkipException extends VmException {
  public VmSkipException(String message) {
    super(message);
  }
}
