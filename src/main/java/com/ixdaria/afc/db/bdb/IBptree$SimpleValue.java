/*
 * A single tree value holding raw bytes, often UTF-8 text, with the key and row id it belongs to.
 * write emits the bytes with no length before them, so parseBytes relies on the caller's byte
 * count to find where the value ends. copy and the copy constructor duplicate the byte array and
 * the key; equals compares row id, key and bytes.
 */
package com.ixdaria.afc.db.bdb;

import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;

public class IBptree$SimpleValue<T extends IBptree.IKey>
    implements IBptree.IValue<T>, DebugSettings
{
  private T key;
  private RowID rowID;
  protected byte[] bytes;

  public IBptree$SimpleValue()
  {
  }

  public IBptree$SimpleValue(IBptree$SimpleValue oRow)
  {
    // Copies the row id and key here; the private constructor then copies the byte array, so the
    // copy shares no bytes with the source.
    this(new RowID(oRow.rowID), oRow.bytes, (T) ((oRow.key == null) ? null : oRow.key.copy()));
  }

  public IBptree$SimpleValue(String data)
  {
    try
    {
      // A null string leaves bytes null; the row id and key stay unset.
      if (data == null)
      {
        bytes = null;
      }
      else
      {
        bytes = data.getBytes("UTF8");
      }
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("[IBptree.SimpleRow.init] UnsupportedEncodingException=" + ex.getMessage());
    }
  }

  public IBptree$SimpleValue(byte[] data)
  {
    this(null, data, null);
  }

  private IBptree$SimpleValue(RowID theRowID, byte[] theBytes, T theKey)
  {
    this.rowID = theRowID;
    this.key = theKey;

    if (theBytes == null)
    {
      bytes = null;
    }
    else
    {
      // Copies the array so later changes to the caller's array don't reach this value.
      bytes = new byte[theBytes.length];
      System.arraycopy(theBytes, 0, bytes, 0, theBytes.length);
    }
  }

  public String getStringValue()
  {
    try
    {
      return new String(bytes, "UTF8");
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("[IBptree.SimpleValue.getStringValue] Unexpected UnsupportedEncodingException", ex);
    }
  }

  public byte[] getValue()
  {
    // Returns the internal array itself, unlike the constructors, which copy.
    return bytes;
  }

  public void setValue(byte[] data)
  {
    // Stores the given array without copying it.
    this.bytes = data;
  }

  public RowID getRowID()
  {
    return rowID;
  }

  public void setRowID(RowID rowID)
  {
    this.rowID = rowID;
  }

  public T getKey()
  {
    return key;
  }

  public void setKey(T key)
  {
    this.key = key;
  }

  public int write(BlockWriter headerBlock)
      throws BdbException
  {
    // No length is written before the bytes.
    headerBlock.writeBytes(bytes);
    return headerBlock.getLength();
  }

  public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
      throws BdbException
  {
    // Copies exactly numOfByteFollowed bytes from headerOffset; offset 5 with 3 bytes returns 8.
    bytes = new byte[numOfByteFollowed];
    System.arraycopy(value, headerOffset, bytes, 0, numOfByteFollowed);
    return headerOffset + numOfByteFollowed;
  }

  public boolean equals(Object other)
  {
    // throw exception if miss same class type
    if (!(other instanceof IBptree$SimpleValue))
    {
      throw new RuntimeException("[IBptree.SimpleValue.compareTo] other is not of SimpleRow type!");
    }

    IBptree$SimpleValue row = (IBptree$SimpleValue) other;
    // A value without a row id is never equal, not even to itself.
    if (this.rowID == null || row.rowID == null)
    {
      return false;
    }
    if (this.rowID.equals(row.getRowID()) && this.key.equals(row.key) && Arrays.equals(this.bytes, row.bytes))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public int hashCode()
  {
    // Every value without a row id hashes to -1.
    if (rowID == null)
    {
      return -1;
    }
    return rowID.hashCode();
  }

  public String toString()
  {
    try
    {
      // Doubled quotes are MessageFormat's escape for one literal quote.
      return MessageFormat.format("[IBptree.SimpleValue] IKey=''{0}'' RowID=''{1}'' Content=''{2}''", key == null ? "null" : key.toString(), rowID == null ? "null" : rowID.toString(), bytes == null ? "null" : new String(bytes, "UTF8"));
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("[IBptree.SimpleValue.toString] UnsupportedEncodingException=" + ex.getMessage());
    }
  }

  public Object clone()
  {
    return copy();
  }

  public Object copy()
  {
    return new IBptree$SimpleValue(this);
  }
}
