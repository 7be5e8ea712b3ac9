/*
 * Oracle engine that also serves as a backup file index: it lists tablespaces as paths under a
 * fixed server label and says whether a backup set uses the same connection. Instances come only
 * from create or fromBackupSet. fromBackupSet copies host, port, SID, login and password from a
 * backup set, with an empty URL and zero for the last argument. Static helpers supply default
 * connection values and the two localized backup type names.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public final class OracleDbBackupSet extends OracleDBBackupEngine implements BackupFileIndex
{
	private static final ObcRes resource = ProjectInfo.getResource();

	private static String[] fileExtensions = { "dbf", "log", "rdo", "arc" };

	private static NamePair[] types = { new NamePair("DATABASE", resource.getMessage("BTYPE_ORACLE_DB")), new NamePair("LOG", resource.getMessage("BTYPE_ORACLE_LOG")) };

	static
	{
		Arrays.asList(fileExtensions);
	}

	private OracleDbBackupSet(String host, String port, String sid, String loginId, String passwd, String url, long resetlogsChanged) throws Exception
	{
		super(host, port, sid, loginId, passwd, url, resetlogsChanged);
	}

	public static String getArchiveLogFileNames()
	{
		return "Oracle Database Server";
	}

	public static NamePair[] getLogfileNames()
	{
		return types;
	}

	/**
	 * Overridden from <code>BackupFileIndex</code>. 
	 * Return a collection of path name according to a parent path. 
	 * The full path name is the combination of parent path and the path name.  
	 * If a parant path is "abc" and there is a path name "xyz", then the full path is "abc/xyz". 
	 */
	@Override
	public final Collection<String> listPaths(String parentPath)
	{
		// parentPath is used only in the failure message. Each tablespace becomes the label, the
		// platform separator and its name, e.g. Oracle Database Server/USERS on a Unix-like
		// system.
		Collection<String> paths = new ArrayList();

		try
		{
			ArrayList<String> tablespaces = getTablespaceNames();
			for (String tablespace : tablespaces)
			{
				paths.add("Oracle Database Server" + File.separator + tablespace);
			}
		}
		catch (Exception e)
		{
			// On failure the paths gathered so far are returned, possibly none, rather than an
			// exception.
			System.out.println("Fail to list " + parentPath);
		}

		return paths;
	}

	/**
	 * Overridden from <code>BackupFileIndex</code>.  
	 * Reset this BackupFileIndex.
	 */
	@Override
	public final void reset()
	{
		closeConnection();
	}

	/**
	 * Overridden from <code>BackupFileIndex</code>.  
	 * Return true if the backup set use the same engine. 
	 */
	@Override
	public final boolean isApplicable(BackupSet backupSet)
	{
		// A null set is never applicable; otherwise the set's host, port, SID, login and password
		// are handed to matchesConnection.
		if ((backupSet != null) && (matchesConnection(backupSet.getOracleHost(), backupSet.getOraclePort(), backupSet.getOracleSID(), backupSet.getOracleLoginID(), backupSet.getOraclePassword())))
		{
			return true;
		}

		return false;
	}

	public static String getDefaultUserName()
	{
		return "system";
	}
	
	public static String getDefaultPassword()
	{
		return "";
	}

	public static String getDefaultHost()
	{
		return "127.0.0.1";
	}

	public static String getDefaultPort()
	{
		return "1521";
	}

	public static String getDefaultSid()
	{
		try
		{
			// The first Oracle service name, lowercased, is the default; with no names, or on any
			// exception, the default is empty.
			ArrayList<String> sids = OracleManager.getOracleServiceNames();
			if ((sids != null) && (sids.size() > 0))
			{
				return ((String) sids.get(0)).toLowerCase();
			}
			return "";
		}
		catch (Exception e)
		{
		}
		return "";
	}

	public static OracleDbBackupSet fromBackupSet(BackupSet backupSet) throws Exception
	{
		String host = backupSet.getOracleHost();
		String port = backupSet.getOraclePort();
		String sid = backupSet.getOracleSID();
		String login = backupSet.getOracleLoginID();
		String passwd = backupSet.getOraclePassword();
		String url = "";

		return create(host, port, sid, login, passwd, url, 0L);
	}

	public static OracleDbBackupSet create(String host, String port, String sid, String loginId, String passwd, String url, long resetlogsChanged) throws Exception
	{
		OracleDbBackupSet manager = new OracleDbBackupSet(host, port, sid, loginId, passwd, url, resetlogsChanged);

		return manager;
	}
}
