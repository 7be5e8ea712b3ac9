package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.rps.RpsContext;
import com.ixdaria.afc.event.CorruptedIndexEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.FileUtil;
import com.alrero.backup.Cache;
import com.alrero.backup.DefaultCache;

import java.io.File;
import java.text.MessageFormat;

/**
 * <b>AccessManager.class</b>
 * <p>
 * 
 * The entry point class to get {@link BackupSetBasic}. Getting {@link BackupSetBasic} will automatically start a {@link ResourceMonitor} if one does not exist for the target directory.
 * <p>
 */
public class AccessManager
{
	
	/**
	 * Debug logging is turned on by setting this system property to "true", ignoring case.
	 */
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.AccessManager.debug");
	
	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
	
	private final ThreadGroup threadGroup = new ThreadGroup("[AccessManager.ThreadGroup@" + Integer.toHexString(hashCode()) + "]");
	
	// <Parent folder of the user home (absolute path), ResourceMonitor>
	private final Cache monitors = new DefaultCache(16);

	private volatile boolean shutdown = false;

	private final RpsContext rpsHandler = null;
	
	private final boolean exclusiveMode;

	public AccessManager(RpsContext rpsHandler, boolean exclusiveMode)
	{
		// Both constructor arguments are ignored: exclusive mode is always true and rpsHandler
		// stays null.
		this.exclusiveMode = true;
		threadGroup.setMaxPriority(Thread.MAX_PRIORITY);
	}
	
	protected BackupSetBasic createAccess(String userHome, String backupSetId, String backupSetName, String restoreRequestID, GeneralEvent event)
	{
		return new BackupSetBasic(userHome, backupSetId, backupSetName, exclusiveMode, rpsHandler, restoreRequestID, event);
	}
	
	/**
	 * Retrieves the open {@link BackupSetBasic} for backup set. If a {@link ResourceMonitor} for the parent folder of the user home does not already exist, a new {@link ResourceMonitor} is created.
	 * 
	 * @param userHome User's home directory.
	 * @param backupSetId The target backup set ID.
	 * @param backupSetName The backup set name.
	 * @param restoreRequestID Restore request ID.
	 * @param event {@link GeneralEvent} dispatcher
	 * @return The {@link BackupSetBasic} of a backup set.
	 * @throws BfsException If the backup set ID is invalid or the BFS of the backup set cannot be opened.
	 * @throws InterruptedException If the thread is interrupted.
	 */
	public final BackupSetBasic getBFS(String userHome, String backupSetId, String backupSetName, String restoreRequestID, GeneralEvent event) 
			throws BfsException, InterruptedException
	{
		// A request ID goes in the access-mode slot of the debug message.
		return openBFS(userHome, backupSetId, backupSetName, restoreRequestID, event, null, false, null);
	}
	
