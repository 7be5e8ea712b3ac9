package com.alrero.backup;

/**
 * The VMware host refused the login or the access.
 */
public class HostAccessException extends VmException {
  public HostAccessException(String message) {
    super(message);
  }
}
