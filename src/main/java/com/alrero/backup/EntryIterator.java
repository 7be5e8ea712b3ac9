/*
 * Walks the cache's linked entries out from the header in either direction and returns the entry
 * objects themselves. Its remove keeps the walk going after the current entry is taken out.
 */
package com.alrero.backup;

import java.util.Iterator;

final class EntryIterator implements Iterator
{
	private boolean reverse;

	private LruCache map;

	private CacheEntry2 lastReturned;

	private CacheEntry2 nextEntry;

	public EntryIterator(LruCache cache, boolean ascend)
	{
		map = cache;
		// If ascend is true, the walk follows next links from header.next; if false, it follows
		// prev links from header.prev.
		reverse = ascend;
		if (reverse)
			nextEntry = cache.header.next;
		else nextEntry = cache.header.prev;
	}

	public boolean hasNext()
	{
		if (nextEntry == map.header || nextEntry == null)
		{
			if (lastReturned != null)
			{
				// next clears nextEntry, so the successor is read again from the last returned
				// entry. Reaching the header or a null link ends the walk.
				nextEntry = reverse ? lastReturned.next : lastReturned.prev;
				if (nextEntry == map.header || nextEntry == null)
					return false;
			}
			else return false;
		}
		return true;
	}

	public Object next()
	{
		if (hasNext())
		{
			lastReturned = nextEntry;
			nextEntry = null;
			return (lastReturned);
		}
		else return null;
	}

	public void remove()
	{
		if (lastReturned != null)
		{
			// hasNext runs before removeNode so that the successor is captured while lastReturned
			// is still linked.
			hasNext();
			map.removeNode(lastReturned);
			lastReturned.takeKey((Comparable) null);
			lastReturned.setValue(null);
		}
	}
}
