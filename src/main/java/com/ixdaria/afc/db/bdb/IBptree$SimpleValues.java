/*
 * A tree value holding an ordered list of strings, duplicates allowed, with the key and row id it
 * belongs to. write puts the list size as an int first and then each string, and parseBytes reads
 * that count and then exactly that many strings, so how far it reads does not depend on
 * numOfByteFollowed. Equality compares row id, key and the strings position by position.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.FileTableException;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class IBptree$SimpleValues<T extends IBptree.IKey>
    implements IBptree.IValue<T>, DebugSettings
{
  private T key;

  private RowID rowID;

  protected ArrayList<String> values;

  public IBptree$SimpleValues()
  {
    // Gives an empty list of capacity 16 and no row id or key.
    this(null, null, null);
  }

  public IBptree$SimpleValues(IBptree$SimpleValues oValues)
  {
    // The private constructor copies the list, so the copy and the source hold separate lists.
    this(new RowID(oValues.rowID), oValues.values, (oValues.key == null) ? null : oValues.key.copy());
  }

  private IBptree$SimpleValues(RowID theRowID, ArrayList<String> theValues, IBptree.IKey theKey)
  {
    this.rowID = theRowID;
    // keep a copy of the given list instead of sharing it
    if (theValues == null)
    {
      values = new ArrayList(16);
    }
    else
    {
      values = new ArrayList(theValues);
    }
    // A null key leaves key null; otherwise the stored key is a copy, not the instance passed in.
    if (theKey != null)
    {
      this.key = ((T) theKey.copy());
    }
  }

  public ArrayList<String> getValues()
  {
    // Returns the live list; setValues likewise stores the given list without copying, unlike the
    // constructors.
    return this.values;
  }

  public void setValues(ArrayList<String> values)
  {
    this.values = values;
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
    return this.key;
  }

  public void setKey(T key)
  {
    this.key = key;
  }

  public int write(BlockWriter headerBlock)
  {
    // The count comes first so parseBytes knows how many strings follow: ["a","b"] writes 2, then
    // "a", then "b".
    headerBlock.writeInt(values.size());
    for (String item : values)
    {
      headerBlock.writeString(item);
    }
    return headerBlock.getLength();
  }

  public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
      throws BdbException
  {
    // Reads the count written by write and moves past its four bytes, so offset 0 becomes 4.
    int i = NumberUtil.readInt(value, headerOffset, true);
    headerOffset += 4;
    this.values = new ArrayList(headerOffset);

    try
    {
      // lets the handler below compile
      if (false)
      {
        throw (UnsupportedEncodingException) null;
      }
      StringBuffer str = new StringBuffer(256);
      for (int j = 0; j < i; j++)
      {
        // Each readString returns the offset after its string, which becomes the start of the
        // next; the offset after the last string is returned.
        headerOffset = com.ixdaria.afc.util.StringUtil.readString(value, headerOffset, true, "UTF8", str);
        this.values.add(str.toString());
      }

      return headerOffset;
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new BdbException("[IBptree.SimpleValues.parseBytes] UnsupportedEncodingException", ex);
    }
  }

  public boolean equals(Object other)
  {
    try
    {
      // lets the handler below compile
      if (false)
      {
        throw (FileTableException) null;
      }
      if (!(other instanceof IBptree$SimpleValues))
      {
        throw new RuntimeException("[IBptree.SimpleValues.compareTo] other is not of SimpleRow type!");
      }

      IBptree$SimpleValues row = (IBptree$SimpleValues) other;
      // Without a row id on either side the result is false, even when other is this object.
      if (this.rowID == null || row.rowID == null)
      {
        return false;
      }
      if (this.rowID.equals(row.getRowID()) && this.key.equals(row.key) && isContentEqual(other))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (FileTableException ex)
    {
      throw new RuntimeException("[IBptree.SimpleValues.equals] Unknown FileTableExpt", ex);
    }
  }

  public int hashCode()
  {
    return rowID.hashCode();
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer(1024);
    if (values != null)
    {
      Iterator itr = values.iterator();
      while (itr.hasNext())
      {
        if (result.length() != 0)
        {
          result.append(",");
        }
        result.append(itr.next().toString());
      }
    }
    return MessageFormat.format("[IBptree.SimpleValues] IKey=''{0}'' RowID=''0x{1}'' Content=''{2}''", key == null ? "null" : key.toString(), rowID == null ? "null" : rowID.toString(), result.toString());
  }

  public IBptree$SimpleValues clone()
  {
    return copy();
  }

  public IBptree$SimpleValues copy()
  {
    return new IBptree$SimpleValues(this);
  }

  private boolean isContentEqual(Object other)
  {
    if (!(other instanceof IBptree$SimpleValues))
    {
      throw new RuntimeException("[IBptree.SimpleValues.isContentEqual] other is not of SimpleValues type!");
    }
    IBptree$SimpleValues row = (IBptree$SimpleValues) other;

    if (this.values == null)
    {
      if (row.values == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    if (row.values == null)
    {
      return false;
    }
    // Same size, then equal strings at each index: order matters, so ["a","b"] and ["b","a"]
    // differ.
    if (this.values.size() != row.values.size())
    {
      return false;
    }
    // check the value one by one
    for (int i = 0; i < this.values.size(); i++)
    {
      String thisItem = (String) this.values.get(i);
      if (!thisItem.equals((String) row.values.get(i)))
      {
        return false;
      }
    }
    return true;
  }
}
