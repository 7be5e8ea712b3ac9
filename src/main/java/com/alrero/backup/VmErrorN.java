package com.alrero.backup;

/**
 * A snapshot step (e.g. "REMOVE") failed; the cause holds the host's error.
 */
public class VmErrorN extends VmException {
  public VmErrorN(String step, Exception cause) {
    super(step + ": " + cause.getMessage(), cause);
  }
}
