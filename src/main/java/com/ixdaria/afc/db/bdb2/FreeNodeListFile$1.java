/*
 * Orders free-node entries by ascending address, with equal addresses comparing as 0. An argument
 * that is not a FreeNodeListFile$FreeNodeEntry throws a RuntimeException.
 */
package com.ixdaria.afc.db.bdb2;

import java.util.Comparator;

final class FreeNodeListFile$1 implements Comparator {
  final public int compare(Object o1, Object o2) {
    if (!(o1 instanceof FreeNodeListFile$FreeNodeEntry))
      throw new RuntimeException(
          "[FreeNodeListFile.FREENODE_ENTRY_COMPARATOR.compare] o1 is not an instance of FreeNodeEntry");
    if (!(o2 instanceof FreeNodeListFile$FreeNodeEntry))
      throw new RuntimeException(
          "[FreeNodeListFile.FREENODE_ENTRY_COMPARATOR.compare] o2 is not an instance of FreeNodeEntry");
    if (o1 == null)
      return o2 == null ? 0 : -1;
    if (o2 == null)
      return 1;
    FreeNodeListFile$FreeNodeEntry e1 = (FreeNodeListFile$FreeNodeEntry) o1;
    FreeNodeListFile$FreeNodeEntry e2 = (FreeNodeListFile$FreeNodeEntry) o2;
    // Compares with == and < rather than subtracting, so addresses that are far apart cannot
    // overflow the int result.
    if (e1.getAddress() == e2.getAddress())
      return 0;
    if (e1.getAddress() < e2.getAddress())
      return -1;
    return 1;
  }
}
