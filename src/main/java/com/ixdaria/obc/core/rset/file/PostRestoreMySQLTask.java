package com.ixdaria.obc.core.rset.file;

import com.alrero.backup.MySQLBackupMgr;

import java.io.File;

/**
 * Loads a restored MySQL spool file ("MySQL/&lt;database&gt;.sql" with the backup time appended,
 * e.g. "shop.sql2024-05-01-10-00-00") into the database of the restore location, once the file
 * itself has been restored.
 */
public final class PostRestoreMySQLTask extends PostRestoreFileTask
{
	public PostRestoreMySQLTask(RestoreOption context, DownloadFileSet fileSet, String restorePath, File localFile)
	{
		super(context, fileSet, restorePath, localFile, null);
	}

	/**
	 * A spool file of a MySQL set needs loading unless the set is restored as raw files.
	 */
	public static boolean needsMySQLRestore(RestoreOption context, DownloadFileSet fileSet)
	{
		return "MySQL".equals(context.restoreSet.getType()) && context.getRestoreLocation() instanceof MySqlRestoreLocation
				&& !context.getRestoreLocation().isRaw() && fileSet.getName().toLowerCase().contains(".sql");
	}

	public final void run()
	{
		if (context.isStopRequested())
		{
			return;
		}
		try
		{
			// the spool file lies in a "MySQL" folder below the base directory
			MySQLBackupMgr manager = new MySQLBackupMgr(context.restoreSet, (MySqlRestoreLocation)context.getRestoreLocation(),
					destDir.getParentFile().getParent(), context.statusListener);
			manager.restoreDatabase(destDir.getName(), context.restoreSet.getBackupSet().getMysqldumpPath());
		}
		catch (Throwable t)
		{
			context.statusListener.logError("[PostRestoreMySQLTask.run] Path=" + destDir + " Throwable= " + t.getMessage());
		}
	}
}
