/*
 * Integer key for the tree, stored as the four bytes NumberUtil produces; ordering, equality and
 * hashing all use the int value.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BlockWriter;

public class IBptree$IntegerKey
    implements IBptree.IKey<IBptree$IntegerKey>
{
  private int value;

  public IBptree$IntegerKey()
  {
    this(0);
  }

  public IBptree$IntegerKey(int keyBytes)
  {
    this.value = keyBytes;
  }

  public BlockWriter getBytes()
  {
    byte[] bytes = NumberUtil.intToBytes(this.value, true);

    BlockWriter block = new BlockWriter(bytes, 0, bytes.length);
    block.setLength(bytes.length);
    return block;
  }

  public int parseBytes(byte[] block, int offset, int numOfByteFollowed)
  {
    this.value = NumberUtil.readInt(block, offset, true);
    // Always consumes four bytes, whatever numOfByteFollowed says; for example offset 8 returns
    // 12.
    return offset + 4;
  }


  public int getValue()
  {
    return this.value;
  }


  public IBptree$IntegerKey copy()
  {
    return new IBptree$IntegerKey(value);
  }

  public int compareTo(IBptree$IntegerKey key)
  {
    // bigger is -1, more little is 1
    if (key == null)
    {
      return +1;
    }
    // Order is ascending by value: 3 against 5 gives -1 and 5 against 3 gives 1. A null argument
    // gives +1.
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
      // Another key type fails the cast and gives false; null passes the cast, compares as +1, and
      // so is not equal.
      if (this.compareTo((IBptree$IntegerKey) other) == 0)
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
    return value;
  }
}
