package com.alrero.backup;

/**
 * Login to the VMware host failed.
 */
public class VmErrorF extends VmException {
  public VmErrorF(String message) {
    super(message);
  }
}
