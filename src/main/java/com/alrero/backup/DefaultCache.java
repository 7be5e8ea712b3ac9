/*
 * An LRU cache that never reports itself full, whatever its size. Its default capacity of 4096 (1
 * << 12) is passed to LruCache.
 */
package com.alrero.backup;

import java.util.Map;

public final class DefaultCache extends LruCache
{
	public DefaultCache()
	{
		this(1 << 12);
	}

	public DefaultCache(int capacity)
	{
		super(capacity);
	}

	public final boolean isFull()
	{
		return false;
	}

	@Override
	public final Map.Entry put(Comparable key, Object value)
	{
		return super.putEntry(key, value);
	}

	public synchronized boolean isEmpty()
	{
		return size() == 0;
	}
}
