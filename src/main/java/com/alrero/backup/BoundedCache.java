/*
 * A size-limited LRU cache that reports itself full once its backing table holds as many entries
 * as the capacity, which defaults to 1024 (1 << 10).
 */
package com.alrero.backup;

import java.util.Map;

public class BoundedCache extends LruCache
{
	private final int capacity;

	public BoundedCache()
	{
		this(1 << 10);
	}

	public BoundedCache(int capacity)
	{
		super(capacity);
		this.capacity = capacity;
	}

	public final synchronized boolean isFull()
	{
		// The check uses <=, so a table at or above capacity counts as full; for example, capacity
		// 1024 with 1024 entries is full.
		if (capacity <= table.size()) return true;
		return false;
	}

	@Override
	public Map.Entry put(Comparable key, Object value)
	{
		return super.putEntry(key, value);
	}

	public synchronized boolean isEmpty()
	{
		return size() == 0;
	}
}
