package com.ixdaria.obc.core.rset.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A data structure to hold a list of paths.
 *
 */
public final class PathList
{
	/**
	 * Sorts in descending order by sort key. It never returns 0 for two non-null entries, so ties
	 * keep no stable order and the contract is not met.
	 */
	private static Comparator entryComparator = 
		new Comparator() {
			public final int compare(Object a, Object b) {
				if ((a == null) || (b == null))
					return 0;
				PathEntry aa = (PathEntry)a;
				PathEntry bb = (PathEntry)b;
				if (bb.timestamp() > aa.timestamp())
					return 1;
				else
					return -1;
			}
	    };
	private ArrayList entries;
	
	/**
	 * A new list always starts with a root entry whose path is empty and whose sort key is 0.
	 */
	public PathList()
	{
		entries = new ArrayList();
		// Add a root entry.
		PathEntry entry = new PathEntry("", 0l);
		entries.add(entry);
	}

	/**
	 * Return next path after the given argument.  If the argument is null
	 * the first value is returned.  Otherwise, the value in the list after
	 * the argument path is returned.  If there are no paths after the argument,
	 * null is returned.
	 *
	 * @param path the path for which to find the following path
	 * @return the path following the argument path, or null if no such path
	 */
	public final String nextAfter(String path)
	{		
		// A null path returns the first entry after sorting; a path that is not in the list
		// returns null.
		for (int i = 0; i < entries.size(); i++)
		{
			PathEntry e = (PathEntry)entries.get(i);
			if (path == null)
				return e.name();
			else if (e.name().equals(path))
			{
				if (i+1 < entries.size()) {
					PathEntry e2 = (PathEntry)entries.get(i+1);
					return e2.name();
				}
				else
					break;
			}
		}
		return null;		
	}
	
	/**
	 * @param path The path to be added
	 */
	public final void addEntry(String path)
	{
		if (path != null)
		{
			PathEntry entry = new PathEntry(path);
			// Duplicates are found through PathEntry.equals; the list is sorted again even when
			// nothing was added.
			if (!entries.contains(entry))
				entries.add(entry);
			Collections.sort(entries, entryComparator);
		}
	}
	
	/**
	 * @param path The path to be removed
	 */
	public final void removeEntry(String path)
	{
		entries.remove(new PathEntry(path));
	}
	
	/**
	 * @return the entries
	 */
	public final ArrayList getEntries()
	{
		// Returns the live list itself, so changes made by the caller skip the sort done in
		// addEntry.
		return entries;
	}

	public final boolean containsEntry(String path)
	{
		PathEntry entry = new PathEntry(path);
		return entries.contains(entry);
	}
}
