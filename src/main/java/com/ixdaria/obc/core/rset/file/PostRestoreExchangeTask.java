package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent$Adapter;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent.Listener;
import com.ixdaria.obc.core.DebugLog;
import com.alrero.backup.ExchangeBackupHandler;

import java.io.File;

/**
 * Task to perform post restore task for the current restore files.
 */
public final class PostRestoreExchangeTask implements ConflictAwareTask, RestoreFileConstants
{
	private DownloadFileSet fileSet;
	private String path;
	private File outputFile;

	protected final RestoreOption context;
	
	private Listener listener = new VSSDatabaseEvent$Adapter()
	{
		public final void doInfo(FiredEvent event)
		{
			context.statusListener.logInfo(event.toString());
			context.statusListener.updateStatus(event.toString(), "", -1);
		}
		
		public final void doWarn(FiredEvent event)
		{
			context.statusListener.logWarning(event.toString());
			context.statusListener.updateStatus(event.toString(), "", -1);
		}
		
		public final void doError(FiredEvent event)
		{
			// Unlike info and warning, error events are looked up as resource keys before being
			// logged.
			String msg = context.resource.getMessage(event.toString());
			context.statusListener.logError(msg);
			context.statusListener.updateStatus(msg, "", -1);
		}
		
		public final void doStartRestoreDatabase(FiredEvent event)
		{
			// Every handler below follows the same pattern. The localized action label becomes
			// func and the event text becomes obj. The log line quotes obj, while the status
			// update passes func and obj separately with a progress value of -1.
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("BS_START_RESTORE_EXCHANGE_DATABASE"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doEndRestoreDatabase(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("BS_END_RESTORE_EXCHANGE_DATABASE"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doDismountDatabase(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("BS_DISMOUNT_EXCHANGE_DATABASE"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doMountDatabase(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("BS_MOUNT_EXCHANGE_DATABASE"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doRestoreFileToDatabase(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("BS_RESTORE_TO_EXCHANGE_DATABASE"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doSuspendDatabase(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("SUSPEND_DATABASE"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doResumeDatabase(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("RESUME_DATABASE"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doUpdateDatabase(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("UPDATE_DATABASE"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doStartRestoreStorageGroup(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("BS_START_RESTORE_MSEXCHANGE_STORAGE_GROUP"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doEndRestoreStorageGroup(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("BS_END_RESTORE_MSEXCHANGE_STORAGE_GROUP"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
		
		public final void doRestoreFileToStorageGroup(FiredEvent event)
		{
			String func = context.resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL",
				context.resource.getMessage("BS_RESTORE_FILE_TO_STORAGE_GROUP"));
			String obj = event.toString();
			String detail = context.resource.getMessage("BS_GENERAL_MSG", func, "\"" + obj + "\"");
			context.statusListener.logInfo(detail);
			context.statusListener.updateStatus(func, obj, -1);
		}
	};

	/**
	 * Constructor.
	 * @param context the basic profile for post restore tasks.
	 * @param fileSet the file set to handle.
	 * @param path the path of the task.
	 * @param outputFile the output file of the database restore.
	 */
	public PostRestoreExchangeTask(RestoreOption context, DownloadFileSet fileSet, String path, File outputFile)
	{
		this.context = context;
		this.fileSet = fileSet;
		this.path = path;
		this.outputFile = outputFile;
	}

	/**
	 * Check if a file set contains Exchange databases.
	 * @param context the restore profile.
	 * @param fileSet the file set to determine.
	 * @return true if it is Exchange database set.
	 */
	public static boolean isDatabaseSet(RestoreOption context, DownloadFileSet fileSet)
	{
		if ("Microsoft Exchange Server".equals(context.restoreSet.getType()))
		{
			// Only the two location types tested below allow a database restore. Any other
			// location type leaves the set to be restored as plain files.
			RestoreLocation location = context.getRestoreLocation();
			if (!location.isOriginal() && !location.isAlternate())
			{
				return false;
			}
			// The start directory itself is never treated as a database set, even if its name
			// matches. Only directories below it are checked.
			if (fileSet.isDirectory() && !fileSet.isStartDir())
			{
				// Check by file type.
				if (MSExchangeBackupManager.isDatabaseType(fileSet.getExtType()))
				{
					return true;
				}
				// Check by name pattern.
				if (MSExchangeBackupManager.isDatabaseDir(context.restoreSet.getVersion(), fileSet.getName(), true))
				{
					return true;
				}
			}
		}
		// No Match, return false.
		return false;
	}
	
	/**
	 * Check if this task conflicts with other task.
	 * @param other the other job to compare.
	 * @return true if two tasks are conflicted; otherwise false.
	 */
	public final boolean conflictsWith(JobDescriptor other)
	{
		// Only restore-related jobs can conflict: file restorers, post-restore file tasks, delta
		// merges and other Exchange tasks. Any other job type never conflicts, whatever its path.
		if (!((other instanceof FileRestorer) ||
			(other instanceof PostRestoreFileTask) ||
			(other instanceof MergeDeltaTask) ||
			(other instanceof PostRestoreExchangeTask)))
		{
			// No conflict if the other job is not backup or restore related job.
			return false;
		}
		// Two Exchange tasks always conflict, even when their paths differ, so at most one
		// database restore runs at a time.
		if (other instanceof PostRestoreExchangeTask)
		{
			// Only one exchange database restore runs at a time.
			return true;
		}
		// Check if the target path conflict with each other.
		ConflictAwareTask task = (ConflictAwareTask) other;
		// The other job's path is compared with this task's path. For a file set only an exact
		// string match counts as a conflict.
		String key = task.getKey2();
		if (fileSet.isFile())
		{
			// Only the exact path is conflicted
			return path.equals(key);
		}
		// Check if the directory contains the other job directory.
		String dir = key;
		// The loop walks up from the other job's path one parent at a time. It returns true only
		// when it reaches this task's path exactly. Any parent that no longer starts with this
		// path ends the walk as no conflict.
		while ((dir = FileUtil.getParentPath(dir)) != null)
		{
			if (dir.equals(path))
			{
				return true;
			}
			else if (!dir.startsWith(path) || dir.length() < key.length())
			{
				// The dir either does not contains other job or less characters.
				return false;
			}
		}
		// Reached when the other path runs out of parents without matching, for example a root
		// path.
		return false;
	}
	
	/**
	 * Finish of task execution.
	 */
	public final void finish()
	{
	}
	
	/**
	 * Start the task execution.
	 */
	public final void run()
	{
		// A stop request skips the task entirely. Nothing is restored and the output file is not
		// deleted.
		if (context.isStopRequested())
		{
			return;
		}
		// Only directory sets are restored here. For a file set run() returns without doing
		// anything.
		if (!fileSet.isDirectory())
		{
			// Only support checking directory.
			return;
		}
		String name = FileUtil.getDisplayPath(path);
		// Temporary database output goes in a fixed "RestoreDatabase" folder under the set's temp
		// working dir.
		String outputDir = new File(context.restoreSet.getTempWorkingDir(), "RestoreDatabase").getAbsolutePath();
		try
		{
			// Init listener.
			VSSDatabaseEvent event = new VSSDatabaseEvent();
			// The listener is added only for this run and removed in the finally block. Without
			// the removal, later events fired on this object would still reach this task's status
			// listener.
			event.addListener(listener);
			try
			{
				// Restore the database set.
				ExchangeBackupHandler handler = new ExchangeBackupHandler(
					context.restoreSet, context.getLocalLocation(), outputDir, outputFile.getAbsolutePath(), event);
				handler.restore(fileSet, context);
				DebugLog.debug("PostRestoreExchangeTask output", outputFile.getAbsolutePath());
			}
			catch (Throwable t)
			{
				// Report the error.
				String msg = new StringBuffer("[PostRestoreExchangeTask.run(Exchange)] Path=")
					.append(name).append(" Throwable= ").append(t.getMessage()).toString();
				// A failure is logged, not rethrown, so one failed database set does not stop the
				// other tasks.
				context.statusListener.logError(msg);
			}
			finally
			{
				// The output file is deleted whether the restore succeeded or failed. Callers must
				// not expect it to remain after run().
				FileUtil.delete(outputFile);
				event.removeListener(listener);
			}
		}
		catch (Throwable t)
		{
			throw t;
		}
	}
	
	/**
	 * Get the second key.
	 */
	public final String getKey2()
	{
		// This path is the key other tasks compare against in conflictsWith.
		return this.path;
	}
}
