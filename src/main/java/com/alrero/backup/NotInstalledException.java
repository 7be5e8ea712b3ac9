package com.alrero.backup;

/**
 * The VMware product is not installed on this computer.
 */
public class NotInstalledException extends VmException {
  public NotInstalledException(String message) {
    super(message);
  }
}
