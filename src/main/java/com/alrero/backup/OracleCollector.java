/*
 * Lists Oracle archive logs under a folder entry named by
 * OracleDbBackupSet.getArchiveLogFileNames. It rewrites relative paths to sit under that name and
 * tags entries through a BackupFileCache. When selectAll is off, it admits only files whose name
 * matches a datafile owned by "SYSTEM" in the map read from OracleDbBackupSet at construction.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class OracleCollector extends BackupFileCollector
{
	/**
	 * Maps a datafile path to a user name; it is read only by shouldInclude when selectAll is off.
	 */
	private Map oracleUsers;

	private BackupFileCache oracleDbConfig = null;

	public OracleCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, OracleDbBackupSet oracleBs, BackupFileCache mConfig, String backupTo)
	{
		super(res, backupSet, backupSetEvent, modifiedSince, mSelectAll, backupTo, null);

		if (oracleUsers == null)
		{
			try
			{
				// If the map cannot be read, oracleUsers stays null; when selectAll is off the
				// collector cannot be built and the cause is passed on.
				oracleUsers = oracleBs.getDatafileMap();
			}
			catch (Exception e)
			{
				if (!mSelectAll)
					throw new RuntimeException("Cannot read Oracle datafile map", e);
			}
		}

		this.oracleDbConfig = mConfig;
	}

	/**
	 * Inserts only the root folder entry and lists no children.
	 */
	protected final ArrayList<String> loadRoot2(MailFileFilter mailFileFilter, BlockDB newDb)
	{
		BackupFileLocal bf = convertToBackupFile(new File(baseDir), OracleDbBackupSet.getArchiveLogFileNames());
		bf.setType("T");
		newDb.insert(new BackupFileKey<>("Current", bf), bf);

		return null;
	}

	/**
	 * With baseDir "/u01/arch", the path "/u01/arch/a.log" becomes the archive-log name, a
	 * separator, then "a.log".
	 */
	protected final String getRelativePath(String fullPath)
	{
		return new StringBuffer().append(OracleDbBackupSet.getArchiveLogFileNames()).append(File.separator).append(fullPath.substring(baseDir.length() + 1)).toString();
	}

	/**
	 * Each rejected file is logged once as a warning and then excluded. Matching compares only the
	 * last name part of each map key with the file name.
	 */
	protected final boolean shouldInclude(File file)
	{
		if (selectAll)
			return true;
		else
		{
			String fileName = file.getName();
			Iterator i = oracleUsers.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry e = (Map.Entry) i.next();
				String dirName = (String) e.getKey();
				String userName = (String) e.getValue();

				if (FileUtil.getFileName(dirName).equals(fileName) && "SYSTEM".equals(userName))
				{
					return true;
				}
			}

			String msg = messages.getMessage("BS_ORACLE_NOT_ENABLED", file.getAbsolutePath());
			backupSetEvent.fireLogWarnEvent(msg);
		}

		return false;
	}

	/**
	 * Adds the same prefix as getRelativePath to a path that is already relative.
	 */
	public static String resolvePath(String relativePath)
	{
		return new StringBuffer().append(OracleDbBackupSet.getArchiveLogFileNames()).append(File.separator).append(relativePath).toString();
	}

	/**
	 * The child tag is written only when writeRootTag returns false; with no cache nothing is
	 * tagged.
	 */
	protected final BackupFileLocal convertToBackupFile(File file, String sFileName)
	{
		BackupFileLocal bf = super.convertToBackupFile(file, sFileName);
		if (oracleDbConfig != null && !oracleDbConfig.writeRootTag(bf))
			oracleDbConfig.writeChildTag(bf, null, null, null, null, null);
		return bf;
	}
}
