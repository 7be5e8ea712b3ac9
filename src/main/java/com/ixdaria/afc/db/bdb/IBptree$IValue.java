package com.ixdaria.afc.db.bdb;

import com.alrero.backup.BlockWriter;

/**
 * Tree entry that writes and reads its own bytes and carries its row id and key.
 */
public interface IBptree$IValue<T extends IBptree$IKey>
{
  /**
   * Returns the offset just past the parsed bytes.
   */
  public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
      throws BdbException;

  /**
   * Returns the block length after writing.
   */
  public int write(BlockWriter block)
      throws BdbException;

  public RowID getRowID();

  public void setRowID(RowID id);

  public T getKey();

  public void setKey(T key);

  public Object copy();
}
