/*
 * A tree value holding an unordered set of distinct strings with the key and row id it belongs to.
 * write emits each string through BlockWriter.writeString in HashSet order with no count, and
 * parseBytes reads strings back with StringUtil.readString until the given byte range is used up.
 * Two sets are equal when their row ids, keys and members match, in any order; hashCode uses only
 * the row id. copy builds a new set holding the same strings.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.FileTableException;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;

public class IBptree$SimpleValueSet<T extends IBptree.IKey>
    implements IBptree.IValue<T>, DebugSettings
{
  private T key;
  private RowID rowID;

  /**
   * Duplicates collapse, so fewer strings can be written than were added.
   */
  protected HashSet<String> valueSet;

  public IBptree$SimpleValueSet()
  {
    this.valueSet = new HashSet(16);
  }

  public IBptree$SimpleValueSet(IBptree$SimpleValueSet oValueSet)
  {
    // Copies the set and the key; Strings are immutable, so later changes to the source set don't
    // reach the copy.
    this(new RowID(oValueSet.rowID), new HashSet(oValueSet.valueSet), (T) ((oValueSet.key == null) ? null : oValueSet.key.copy()));
  }

  private IBptree$SimpleValueSet(RowID theRowID, HashSet<String> theValueSet, T theKey)
  {
    this.rowID = theRowID;
    this.key = theKey;
    this.valueSet = theValueSet;
  }

  public HashSet getValueSet()
  {
    // Returns the live set; changes through it show up in write and equals.
    return valueSet;
  }

  public void setValueSet(HashSet<String> valueSet)
  {
    this.valueSet = valueSet;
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
    Iterator it = valueSet.iterator();

    while (it.hasNext())
    {
      String value = it.next().toString();
      // parseBytes reads each string back with StringUtil.readString in UTF8.
      headerBlock.writeString(value);
    }
    return headerBlock.getLength();
  }

  public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
      throws BdbException
  {
    try
    {
      // lets the handler below compile
      if (false)
      {
        throw (UnsupportedEncodingException) null;
      }
      // Replaces the current set, so parsing discards members added before.
      valueSet = new HashSet(16);
      int i;
      for (i = headerOffset; i < headerOffset + numOfByteFollowed;)
      {
        StringBuffer str = new StringBuffer(256);
        // readString returns the offset after the string, and the loop stops once that reaches
        // headerOffset + numOfByteFollowed. A string repeated in the data becomes one member.
        i = StringUtil.readString(value, i, true, "UTF8", str);
        valueSet.add(str.toString());
      }
      return i;
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new BdbException("[IBptree.SimpleValueSet.parseBytes] UnsupportedEncodingException", ex);
    }
  }

  public boolean removeValue(String value)
  {
    // Returns true only if the string was a member.
    return valueSet.remove(value);
  }

  public boolean addValue(String value)
  {
    // Returns false and leaves the set unchanged when the string is already a member.
    return valueSet.add(value);
  }

  public boolean containsValue(String value)
  {
    return valueSet.contains(value);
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
      if (!(other instanceof IBptree$SimpleValueSet))
      {
        throw new RuntimeException("[IBptree.SimpleValueSet.compareTo] other is not of SimpleRow type!");
      }

      IBptree$SimpleValueSet row = (IBptree$SimpleValueSet) other;
      // A set without a row id is never equal, not even to itself.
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
      throw new RuntimeException("[IBptree.SimpleValueSet.equals] Unknow FileTableExpt", ex);
    }
  }

  public int hashCode()
  {
    return rowID.hashCode();
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer(1024);
    if (valueSet != null)
    {
      Iterator itr = valueSet.iterator();
      while (itr.hasNext())
      {
        if (result.length() != 0)
        {
          result.append(",");
        }
        result.append(itr.next().toString());
      }
    }
    // Members are joined with commas in set order; doubled quotes are MessageFormat's escape for
    // one literal quote.
    return MessageFormat.format("[IBptree.SimpleValueSet] IKey=''{0}'' RowID=''0x{1}'' Content=''{2}''", key == null ? "null" : key.toString(), rowID == null ? "null" : rowID.toString(), result.toString());
  }

  public Object clone()
  {
    return copy();
  }

  public Object copy()
  {
    return new IBptree$SimpleValueSet(this);
  }

  private boolean isContentEqual(Object other)
  {
    if (!(other instanceof IBptree$SimpleValueSet))
    {
      throw new RuntimeException("[IBptree.SimpleValueSet.isContentEqual] other is not of SimpleValueSet type!");
    }
    IBptree$SimpleValueSet row = (IBptree$SimpleValueSet) other;

    if (this.valueSet == null)
    {
      if (row.valueSet == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    if (row.valueSet == null)
    {
      return false;
    }
    // With equal sizes, finding every member of this set in the other means the sets hold the same
    // members, so checking one direction is enough.
    if (this.valueSet.size() != row.valueSet.size())
    {
      return false;
    }
    // check the value one by one
    Iterator thisItr = this.valueSet.iterator();
    Iterator rowItr = row.valueSet.iterator();

    while (thisItr.hasNext())
    {
      if (!row.valueSet.contains(thisItr.next()))
      {
        return false;
      }
    }
    return true;
  }
}
