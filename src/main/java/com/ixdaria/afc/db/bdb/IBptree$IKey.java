package com.ixdaria.afc.db.bdb;

import com.alrero.backup.BlockWriter;

/**
 * Tree key that can write, read and copy itself and is ordered by compareTo.
 */
public interface IBptree$IKey<T extends IBptree$IKey>
    extends Comparable<T>
{
  public BlockWriter getBytes();

  /**
   * Returns the offset just past the bytes it read.
   */
  public int parseBytes(byte[] block, int offset, int numOfByteFollowed);

  public IBptree$IKey copy();
}
