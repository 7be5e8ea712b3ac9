package com.alrero.backup;

/**
 * The VMware product selected does not match the product connected to.
 */
public class VmProductMismatchException extends VmException {
  public VmProductMismatchException(String message) {
    super(message);
  }
}
