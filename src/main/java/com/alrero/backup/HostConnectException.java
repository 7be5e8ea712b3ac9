package com.alrero.backup;

/**
 * The VMware host cannot be connected to.
 */
public class HostConnectException extends VmException {
  public HostConnectException(String message) {
    super(message);
  }
}
