package com.alrero.backup;

/**
 * The VMware settings or the local VMware installation are not usable.
 */
public class VmConfigException extends VmException {
  public VmConfigException(String message) {
    super(message);
  }
}
