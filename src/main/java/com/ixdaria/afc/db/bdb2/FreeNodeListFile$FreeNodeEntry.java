/*
 * Wraps one free node's file offset, which is fixed at construction and read back through
 * getAddress.
 */
package com.ixdaria.afc.db.bdb2;

public class FreeNodeListFile$FreeNodeEntry {
  public FreeNodeListFile$FreeNodeEntry(long llFreeNodeOffset) {
    this.address = llFreeNodeOffset;
  }

  final public long getAddress() {
    return address;
  }

  private long address;
}
