package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;

/**
 * Key identifying one deposit of a BackupFile, ordered by the backup job it
 * was deposited in, directory level, type, path hash, path and backup job.
 */
public class BackupFileKey<T extends BackupFileKey> extends com.ixdaria.afc.bfs.BackupFileKey<T>
		implements BackupIndex, IBptree.IKey<T>
{
	/**
	 * The type of file/dir/link to identify.
	 */
	protected BackupFileType type;
	/**
	 * The file's directory depth.
	 */
	private short dirLevel;
	/**
	 * a hash other than the pathname.
	 */
	private long pathHash;
	/**
	 * The full pathname.
	 */
	protected String path;
	private long inBackupJob;
	/**
	 * The time stamp of the backup job encoded into a decimal
	 */
	protected long backupJob;

	public BackupFileKey()
	{
	}

	public BackupFileKey(BackupFile bf)
	{
		this(bf.getLongInBackupJob(), bf);
	}

	public BackupFileKey(String sInBackupJob, BackupFile bf)
	{
		this(BackupFile.encodeBackupJob(sInBackupJob), bf);
	}

	/**
	 * A root-level file, one with no parent, keeps its full path as the key path; any other file
	 * keeps only its name, with the parent folded into pathHash.
	 */
	public BackupFileKey(long lInBackupJob, BackupFile bf)
	{
		type = TYPES[bf.getTypeCode()];
		String sPath = bf.getFullPath();
		String sCanon = FileUtil.getParentPath(sPath);
		dirLevel = (short)getDirLevelInt(bf.getFullPath());
		pathHash = computePathHash(bf.getFullPath());
		path = sCanon == null ? sPath : FileUtil.getFileName(sPath);
		inBackupJob = lInBackupJob;
		backupJob = bf.getLongBackupJob();
	}
	
	public BackupFileKey(BackupFileType type, short dirLevel, long pathHash, String path, long lInBackupJob, long lBackupJob)
	{
		this.type = type;
		this.dirLevel = dirLevel;
		this.pathHash = pathHash;
		this.path = path;
		this.inBackupJob = lInBackupJob;
		this.backupJob = lBackupJob;
	}

	protected BackupFileKey(BackupFileKey obj)
	{
		this(obj.type, obj.dirLevel, obj.pathHash, obj.path, obj.inBackupJob, obj.backupJob);
	}

	@Override
	public BlockWriter getBytes()
	{
		BlockWriter bwData = new BlockWriter();
		// type code fits into high 5 bits of short
		bwData.write((short)((type.getValue() << 11) | (dirLevel & 0x7FF)));
		bwData.write(pathHash);
		bwData.write(path);
		bwData.write(inBackupJob);
		bwData.write(backupJob);
		return bwData;
	}

	@Override
	public int parseBytes(byte[] barrData, int s, int nUseCapacity)
	{
		try
		{
			// This never runs; it only lets the catch clause for UnsupportedEncodingException
			// compile.
			if (false)
				throw (UnsupportedEncodingException)null;
			short nBackupFileTypeAndDirLevel = NumberUtil.readShort(barrData, s);
			s += 2;
			// The unsigned shift keeps the index non-negative even when the top bit of the short
			// is set.
			type = TYPES[(nBackupFileTypeAndDirLevel >>> 11)];
			// retrieve only lower 11 bits
			dirLevel = (short)((int)nBackupFileTypeAndDirLevel & 0x07FF);
			pathHash = NumberUtil.readLong(barrData, s);
			s += 8;
			// nUseCapacity only sizes the buffer; the string length comes from the data itself.
			StringBuffer sbTmp = new StringBuffer(nUseCapacity);
			int sNew = StringUtil.readString(barrData, s, sbTmp);
			path = sbTmp.toString();
			inBackupJob = NumberUtil.readLong(barrData, sNew);
			sNew += 8;
			backupJob = NumberUtil.readLong(barrData, sNew);
			sNew += 8;
			// Returns the offset just past this key, so the caller can parse the next key from
			// there.
			return sNew;
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new RuntimeException("[BackupFileKey.parseBytes] Encoding 'UTF8' not supported");
		}
	}

	/**
	 * Orders first by the job the deposit was made in, then by depth, so shallower entries and
	 * then directories come before deeper entries in the same job.
	 */
	public int compareTo(BackupFileKey obj)
	{
		if (inBackupJob < obj.inBackupJob)
			return -1;
		if (inBackupJob > obj.inBackupJob)
			return 1;
		if (dirLevel < obj.dirLevel)
			return -1;
		if (dirLevel > obj.dirLevel)
			return 1;
		if (type == BackupFileType.DIR && obj.type != BackupFileType.DIR)
			return -1;
		else if (type != BackupFileType.DIR && obj.type == BackupFileType.DIR)
			return 1;

		if (pathHash < obj.pathHash)
			return -1;
		if (pathHash > obj.pathHash)
			return 1;

		int nComp;
		if ((nComp = path.compareTo(obj.path)) != 0)
			return nComp;

		byte ubType = type.getValue();
		byte ubObjType = obj.type.getValue();
		boolean bCheckBackupByJob = isCheckBackupByJob(ubType);
		boolean bObjCheckBackupByJob = isCheckBackupByJob(ubObjType);
		// The backup job is compared only when both types check it; when exactly one does, type
		// alone decides the order.
		if (bCheckBackupByJob && bObjCheckBackupByJob)
		{
			if (backupJob < obj.backupJob)
				return -1;
			if (backupJob > obj.backupJob)
				return 1;
		}
		else if (bObjCheckBackupByJob)
		{
			// a key that checks the backup job sorts before one that does not
			return -1;
		}
		else if (bCheckBackupByJob)
		{
			return 1;
		}

		if (ubType < ubObjType)
			return -1;
		if (ubType > ubObjType)
			return 1;

		return 0;
	}

	public BackupFileKey copy()
	{
		return clone();
	}

	public BackupFileKey clone()
	{
		return new BackupFileKey(this);
	}

	public int hashCode()
	{
		// Only the path is compared by every ordering (Desc and PIT skip the job, depth and path
		// hash), so it alone is hashed and equal keys give equal hashes.
		return path.hashCode();
	}

	/**
	 * Two keys are equal when compareTo() returns 0.
	 *
	 * @param	object	- the object with which this object is compared.
	 */
	public boolean equals(Object object)
	{
		if (object instanceof BackupFileKey)
		{
			if ((compareTo((BackupFileKey)object)) == 0)
				return true;
			else
				return false;
		}
		return false;
	}

	public int compareDirPath(BackupFileKey obj)
	{
		// a directory sorts before any other type
		if (type == BackupFileType.DIR && obj.type != BackupFileType.DIR)
			return -1;
		else if (type != BackupFileType.DIR && obj.type == BackupFileType.DIR)
			return 1;
		// Appending "+" to both paths changes the order when one path is a prefix of the other,
		// since "+" is then compared against the next character of the longer path.
		return (path + "+").compareTo(obj.path + "+");
	}

	/**
	 * Hashes the UTF-8 bytes of the parent path; a path with no parent gets -1.
	 */
	private static long computePathHash(String filePath)
	{
		String sCanonicalPath;
		if ((sCanonicalPath = FileUtil.getParentPath(filePath)) == null)
			return -1;
		try
		{
			return NumberUtil.toLong(StringUtil.hash(sCanonicalPath.getBytes("UTF8")));
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new RuntimeException("[BackupFileKey.init] Encoding 'UTF8' not supported");
		}
	}
}
