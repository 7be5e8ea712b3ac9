package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;

/**
 * Key of a backup file in the index of a backup set, ordered by the backup job the file is kept
 * in, directories before files, full path, backup job and type code.
 */
public class BackupFileKey<T extends BackupFileKey> implements IBptree.IKey<T>
{
	/**
	 * Backup file types by the type code of BackupFile.
	 */
	protected static final BackupFileType[] TYPES = new BackupFileType[13];

	static
	{
		for (byte i = 0; i < TYPES.length; i++)
		{
			TYPES[i] = BackupFileType.fromCode(BackupFile.getType(i));
		}
	}

	private long inBackupJob;

	private String fullPath;

	private byte type;

	private long backupJob;

	public BackupFileKey()
	{
	}

	public BackupFileKey(String sInBackupJob, BackupFile bf)
	{
		this(BackupFile.encodeBackupJob(sInBackupJob), bf.getFullPath(), bf.getTypeCode(), bf.getLongBackupJob());
	}

	private BackupFileKey(long lInBackupJob, String sFullPath, byte byType, long lBackupJob)
	{
		this.inBackupJob = lInBackupJob;
		this.fullPath = sFullPath;
		this.type = byType;
		this.backupJob = lBackupJob;
	}

	/**
	 * Number of folders above the path, e.g. 2 for "C:\a\b.txt"; a trailing separator is not
	 * counted.
	 */
	public static int getDirLevelInt(String sPath)
	{
		int iLevel = 0;
		int iEnd = sPath.length();
		while (iEnd > 0 && (sPath.charAt(iEnd - 1) == '/' || sPath.charAt(iEnd - 1) == '\\'))
		{
			iEnd--;
		}
		for (int i = 0; i < iEnd; i++)
		{
			char c = sPath.charAt(i);
			if (c == '/' || c == '\\')
			{
				iLevel++;
			}
		}
		return iLevel;
	}

	/**
	 * True for the type codes whose entries of one path differ by backup job (all but
	 * directories, full checksums and full files).
	 */
	public static boolean isCheckBackupByJob(byte byType)
	{
		return byType > 2;
	}

	public BlockWriter getBytes()
	{
		BlockWriter bwData = new BlockWriter();
		bwData.write(inBackupJob);
		bwData.write(fullPath);
		bwData.write(type);
		bwData.write(backupJob);
		return bwData;
	}

	public int parseBytes(byte[] barrData, int s, int nUseCapacity)
	{
		try
		{
			inBackupJob = NumberUtil.readLong(barrData, s);
			s += 8;
			StringBuffer sbTmp = new StringBuffer(nUseCapacity);
			s = StringUtil.readString(barrData, s, sbTmp);
			fullPath = sbTmp.toString();
			type = barrData[s++];
			backupJob = NumberUtil.readLong(barrData, s);
			return s + 8;
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new RuntimeException("[BackupFileKey.parseBytes] Encoding 'UTF8' not supported");
		}
	}

	public int compareTo(BackupFileKey obj)
	{
		if (inBackupJob != obj.inBackupJob)
			return inBackupJob < obj.inBackupJob ? -1 : 1;
		if ((type == 0) != (obj.type == 0))
			return type == 0 ? -1 : 1;
		int nComp = fullPath.compareTo(obj.fullPath);
		if (nComp != 0)
			return nComp;
		if (isCheckBackupByJob(type) && isCheckBackupByJob(obj.type) && backupJob != obj.backupJob)
			return backupJob < obj.backupJob ? -1 : 1;
		return type - obj.type;
	}

	public BackupFileKey copy()
	{
		return new BackupFileKey(inBackupJob, fullPath, type, backupJob);
	}

	public int hashCode()
	{
		return (int)(inBackupJob ^ (fullPath == null ? 0 : fullPath.hashCode()) ^ type);
	}

	public boolean equals(Object object)
	{
		return (object instanceof BackupFileKey) && compareTo((BackupFileKey)object) == 0;
	}

	public String toString()
	{
		return "[BackupFileKey] InBackupJob=" + inBackupJob + " Path=" + fullPath + " Type=" + type + " BackupJob=" + backupJob;
	}
}
