package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.LruCache;

import java.util.Collections;
import java.util.Iterator;

/**
 * Rows of a table with unique keys, kept by key for the last used ones.
 */
final class TableCache
{
	private final LruCache cache;

	TableCache(int capacity, BlockDB table)
	{
		this.cache = new BoundedCache(capacity);
	}

	/**
	 * The cached row of the key, or null when it is not cached.
	 */
	final Iterator getCachedRow(IBptree.IKey key)
	{
		Object value = cache.get(key);
		return value == null ? null : Collections.singletonList(value).iterator();
	}

	/**
	 * Returns the number of rows cached for the key.
	 */
	final int putRow(IBptree.IKey key, IBptree.IValue value)
	{
		cache.putEntry(key, value);
		return 1;
	}

	final boolean removeRow(IBptree.IKey key, IBptree.IValue value)
	{
		return cache.remove(key) != null;
	}

	final void clear()
	{
		cache.clear();
	}

	final void clearAll()
	{
		cache.clear();
	}
}
