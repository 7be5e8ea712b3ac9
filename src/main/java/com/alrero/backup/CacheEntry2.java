/*
 * A cache entry that is also a node of a doubly linked list through prev and next, and that
 * carries a last-access time, a frequency and a size. unlink and insertAfter keep neighbouring
 * links consistent when a node leaves or joins the list.
 */
package com.alrero.backup;

public final class CacheEntry2 extends CacheEntry
{
	CacheEntry2(Comparable k, Object v)
	{
		this(k, v, null, null, 0, 0);
	}

	CacheEntry2(Comparable k, Object v, int frequency, long size)
	{
		this(k, v, null, null, frequency, size);
	}

	CacheEntry2(Comparable k, Object v, CacheEntry2 p, CacheEntry2 n)
	{
		this(null, null, null, null, 0, 0);
	}

	private CacheEntry2(Comparable k, Object v, CacheEntry2 p, CacheEntry2 n, int frequency, long size)
	{
		super(k, v);
		this.prev = p;
		this.next = n;
		// Every entry starts with the current time as its last access, because all constructors
		// end in this one.
		this.lastAccess = System.currentTimeMillis();
		this.frequency = frequency;
		this.size = size;
	}

	volatile CacheEntry2 prev;

	volatile CacheEntry2 next;

	private volatile long lastAccess;

	private volatile int frequency;

	private volatile long size;

	final void unlink()
	{
		if (this.prev != null) this.prev.next = this.next;
		if (this.next != null) this.next.prev = this.prev;
		// Both links are cleared after the neighbours are joined, so a detached node no longer
		// reaches the list.
		this.next = this.prev = null;
	}

	final void insertAfter(CacheEntry2 list)
	{
		CacheEntry2 l = this;
		CacheEntry2 r = this.next;
		// The steps run in this order: this node points to the new node, the old successor points
		// back to it, then the new node takes both neighbours. The inserted node gets a fresh
		// access time; this node does not.
		l.next = list;
		r.prev = list;
		list.next = r;
		list.prev = l;
		list.lastAccess = System.currentTimeMillis();
	}

	public final void touch()
	{
		this.lastAccess = System.currentTimeMillis();
	}

	final void setFrequency(int frequency)
	{
		// A negative frequency is ignored and the old value is kept.
		if (frequency >= 0) this.frequency = frequency;
	}

	final void setSize(long size)
	{
		this.size = size;
	}

}
