package com.alrero.backup;

/**
 * The host refused the operation, e.g. a free ESXi licence restricting the API.
 */
public class VmRestrictedException extends VmException {
  public VmRestrictedException(String message, Exception cause) {
    super(message + " " + cause.getMessage(), cause);
  }
}
