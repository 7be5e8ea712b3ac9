package com.alrero.backup;

/**
 * The VMware product found on this computer cannot be initialised.
 */
public class VmErrorI extends VmException {
  public VmErrorI(String message) {
    super(message);
  }
}
