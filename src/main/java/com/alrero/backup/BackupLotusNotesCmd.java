/*
 * Base job for Lotus Notes backups that prepares a spool area and a shared LotusPermissionTagger
 * before files are uploaded. execute wraps the whole run in the backup manager's runtime library.
 * isBackupReady fetches the tagger that all destinations share through jobControl, creating it
 * with createSpooler on first use. startShadowCopy, guarded by jobControl, rebuilds the spool
 * directory, collects the database files and hands their context to the tagger; a failure there
 * marks the tagger so that uploadBackupFiles refuses to upload. Protected hooks such as
 * isDatabaseBackup, getTimestamp and getBackupFolder let subclasses add log-aware behaviour.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class BackupLotusNotesCmd extends DestinationBackupJob implements com.ixdaria.afc.util.JobDescriptor
{
	/** spooler area */
	private File spoolDir = null;
	
	/** spooler */
	protected volatile LotusPermissionTagger spooler = null;
	
	/**
	 * Set once in the constructor; the runtime library, spooling and file collection all go
	 * through it.
	 */
	protected LotusBackupBase backupManager = null;

	/**
	 * Creates a new instance of BackupLotusNotesCmd
	 */
	public BackupLotusNotesCmd(com.ixdaria.obc.core.bset.file.BackupFileIndex bm, BackupSet bset, String jn, String bt, BackupSetEvent ebs, String dirPath, CloudBackupSetCmd bsc, AbstractDestination destination) throws IOException
	{
		// A null or empty backup type defaults to DATABASE.
		super(bset, jn, (bt == null || "".equals(bt)) ? "DATABASE" : bt, ebs, dirPath, bsc, destination);
		if(!(bm instanceof LotusBackupBase))
			throw new RuntimeException("BackupLotusNotesCmd.BackupManager is NULL");
		
		this.backupManager = (LotusBackupBase)bm;
		
		// The spool area lives at <working dir>/<set ID>/SpoolArea and is recreated empty by
		// startShadowCopy.
		File tempDir = new File(bset.getWorkingDir(), bset.getID());
		spoolDir = new File(tempDir, "SpoolArea");
	}

	/**
	 * Need to overwrite this method to check the support backup type
	 */
	protected void prepare()
	{
		// Only DATABASE is supported here; subclasses override this to allow more types.
		if(!"DATABASE".equals(backupTypeCode))
			throw new RuntimeException("[BackupLotusNotesCmd.checkBackupType] Invalid backup type: " + backupTypeCode);
	}

	protected void createFileBackup(boolean encryption)
	{
		fileBackup = new PlainFileBackup(info, backupSet, remoteBackup, event, backupTypeCode, true, requestGenerator, workingDirPath);
	}
	

	/**
	 * Overwrite this method to set init/term runtime lib before/after backup (spooling)
	 */
	public final void execute()
	{
		// The runtime library is initialised before any backup work and terminated in finally, so
		// it is released even when the run throws.
		backupManager.initRuntimeLib();

		try
		{
			super.execute();
		}
		finally
		{
			backupManager.termRuntimeLib();
		}
	}

	protected final boolean isBackupReady()
	{
		boolean isBackupReady = super.isBackupReady();

		// The tagger is fetched only when the job is ready, so spooler stays null for a job that
		// never becomes ready.
		if(isBackupReady)
			spooler = getPermissionTagger();

		return isBackupReady;
	}

	protected final ArrayList getSourcePaths(BackupSet backupSet)
	{
		return new ArrayList(1);
	}

	protected final BackupFileCollector createBackupFileSource()
	{
		return (new LotusFileCollector(resource, backupSet, event, startTime, true, workingDirPath, spoolDir, spooler));
	}

	protected final void startShadowCopy()
	{
		synchronized(jobControl)
		{
			// jobControl decides per destination whether the shared start step runs; holding its
			// lock keeps concurrent destination jobs from spooling at the same time.
			if(!jobControl.isRunStartShadowCopy(destination.getId()))
				return;
		
			// create spool directory
			if(spoolDir.exists())
				com.ixdaria.afc.util.FileUtil.deleteDir(spoolDir);
			spoolDir.mkdirs();

			backupManager.setBackupSetting(spoolDir.getAbsolutePath(), startTime, event);

			boolean isDbBackup = isDatabaseBackup();
			try
			{
				LotusBackupBase backupManager = this.backupManager;
				boolean isDbBackup2 = isDbBackup;
				LotusBackupBase backupManager2 = backupManager;
				BackupLotusNotesCmd bm2 = this;

				if (!isStopState()) {
					Map dbTags = new HashMap();
					ArrayList selectedDbInfo = new ArrayList();

					if (bm2.info == null) {
						throw new RuntimeException("[CloudRestoreLotusNotesCmd.createBackupManager] pjInfo cannot be null");
					}
					if (bm2.info.getAppHome() == null) {
						throw new RuntimeException("[CloudRestoreLotusNotesCmd.createBackupManager] App home cannot be null");
					}
					if (PlatformFlags.isLinux) {
						backupManager2.chownNotesDir(bm2.spoolDir.getPath());
					}

					backupManager2.collectBackupFiles(bm2.backupSet, isDbBackup2, dbTags, selectedDbInfo);
					// A timestamp in yyyy-MM-dd-HH-mm-ss form becomes epoch milliseconds plus
					// 1000, so a parsed time t turns into the decimal string of t+1000; the base
					// class returns null, so the value stays null.
					String s = bm2.getTimestamp(backupManager2);
					if (s != null) {
						Date dateTime = com.ixdaria.afc.util.LogUtil.parse(s, "yyyy-MM-dd-HH-mm-ss");
						s = String.valueOf(dateTime.getTime() + 1000);
					}
					bm2.spooler.setFileContext(bm2.getBackupTypeName(), backupManager2.getDataDir2(), bm2.getBackupFolder(backupManager2), s, s, dbTags, selectedDbInfo);

				}

				// Stale transaction logs are removed only for a database backup, and only after
				// the context has been handed to the tagger.
				if(isDbBackup)
				{
					LotusUtils.log("Remove old logs");
					backupManager.deleteStaledTransactionLogs();
				}
			}
			catch(Exception e)
			{
				// Marking the tagger is the signal that uploadBackupFiles checks, so every
				// destination's upload stops after a spooling failure.
				spooler.markDatabaseTagged();
				logError(e.getMessage(), true);
			}
		}
	}

	protected final void finishShadowCopy()
	{
		synchronized(jobControl)
		{
			if(!jobControl.isRunEndShadowCopy(destination.getId()))
			{
				return;
			}
			
			// The spool area is deleted only when the backup set asks for temporary files to be
			// removed.
			if(spoolDir != null && backupSet.isDeleteTempFile())
			{
				com.ixdaria.afc.util.FileUtil.deleteDir(spoolDir);
				logInfo(resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_DELETE_TEMP_FILE"), spoolDir.getAbsolutePath()), true);
			}
		}
	}

	protected void uploadBackupFiles()
	{
		if(isStopState())
			return;

		// The error goes only to this destination's log, and nothing is uploaded.
		if(spooler.isDatabaseTagged())
		{
			logError(resource.getMessage("LOTUS_SPOOLING_FAILED_AND_BACKUP_IS_STOPPED"), false);
			return;
		}

		super.uploadBackupFiles();
	}
		
	public final void logInfo(String msg, boolean logToAllDestinations)
	{
		com.ixdaria.afc.event.BackupLogEvent backupEvent = new com.ixdaria.afc.event.BackupLogEvent();

		backupEvent.message = msg;
		backupEvent.source = "";
		backupEvent.progress = -1;

		event.fireLogBackupEvent(backupEvent);
		event.fireLogAllDestinationInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);
		event.fireLogServerInfoEvent(msg);
	}

    /**
	 * Log error message through {@link com.ixdaria.afc.event.BackupSetEvent BackupSetEvent}
	 *
	 * @param msg	message to be logged
	 */
	private void logError(String msg, boolean logToAllDestinations)
	{
		com.ixdaria.afc.event.BackupLogEvent backupEvent = new com.ixdaria.afc.event.BackupLogEvent();
	
		backupEvent.message = msg;
		backupEvent.source = "";
		backupEvent.progress = -1;
	
		event.fireLogBackupEvent(backupEvent);
		// The flag picks between logging to all destinations or only to this one; the local log
		// always receives the message.
		if(logToAllDestinations)
			event.fireLogAllDestinationErrorEvent(msg);
		else
			event.fireLogErrorEvent(msg);
		event.fireLogLocalErrorEvent(msg);
	}

	protected boolean isDatabaseBackup()
	{
		LotusUtils.log("Backup database");
		return true;
	}

	protected String getBackupTypeName()
	{
		return backupSet.getLotusNotesNotesIniPath();
	}

	protected String getBackupFolder(LotusBackupBase backupManager)
	{
		return null;
	}

	protected String getTimestamp(LotusBackupBase backupManager)
	{
		return null;
	}

	private LotusPermissionTagger getPermissionTagger()
	{
		synchronized(jobControl)
		{
			// One tagger is stored per jobControl, so the first destination to ask creates it from
			// all destinations and the others receive the same object.
			LotusPermissionTagger p = (LotusPermissionTagger)jobControl.getCurrentJob();
			if(p == null)
			{
				p = createSpooler(jobControl.getDestinations(), backupManager);
				
				jobControl.setCurrentJob(p);
			}
			
			return p;
		}
	}

	protected LotusPermissionTagger createSpooler(ArrayList<DestinationEvent> additionalEvents, LotusBackupBase backupManager)
	{
		// A fresh tagger is unmarked, which keeps the Notes backup a database backup.
		return new LotusPermissionTagger();
	}
}
