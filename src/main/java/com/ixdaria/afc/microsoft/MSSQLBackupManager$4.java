/*
 * Sorts restore files for sortDir with the same type priority as the node listing. Files of equal
 * priority are ordered by display name, ignoring case.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.bfs.RestoreFile;

import java.util.Comparator;

/**
 * Sort the RestoreFile in the List
 */
final class MSSQLBackupManager$4 implements Comparator<RestoreFile>
{
	public final int compare(RestoreFile mr1, RestoreFile mr2)
	{
		int p1 = MSSQLBackupManager.getExtTypePriority(mr1.getExtType());
		int p2 = MSSQLBackupManager.getExtTypePriority(mr2.getExtType());
		if(p1 == p2)
		{
			return (mr1.getDisplayName()).compareToIgnoreCase(mr2.getDisplayName());
		}
		if(p1 < p2)
		{
			return -1;
		}
		return 1;
	}
}
