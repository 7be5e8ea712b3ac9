package com.alrero.backup;

/**
 * Base of the errors raised by the VMware host, guest and disk operations.
 */
public class VmException extends RuntimeException {
  public VmException(String message) {
    super(message);
  }

  public VmException(String message, Throwable cause) {
    super(message, cause);
  }
}
