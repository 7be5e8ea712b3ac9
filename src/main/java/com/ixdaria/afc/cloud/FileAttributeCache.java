/*
 * Bounded cache of file attributes built on BoundedCache. Puts, removals and lookups are
 * synchronized and, when debugEnabled is set, print the key and the result to standard output. put
 * is routed through putEntry, so both ways of adding an entry log and lock the same way.
 */
package com.ixdaria.afc.cloud;

import java.util.Map;

import com.alrero.backup.BoundedCache;
import com.alrero.backup.CacheEntry2;

/**
 * FileAttributeCache is a bounded cache of file attributes which prints puts, removals and lookups when debugging is enabled.
 */
public final class FileAttributeCache
    extends BoundedCache
    implements CloudConstants
{
  // --- Constructors ---------------------------------------------------------

  public FileAttributeCache()
  {
    // The default capacity is 1024 entries.
    this(1024);
  }
 
  public FileAttributeCache(int capacity)
  {
    super(capacity);
  }
  
  // --- BoundedCache methods -------------------------------------------------
  
  @Override
  public final synchronized CacheEntry2 putEntry(Comparable key, Object value)
  {
    // With debugging on, a null key or value throws NullPointerException here, before the entry
    // reaches the cache.
    if (debugEnabled) System.out.println("[" + FileAttributeCache.class.getSimpleName() + ".save] " + key.toString() + " ==> " + value.toString());
    return super.putEntry(key, value);
  }
  
  @Override
  public final synchronized Object /*FileAttribute*/ remove(Comparable key)
  {
    Object ret = super.remove(key);
    if (debugEnabled) System.out.println("[" + FileAttributeCache.class.getSimpleName() + ".remove] " + key.toString() + " ==> " + ret);
    return ret;
  }
  
  @Override
  public final synchronized Object /*FileAttribute*/ get(Comparable key)
  {
    Object ret = super.get(key);
    if (debugEnabled)
    {
      // A null result from the cache is logged as a miss.
      if (ret == null)
        System.out.println("[" + FileAttributeCache.class.getSimpleName() + ".get] " + key.toString() + " cache missed.");
      else
        System.out.println("[" + FileAttributeCache.class.getSimpleName() + ".get] " + key.toString() + " cache hit.");
    }
    return ret;
  }

  @Override
  public final Map.Entry put(Comparable key, Object value)
  {
    // Delegates to putEntry so that the synchronized, logging path is used; the CacheEntry2 it
    // returns is handed back as a Map.Entry.
    return putEntry(key, value);
  }

}
