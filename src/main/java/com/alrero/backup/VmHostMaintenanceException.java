package com.alrero.backup;

/**
 * The VMware host is running in maintenance mode.
 */
public class VmHostMaintenanceException extends VmException {
  public VmHostMaintenanceException(String message) {
    super(message);
  }
}
