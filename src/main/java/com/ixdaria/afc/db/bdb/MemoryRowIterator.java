/*
 * Walks the rows of a table held in memory through a view over its sorted TreeMap, bounded by the
 * owning RowIterator's keys. It records each returned key and value in that RowIterator, so a disk
 * iterator can resume from it.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

final class MemoryRowIterator implements Iterator
{

  private RowIterator rowIterator;

  private Iterator entries;

  public MemoryRowIterator( RowIterator rowIterator )
  {
    this.rowIterator = rowIterator;
    Object fromKey = null;
    if (rowIterator.currentKey != null)
      fromKey = rowIterator.currentKey;
    else
      fromKey = rowIterator.minKey;
    TreeMap tm = rowIterator.table.getTreeMap();
    // NULL_KEY as maximum means no upper bound; a null maximum selects only the entry equal to the
    // start key.
    if (rowIterator.maxKey == IBptree.NULL_KEY)
    {
      entries = rangeEntries(tm, fromKey, null).iterator();
    } else if (rowIterator.maxKey == null)
    {
      // only the entry whose key equals the start key
      ArrayList alEntries;
      Iterator it;
      alEntries = new ArrayList(1);
      it = null;
      if (fromKey != null)
      {
        it = tm.tailMap(fromKey).entrySet().iterator();
        if (it.hasNext())
        {
          java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
          Object key = entry.getKey();
          if (fromKey.equals(key))
            alEntries.add(entry);
        }
      }
      entries = alEntries.iterator();
    } else if (rowIterator.excludeSameMaxKey)
    {
      entries = rangeEntries(tm, fromKey, rowIterator.maxKey).iterator();
    } else
    {
      // include the max key by ending at the key after it
      Iterator keyItr = tm.tailMap(rowIterator.maxKey).keySet().iterator();
      // Example with keys 1,3,5,7: max 5 is present and followed by 7, so the view is [from,7) and
      // includes 5. Max 4 is absent, so [from,4) already covers every key up to it. Max 7 is last,
      // so the tail is used.
      if (!keyItr.hasNext())
        entries = rangeEntries(tm, fromKey, rowIterator.maxKey).iterator();
      else
      if (!rowIterator.maxKey.equals(keyItr.next()))
        entries = rangeEntries(tm, fromKey, rowIterator.maxKey).iterator();
      else
      if (!keyItr.hasNext())
        entries = rangeEntries(tm, fromKey, null).iterator();
      else
        entries = rangeEntries(tm, fromKey, keyItr.next()).iterator();
    }
    // The views start at fromKey inclusive, so a resume key that is still present would be
    // returned twice; it is skipped only when floorKey shows it still exists.
    if (rowIterator.currentKey != null && hasNext())
    {
      IKey existingKey = (IKey) tm.floorKey(rowIterator.currentKey);
      if (existingKey != null && existingKey.compareTo(rowIterator.currentKey) == 0)
        next();
    }
  }

  public final boolean hasNext()
  {
    return entries.hasNext();
  }

  public final Object next()
  {
    java.util.Map.Entry entry = (java.util.Map.Entry)entries.next();
    rowIterator.currentKey = (IKey)entry.getKey();
    rowIterator.currentValue = (IValue)entry.getValue();
    return rowIterator.currentValue;
  }

  public final void remove()
  {
    if (DebugSettings.logRemoves || DebugSettings.traceErrors)
    {
      String strDebug = (new StringBuilder()).append(LogUtil.getLogPrefix()).append("[RowIterator.Memory.remove] Deleting row='").append(rowIterator.currentValue).append("'").toString();
      System.out.println(strDebug);
    }
    // Removing through the view's iterator deletes the entry from the TreeMap itself; table.delete
    // is not called.
    entries.remove();
  }

  private static Set rangeEntries( TreeMap tm, Object fromKey, Object toKey )
  {
    // A null bound leaves that side open; with both set, TreeMap.subMap throws
    // IllegalArgumentException if fromKey sorts after toKey.
    if (fromKey != null)
      if (toKey != null)
        return tm.subMap(fromKey, toKey).entrySet();
      else
        return tm.tailMap(fromKey).entrySet();
    if (toKey != null)
      return tm.headMap(toKey).entrySet();
    else
      return tm.entrySet();
  }

  @Override
  public final String toString()
  {
    String result = null;
    result = (new StringBuilder()).append("[RowIterator.Memory.toString] itr=").append(entries != null ? entries.toString() : "null").toString();
    return result;
  }
}
