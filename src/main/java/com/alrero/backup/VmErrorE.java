package com.alrero.backup;

/**
 * The VMware product could not be located on this computer.
 */
public class VmErrorE extends VmException {
  public VmErrorE(String message) {
    super(message);
  }
}
