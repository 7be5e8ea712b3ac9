package com.alrero.backup;

/**
 * The version of the VMware product is not supported; the message holds the version.
 */
public class VmUnsupportedVersionException extends VmException {
  public VmUnsupportedVersionException(String message) {
    super(message);
  }
}
