package com.ixdaria.afc.microsoft;

import com.alrero.backup.NamePair;

import java.util.Comparator;

/** instance comparator sort server instance in descending order */
final class MSSQLBackupManager$1 implements Comparator
{
	/** compare method to compare 2 NamePair to sort in descending order
	 * @param    o1         an Object
	 * @param    o2        an Object
	 * @return        int
	 */
	public final int compare(Object o1, Object o2)
	{
		// Both arguments must be non-null NamePairs, or a RuntimeException is thrown.
		MSSQLBackupManager.checkNull(o1, o2, "cmpFileNameDesc");

		if(!(o1 instanceof NamePair))
		{
			throw new RuntimeException("[cmpInstanceNameDesc]" + " o1 is not an instance of File");
		}

		if(!(o2 instanceof NamePair))
		{
			throw new RuntimeException("[cmpInstanceNameDesc]" + " o2 is not an instance of File");
		}

		final NamePair cmpInstanceNameDesc = (NamePair) o1;
		final NamePair cmpInstanceNameAsc = (NamePair) o2;
		final String str1 = cmpInstanceNameDesc.getName();
		final String str2 = cmpInstanceNameAsc.getName();
		MSSQLBackupManager.checkNull(str1, str2, "cmpInstanceNameDesc.getString");

		// The arguments are swapped so names sort descending. For example, "B" comes before "A".
		return str2.compareTo(str1);
	}
}
