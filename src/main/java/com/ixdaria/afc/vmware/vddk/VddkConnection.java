/*
 * Per-connection native handle, connected flag and prepared-access cookie, all managed by
 * VddkSession.
 */
package com.ixdaria.afc.vmware.vddk;

public final class VddkConnection {
  long cnxHandle = 0L;
  boolean connected = false;
  String preparedPath = null;

  public VddkConnection(VddkSession session) {
  }
}
