package com.alrero.backup;

/**
 * The VMware host name is missing or not valid.
 */
public class InvalidHostException extends VmException {
  public InvalidHostException(String message) {
    super(message);
  }
}
