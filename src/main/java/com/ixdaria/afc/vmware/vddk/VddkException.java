/*
 * Checked exception for VDDK setup failures, optionally carrying the cause.
 */
package com.ixdaria.afc.vmware.vddk;

public final class VddkException extends Exception {
  public VddkException(String msg) {
    super(msg);
  }

  public VddkException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
