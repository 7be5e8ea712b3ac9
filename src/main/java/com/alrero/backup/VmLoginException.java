package com.alrero.backup;

/**
 * Login to the VMware host was refused.
 */
public class VmLoginException extends VmException {
  public VmLoginException(String message) {
    super(message);
  }
}
