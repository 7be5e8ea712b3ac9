package com.ixdaria.afc.bfs.cloud;

import java.util.Comparator;

/**
 * A Comparator that compares two String in ascending order, ignoring case.
 */
final class AscendingStringComparator implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		final String s1 = (String) o1;
		String p1 = s1;
        final String s2 = (String) o2;

		// A null on either side gives 0, so null strings count as equal to anything.
		if (p1 == null || s2 == null)
			return 0;

        return p1.compareToIgnoreCase(s2);
	}
}
