/*
 * Holds copies of table rows in a bounded cache keyed by row key, so a lookup on a unique-key
 * table can be answered with a one-row RowIterator. Rows enter through putRow and leave through
 * getCachedRow, removeRow or clear.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.LruCache;

import java.util.Comparator;
import java.util.Iterator;

final class TableCache implements DebugSettings
{

  /**
   * Counted only while logDebug is on.
   */
  private int hitCount;

  private int missCount;

  private LruCache cache;

  private BlockDB table;

  // orders cached values by key, null keys first
  static
  {
    new Comparator()
    {

      public final int compare(Object o1, Object o2)
      {
        if (!(o1 instanceof IValue))
          throw new RuntimeException("[TableCache.TABLE_CACHE_VALUES_CMP.compare] o1 is not an instance of IBptree.IValue");
        if (!(o2 instanceof IValue))
          throw new RuntimeException("[TableCache.TABLE_CACHE_VALUES_CMP.compare] o2 is not an instance of IBptree.IValue");
        IValue v1 = (IValue)o1;
        IValue v2 = (IValue)o2;
        IKey k1 = v1.getKey();
        IKey k2 = v2.getKey();
        // Example: a null key against key 3 gives -1, and two null keys compare equal. Non-IValue
        // arguments throw.
        if (k1 == null)
        {
          if (k2 == null)
            return 0;
          else
            return -1;
        }
        if (k2 == null)
          return 1;
        else
          return k1.compareTo(k2);
      }

    };
  }

  TableCache(int i, BlockDB bdb)
  {
    hitCount = 0;
    missCount = 0;
    // A negative size falls back to 256 entries; zero is passed on as is.
    if (i < 0)
      i = 256;
    cache = new BoundedCache(i);
    table = bdb;
  }

  final Iterator getCachedRow(IKey ibptkey)
  {
      if (!table.isUniqueKey())
        throw new RuntimeException("[TableCache.getCachedRow] bptree cannot be non-unique key table");
      // A hit takes the entry out of the cache, so a second lookup of the same key misses until
      // putRow stores it again.
      IValue ibptval = (IValue)cache.remove(ibptkey);
      if (logDebug)
      {
        if (ibptval != null)
        {
          hitCount++;
          String strDebug = (new StringBuilder()).append(LogUtil.getLogPrefix()).append("[TableCache.getCachedRow][").append(table.getTablePath()).append("] ibptkey='").append(ibptkey).append("' Found").toString();
          System.out.println(strDebug);
        } else
        {
          missCount++;
          String strDebug = (new StringBuilder()).append(LogUtil.getLogPrefix()).append("[TableCache.getCachedRow][").append(table.getTablePath()).append("] ibptkey='").append(ibptkey).append("' Missed").toString();
          System.out.println(strDebug);
        }
      }
      if (ibptval != null)
        return new RowIterator(table, ibptval);
      else
        return null;
  }

  public final int putRow(IKey ibptkey, IValue ibptval)
  {
      // The copy is made before the unique-key check. Non-unique tables store nothing and get 0;
      // unique tables store the copy under the key and get 1.
      ibptval = (IValue)ibptval.copy();
      if (table.isUniqueKey())
      {
        cache.putEntry(ibptkey, ibptval);
        return 1;
      }
      return 0;
  }

  final void clear()
  {
    cache.clear();
  }

  final boolean removeRow(IKey ibptkey, IValue ibptval)
  {
	  // For unique keys the entry leaves the cache; returns whether the key was cached.
	  if (table.isUniqueKey())
    {
	  Object found;
      if ((found = cache.remove(ibptkey)) != null)
        return true;
      else
        return false;
    } else
    {
      // For non-unique tables the cached entry is taken out and treated as a BackupFileList; the
      // result is whether that list held the value.
      BackupFileList alFound;
      if ((alFound = (BackupFileList)cache.remove(ibptkey)) != null)
        return alFound.remove(ibptval);
      else
        return false;
    }
  }

  final void clearCache()
  {
	  cache.clear();
  }
}
