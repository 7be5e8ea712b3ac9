/*
 * Orders keys only by whether they are directories and then by path, so deposits of one path from
 * different backup jobs compare as equal.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * Key ordered by type and path only.
 */
public class BackupFileKey$PIT extends BackupFileKey<BackupFileKey$PIT>
{

	public BackupFileKey$PIT()
	{
	}

	public BackupFileKey$PIT(BackupFile bf)
	{
		super(bf.getLongInBackupJob(), bf);
	}

	private BackupFileKey$PIT(BackupFileKey$PIT obj)
	{
		super(obj);
	}

	/**
	 * Directories first, then ascending order by path.
	 */
	public int compareTo(BackupFileKey obj)
	{
		if (type == BackupFileType.DIR && obj.type != BackupFileType.DIR)
			return -1;
		else if (type != BackupFileType.DIR && obj.type == BackupFileType.DIR)
			return 1;

		int nComp;
		// A zero here also means equal for two non-directory keys of different types, since type
		// is checked only against DIR.
		return (nComp = path.compareTo(obj.path));
	}

	public BackupFileKey$PIT copy()
	{
		return clone();
	}

	public BackupFileKey$PIT clone()
	{
		return new BackupFileKey$PIT(this);
	}

}
