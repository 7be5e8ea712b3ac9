/*
 * String key for the tree, stored as UTF-8 bytes with no length prefix, so parseBytes must be told
 * how many bytes belong to the key. Keys order by String.compareTo, with a null text before any
 * text, and equals builds on that ordering. copy and the copy constructor carry over the same
 * text.
 */
package com.ixdaria.afc.db.bdb;

import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;

public class IBptree$SimpleKey<T extends IBptree$SimpleKey>
    implements IBptree.IKey<T>, DebugSettings
{
  private String keyText;

  public IBptree$SimpleKey()
  {
  }

  public IBptree$SimpleKey(IBptree$SimpleKey oKey)
  {
    // Shares the String reference; Strings are immutable, so later changes to the source key don't
    // reach this one.
    keyText = oKey.keyText;
  }

  public IBptree$SimpleKey(String keyText)
  {
    this.keyText = keyText;
  }

  public void setKey(String keyText)
  {
    this.keyText = keyText;
  }

  public String getKey()
  {
    return keyText;
  }

  public BlockWriter getBytes()
  {
    try
    {
      // Needs a text to be set; the encoded byte count becomes the block length.
      byte[] bytes = keyText.getBytes("UTF8");

      BlockWriter block = new BlockWriter(bytes, 0, bytes.length);
      block.setLength(bytes.length);
      return block;
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("[IBptree.SimpleKey.getBytes] UnsupportedEncodingException=" + ex.getMessage());
    }
  }

  public int parseBytes(byte[] block, int offset, int numOfByteFollowed)
  {
    try
    {
      // Takes exactly numOfByteFollowed bytes: offset 4 with 6 bytes decodes bytes 4 to 9 and
      // returns 10.
      keyText = new String(block, offset, numOfByteFollowed, "UTF8");
      return offset + numOfByteFollowed;
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("[IBptree.SimpleKey.parseBytes] UnsupportedEncodingException=" + ex.getMessage());
    }
  }

  public boolean equals(Object other)
  {
    try
    {
      // throw exception if miss same class type
      if (this.compareTo((T) (IBptree$SimpleKey) other) == 0)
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

  public int compareTo(T key)
  {
    IBptree$SimpleKey anotherKey = (IBptree$SimpleKey) key;
    // A null text sorts first: null against "a" gives -1, "a" against null gives 1, and two nulls
    // give 0.
    if (this.keyText == null)
    {
      if (anotherKey.keyText == null)
      {
        return 0;
      }
      else
      {
        return -1;
      }
    }
    else if (anotherKey.keyText == null)
    {
      return 1;
    }
    else
    {
      return this.keyText.compareTo(anotherKey.keyText);
    }
  }

  public IBptree$SimpleKey copy()
  {
    return new IBptree$SimpleKey(keyText);
  }

  public int hashCode()
  {
    return keyText.hashCode();
  }

  public String toString()
  {
    return "[IBptree.SimpleKey] Key='" + keyText + "'";
  }
}
