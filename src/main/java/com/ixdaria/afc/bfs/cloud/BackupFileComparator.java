/*
 * Orders BackupFile entries by name, or by full path when the name is empty, using case-sensitive
 * String.compareTo. Ties go to extra keys. Among same-named directories, live ones come before
 * deleted ones and larger in-backup-job values come first. After that, newer backup jobs and then
 * larger hashed paths come first.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * A Comparator that compares two directories/files in ascending order.
 */
public final class BackupFileComparator implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		// A null on either side counts as equal instead of throwing.
		if (o1 == null || o2 == null)
			return 0;

		final BackupFile bf1 = (BackupFile) o1;
        final BackupFile bf2 = (BackupFile) o2;
		String p1 = bf1.getName();
		String p2 = bf2.getName();

		if (p1.length() == 0)
			p1 = bf1.getFullPath();

		if (p2.length() == 0)
			p2 = bf2.getFullPath();

		int res = p1.compareTo(p2);

        if (res != 0)
        {
            return res;
		}
		else if (bf1.isDir() && bf2.isDir()) //same name, both are directory
		{
			if (bf1.isDeleted() && !bf2.isDeleted())
			{
				return 1;
			}
			else if (!bf1.isDeleted() && bf2.isDeleted())
			{
				return -1;
			}
			else if (!bf1.getInBackupJob().equals(bf2.getInBackupJob()))
			{
				// The operands are swapped to give descending order, so an entry with
				// in-backup-job "B" sorts before one with "A".
				return bf2.getInBackupJob().compareTo(bf1.getInBackupJob());
			}
		}

        // newer backup jobs come first
        res = bf2.getBackupJob().compareTo(bf1.getBackupJob());

        // Hashed paths break the tie only when both are present; otherwise the entries stay equal.
        if (res == 0)
        {
            // compare hashed filenames
            if (bf1.getHashedPath() != null && bf2.getHashedPath() != null)
            {
                // larger hashed paths come first
                return bf2.getHashedPath().compareTo(bf1.getHashedPath());
            }
            else
                return res;
        }
        else
            return res;
	}
}
