package com.alrero.backup;

/**
 * The VMware product or platform is not supported.
 */
public class VmUnsupportedException extends VmException {
  public VmUnsupportedException(String message) {
    super(message);
  }
}
