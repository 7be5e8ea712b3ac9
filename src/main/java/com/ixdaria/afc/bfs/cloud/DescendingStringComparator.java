package com.ixdaria.afc.bfs.cloud;

import java.util.Comparator;

/**
 * A Comparator that compares two String in descending order.
 */
final class DescendingStringComparator implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		final String s1 = (String) o1;
		String p1 = s1;
        final String s2 = (String) o2;
		
		if (p1 == null || s2 == null)
			return 0;

        // The arguments are swapped to get descending order; case is ignored.
        return s2.compareToIgnoreCase(p1);
	}
}
