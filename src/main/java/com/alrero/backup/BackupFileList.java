package com.alrero.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A list kept in the order of its comparator: add inserts at the sorted position, append puts an
 * element at the end when the caller knows it sorts last.
 */
public class BackupFileList<E> extends ArrayList<E>
{
	/** Orders elements by their natural order (Comparable). */
	public static final Comparator comparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			return ((Comparable) o1).compareTo(o2);
		}
	};

	public static final Comparator DEFAULT_MODE = comparator;

	public static final Comparator keyType = comparator;

	private final Comparator listComparator;

	public BackupFileList(Comparator c)
	{
		this(null, c, 10);
	}

	public BackupFileList(Collection items, Comparator c)
	{
		this(items, c, 10);
	}

	public BackupFileList(Collection items, Comparator c, Class elementType)
	{
		this(items, c, 10);
	}

	public BackupFileList(Collection items, Comparator c, int capacity)
	{
		super(Math.max(capacity, items == null ? 0 : items.size()));
		listComparator = c == null ? comparator : c;
		if (items != null)
		{
			for (Object o : items)
			{
				add((E) o);
			}
		}
	}

	/** Inserts the element at its sorted position, after any equal elements. */
	@Override
	public boolean add(E e)
	{
		int index = binarySearch(e);
		if (index < 0)
		{
			index = -index - 1;
		}
		else
		{
			while (index < size() && listComparator.compare(get(index), e) == 0)
			{
				index++;
			}
		}
		super.add(index, e);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		for (E e : c)
		{
			add(e);
		}
		return !c.isEmpty();
	}

	/** Adds the element at the end without searching; the caller keeps the order. */
	public void append(E e)
	{
		super.add(size(), e);
	}

	public E first()
	{
		return isEmpty() ? null : get(0);
	}

	public int binarySearch(Object key)
	{
		return binarySearch(key, this, 0, size() - 1, listComparator);
	}

	/** Index of the element the comparator finds equal to key, or a negative value. */
	public int findIndex(Object key)
	{
		return binarySearch(key);
	}

	/** Returns a new sorted list holding the elements from fromIndex (inclusive) to toIndex (exclusive). */
	@Override
	public List<E> subList(int fromIndex, int toIndex)
	{
		BackupFileList<E> list = new BackupFileList<E>(null, listComparator, toIndex - fromIndex);
		for (int i = fromIndex; i < toIndex; i++)
		{
			list.append(get(i));
		}
		return list;
	}

	/**
	 * Searches the sorted range fromIndex to toIndex (both inclusive; toIndex is capped at the
	 * last index) and returns the index of key, or -(insertion point) - 1 when it is absent.
	 */
	public static int binarySearch(Object key, List list, int fromIndex, int toIndex, Comparator c)
	{
		int low = fromIndex;
		int high = Math.min(toIndex, list.size() - 1);
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			int cmp = c.compare(list.get(mid), key);
			if (cmp < 0)
			{
				low = mid + 1;
			}
			else if (cmp > 0)
			{
				high = mid - 1;
			}
			else
			{
				return mid;
			}
		}
		return -(low + 1);
	}
}
