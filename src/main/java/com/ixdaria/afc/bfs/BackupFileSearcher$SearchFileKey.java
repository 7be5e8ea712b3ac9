/*
 * Builds and parses the B+tree key for a search entry, a string of the form flag+fullPath+inverted
 * job, where the flag is "0" for directories and "1" otherwise. Subtracting the backup job from
 * Long.MAX_VALUE makes later jobs give smaller suffixes, and compareTo orders keys by full path
 * and then by later job first. Keys read back from bytes or a string are split into their fields
 * by parseKey.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.util.FileUtil;

public class BackupFileSearcher$SearchFileKey extends IBptree$SimpleKey
{
	private String fileName  	= null;
	private long longBackupJob  = 0l;
	private boolean isDir		= false;
	private boolean isFileSystemObjectToDir = false;
	private String fullPath        = null;

    public BackupFileSearcher$SearchFileKey()
    {
    }

	public BackupFileSearcher$SearchFileKey(BackupFileSearcher$SearchFileKey other) 
	{
		super(other);
		this.fileName  		   = other.fileName;
		this.longBackupJob     = other.longBackupJob;
		this.isDir             = other.isDir;
		this.isFileSystemObjectToDir = other.isFileSystemObjectToDir;
		this.fullPath		   = other.fullPath;
	}
	
	public BackupFileSearcher$SearchFileKey(BackupFile backupFile, String backupType)
	{
		fullPath = backupFile.getFullPath();
		// An entry with a null or empty name falls back to its full path as the file name.
		if (backupFile.getName() == null || backupFile.getName().length() == 0)
		{
			this.fileName  	= backupFile.getFullPath();
		}
		else
		{
			this.fileName  	= backupFile.getName();
			
			// MAPI folders use their display path as name and full path
			if (backupFile.isDir() && "Microsoft Exchange Mail (MAPI)".equals(backupType)) 
			{
				this.fileName 	  = BackupFileSearcher.getMAPIFullPath(backupFile);
				this.fullPath     = BackupFileSearcher.getMAPIFullPath(backupFile);
			}
		}
		
		this.longBackupJob = backupFile.getLongBackupJob();
		this.isDir         = backupFile.isDir();
		this.isFileSystemObjectToDir = backupFile.isFileSystemObjectToDir();
		
		// Plain directories get Long.MAX_VALUE so their suffix is 0: a job 100 file at /a/b gives
		// "1+/a/b+9223372036854775707", while the directory /a gives "0+/a+0".
		if(isDir && !isFileSystemObjectToDir)
		{
			longBackupJob = Long.MAX_VALUE;
		}
		
		// key format: [0 for dir, 1 otherwise]+[full path]+[Long.MAX_VALUE - backup job]
		setKey((isDir ? "0" : "1") + '+' + fullPath + '+' + new Long(Long.MAX_VALUE-longBackupJob).toString());
	}
	
	public BackupFileSearcher$SearchFileKey(String skey)
	{
		super(skey);
		parseKey(skey);
	}

	public String getFileName()
	{
		return fileName;
	}
	
	public long getBackupByJob()
	{
		return longBackupJob;
	}
	
	public boolean getIsDir()
	{
		return isDir;
	}
	
	public boolean getIsFileSystemObjectToDir()
	{
		return isFileSystemObjectToDir;
	}
	
	public String getFullPath()
	{
		return fullPath;
	}
	
	@Override
	public int parseBytes(byte[] src, int offset, int length)
	{
		// The superclass restores the raw key string, and the fields are then rebuilt from it.
		int iIdx = super.parseBytes(src, offset, length);
		parseKey(super.getKey());
		return iIdx;
	}
	
	/**
	* Parse the key string into the key fields
	*/
	private void parseKey(String skey)
	{
		// Splitting at the first and last '+' lets the full path itself contain '+', and the
		// suffix 9223372036854775707 turns back into job 100; fileName here comes from the parent
		// path, not from an entry name.
		int iPos1 = skey.indexOf('+');
		int iPos2 = skey.lastIndexOf('+');
		isDir 	  = skey.substring(0,iPos1).equals("0");
		fullPath  = skey.substring(iPos1+1,iPos2);
		fileName  = FileUtil.getParentPath(fullPath);
		longBackupJob = Long.MAX_VALUE-Long.parseLong(skey.substring(iPos2+1));
	}

	public int compareTo(Object o)
	{
		BackupFileSearcher$SearchFileKey other = (BackupFileSearcher$SearchFileKey) o;

		int iCompare = this.getKey().compareTo(other.getKey());

		// identical keys are equal
		if (iCompare == 0)
		{
			return iCompare;
		}

		// otherwise order by full path
		iCompare = fullPath.compareTo(other.getFullPath());
		if (iCompare != 0)
		{
			return iCompare;
		}

		// same full path: the later backup job comes first
		if (other.getBackupByJob() > this.longBackupJob)
		{
			return 1;
		}
		else if (other.getBackupByJob() == this.longBackupJob)
		{
			return 0;
		}
		else
		{
			return -1;
		}
	}

	@Override
	public BackupFileSearcher$SearchFileKey clone()
	{
		return copy();
	}
	
	@Override
	public BackupFileSearcher$SearchFileKey copy()
	{
		return new BackupFileSearcher$SearchFileKey(this);
	}
}
