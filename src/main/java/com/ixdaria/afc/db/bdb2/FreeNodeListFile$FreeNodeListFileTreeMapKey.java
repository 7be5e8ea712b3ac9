/*
 * A two-byte key ordered first by major and then by minor, which lets it serve as a key in a
 * sorted map.
 */
package com.ixdaria.afc.db.bdb2;

public class FreeNodeListFile$FreeNodeListFileTreeMapKey implements Comparable {
  public int compareTo(Object obj) {
    if (this == null)
      return obj == null ? 0 : -1;
    if (obj == null)
      return 1;
    FreeNodeListFile$FreeNodeListFileTreeMapKey key1 = (FreeNodeListFile$FreeNodeListFileTreeMapKey) this;
    FreeNodeListFile$FreeNodeListFileTreeMapKey key2 = (FreeNodeListFile$FreeNodeListFileTreeMapKey) obj;
    // Bytes compare as signed values. For example, (1,5) sorts after (1,3) and before (2,0), and a
    // major of (byte) 0x80, which is -128, sorts before 0.
    if (key1.major < key2.major)
      return -1;
    if (key1.major > key2.major)
      return 1;
    if (key1.minor < key2.minor)
      return -1;
    if (key1.minor > key2.minor)
      return 1;
    return 0;
  }

  private byte major;
  private byte minor;

  public FreeNodeListFile$FreeNodeListFileTreeMapKey(byte major, byte minor) {
    this.major = major;
    this.minor = minor;
  }
}