	private BackupSetBasic openBFS(String sUserHome, String sBackupSetID, String sBackupSetName, String sRequestId, GeneralEvent event, 
			String sBackupJob, boolean bExclusive, CorruptedIndexEvent ce)
			throws BfsException, InterruptedException
	{
		if (debugEnabled)
		{
			String sOut = MessageFormat.format("[AccessManager.getBFS] sUserHome={0} sBackupSetID={1} sBackupSetName={2} sAccessMode={3} sBackupJob={4} bExclusive={5}", 
					sUserHome, sBackupSetID, sBackupSetName, sRequestId, null, false);
			event.fireDebugEvent(sOut);
		}

		try
		{
			// Backup set IDs must parse as a long; anything else is reported as a BfsException.
			Long.parseLong(sBackupSetID);
		}
		catch (NumberFormatException e)
		{			
			throw new BfsException("[AccessManager.getBFS] Invalid Backup Set ID \"" + sBackupSetID + "\"", e);
		}
		
		ResourceMonitor monitor;
		File f = new File(sUserHome);
		// Throws a NullPointerException when userHome has no parent directory.
		String sParentDir = f.getParentFile().getAbsolutePath();
		// One ResourceMonitor is shared by all homes under the same parent folder; creation and
		// lookup stay inside this lock so two callers never start two monitors.
		synchronized(monitors)
		{
			if(BfsConfig.concurrentAccessDebug && BfsConfig.resourceMonitorBSetId.equals(sBackupSetID))
			{
				event.fireSystemInfoEvent("[AccessManager.getBFS] Start synchronized block");
			}
			if ((monitor = (ResourceMonitor) monitors.get(sParentDir)) == null)
			{
				if(BfsConfig.concurrentAccessDebug && BfsConfig.resourceMonitorBSetId.equals(sBackupSetID))
				{
					event.fireSystemInfoEvent("[AccessManager.getBFS] Resource monitor does not exist.");
				}
				monitor = new ResourceMonitor(this, sParentDir, event, null);
				monitors.put(sParentDir, monitor);
				String sMonitorThreadName = "[ResourceMonitor@" + Integer.toHexString(monitor.hashCode()) + "(" + sParentDir + ")]";
				Thread t = new Thread(threadGroup, monitor, sMonitorThreadName);
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
				if (AccessManager.debugEnabled)
				{
					String sOut = MessageFormat.format("[AccessManager.getBFS] Starting thread, {0}", sMonitorThreadName);
					event.fireDebugEvent(sOut);
				}
			}
			else
			{
				if(BfsConfig.concurrentAccessDebug && BfsConfig.resourceMonitorBSetId.equals(sBackupSetID))
				{
					event.fireSystemInfoEvent("[AccessManager.getBFS] Resource monitor already exists. " + monitor);
				}			
			}
			
			BackupSetBasic bs = monitor.getBFS(FileUtil.normalizePath(sUserHome), sBackupSetID, sBackupSetName, sRequestId, null, false);
			if(BfsConfig.concurrentAccessDebug && BfsConfig.resourceMonitorBSetId.equals(sBackupSetID))
			{
				event.fireSystemInfoEvent("[AccessManager.getBFS] End synchronized block");
			}
			return bs;
		}
	}

	/**
	 * Release the associated backup set storage from BFS.
	 * 
	 * @param bs {@link BackupSetBasic} to be release.
	 * @throws BfsException If the backup set cannot be released.
	 */
	public final void releaseBFS(BackupSetBasic bs) throws BfsException
	{
		releaseMonitored(bs, null, false, false);
	}

	private void releaseMonitored(BackupSetBasic bs, String backupJob, boolean inNewThread, boolean blnForceClose) throws BfsException
	{
		if(debugEnabled)
		{
			// bs is used here before the null checks below, so bs must not be null.
			String sOut = MessageFormat.format("[AccessManager.releaseBFS] bs={0} sBackupJob={1} bExclusive={2}", bs, backupJob, inNewThread);
			bs.getEvent().fireDebugEvent(sOut);
		}

		synchronized(monitors)
		{
			if(bs != null && BfsConfig.concurrentAccessDebug && BfsConfig.resourceMonitorBSetId.equals(bs.getBackupSetId()))
			{
				bs.getEvent().fireSystemInfoEvent("[AccessManager.releaseBFS] Start synchronized block");
			}
			String sParentDir = bs.getHomeFolder().getParent();
			ResourceMonitor monitor;
			if ((monitor = (ResourceMonitor) monitors.get(sParentDir)) == null)
			{
				return;
			}
			// Stops the monitor and drops it from the cache once its reset count is zero.
			monitor.releaseBFS(bs, backupJob, false);
			if (monitor.reset() == 0)
			{
				monitor.stop();
				monitors.remove(sParentDir);
				if(bs != null && BfsConfig.concurrentAccessDebug && BfsConfig.resourceMonitorBSetId.equals(bs.getBackupSetId()))
				{
					bs.getEvent().fireSystemInfoEvent("[AccessManager.releaseBFS] Removed user home from cache, rmCache = " + monitors.get(sParentDir));
				}
			}
			if(bs != null && BfsConfig.concurrentAccessDebug && BfsConfig.resourceMonitorBSetId.equals(bs.getBackupSetId()))
			{
				bs.getEvent().fireSystemInfoEvent("[AccessManager.releaseBFS] End synchronized block");
			}
		}
	}

}
