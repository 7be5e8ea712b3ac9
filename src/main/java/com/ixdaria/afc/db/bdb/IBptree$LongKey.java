/*
 * Long key for the tree, stored as the eight bytes NumberUtil produces; ordering, equality and
 * hashing all use the long value.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BlockWriter;

public class IBptree$LongKey
    implements IBptree.IKey<IBptree$LongKey>
{
  private long value;

  public IBptree$LongKey()
  {
    this(0);
  }

  public IBptree$LongKey(long i)
  {
    this.value = i;
  }

  public BlockWriter getBytes()
  {
    byte[] bytes = NumberUtil.longToBytes(this.value, true);

    BlockWriter block = new BlockWriter(bytes, 0, bytes.length);
    block.setLength(bytes.length);
    return block;
  }

  /**
   * Reads the 8 bytes written by getBytes; for example offset 0 returns 8.
   */
  public int parseBytes(byte[] block, int offset, int numOfByteFollowed)
  {
    this.value = NumberUtil.readLong(block, offset, true);
    return offset + 8;
  }

  public long getValue()
  {
    return this.value;
  }

  public IBptree$LongKey copy()
  {
    return new IBptree$LongKey(value);
  }

  public int compareTo(IBptree$LongKey key)
  {
    // bigger is -1, more little is 1
    if (key == null)
    {
      return +1;
    }
    // Order is ascending by value: 10 against 20 gives -1 and 20 against 10 gives 1. A null
    // argument gives +1.
    if (this.value < key.value)
    {
      return -1;
    }
    else if (this.value > key.value)
    {
      return 1;
    }
    return 0;
  }

  public boolean equals(Object other)
  {
    try
    {
      // Another key type fails the cast and gives false; null compares as +1 and so is not equal.
      if (this.compareTo((IBptree$LongKey) other) == 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (ClassCastException ex)
    {
      return false;
    }
  }

  public int hashCode()
  {
    // Keeps only the low 32 bits, so values that differ only above bit 31 share a hash; equal keys
    // still hash alike.
    return (int) value;
  }
}
