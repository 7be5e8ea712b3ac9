package com.alrero.backup;

/**
 * The virtual machine could not be powered on again.
 */
public class VmPowerOnException extends VmException {
  public VmPowerOnException(String message) {
    super(message);
  }
}
