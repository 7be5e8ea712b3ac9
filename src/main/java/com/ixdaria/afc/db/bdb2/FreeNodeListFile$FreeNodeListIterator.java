/*
 * An empty class that holds no state and has only a no-argument constructor.
 */
package com.ixdaria.afc.db.bdb2;

public class FreeNodeListFile$FreeNodeListIterator {
  public FreeNodeListFile$FreeNodeListIterator() {
  }
}
