package com.alrero.backup;

/**
 * The connected VMware server does not match the expected product or version.
 */
public class VmErrorM extends VmException {
  public VmErrorM(String message) {
    super(message);
  }
}
