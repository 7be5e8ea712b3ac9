/*
 * Orders BackupFile entries by full path, then by type precedence, backup job string and type. The
 * ascending flag sets the job direction and decides whether the job counts for every type.
 * backupFileHash mixes the same fields, using the job only for wanted types.
 */
package com.ixdaria.afc.bfs;

import java.util.Comparator;

final public class BackupFileComparator implements Comparator
{

	/**
	 * Defaults to true; false reverses job order, skips the type 1/2/8 precedence and makes every
	 * type wanted.
	 */
	private boolean ascending = true;

	public BackupFileComparator()
	{
		this(true);
	}

	public BackupFileComparator(boolean ascending)
	{
		this.ascending = ascending;
	}

	// whether the backup job takes part in hashing and ordering of entries of this type
	private final boolean isWantedType(BackupFile bf)
	{
		if (this.ascending)
		{
			if (bf.type == 3 || bf.type == 4 || bf.type == 5 || bf.type == 6 || bf.type == 7 || bf.type == 8 || bf.type == 11 || bf.type == 12 || bf.type == 9 || bf.type == 10)
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * XOR of path hash, type and, for wanted types only, the job cast to int (its low 32 bits); a
	 * null path adds 0.
	 */
	public final int backupFileHash(BackupFile bf)
	{
        boolean isWantedType = this.isWantedType(bf);

        return (bf.fullPath == null ? 0 : bf.fullPath.hashCode())
                ^ bf.type
                ^ (isWantedType ? (int) bf.backupJob : 0);
	}

	public final int compare(Object o1, Object o2)
	{
		// Nulls and non-BackupFile objects compare as equal rather than throwing.
		if (o1 == null || o2 == null)
			return 0;
		if (!(o1 instanceof BackupFile) || !(o2 instanceof BackupFile))
			return 0;

		BackupFile bfi1 = (BackupFile) o1;
		BackupFile bfi2 = (BackupFile) o2;

		// get backup file info for comparison
		String fullPath1 = bfi1.getFullPath();
		String fullPath2 = bfi2.getFullPath();
		// A null path is treated as the empty string, so it sorts before any non-empty path.
		if (fullPath1 == null)
			fullPath1 = "";
		if (fullPath2 == null)
			fullPath2 = "";
		int compare = 0;
		compare = fullPath1.compareTo(fullPath2);
		byte type1 = bfi1.type;
		byte type2 = bfi2.type;
		long backupJob1 = bfi1.backupJob;
		long backupJob2 = bfi2.backupJob;

		boolean bMinMax1 = (backupJob1 == 19700100999999L) || (backupJob1 == Long.MAX_VALUE);
		boolean bMinMax2 = (backupJob2 == 19700100999999L) || (backupJob2 == Long.MAX_VALUE);

		if (bMinMax1 && bMinMax2)
			throw new RuntimeException("[BFS.BackupFileComparator] Both o1 and o2 are min/max values. o1=" + bfi1.toString() + " o2=" + bfi2.toString());

		boolean bSameType = type1 == type2;
		if (bSameType && compare == 0)
		{

			// For type 0 at the same path, 19700100999999L sorts before the other entry and
			// Long.MAX_VALUE after it; for example, job1 = Long.MAX_VALUE and job2 = 5 gives 1.
			if (type1 == 0)
			{
				// two invalid types
				if (backupJob1 == 19700100999999L)
					return -1;
				if (backupJob2 == Long.MAX_VALUE)
					return -1;
				if (backupJob1 == Long.MAX_VALUE)
					return 1;
				if (backupJob2 == 19700100999999L)
					return 1;
				return 0;
			}
			else
			{
				// same path, same file name and same type
				boolean bWantedType = this.isWantedType(bfi1);

				// Unwanted types at the same path and type compare equal whatever their jobs.
				if (!bWantedType)
					return 0;

				boolean bEqual = backupJob1 == backupJob2;

				if (bEqual)
				{
					return 0;
				}
			}
		}

		if (type1 != 0 && type2 != 0)
		{
			// sort by path and name
			if (compare != 0)
				return compare;

			if (this.ascending)
			{
				// At one path, ascending order puts type 1, then 2, then 8 before all others; for
				// example, types 2 and 1 give 1.
				if (type1 == 1)
					return -1;
				if (type2 == 1)
					return 1;
				if (type1 == 2)
					return -1;
				if (type2 == 2)
					return 1;
				if (type1 == 8)
					return -1;
				if (type2 == 8)
					return 1;
			}

			String bj1 = bfi1.getBackupJob();
			String bj2 = bfi2.getBackupJob();

			// sort by backup job
			if (this.ascending)
			{
				compare = bj1.compareTo(bj2);
			}
			else
			{
				compare = bj2.compareTo(bj1);
			}
			if (compare != 0)
				return compare;

			// finally, sort by type
			if (type1 < type2)
				return -1;

			return 1;
		}

		// an entry of invalid type sorts before a valid one
		if (type2 != 0)
			return -1;
		if (type1 != 0)
			return 1;
		// Both entries are type 0 with different paths, so plain path order decides.
		return compare;
	}

}
