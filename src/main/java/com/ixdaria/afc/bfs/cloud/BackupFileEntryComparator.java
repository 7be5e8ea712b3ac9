/*
 * Orders BackupFileEntry objects by the BackupFile each one wraps. Directories come before files,
 * and entries of the same kind get the same tie-breaking as BackupFileComparator. Unlike that
 * comparator, a '+' is appended to each name before comparing, and null arguments are not
 * accepted.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * @see BackupFileComparator
 */
public final class BackupFileEntryComparator implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		final BackupFileEntry bfe1 = (BackupFileEntry) o1;
        final BackupFileEntry bfe2 = (BackupFileEntry) o2;

		final BackupFile bf1 = bfe1.getBackupFile();
        final BackupFile bf2 = bfe2.getBackupFile();
		
		// Names are only compared when both are directories or both are files.
		if ((bf1.isDir() && bf2.isDir()) || (bf1.isFile() && bf2.isFile()))
		{
			// The '+' suffix changes the order against longer names that continue with a character
			// below '+'. For "a" against "a b", the code compares "a+" with "a b+"; space (0x20)
			// is below '+' (0x2B), so "a b" sorts first, whereas plain compareTo would put "a"
			// first.
			String p1 = bf1.getName() + "+";

            if (bf1.getName().length() == 0)
            {
                p1 = bf1.getFullPath() + "+";
            }

            String p2 = bf2.getName() + "+";

            if (bf2.getName().length() == 0)
            {
                p2 = bf2.getFullPath() + "+";
            }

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
					return bf2.getInBackupJob().compareTo(bf1.getInBackupJob());
				}
			}

            // newer backup jobs come first
            res = bf2.getBackupJob().compareTo(bf1.getBackupJob());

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
		else if (bf1.isDir())
		{
			// For mixed kinds, a directory on the left sorts first; every other mix returns 1.
			return -1;
		}
		else
		{
			return 1;
		}
	}
}
