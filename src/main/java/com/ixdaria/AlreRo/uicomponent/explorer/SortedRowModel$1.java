/*
 * Orders RestoreFileNode3 rows by their last-modified text compared as strings, so the order
 * depends on how that text is formatted. Any other pair is treated as equal.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import java.util.Comparator;

final class SortedRowModel$1 implements Comparator
{
	SortedRowModel$1(SortedRowModel m)
	{}
	
	public final int compare(Object o1, Object o2)
	{
		if (! (o1 instanceof RestoreFileNode3) || ! (o2 instanceof RestoreFileNode3))
		{
			return 0;
		}
	
		RestoreFileNode3 n1, n2;
		
		n1 = (RestoreFileNode3) o1;
		n2 = (RestoreFileNode3) o2;
		
		return n1.getLastModifiedText().compareTo(n2.getLastModifiedText());
	}
}
