/*
 * Orders keys with directories before all other types, then by path, then by backup job with the
 * later job first, and last by the type's enum ordinal; copy and clone both build a fresh key
 * through the copy constructor.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * Key ordered by type and path, with later backup jobs first.
 */
public class BackupFileKey$Desc extends BackupFileKey<BackupFileKey$Desc>
{
	public BackupFileKey$Desc()
	{
	}

	public BackupFileKey$Desc(BackupFile bf)
	{
		super(bf.getLongInBackupJob(), bf);
	}

	private BackupFileKey$Desc(BackupFileKey$Desc obj)
	{
		super(obj);
	}

	public int compareTo(BackupFileKey obj)
	{
		if (type == BackupFileType.DIR && obj.type != BackupFileType.DIR)
			return -1;
		else if (type != BackupFileType.DIR && obj.type == BackupFileType.DIR)
			return 1;

		int nComp;
		if ((nComp = path.compareTo(obj.path)) != 0)
			return nComp;

		// Example: for equal paths with jobs 5 and 7, the job-5 key gets 1, so the job-7 key comes
		// first.
		if (this.backupJob < obj.backupJob)
			// later backup jobs sort first
			return 1;
		if (this.backupJob > obj.backupJob)
			return -1;

		byte ubType = (byte)type.ordinal();
		byte ubObjType = (byte)obj.type.ordinal();
		if (ubType < ubObjType)
			return -1;
		if (ubType > ubObjType)
			return 1;

		return 0;
	}

	public BackupFileKey$Desc copy()
	{
		return clone();
	}

	public BackupFileKey$Desc clone()
	{
		return new BackupFileKey$Desc(this);
	}

}
