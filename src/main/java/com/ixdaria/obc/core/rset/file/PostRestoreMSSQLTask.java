package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent$Adapter;
import com.alrero.cb.SQLServerVSSBackup;

import java.io.File;

/**
 * Restores a Microsoft SQL Server database from its restored files, once every file below the
 * database folder has been restored.
 */
public final class PostRestoreMSSQLTask extends PostRestoreFileTask
{
	public PostRestoreMSSQLTask(RestoreOption context, DownloadFileSet fileSet, String restorePath, File localFile)
	{
		super(context, fileSet, restorePath, localFile, null);
	}

	/**
	 * A database folder (not the start directory) of a SQL Server set restored to the original or
	 * an alternate database.
	 */
	public static boolean needsDatabaseRestore(RestoreOption context, DownloadFileSet fileSet)
	{
		return "Microsoft SQL Server".equals(context.restoreSet.getType()) && !context.getRestoreLocation().isRaw()
				&& fileSet.isDirectory() && !fileSet.isStartDir() && MSSQLBackupManager.isDatabaseType(fileSet.getExtType());
	}

	public final void run()
	{
		if (context.isStopRequested())
		{
			return;
		}
		VSSDatabaseEvent event = new VSSDatabaseEvent();
		event.addListener(new VSSDatabaseEvent$Adapter()
		{
			public final void doInfo(FiredEvent e)
			{
				context.statusListener.logInfo(e.toString());
				context.statusListener.updateStatus(e.toString(), "", -1);
			}

			public final void doWarn(FiredEvent e)
			{
				context.statusListener.logWarning(e.toString());
				context.statusListener.updateStatus(e.toString(), "", -1);
			}

			public final void doError(FiredEvent e)
			{
				String msg = context.resource.getMessage(e.toString());
				context.statusListener.logError(msg);
				context.statusListener.updateStatus(msg, "", -1);
			}
		});
		try
		{
			// the database files were restored below "RestoreDatabase" of the temp working dir
			String workingDir = new File(context.restoreSet.getTempWorkingDir(), "RestoreDatabase").getAbsolutePath();
			new SQLServerVSSBackup(context.restoreSet, context.getLocalLocation(), workingDir, "", event).restoreFromFileSet(fileSet);
		}
		catch (Throwable t)
		{
			context.statusListener.logError("[PostRestoreMSSQLTask.run] Path=" + restorePath + " Throwable= " + t.getMessage());
		}
	}
}
