/*
 * Holds a set of IValue items of one concrete type, indexed in a HashMap by each item's string
 * form, together with the key and row id they belong to. Subclasses supply newIValue, which
 * parseBytes calls to build each item while it reads a byte range; write passes every item to a
 * BlockWriter in the map's iteration order. equals needs matching row ids, keys and maps, while
 * hashCode uses only the row id.
 */
package com.ixdaria.afc.db.bdb;

import com.alrero.backup.BlockWriter;
import com.alrero.backup.FileTableException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

public abstract class IBptree$AbstractValueSet<T extends IBptree.IValue>
    implements IBptree.IValue, DebugSettings
{
  /**
   * Keyed by item.toString(), so two items with the same string form share one entry and the later
   * one replaces the earlier.
   */
  private HashMap<String, IBptree.IValue> valueMap;
  private IBptree.IKey key;
  private RowID rowID;

  protected IBptree$AbstractValueSet()
  {
    // Starts with an empty map and no row id or key, so write outputs nothing until items are
    // added or parsed.
    this(null, new HashMap(), null);
  }

  private IBptree$AbstractValueSet(RowID theRowID, HashMap vSet, IBptree.IKey theKey)
  {
    this.rowID = theRowID;
    this.valueMap = vSet;
    this.key = theKey;
  }

  public IBptree$AbstractValueSet(IBptree$AbstractValueSet oValueSet)
  {
    // Copies the row id, the key and the map itself; the items are the same objects as in the
    // source, since HashMap's copy constructor copies references.
    this((oValueSet.rowID == null) ? null : new RowID(oValueSet.rowID), new HashMap(oValueSet.valueMap), (oValueSet.key == null) ? null : ((IBptree.IKey) (oValueSet.key.copy())));
  }

  /**
   * Builds an empty item; parseBytes calls it once per item read, and copy returns its result.
   */
  public abstract T newIValue();

  public HashMap getValue()
  {
    // Returns the live map, so a caller's changes reach this set and what write outputs.
    return valueMap;
  }

  public void setValueSet(HashMap vSet)
  {
    this.valueMap = vSet;
  }

  public RowID getRowID()
  {
    return rowID;
  }

  public void setRowID(RowID aRowID)
  {
    this.rowID = aRowID;
  }

  public IBptree.IKey getKey()
  {
    return key;
  }

  public void setKey(IBptree.IKey aKey)
  {
    this.key = aKey;
  }

  public int write(BlockWriter block)
      throws BdbException
  {
    try
    {
      for (Object value : valueMap.values())
      {
        // Items come out in HashMap iteration order, not the order they were added.
        T item = (T) value;
        item.write(block);
      }
      // Returns the block's length as getLength reports it after all items are written.
      return block.getLength();
    }
    catch (IOException ex)
    {
      throw new BdbException("[IBptree.AbstractValueSet.write] Error=" + ex.getMessage(), ex);
    }
  }

  public Object copy()
  {
    // The result is whatever newIValue builds; no row id, key or items are carried over from this
    // set.
    return newIValue();
  }

  public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
      throws BdbException
  {
    // Replaces the current map, so items added before parsing are dropped.
    valueMap = new HashMap<String, IBptree.IValue>();
    T item;
    int i;
    for (i = headerOffset; i < headerOffset + numOfByteFollowed;)
    {
      item = newIValue();
      // Each item may read from i to the end of the array and returns the offset after itself; the
      // loop ends once that offset reaches headerOffset + numOfByteFollowed. For example, with
      // headerOffset 10 and 20 bytes, items ending at 18 and 30 give two items and return 30.
      i = item.parseBytes(value, i, value.length - i);
      valueMap.put(item.toString(), item);
    }
    return i;
  }

  public boolean removeValue(IBptree.IValue value)
  {
    // values are keyed by their string form, see addValue
    if (valueMap.remove(value == null ? null : value.toString()) != null)
    {
      return true;
    }
    return false;
  }

  public boolean addValue(IBptree.IValue value)
  {
    // Returns true only when an entry with the same string form was already there and was
    // replaced; adding a new entry returns false.
    if (valueMap.put(value.toString(), value) != null)
    {
      return true;
    }
    return false;
  }

  public boolean containsValue(IBptree.IValue value)
  {
    // Matches stored items with equals, not by string form as addValue and removeValue do.
    return valueMap.containsValue(value);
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
      if (!(other instanceof IBptree$AbstractValueSet))
      {
        throw new RuntimeException("[IBptree.AbstractValueSet.compareTo] other is not of SimpleRow type!");
      }

      IBptree$AbstractValueSet row = (IBptree$AbstractValueSet) other;
      // A set without a row id never equals anything, not even itself.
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
      throw new RuntimeException("[IBptree.AbstractValueSet.equals] Unknow FileTableExpt", ex);
    }
  }

  public int hashCode()
  {
    return rowID.hashCode();
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer(1024);
    if (valueMap != null)
    {
      Iterator itr = valueMap.values().iterator();
      while (itr.hasNext())
      {
        if (result.length() != 0)
        {
          result.append(",");
        }
        result.append(itr.next().toString());
      }
    }
    // Items are joined with commas in map order; doubled quotes are MessageFormat's escape for one
    // literal quote.
    return MessageFormat.format("[IBptree.AbstractValueSet] IKey=''{0}'' RowID=''0x{1}'' Content=''{2}''", key == null ? "null" : key.toString(), rowID == null ? "null" : rowID.toString(), result.toString());
  }

  private boolean isContentEqual(Object other)
  {
    if (!(other instanceof IBptree$AbstractValueSet))
    {
      throw new RuntimeException("[IBptree.AbstractValueSet.isContentEqual] other is not of AbstractValueSet type!");
    }
    IBptree$AbstractValueSet row = (IBptree$AbstractValueSet) other;

    if (this.valueMap == null)
    {
      if (row.valueMap == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    if (row.valueMap == null)
    {
      return false;
    }
    // Size is compared first; HashMap.equals below then compares every entry by key and value.
    if (this.valueMap.size() != row.valueMap.size())
    {
      return false;
    }
    // check the value one by one
    return this.valueMap.equals(row.valueMap);
  }
}
