package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * A Comparator that compares the backup job IDs inside the BackupFile
 * These backup job IDs are in descending order
 */
public final class BackupJobComparator implements Comparator
{
	/**
	 * A null on either side counts as equal, which can break a consistent sort order.
	 */
	public final int compare(Object o1, Object o2)
	{
		if (o1 == null || o2 == null)
			return 0;
		
		final BackupFile f1 = (BackupFile) o1;
        final BackupFile f2 = (BackupFile) o2;
		// The arguments are swapped so that later job IDs sort first.
		return f2.getBackupJob().compareTo(f1.getBackupJob());
	}
}
