/*
 * Receives the log and error text VddkLibNative reports instead of printing it.
 */
package com.ixdaria.afc.vmware.vddk;

public interface VddkCallbacks {
  void onLog(String message);

  void onError(String message);
}
