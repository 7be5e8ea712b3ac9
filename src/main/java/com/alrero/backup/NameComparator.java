/*
 * Orders VmLocationItem objects by the string their getFullName returns, for sorting browse lists;
 * any other object pair, or any exception during the comparison, counts as equal.
 */
package com.alrero.backup;

import java.util.Comparator;

final
class NameComparator
implements Comparator
{
	NameComparator( final VMHostBrowser vmHostBrowser )
	{
		super();
	}
	
	public final int
	compare( final Object o1, final Object o2 )
	{
		try
		{
			if ( ! ( o1 instanceof VmLocationItem ) || ! ( o2 instanceof VmLocationItem ) ) return 0;
		
			return ( (VmLocationItem)o1 ).getFullName().compareTo( ( (VmLocationItem)o2 ).getFullName() );
		}
		catch ( Exception e )
		{
			return 0;
		}
	}

}
