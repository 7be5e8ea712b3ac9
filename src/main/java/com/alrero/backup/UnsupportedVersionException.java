package com.alrero.backup;

/**
 * The connected VMware host reports a version that is not supported; the message holds its label.
 */
public class UnsupportedVersionException extends VmUnsupportedVersionException {
  public UnsupportedVersionException(String message) {
    super(message);
  }
}
