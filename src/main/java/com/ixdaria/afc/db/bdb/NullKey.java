/*
 * Key with no content: encoding gives null, parsing reads nothing and returns 0, copy returns
 * null, and compareTo returns 0 for every key.
 */
package com.ixdaria.afc.db.bdb;

import com.alrero.backup.BlockWriter;

/**
 * Placeholder key without content; it compares equal to any key.
 */
final class NullKey implements IBptree.IKey<IBptree.IKey>
{
  public final BlockWriter getBytes()
  {
    return null;
  }

  public final int getBytesSize()
  {
    return 0;
  }

  public final int parseBytes(byte[] block, int offset, int numOfByteFollowed)
  {
    return 0;
  }

  public final IBptree.IKey copy()
  {
    return null;
  }

  public final int compareTo(IBptree.IKey key)
  {
    return 0;
  }
}
