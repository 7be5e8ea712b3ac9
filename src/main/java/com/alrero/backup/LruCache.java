/*
 * Keeps entries twice: in a table sorted by key for binary search, and in a circular doubly linked
 * recency list behind a sentinel header. The list front is the most recently used entry. Lookups
 * first scan a few front entries, then fall back to the sorted table. putEntry inserts or
 * refreshes an entry and, if isFull was true before the insert, evicts and returns the tail entry.
 * remove only moves an entry to the front and returns its value, while get takes the entry out of
 * both structures.
 */
package com.alrero.backup;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class LruCache implements Cache
{
  protected BackupFileList table;

  /**
   * Sentinel of the recency list: next is the most recently used entry, prev the least recently
   * used.
   */
  protected CacheEntry2 header;

  public LruCache(int initialCapacity)
  {
    this.table = new BackupFileList(null, CacheEntry.keyComparator, initialCapacity);
    this.header = new CacheEntry2(null, null, null, null);
    // A header linked to itself marks an empty list.
    this.header.prev = this.header.next = this.header;
  }

  /**
   * True when the cache holds as many entries as it may; the least recently used entry is then
   * dropped on the next insert.
   */
  public abstract boolean isFull();

  public final Iterator iterator() {
    return new EntryIterator(this, true);
  }

  public final Iterator orderedIterator(boolean mruOrder)
  {
    return new EntryIterator(this, mruOrder);
  }

  /**
   * Moves the entry to the front without deleting it, returning its value, or null when absent.
   */
  public synchronized Object remove(Comparable key) {
    CacheEntry2 node = findNode(key);
    if (node == null) {
      return null;
    }
    moveToFront(node);
    return node.getValue();
  }

  public Map.Entry put(Comparable key, Object value)
  {
    return putEntry(key, value);
  }

  /**
   * Returns the evicted least recently used entry, or null when nothing was evicted.
   */
  public synchronized CacheEntry2 putEntry(Comparable key, Object value)
  {
    return insert(key, value, 0, 0L);
  }

  /**
   * An existing key keeps its entry, which takes the new value, has frequency and size reset to 0
   * and moves to the front; nothing is evicted then.
   */
  private synchronized CacheEntry2 insert(Comparable key, Object value, int frequency, long size)
  {
    CacheEntry2 node = findRecent(key);
    if (node != null)
    {
      node.setValue(value);
      node.setFrequency(0);
      node.setSize(0L);
      moveToFront(node);
      return null;
    }
    node = new CacheEntry2(key, null);
    int index = this.table.binarySearch(node);
    if (index >= 0)
    {
      node = (CacheEntry2)this.table.get(index);
      node.setValue(value);
      node.setFrequency(0);
      node.setSize(0L);
      moveToFront(node);
      return null;
    }
    // Fullness is checked before adding, so a full cache grows by one and then drops its tail.
    boolean removeLruEntry = isFull();
    // A miss gives a negative search result that this turns into the insertion point, e.g. -3
    // becomes 2, keeping the table sorted.
    index = -index - 1;
    CacheEntry2 result = null;
    node = new CacheEntry2(key, value, 0, 0L);
    this.table.add(index, node);
    moveToFront(node);
    if (!removeLruEntry)
      return null;
    // Evict the least recently used entry and hand it back to the caller
    CacheEntry2 old = this.header.prev;
    if (old != this.header)
    {
      removeNode(old);
      result = old;
    }
    return result;
  }

  /**
   * Takes the entry out of both the table and the list and returns its value, or null if absent;
   * the entry's key and value are cleared after reading.
   */
  public synchronized Object get(Comparable key) {
    CacheEntry2 node = findRecent(key);
    if (node == null)
      node = new CacheEntry2(key, null);
    int index = this.table.binarySearch(node);
    if (index >= 0)
    {
      CacheEntry2 p = (CacheEntry2)this.table.remove(index);
      p.unlink();
      Object result = p.getValue();
      p.takeKey(null);
      p.setValue(null);
      return result;
    }
    return null;
  }

  public final synchronized Set entrySet()
  {
    return copyEntries(true);
  }

  /**
   * Copies from the front, most recently used first, as new CacheEntry2 objects; each key is cast
   * to String.
   */
  public final synchronized LinkedHashSet copyEntries(boolean mruOrder) {
    LinkedHashSet copy = new LinkedHashSet(this.table.size());
    CacheEntry2 p = this.header.next;
    while (p != this.header) {
      copy.add(new CacheEntry2((String)p.getComparableKey(), p.getValue()));

      p = p.next;
    }
    return copy;
  }

  /**
   * Returns the live table, not a copy.
   */
  public final synchronized Collection values()
  {
    return this.table;
  }

  /**
   * Breaks every link and clears each entry's key and value before emptying the table.
   */
  public final synchronized void clear() {
    CacheEntry2 p = this.header.next;
    while (p != this.header)
    {
      CacheEntry2 temp = p.next;
      p.takeKey(null);
      p.setValue(null);

      p.prev = null;
      p.next = null;
      p = temp;
    }
    this.header.prev = (this.header.next = this.header);
    this.table.clear();
  }

  public final synchronized int size() {
    return this.table.size();
  }

  /**
   * An entry already at the front is only touched; any other is unlinked and reinserted after the
   * header.
   */
  private void moveToFront(CacheEntry2 node)
  {
    if (node == null)
      return;
    if (node == this.header.next) {
      node.touch();
    }
    else {
      node.unlink();
      this.header.insertAfter(node);
    }
  }

  protected void finalize()
  {
    clear();
  }

  /**
   * Takes a node out of both the list and the table, returning its value.
   */
  final synchronized Object removeNode(CacheEntry2 node) {
    if (node == null)
      return null;
    node.unlink();
    this.table.remove(node);
    return node.getValue();
  }

  private synchronized CacheEntry2 findNode(Comparable key) {
    CacheEntry2 node = findRecent(key);
    if (node != null)
      return node;
    node = new CacheEntry2(key, null);
    int index = this.table.binarySearch(node);
    if (index >= 0) {
      return (CacheEntry2)this.table.get(index);
    }
    return null;
  }

  // Only the first few most recently used entries are scanned before falling back to the sorted table
  private CacheEntry2 findRecent(Object key)
  {
    // Scan length grows with table size: 500 entries give 2, 5000 give 4, and 20000 give 19,
    // capped to 16.
    int nitems = Math.min(Math.max(2, this.table.size() >> 10), 16);

    CacheEntry2 p = this.header.next;
    for (int i = 0; (i < nitems) && (p != this.header); p = p.next)
    {
      if (p.getComparableKey().equals(key)) {
        return p;
      }
      i++;
    }

    return null;
  }
}
