package com.alrero.backup;

/**
 * The virtual machine changed while it was being backed up.
 */
public class VmModifiedException extends VmException {
  public VmModifiedException(String message) {
    super(message);
  }
}
