/*
 * Runs an Oracle database backup on top of the destination backup job: it checks the backup type,
 * builds or reuses one backup state shared through jobControl, and prepares every database file in
 * a spool area before upload. During the shadow-copy phase it puts tablespaces in backup mode,
 * takes a snapshot of their datafiles, and writes the trace control file, temp-file script,
 * parameter files, SPFILE, control file copy and archived log list into the shared state as a file
 * list plus an error message per category. Upload then reads each category back under the
 * jobControl lock, runs any step not yet done, registers each file with its parent directories,
 * and waits for the request generator. Teardown deletes the spool area, may run the RMAN records
 * script, and always drops the helpers and closes the connection.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.ani.util.VersionInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.Command;

import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class OracleBackupCommand extends DestinationBackupJob implements JobDescriptor
{
    /**
     * Registered entries keyed by parent path; addFileOnce uses it to skip duplicates, and
     * uploadBackupFiles hands the whole map to the collector as preloaded files.
     */
    private HashMap<String, ArrayList<BackupFileLocal>> backupTraceFiles = new HashMap<>();
	
    /**
     * Database helper built in the constructor and used for every query; startShadowCopy installs
     * its helpers and finishShadowCopy drops them and closes the connection.
     */
    private OracleDbBackupSet backupPrepare   = null;
	/**
	 * Built once by createBackupFileSource and reused by getFileHandlerOrNull, so every path
	 * resolution goes through the same collector.
	 */
	private OracleCollector fileBackupSource = null;
	
	/**
	 * Normalized datafile path mapped to its tablespace name; rebuilt by each
	 * backupDatafilesWithVss call and null until the first one.
	 */
	private Map<String, String> m_tablespaceFileMap = null;
	/**
	 * Every generated or copied file is written under this directory, which finishShadowCopy may
	 * delete.
	 */
	private File spoolDir = null;
	
	/**
	 * Shared preparation result set by isBackupReady; volatile because jobs sharing jobControl
	 * read the same object from several threads.
	 */
	private volatile BackupFileCache backupState = null;
	/**
	 * Sequence counter for registered entries; it is incremented for every directory level and
	 * every file, even when the entry was already registered, so numbers are never reused.
	 */
	private int itemSeq = 0;
	
	public OracleBackupCommand(
			final BackupSet backupSet,
			final String backupJobName,
			final String backupTypeCode,
			final BackupSetEvent event,
			final String workingDirPath,
			final CloudBackupSetCmd backupSetCmd,
			final AbstractDestination destination) throws Exception
	{
		// A null or empty type code becomes "DATABASE", so prepare accepts it.
		super(backupSet,
				backupJobName,
				(backupTypeCode != null && !"".equals(backupTypeCode)) ? backupTypeCode : "DATABASE",
				event,
				workingDirPath,
				backupSetCmd,
				destination);
		
		String oracleUserId = backupSet.getOracleLoginID();
		String oraclePassword = backupSet.getOraclePassword();
		String oracleHost = backupSet.getOracleHost();
		String oraclePort = backupSet.getOraclePort();
		String oracleDbName = backupSet.getOracleSID();
		
		// With working dir "/w" and set ID "7", the spool area is "/w/7/SpoolArea".
		File date = new File(backupSet.getWorkingDir(), backupSet.getID());
		spoolDir = new File(date, "SpoolArea");

		backupPrepare = OracleDbBackupSet.create(
				oracleHost,
				oraclePort,
				oracleDbName,
				oracleUserId,
				oraclePassword,
				this.workingDirPath,
				0L);
	}

	@Override
	protected final void prepare()
	{
		// Only "DATABASE" and "LOG" are accepted; any other code, for example "FULL", throws
		// before the job starts.
		if ("DATABASE".equals(backupTypeCode)
				|| "LOG".equals(backupTypeCode))
		{
			// Do nothing.
		}
		else
		{
			throw new RuntimeException("[BackupOracleCmd.checkBackupType] Invalid backup type: " + backupTypeCode);
		}
	}

	@Override
	protected final boolean isBackupReady()
	{
		boolean isReady = super.isBackupReady();
		
		// The state is loaded only when the base class reports ready; otherwise backupState stays
		// null and the later steps cannot use it.
		if (isReady == true)
		{
			backupState = loadBackupState();
		}
		
		return isReady;
	}

	protected final boolean isShadowCopyEnabled(final BackupSet backupSet)
	{
		return true;
	}
	
	protected final ArrayList getSourcePaths(final BackupSet backupSet)
	{
		// No file system roots are given; the files to upload come from the collection steps
		// below.
		return new ArrayList(1);
	}
	
	protected final void createFileBackup(final boolean isEncrypted)
	{
		// Replaces fileBackup, which uploadBackupFiles drives through onBegin, processFile and
		// onFinished.
		this.fileBackup = new OracleBackupFileHandler(
				this.info,
				this.backupSet,
				this.remoteBackup,
				this.event,
				this.backupTypeCode,
				true,
				this.requestGenerator,
				this.workingDirPath);
	}

	protected final UploadProvider createBackupFileSource()
	{
		// The collector captures backupState when it is built, so the first call must come after
		// isBackupReady has loaded the state.
		if (this.fileBackupSource == null)
		{
			this.fileBackupSource = new OracleCollector(this.resource,
					 this.backupSet,
					 this.event,
					 this.startTime,
					 true,
					 this.backupPrepare,
					 this.backupState,
					 this.workingDirPath);
		}
		
		return this.fileBackupSource;
	}
	
	private void switchLogfile() throws SQLException
	{
		// Used before control files or archived logs are listed when the caller asks for a fresh
		// log switch.
		LogUtil.logRunning("SwitchLogfile");
		this.backupPrepare.switchLogfile();
	}
	
	protected final Collection getRootSources()
	{
		// Depends on backupDatafilesWithVss having run first, because the map is null until then.
		return new ArrayList(m_tablespaceFileMap.keySet());
	}
	
	@Override
	protected final void startShadowCopy()
	{
		// The lock makes the preparation run once for all jobs that share jobControl, since every
		// result goes into the shared backupState.
		synchronized (jobControl)
		{
			boolean isBackupOK = true;
			
			// Helpers must exist before any preparation step queries the database;
			// finishShadowCopy drops them in its finally block.
			this.backupPrepare.installHelpers();
			
			// isRunStartShadowCopy returns false when the shadow-copy work is not run here. In that
			// case a full run still calls acquireDestinationState and CoInitializeEx(0) before
			// returning, and a log-only run does nothing.
			if (jobControl.isRunStartShadowCopy(destination.getId()) == false)
			{
				if (backupState.isDone() == false)
				{
					acquireDestinationState();
					windowsUtil.CoInitializeEx(0);
				}
				
				return;
			}

			// The spool area must exist before any step writes trace, script or parameter files
			// into it.
			if (this.spoolDir != null)
				if (this.spoolDir.exists() == false)
					this.spoolDir.mkdirs();
			
			// Stays true when the state is already done (log-only run), so backupArchivedLogsNow
			// switches the log file itself; after a full preparation the control-file step has
			// already switched it, so false is passed.
			boolean isVssOnlyStart = true;
			
			// The steps run in a chain and each runs only if the one before succeeded. Each stores
			// its files and message in backupState even on failure, and uploadBackupFiles later
			// rethrows that message.
			if (backupState.isDone() == false)
			{
				if (isBackupOK == true)
					isBackupOK = backupDatafilesWithVss();
				
				if (isBackupOK == true)
					isBackupOK = backupTraceControlfile();
				
				if (isBackupOK == true)
					isBackupOK = backupScriptFile();
				
				if (isBackupOK == true)
					isBackupOK = backupPFile();
				
				if (isBackupOK == true)
					isBackupOK = backupSpFile();
				
				if (isBackupOK == true)
				{
					isBackupOK = backupControlFilesNow(true);
					isVssOnlyStart = false;
				}
			}
			
			// Archived logs are collected only when every earlier step succeeded.
			if (isBackupOK == true)
				backupArchivedLogsNow(isVssOnlyStart);
		}
	}
	
	@Override
	protected final void finishShadowCopy()
	{
		synchronized (jobControl)
		{
			try 
			{
				// isRunEndShadowCopy returns false when teardown is not done here. A full run still
				// balances the COM initialisation with CoUninitialize before returning.
				if (jobControl.isRunEndShadowCopy(destination.getId()) == false)
				{
					if (backupState.isDone() == false)
						windowsUtil.CoUninitialize();
					
					return;
				}

				// The COM release is paired with the initialisation done for full runs only.
				if (backupState.isDone() == false)
					releaseCoInitialize();
				
				// The spool area is removed only when the backup set asks for temporary files to
				// be deleted.
				if ((this.spoolDir != null) && this.backupSet.isDeleteTempFile())
				{
					FileUtil.deleteDir(this.spoolDir);
					
					String msg = resource.getMessage("BS_DELETE_TEMP_FILE");
					msg = resource.getMessage("BS_GENERAL_MSG", msg, this.spoolDir.getAbsolutePath());
					logInfo(msg);
				}

				// A negative retention value skips the archived-log cleanup script.
				if (this.backupSet.getLogRetentionDays() >= 0)
				{
					String actionName = "Delete archived logs";
					LogUtil.logRunning(actionName);
					
					String oraRmanScript = SystemInfo.isWindows ? "UpdateOracleRmanRecords.bat"
							: "UpdateOracleRmanRecords.sh";
					
					String workingDir = "";
					// The script is searched for in each java.library.path entry, split on ";" on
					// Windows and ":" elsewhere. The first directory holding it becomes the
					// working directory, using the canonical path and falling back to the absolute
					// path. If none holds it, workingDir stays "".
					String oraRmanPath = System.getProperty("java.library.path");
				    String[] paths = StringUtil.split(oraRmanPath, SystemInfo.isWindows ? ";" : ":");
				    if (paths != null)
				    {
				    	for (String path : paths)
				    	{
				    		File f = new File(path + File.separator + oraRmanScript);
				    		if (FileUtil.exists(f) == true)
				    		{
				    			try
								{
				    				workingDir = f.getParentFile().getCanonicalPath();
								}
								catch (Exception ex)
								{
									workingDir = f.getParentFile().getAbsolutePath();
								}
				    			
				    			break;
				    		}
				    	}
				    }
					
					// The command line carries the full connect string, including the password;
					// formatMessage masks it in formatted messages.
					String command = oraRmanScript + " " + getConnectString();
					Command cmd = new Command(actionName, command, workingDir, null);
					ArrayList cmdList = new ArrayList();
					cmdList.add(cmd);
					
					executeCommands(cmdList, true);
				}
			}
			finally 
			{
				// Runs on every path, including the early return above, so the helpers are always
				// dropped and the connection always closed.
				this.backupPrepare.dropHelpers();
				this.backupPrepare.closeConnection();
			}
		}
	}
	
	/**
	 * Sends one message to five channels: a backup log event with code -1 and empty detail, plus
	 * the info, local info and server info events.
	 */
	private void logMessage(String msg)
	{
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = msg;
		logEvent.detail = "";
		logEvent.code = -1;
		this.event.fireLogBackupEvent(logEvent);
		this.event.fireLogInfoEvent(msg);
		this.event.fireLogLocalInfoEvent(msg);
		this.event.fireLogServerInfoEvent(msg);
	}
	
	private static Collection<RestoreFile> listRestoreFiles(
			final CloudFileIndex remoteBDB, 
			final RestoreSet restoreSet, 
			final String rootPath, 
			final String relPath)
	{
		// The last two arguments are passed as empty strings, and a new utility is built for each
		// listing.
		CloudRestoreListUtil restoreListUtil = new CloudRestoreListUtil(remoteBDB);
		return restoreListUtil.listFiles(restoreSet, rootPath, relPath, "", "");
	}
	
	private boolean hasBackupJob(final RestoreSet restoreSet)
	{
		// True only when a backup record exists for this set, job and destination and reports
		// completed; any lookup exception gives false.
		boolean isValid = false;
		
		try 
		{
			BackupRecord br = this.reportManager.findBackupRecord(
					this.backupSet.getID(), 
					restoreSet.getBackupJob(),
					restoreSet.getDestinationID());
			
			if ((br != null) && br.isCompleted())
				isValid = true;
		} 
		catch (Exception e) {}
		
		return isValid;
	}
	
	/**
	 * Depth-first search of the restore listing. The first entry whose name has type "cfg" returns
	 * its id, or "" when that id is null. Any other entry becomes the root of a recursive search,
	 * and the first non-null result wins. Null means nothing was found or a listing failed.
	 */
	private String findConfigContent(
			final CloudFileIndex remoteBDB, 
			final RestoreSet restoreSet, 
			final RestoreFile srcRestoreFile)
	{
		String rtn = null;
		
		try 
		{
			String rootPath = (srcRestoreFile != null) ? srcRestoreFile.getFullPath() : "";
			String relPath = (srcRestoreFile != null) ? srcRestoreFile.getVirtualPath() : "";			
			Collection c = listRestoreFiles(remoteBDB, restoreSet, rootPath, relPath);
			
			for (Iterator i = c.iterator(); i.hasNext(); )
			{
				RestoreFile rf = (RestoreFile)i.next();
				String fileName = LogUtil.getFilePermissionOrMailId(rf);
				String type = VersionInfo.getType(fileName);
				if ("cfg".equals(type))
				{
					rtn = VersionInfo.getId(fileName);
					
					return (rtn != null) ? rtn : "";
				}
				
				rtn = findConfigContent(remoteBDB, restoreSet, rf);
				if (rtn != null)
					return rtn;
			}
		} 
		catch (Exception e) 
		{
			rtn = null;
		}
		
		return rtn;
	}
	
	/**
	 * Depth-first walk that keeps the greatest time string of all "log" entries, starting from
	 * cfgValue. Times are compared with String.compareTo, so "0910" replaces "0905". Each entry is
	 * also searched recursively, and an exception at any level makes that level return null.
	 */
	private String findLatestLogTime(
			final CloudFileIndex remoteBDB, 
			final RestoreSet restoreSet, 
			final RestoreFile srcRestoreFile, 
			final String cfgValue)
	{
		String rtn = cfgValue;
		
		try 
		{
			String rootPath = (srcRestoreFile != null) ? srcRestoreFile.getFullPath() : "";
			String relPath = (srcRestoreFile != null) ? srcRestoreFile.getVirtualPath() : "";
			Collection c = listRestoreFiles(remoteBDB, restoreSet, rootPath, relPath);

			for (Iterator i = c.iterator(); i.hasNext(); )
			{
				RestoreFile rf = (RestoreFile)i.next();
				String fileName = LogUtil.getFilePermissionOrMailId(rf);
				String type = VersionInfo.getType(fileName);
				
				if ("log".equals(type))
				{
					String time = VersionInfo.getTime(fileName);
					if (time != null)
						if (time.compareTo(rtn) > 0)
							rtn = time;
				}
				
				rtn = findLatestLogTime(remoteBDB, restoreSet, rf, rtn);
			}
		} 
		catch (Exception e) 
		{
			rtn = null;
		}
		
		return rtn;
	}
	
	/**
	 * The first job under the lock builds the state and stores it in jobControl; every later job
	 * gets the same object.
	 */
	private BackupFileCache loadBackupState()
	{
		BackupFileCache rtnState = null;
		
		synchronized (jobControl)
		{
			rtnState = (BackupFileCache)jobControl.getSharedState();
			if (rtnState == null)
			{
				rtnState = buildBackupState(jobControl.getDestinationEvents());
				jobControl.setSharedState(rtnState);
			}
		}
		
		return rtnState;
	}
	
	@SneakyThrows
	private BackupFileCache buildBackupState(final ArrayList<DestinationEvent> dstEvents)
	{
		// The following init call assumes that PlatformFlags.initialized is set. When it is not set,
		// rtn is null and init throws.
		BackupFileCache rtn = PlatformFlags.initialized ?  new BackupFileCache() : null;
		
		// Fills the state from the database helper before any comparison or initialisation.
		rtn.loadFrom(this.backupPrepare);
		
		// For a LOG run, one config id and one latest log time are gathered per destination, in
		// dstEvents order, with "" where nothing is found. checkValues uses the two lists to
		// decide whether the state is still valid.
		if ("DATABASE".equals(this.backupTypeCode) == false)
		{
			ArrayList srcCfgList = new ArrayList();
			ArrayList srcLastLogs = new ArrayList();

			for (Iterator i = dstEvents.iterator(); i.hasNext(); )
			{
				DestinationEvent dstEvent = (DestinationEvent)i.next();
				AbstractDestination d = dstEvent.getDestination();
				
				RestoreSet restoreSet = new RestoreSet(
						this.info, 
						new SetDescriptor(backupSet, null), 
						d.getId());
				
				CloudFileIndex remoteBDB = null;
				try 
				{
					ArrayList history = new ArrayList();
					
					try 
					{
						remoteBDB = restoreSet.getCloudRemoteBDB();
						// A failure to list remote jobs is ignored, leaving history empty and
						// adding "" for this destination.
						Collection c = remoteBDB.getCloudDb().getBackupJobs();

						if ((c != null) && (c.size() > 0))
						{
							history.addAll(c);
							LogUtil.sortStrings(history);
						}
					} 
					catch (Exception e1) {	}
					
					String srcCfg = null, srcLastLog = null;
					if (history.size() > 0)
					{
						// After sorting, the last job name is taken as the latest; it counts only
						// if hasBackupJob finds it completed.
						String lastItem = (String)history.get(history.size() - 1);
						restoreSet.setBackupJob(lastItem);
						if (hasBackupJob(restoreSet) == true)
						{
							String latestCfg = findConfigContent(remoteBDB, restoreSet, null);
							if ((latestCfg != null) && !"".equals(latestCfg))
							{
								srcCfg = latestCfg;
								srcLastLog = findLatestLogTime(remoteBDB, restoreSet, null, "");
							}
						}
					}
					
					srcCfgList.add((srcCfg != null) ? srcCfg : "");
					srcLastLogs.add((srcLastLog != null) ? srcLastLog : "");
				}
				finally
				{
					try 
					{
						// The remote index is destroyed for each destination even when the lookup
						// failed; errors here are printed, not rethrown.
						restoreSet.destroyCloudRemoteBDB();
					} 
					catch (Throwable e) 
					{
						e.printStackTrace();
					}
				}
			}
			
			rtn.checkValues(this.backupPrepare,
					srcCfgList,
					srcLastLogs);
		}
	
		// A full preparation is planned for DATABASE runs, or for LOG runs whose state checkValues
		// found invalid. Otherwise markDone records that no full preparation is needed, so
		// startShadowCopy skips the datafile steps.
		if ("DATABASE".equals(this.backupTypeCode) == true
				|| rtn.isValid() == false)
		{
			LogUtil.logRunning("CreateBackupUtils (Full)");
			
			final ArrayList oracleFullBackupFileList = this.backupPrepare.getBackupFileNames(false, true, true, true, true);
			final ArrayList oracleDatafileList = new ArrayList(this.backupPrepare.getDatafileMap().keySet()); 
			final ArrayList oracleTempfileList = new ArrayList();
			
			// Each name is tested as the archive-log prefix, the separator and the file name,
			// against the backup set's selection; unselected datafiles are removed.
			for (Iterator i = oracleDatafileList.iterator(); i.hasNext(); )
			{
				String datafile = (String)i.next();
				String fileString = OracleDbBackupSet.getArchiveLogFileNames() + File.separator + datafile;
				if (this.backupSet.isSelected(fileString) == false)
				{
					i.remove();
				}
			}
			
			for (Iterator i = oracleFullBackupFileList.iterator(); i.hasNext(); )
			{
				String file = (String)i.next();
				String fileString = OracleDbBackupSet.getArchiveLogFileNames() + File.separator + file;
				if (this.backupSet.isSelected(fileString) == false)
				{
					i.remove();
					
					// oracleDatafileList has already been filtered above, so contains() here
					// checks against the selected datafiles only.
					if (oracleDatafileList.contains(file) == false)
					{
						oracleTempfileList.add(file);
					}
				}
			}

			rtn.initialize(this.backupPrepare,
					oracleFullBackupFileList,
					oracleTempfileList,
					oracleDatafileList);
		}
		else
		{
			LogUtil.logRunning("CreateBackupUtils (Log)");
			rtn.markDone();
		}
		
		return rtn;
	}
	
	@SneakyThrows
	protected final void uploadBackupFiles()
	{
		// Nothing is uploaded when the job is stopping or no file handler was created.
		if (isStopState())
			return;
		
		if (fileBackup == null)
			return;
		
        fileBackup.onBegin();
        
		Thread reqGenT = null;
		try
		{
			reqGenT = new Thread(this.requestGenerator, "RequestGenerator@" + hashCode());
			reqGenT.start();
			
			// Polls every 100 ms until the generator thread is running, before any file is handed
			// to the handler.
			while (reqGenT.isAlive() == false)
			{
				Thread.sleep(100);
			}
			
			// A LOG run whose shared state has no full preparation is turned into a DATABASE run,
			// so the database files are sent as well.
			if (("DATABASE".equals(backupTypeCode) == false) && (backupState.isDone() == false))
			{
				// The backup requested is to back up log files. However, no database files have been backup. Backup all database files.
				this.backupTypeCode = "DATABASE";
				
				if (this.fileBackup instanceof OracleBackupFileHandler)
				{
					((OracleBackupFileHandler)this.fileBackup).isValidExtType(this.backupTypeCode);
				}
				
				logMessage(this.resource.getMessage("FORCE_FULL_DB_BACKUP"));	
			}
			
			String title = this.resource.getMessage("ORA_BACKUP_DATABASE", this.backupPrepare.getSid());
			logMessage(title);
			
			// Stays true for log-only runs, so archived-log collection switches the log file
			// itself; a DATABASE run sets it to false after the control files.
			boolean isSkipControlFiles = true;
			if ("DATABASE".equals(backupTypeCode) == true)
			{
				recordTraceDatafile();
				
				if (isStopState() == false)
				{
					String msg = null;
					BackupFileLocal file = null;

					// The same pattern is used for each category. Under the lock, an error stored
					// by an earlier preparation is rethrown at once. If no file is stored yet, the
					// step runs now and the result is read again. The file is registered outside
					// the lock, then any new error is thrown.
					synchronized (this.jobControl)
					{
						msg = backupState.getChildName();
						if (msg != null)
						{
							throw new Exception(msg);
						}
						
						file = backupState.getChildFile();
						if (file == null)
						{
							backupTraceControlfile();

							file = backupState.getChildFile();
							msg = backupState.getChildName();
						}
					}
					
					if (file != null)
						recordFile(file);
					
					if (msg != null)
					{
						throw new Exception(msg);
					}
				}

				if (isStopState() == false)
				{
					String msg = null;
					BackupFileLocal file = null;

					synchronized (this.jobControl)
					{
						msg = backupState.getDataName();
						if (msg != null)
						{
							throw new Exception(msg);
						}
						
						file = backupState.getDataFile();
						if (file == null)
						{
							backupScriptFile();
							
							file = backupState.getDataFile();
							msg = backupState.getDataName();
						}
					}
					
					if (file != null)
						recordFile(file);
					
					if (msg != null)
					{
						throw new Exception(msg);
					}
				}
				
				recordPFiles();
				
				// Oracle 8 has no SPFILE step; only a message is logged.
				if (this.backupPrepare.getOracleVersion() == 8)
				{
					String txt = this.resource.getMessage("ORA_SKIP_SPFILE_BACKUP");
					logInfo(txt);
				}
				else if (isStopState() == false)
				{
					String msg = null;
					BackupFileLocal file = null;

					synchronized (this.jobControl)
					{
						msg = backupState.getRootName();
						if (msg != null)
						{
							throw new Exception(msg);
						}
						
						// False means an earlier backupSpFile found no SPFILE, so only a message
						// is logged. Null means the step has not run yet, so it runs below.
						Boolean isSPfileUsed = backupState.getRootFlag();
						if ((isSPfileUsed != null)
								&& (isSPfileUsed.booleanValue() == false))
						{
							String txt = this.resource.getMessage("ORA_SPFILE_NOT_USED");
							logInfo(txt);
						}
						else
						{
							file = backupState.getRootFile();
							if (file == null)
							{
								backupSpFile();

								file = backupState.getRootFile();
								msg = backupState.getRootName();
							}
						}
					}
					
					if (file != null)
						recordFile(file);
					
					if (msg != null)
					{
						throw new Exception(msg);
					}
				}

				// The control files are recorded last among the database files; the archived logs
				// below then need no extra log switch.
				backupControlFiles(true);
				isSkipControlFiles = false;
			}
			
			backupArchivedLogs(isSkipControlFiles);

			// Blocks until the request generator completes or the job stops.
			waitForSnapshot(requestGenerator);

			if (this.requestGenerator != null)
			{
				// The collector gets every entry registered by recordFile before the watcher
				// uploads them; the empty list adds no further paths.
				this.getFileHandlerOrNull().setPreloadedFiles(this.backupTraceFiles);
				
	    		HotUploadWatcher hotSender = new HotUploadWatcher(this.fileBackup, this.getFileHandlerOrNull(), this.event);
	    		hotSender.backupFiles(this.backupSet, new ArrayList(), true);
			}
		}
		catch (Exception e)
		{
			// A failure in any step ends the sequence, is reported as an error event, and still
			// lets onFinished, the thread join and the statistics report run.
			this.event.fireLogErrorEvent(e.getMessage());
		}
		finally 
		{
			fileBackup.onFinished();
		}
		
		if (reqGenT != null)
		{
			reqGenT.join();
		}
		
		if (requestGenerator != null)
		{
            ReportManager statsRl = getRemoteResult();
            requestGenerator.reportStatistics(statsRl);
		}
		
		onUploadDone();
	}
	
	private BackupFileLocal createLocalFileEntry(
			final File file, 
			final boolean isFileEntry, 
			final String fsoSrcPath,
			final String extType, 
			final String extId, 
			final String extName, 
			final String extDesc)
	{
		// With isFileEntry the store path is only the file name, so
		// "/w/7/SpoolArea/addTempFile.sql" is stored as "addTempFile.sql". Otherwise the full path
		// is used, changed by toSafeStorePath and then resolved by the collector.
		String filePath = file.getAbsolutePath();
		
		if (isFileEntry)
		{
			filePath = FileUtil.getFileName(filePath);
		}
		
		return createFileEntryWithState(file,
				this.getFileHandlerOrNull().resolvePath(toSafeStorePath(filePath)),
				fsoSrcPath,
				extType,
				extId,
				extName,
				extDesc);
	}
	
	private void recordFile(final BackupFileLocal file)
	{
		// Entries are keyed by their parent path. The directories are registered first, and the
		// file gets the next sequence number appended to its parents list. The counter moves on
		// even when the file was already registered.
		String fileString = FileUtil.getParentPath(file.getFullPath());
		ArrayList parents = recordParentDirs(fileString);
		
		if (addFileOnce(fileString, file) == true)
		{
			parents.add(new Integer(itemSeq));
			this.fileBackup.processFile(file, parents);
		}
		
		itemSeq++;
	}

	private ArrayList<Integer> recordParentDirs(final String path)
	{
		// The recursion stops at "" and treats a null parent as "". It returns the sequence
		// numbers from the outermost directory to this path, one per level, and each level takes a
		// number whether or not it is newly added.
		if ("".equals(path))
			return new ArrayList<>();
		
		String parent = FileUtil.getParentPath(path);
		if (parent == null)
			parent = "";
		
		ArrayList<Integer> parents = recordParentDirs(parent);
		parents.add(new Integer(this.itemSeq++));
		
        // Directory entries use type "T" with zero sizes, and carry both the relative and the full
        // path.
        BackupFileLocal file = new BackupFileLocal("T", "", path, "0", -1L, "", false,
        		   "",
        		   0L,
        		   0L,
                   "",
                   -1,
                   -1,
                   "",
                   "",
                   "",
                   "",
                   "",
                   "",
                   "",
                   "",
                   "",
                   Long.toString(0L),
                   "",
                   FileUtil.toRelativePath(path),
                   path,
                   "");

        file.setFileSystemObjectType((byte) 0);
        file.setFileSystemObjectTargetPath("");
        file.setFileSystemObjectTargetCanonicalPath("");
        file.setFileSystemObjectTargetType((byte) 1);
        
        // When writeRootTag reports true, the directory entry gets the database ext type.
        if (this.backupState.writeRootTag(file) == true)
        {
            String oldExtType = "Oracle Database Server";
            
            file.setExtType(oldExtType);
        }
        
        BackupFileLocal bfl = file;
        
		// A directory entry is keyed by its own parent path, in the same way as files.
		if (addFileOnce(parent, bfl) == true)
		{
			this.fileBackup.processFile(bfl, parents);
		}
		
		return parents;
	}
	
	private boolean addFileOnce(final String key, final BackupFileLocal value)
	{
		boolean isFileListChanged = false;
		
		// The map stores the object returned by value.clone(), not the caller's instance;
		// duplicates are found with contains().
		BackupFileLocal addObj = (BackupFileLocal)value.clone();
		
		if (this.backupTraceFiles.containsKey(key))
		{
			ArrayList valueList = (ArrayList)this.backupTraceFiles.get(key);
			
			if (valueList.contains(addObj) == false)
			{
				valueList.add(addObj);
				isFileListChanged = true;
			}
		}
		else
		{
			ArrayList valueList = new ArrayList();
			valueList.add(addObj);
			this.backupTraceFiles.put(key, valueList);
			isFileListChanged = true;
		}
		
		return isFileListChanged;
	}

	private BackupFileLocal createFileEntryWithState(
			final File file, 
			final String filePath, 
			final String fsoSrcPath, 
			final String extType, 
			final String extId, 
			final String extName, 
			final String extDesc) 
	{
		// The base entry gets the source path and ext metadata from writeChildTag, which is how
		// the collected file is tied to its original location.
		BackupFileLocal fileEntry = createBackupFile(file, filePath);
		this.backupState.writeChildTag(fileEntry, fsoSrcPath, extType, extId, extName, extDesc);
		
		return fileEntry;
	}

	/**
	 * Registers the datafile snapshot entries through the same lock pattern as the other
	 * categories, stopping between files if the job is told to stop.
	 */
	private void recordTraceDatafile() throws Exception
	{
		if (this.isStopState())
			return;
		
		String msg = null;
		ArrayList files = null;

		synchronized (this.jobControl)
		{
			msg = backupState.getSourceName();
			if (msg != null)
			{
				throw new Exception(msg);
			}
			
			files = backupState.getSourceFiles();
			if (files == null)
			{
				backupDatafilesWithVss();
				
				files = backupState.getSourceFiles();
				msg = backupState.getSourceName();
			}
		}
		
		if (files != null)
			for (Iterator i = files.iterator(); i.hasNext(); )
			{
				BackupFileLocal file = (BackupFileLocal)i.next();
				
				if (this.isStopState())
					return;
				
				recordFile(file);
			}
		
		if (msg != null)
		{
			throw new Exception(msg);
		}
	}
	
	private boolean backupTablespace(final String tablespace)
	{
		// Only an ONLINE tablespace is put into backup mode; other states return true without a
		// begin call. On failure, the tablespace is excluded unless the exception is
		// OracleGenericException, a skip message with the reason is logged, and false keeps it out
		// of the snapshot.
		try 
		{
			LogUtil.logRunning("StartTableSpaceBackup - " + tablespace);
			
			String tablespaceState = (backupPrepare.getTablespaceStatus(tablespace)).toUpperCase();
			if ("ONLINE".equals(tablespaceState) == true)
			{
				backupPrepare.beginTablespaceBackup(tablespace);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			if ((e instanceof OracleGenericException) == false)
			{
				backupState.addExcludedFile(tablespace);
			}
			
			String msg = null;
			String exText = e.getMessage();
			msg = this.resource.getMessage("ORA_BACKUP_SKIP_TABLESPACE", tablespace);
			if ((exText != null) && !"".equals(exText))
			{
				msg = this.resource.getMessage("MSG_WITH_REASON", msg, exText);
			}
			logInfo(msg);
			
			return false;
		}
		
		return true;
	}
	
	private boolean backupDatafilesWithVss()
	{
		// Temporary tablespaces are only logged as skipped. Every other tablespace goes into
		// backup mode and its datafiles are mapped. The snapshot is then taken and each datafile
		// is resolved to its shadow path. The finally block ends backup mode for each tablespace
		// that was started, so the snapshot falls between begin and end.
		ArrayList processedFiles = new ArrayList();
		
		String msg = null;
		ArrayList beginBackupTablespaces = new ArrayList();
		m_tablespaceFileMap = new HashMap();
		
		try 
		{
			ArrayList temporaryTablespaces = this.backupState.getAddedFiles(); 
			
			ArrayList skippedTablespaces = this.backupState.getExistingFiles();
			for (Iterator i = skippedTablespaces.iterator(); i.hasNext(); )
			{
				String tablespace = (String)i.next();
				String msg2 = this.resource.getMessage("ORA_SKIP_TEMP_TABLESPACE", tablespace);
				logInfo(msg2);
			}
			
			ArrayList tablespaces = this.backupState.getAllFiles();
			for (Iterator i = tablespaces.iterator(); i.hasNext(); )
			{
				String tablespace = (String)i.next();
				
				if (temporaryTablespaces.contains(tablespace) == false)
				{
					String txt = this.resource.getMessage("ORA_BEGIN_BACKING_UP_TABLESPACE", tablespace);
					logInfo(txt);
					
					if (backupTablespace(tablespace) == true)
					{
						beginBackupTablespaces.add(tablespace);
						
						ArrayList dfPaths = this.backupPrepare.getDatafileNames(tablespace);
						for (Iterator i2 = dfPaths.iterator(); i2.hasNext(); )
						{
							String datafilePath = (String)i2.next();
							if ((datafilePath != null) && !"".equals(datafilePath))
							{
								datafilePath = FileUtil.normalizePath(datafilePath);
								m_tablespaceFileMap.put(datafilePath, tablespace);
							}
						}
					}
				}
			}
			
			// The snapshot is taken while the tablespaces are in backup mode; without a created
			// snapshot the whole step fails.
			super.startShadowCopy();
			
			if ((shadowCopy == null) || !shadowCopy.IsSnapShotCreated())
			{
				throw new Exception(resource.getMessage("VSS_UNKNOWN_ERROR"));
			}
			
			Set ploop = m_tablespaceFileMap.entrySet();
			Iterator tablespaceIter = ploop.iterator();
			while (tablespaceIter.hasNext())
			{
				Map.Entry tbMap = (Map.Entry)tablespaceIter.next();
				String systemDataFilesPath = (String)tbMap.getKey();
				String shadowPath = shadowCopy.VolumeToShadowPath(systemDataFilesPath);
				String tablespaceName = (String)tbMap.getValue();
				
				File sysdf = null;
				// A path such as "C:\\" is a volume root, so its shadow file is built from the
				// shadow path plus "\\".
				if (systemDataFilesPath.endsWith(":\\"))
				{
					sysdf = new File(shadowPath, "\\");
				}
				else
				{
					sysdf = new File(shadowPath);
				}
				
				// Entries whose shadow path is neither a root nor an existing file are left out
				// without an error.
				if (shadowPath.equals("\\\\") || FileUtil.isVolumeRoot2(shadowPath) || FileUtil.exists(sysdf))
				{
					BackupFileLocal fse = createFileEntryWithState(sysdf, 
							this.getFileHandlerOrNull().resolvePath(toSafeStorePath(systemDataFilesPath)),
							systemDataFilesPath,
							"db",
							tablespaceName, 
							null,
							null);
					processedFiles.add(fse);
					
					LogUtil.log("BackupOracleFile - " + sysdf.getAbsolutePath());
				}
			}
		}
		catch (Exception e) 
		{
			if ((msg = e.getMessage()) == null)
				msg = "Unknown backup datafile exception";
		}
		finally
		{
			for (Iterator i = beginBackupTablespaces.iterator(); i.hasNext();)
			{
				String tablespace = (String)i.next();
				
				try 
				{
					LogUtil.logRunning("EndTablespaceBackup - " + tablespace);
					
					String tablespaceState = backupPrepare.getTablespaceStatus(tablespace).toUpperCase();
					if ("ONLINE".equals(tablespaceState) == true)
					{
						this.backupPrepare.endTablespaceBackup(tablespace);
					}
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
				
				String txt = this.resource.getMessage("ORA_END_BACKING_UP_TABLESPACE", tablespace);
				logInfo(txt);
			}
		}
		
		// Stores any entries gathered before a failure together with the message; the step counts
		// as successful only when there is no message.
		backupState.setSource(processedFiles, msg);
		
		return (msg == null);
	}
	
	/**
	 * Registers archived log entries through the shared lock pattern; the flag asks for a log
	 * switch only when the step has not run yet.
	 */
	private void backupArchivedLogs(final boolean onlyColBackupLog) throws Exception
	{
		if (isStopState())
			return;
		
		String msg = null;
		ArrayList files = null;

		synchronized (this.jobControl)
		{
			msg = backupState.getLogName();
			if (msg != null)
			{
				throw new Exception(msg);
			}
			
			files = backupState.getLogFiles();
			if (files == null)
			{
				backupArchivedLogsNow(onlyColBackupLog);
				
				files = backupState.getLogFiles();
				msg = backupState.getLogName();
			}
		}
		
		if (files != null)
			for (Iterator i = files.iterator(); i.hasNext(); )
			{
				BackupFileLocal file = (BackupFileLocal)i.next();
				
				if (this.isStopState())
					return;
				
				recordFile(file);
			}
		
		if (msg != null)
		{
			throw new Exception(msg);
		}
	}
	
	private boolean backupArchivedLogsNow(final boolean onlyColBackupLog)
	{
		ArrayList files = null;
		
		String msg = null;
		try 
		{
			files = collectArchivedLogs(onlyColBackupLog);
		}
		catch (Exception e) 
		{
			if ((msg = e.getMessage()) == null)
				msg = "Unknown backup archived log exception";
		}
		
		// The begin and end messages are logged only when at least one file was collected; the
		// state is updated in between.
		if ((files != null) && (files.size() > 0))
		{
			String txt = resource.getMessage("ORA_BEGIN_ARCHIVED_LOG_BACKUP");
			logInfo(txt);
		}
		
		backupState.setLog(files, msg);
		
		if ((files != null) && (files.size() > 0))
		{
			String txt = resource.getMessage("ORA_END_ARCHIVED_LOG_BACKUP");
			logInfo(txt);
		}
		
		return (msg == null);
	}
	
	@SneakyThrows
	private ArrayList<BackupFileLocal> collectArchivedLogs(final boolean onlyColBackupLog)
	{
		ArrayList result = new ArrayList();
		Iterator i;

		try
		{
			// The trace datafile list is always the first entry. The archived logs follow, each
			// normalized and stat'd. Lookup messages come from the archived log map, keyed by the
			// canonical upper-case path.
			if (onlyColBackupLog)
			{
				switchLogfile();
			}
			
			BackupFileLocal file = backupTraceDatafile();
			result.add(file);
			
			LogUtil.logRunning("GetBackupArchivedLog");		
			ArrayList logFiles = backupPrepare.getArchiveLogNames(null);
			i = logFiles.iterator();

			ArrayList files = new ArrayList();
			while (i.hasNext())
			{
				String logFile = (String)i.next();
				if ((logFile != null) && !"".equals(logFile))
				{
					logFile = FileUtil.normalizePath(logFile);
					FileUtil.getFileName(logFile);
					
					LogUtil.log("BackupArchivedLogs - " + logFile);
					
					FileEntry fent = FileUtil.getFileStat(logFile, false);
					files.add(fent);
				}
			}

			Map<String, String[]> map = backupPrepare.getArchivedLogMap();
			
			for (i = files.iterator(); i.hasNext();)
			{
				FileEntry fe = (FileEntry)i.next();				
				
				String errorMsg = null, warningMsg = null;
				
				String[] msgs = null;
				// Messages apply only when the map entry has at least two elements: element 0 is
				// the error and element 1 the warning. They are passed as extName (warning) and
				// extDesc (error).
				if ((map != null) 
						&& ((msgs = (String[])map.get(ParamUtil.toCanonicalUpperPath(fe.getAbsolutePath()))) != null) 
						&& (msgs.length > 1))
				{
					errorMsg = msgs[0];
					warningMsg = msgs[1];
				}
				
				BackupFileLocal fileEntry = createLocalFileEntry(fe, 
						false,
						fe.getAbsolutePath(), 
						"log",
						"",
						warningMsg,
						errorMsg);
				
				result.add(fileEntry);
			}
		}
		catch (SQLException e)
		{
			String msg = e.getMessage();
			
			// ORA-29532 is reported as a permission problem; every other SQLException is rethrown
			// as it is.
			if (msg.toUpperCase().startsWith("ORA-29532"))
				throw new SQLException(this.resource.getMessage("ORA_INSUFFICIENT_PERMISSION"));
			else 
				throw e;
		}

		return result;
	}
	
	private BackupFileLocal backupTraceDatafile()
			throws IOException, SQLException
	{
		LogUtil.logRunning("GetBackupTraceDatafile");		
		// The file is recreated on each call, with one line per datafile size entry joined by the
		// helper's marker.
		File getTraceDatafile = new File(spoolDir, "traceDatafile.log");
		
		File traceFileDir = getTraceDatafile.getParentFile();
		if ((traceFileDir != null) && traceFileDir.exists() == false)
			FileUtil.makeDirectories(traceFileDir, true);
		
		if (getTraceDatafile.exists())
			getTraceDatafile.delete();

		Map datafileSize = backupPrepare.getDatafileSizes();

		Iterator iterator = datafileSize.entrySet().iterator();
		
		BufferedWriter traceDatafileWriter = new BufferedWriter(new FileWriter(getTraceDatafile));
		try
		{
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				traceDatafileWriter.write(OracleDbBackupSet.joinWithMarker((String)entry.getKey(), (String)entry.getValue()));
				traceDatafileWriter.newLine();
			}
		}
		finally
		{
			traceDatafileWriter.close();
		}

		return createLocalFileEntry(getTraceDatafile, true, "", "trcDatafile", "", null, null);
	}
	
	private boolean backupTraceControlfile()
	{
		BackupFileLocal file = null;
		
		String msg = null;
		try 
		{
			LogUtil.logRunning("GetBackupTraceControlfile");
			
			String traceCtrlfileName = "traceCtrlfile.log";
			File getTraceCtrlfile = new File(spoolDir, traceCtrlfileName);
			
			File traceFileDir = getTraceCtrlfile.getParentFile();
			if ((traceFileDir != null) && traceFileDir.exists() == false)
				FileUtil.makeDirectories(traceFileDir, true);
			
			if (getTraceCtrlfile.exists())
				getTraceCtrlfile.delete();
			
			// The database writes the trace, which is moved into the spool area as
			// traceCtrlfile.log. A null result is recorded as a failure message in the shared
			// state.
			File sysdateTraceCtrlfile = backupPrepare.backupControlfileToTrace(traceCtrlfileName);

			if (sysdateTraceCtrlfile == null)
			{
				msg = resource.getMessage("ORA_UNABLE_TO_CREATE_TRACE_FILE");
				throw new Exception(msg); 
			}
			
			FileUtil.moveFile(sysdateTraceCtrlfile, getTraceCtrlfile);
			
			file = createLocalFileEntry(getTraceCtrlfile, true, "", "trcCtrlfile", "", null, null);
		}
		catch (Exception e) 
		{
			if ((msg = e.getMessage()) == null)
				msg = "Unknown backup trace control file exception";
		}
		
		backupState.setChild(file, msg);	
		
		return (msg == null);
	}

	private boolean backupScriptFile()
	{
		BackupFileLocal fileEntry = null;
		
		String msg = null;
		try 
		{
			// The script is stored even when it is empty; only an exception is recorded as a
			// failure.
			fileEntry = writeTempFileScript();
		}
		catch (Exception e) 
		{
			if ((msg = e.getMessage()) == null)
				msg = "Unknown backup script file exception";
		}
		
		if (fileEntry != null)
		{
			String name = resource.getMessage("ORA_ADD_TEMP_FILE_NEW");
			String actionDesc = resource.getMessage("BS_GENERAL_MSG", name, "\"" + fileEntry.getFilePath() + "\"");
			logInfo(actionDesc);
		}
		
		backupState.setData(fileEntry, msg);
		
		return (msg == null);
	}
	
	private BackupFileLocal writeTempFileScript()
			throws IOException, SQLException
	{
		LogUtil.logRunning("GetBackupScriptFile");		
		File getScriptFile = new File(spoolDir, "addTempFile.sql");
		
		File scriptFileDir = getScriptFile.getParentFile();
		if ((scriptFileDir != null) && scriptFileDir.exists() == false)
			FileUtil.makeDirectories(scriptFileDir, true);
			
		if (getScriptFile.exists())
			getScriptFile.delete();

		// Each temp-file statement from the database is written as one line of addTempFile.sql.
		ArrayList tempFileScript = backupPrepare.getTempFileScripts();

		BufferedWriter scriptFileWriter = new BufferedWriter(new FileWriter(getScriptFile));
		try
		{
			for (int i = 0; i < tempFileScript.size(); i++)
			{
				scriptFileWriter.write((String)tempFileScript.get(i));
				scriptFileWriter.newLine();
			}
		}
		finally
		{
			scriptFileWriter.close();
		}

		BackupFileLocal fe = createLocalFileEntry(getScriptFile, true, "", "temp", "", null, null);
		return fe;
	}
	
	private void recordPFiles() throws Exception
	{
		// Registers parameter-file entries through the shared lock pattern, running backupPFile
		// when nothing is stored yet.
		if (this.isStopState())
			return;
		
		String msg = null;
		ArrayList files = null;

		synchronized (this.jobControl)
		{
			msg = backupState.getTagName();
			if (msg != null)
			{
				throw new Exception(msg);
			}
			
			files = backupState.getTagFiles();
			if (files == null)
			{
				backupPFile();
				
				files = backupState.getTagFiles();
				msg = backupState.getTagName();
			}
		}
		
		if (files != null)
			for (Iterator i = files.iterator(); i.hasNext(); )
			{
				BackupFileLocal file = (BackupFileLocal)i.next();
				recordFile(file);
			}
		
		if (msg != null)
		{
			throw new Exception(msg);
		}
	}
	
	private boolean backupPFile()
	{
		ArrayList files = null;
		
		String msg = null;
		try 
		{
			files = collectPFiles();
		}
		catch (Exception e) 
		{
			if ((msg = e.getMessage()) == null)
				msg = "Unknown backup PFile exception";
		}
		
		if ((files != null) && (files.size() > 0))
		{
			String txt = resource.getMessage("ORA_BACKUP_PFILE");
			logInfo(txt);
		}
		
		backupState.setTag(files, msg);
		
		return (msg == null);
	}
	
	private ArrayList<BackupFileLocal> collectPFiles()
			throws IOException, SQLException
	{
		LogUtil.logRunning("GetBackupPFile");

		ArrayList backupFiles = new ArrayList();

		// The parameter file is looked for in the Oracle home: "database" when the database OS
		// starts with "Windows", else "dbs". Home "/u01/ora" with SID "ORCL" gives
		// "/u01/ora/dbs/initORCL.ora". It is copied into the spool only if the server reports it
		// exists, and the init parameter dump "initORCL.oradump" is always added, so the list
		// holds one or two entries.
		String homePath = backupPrepare.getOracleHome();
		boolean isWindows = backupPrepare.getDatabaseOS().startsWith("Windows");
		String pathSep = Character.toString(FileUtil.getSeparator(homePath));
		String pFileParentDir = homePath + pathSep;
		pFileParentDir = pFileParentDir + (isWindows ? "database" : "dbs");
		LogUtil.log("[backupPFile] sPFileParentPath: '" + pFileParentDir + "'");
		pFileParentDir = FileUtil.normalizePath(pFileParentDir);

		String pFileName = "init" + backupPrepare.getSid() + ".ora";
		File pFile = new File(pFileParentDir, pFileName);
		LogUtil.log("[backupPFile] sPFilePath: '" + pFile.getAbsolutePath() + "'");

		if (backupPrepare.fileExists2(pFile.getAbsolutePath()) == true)
		{
			LogUtil.log("[backupPFile] '" + pFile.getAbsolutePath() + "' exists on server.");
			
			File getPFile = new File(spoolDir, pFile.getName());
			
			File pFileDir = getPFile.getParentFile();
			if ((pFileDir != null) && pFileDir.exists() == false)
				FileUtil.makeDirectories(pFileDir, true);
			
			if (getPFile.exists())
				getPFile.delete();
			
			FileUtil.copy(pFile, getPFile);

			// The copy keeps the original path as its store path, so it is placed where the
			// parameter file lives on the server.
			backupFiles.add(createFileEntryWithState(getPFile, 
					this.getFileHandlerOrNull().resolvePath(toSafeStorePath(pFile.getAbsolutePath())),
					pFile.getAbsolutePath(), "pfile", "", null, null));
		}
		
		File getPFileDump = new File(spoolDir, pFileName + "dump");
		
		ArrayList contents = backupPrepare.getInitParameters();
		
		File pFileDumpDir = getPFileDump.getParentFile();
		if ((pFileDumpDir != null) && pFileDumpDir.exists() == false)
			FileUtil.makeDirectories(pFileDumpDir, true);

		if (getPFileDump.exists())
			getPFileDump.delete();
		
		BufferedWriter PDumpWriter = new BufferedWriter(new FileWriter(getPFileDump));
		try
		{
			for (int i = 0; i < contents.size(); i++)
			{
				PDumpWriter.write((String)contents.get(i));
				PDumpWriter.newLine();
			}
		}
		finally
		{
			PDumpWriter.close();
		}

		backupFiles.add(createLocalFileEntry(getPFileDump, true, "", "initfile", "", null, null));
		
		return backupFiles;
	}
	
	private boolean backupSpFile()
	{
		BackupFileLocal file = null;
		
		String msg = null;
		try 
		{
			LogUtil.logRunning("GetBackupSPFile");
			
			// Oracle 8 or an empty SPFILE path leaves file null, which records the SPFILE as not
			// used.
			if (backupPrepare.getOracleVersion() == 8)
			{
				file = null;
			}
			else 
			{
				String path = backupPrepare.getSpfilePath();
				if ("".equals(path))
				{
					file = null;
				}
				else
				{
					path = FileUtil.normalizePath(path);
					
					FileEntry fileEntry = FileUtil.getFileStat(path, false);
					
					File getSpFile = new File(spoolDir, fileEntry.getName());
					
					File spFileDir = getSpFile.getParentFile();
					if ((spFileDir != null) && spFileDir.exists() == false)
						FileUtil.makeDirectories(spFileDir, true);
						
					if (getSpFile.exists())
						getSpFile.delete();
	
					// The SPFILE is copied into the spool area but stored under its original path.
					FileUtil.copy(fileEntry, getSpFile);
					
					file = createFileEntryWithState(getSpFile, 
							this.getFileHandlerOrNull().resolvePath(toSafeStorePath(fileEntry.getAbsolutePath())),
							fileEntry.getAbsolutePath(), "spfile", "", null, null);
				}
			}
		}
		catch (Exception e) 
		{
			if ((msg = e.getMessage()) == null)
				msg = "Unknown backup SPFile exception";
		}
		
		if (file != null)
		{
			String txt = resource.getMessage("ORA_BACKUP_SPFILE");
			logInfo(txt);
		}
		
		// The flag records whether an SPFILE was captured; a later upload reads false as "not
		// used" and skips the step.
		backupState.setRoot(file, msg, new Boolean(file != null));
		
		return (msg == null);
	}
	
	private void backupControlFiles(final boolean onlyColBackControlfile) throws Exception
	{
		// Registers control-file entries through the shared lock pattern, running
		// backupControlFilesNow when nothing is stored yet.
		if (this.isStopState())
			return;
		
		String msg = null;
		ArrayList files = null;

		synchronized (this.jobControl)
		{
			msg = backupState.getTargetName();
			if (msg != null)
			{
				throw new Exception(msg);
			}
			
			files = backupState.getTargetFiles();
			if (files == null)
			{
				backupControlFilesNow(true);
				
				files = backupState.getTargetFiles();
				msg = backupState.getTargetName();
			}
		}
		
		if (files != null)
			for (Iterator i = files.iterator(); i.hasNext(); )
			{
				BackupFileLocal file = (BackupFileLocal)i.next();
				recordFile(file);
			}
		
		if (msg != null)
		{
			throw new Exception(msg);
		}
	}
	
	private boolean backupControlFilesNow(final boolean isVssOnlyStart)
	{
		ArrayList files = null;
		
		String msg = null;
		try 
		{
			files = collectControlFiles(isVssOnlyStart);
		}
		catch (Exception e) 
		{
			if ((msg = e.getMessage()) == null)
				msg = "Unknown backup control file exception";
		}
		
		if ((files != null) && (files.size() > 0))
		{
			String txt = resource.getMessage("ORA_BACKUP_CONTROL_FILE");
			logInfo(txt);
		}
		
		backupState.setTarget(files, msg);
		
		return (msg == null);
	}
	
	private ArrayList<BackupFileLocal> collectControlFiles(final boolean onlyColBackControlfile)
			throws FileNotFoundException, SQLException
	{
		// After the log switch, the database writes a backup of the first control file next to it
		// as "<name>.tmp.bak". The parent "C:\\oradata" has no "/", so it gives
		// "C:\\oradata\\CONTROL01.CTL.tmp.bak". That file is copied into the spool area and
		// deleted in the finally block. Every control file name gets an entry for the same spooled
		// copy; with no names the result is null.
		if (onlyColBackControlfile)
		{
			switchLogfile();
		}
		
		LogUtil.logRunning("GetBackupControlFile");
		
		ArrayList ctrlFiles = backupPrepare.getControlfileNames();
		
		Iterator ctrlFileit = ctrlFiles.iterator();
		if (ctrlFileit.hasNext() == false)
			return null;
		
		String ctrlfilePath = (String)ctrlFileit.next();
		ctrlfilePath = FileUtil.normalizePath(ctrlfilePath);
		
		String ctrlfileStdPath = ctrlfilePath;
		String ctrlfileParentDir = FileUtil.getParentPath(ctrlfilePath);
		
		String dest = "";
		if (ctrlfileParentDir.indexOf("/") == -1)
			dest = ctrlfileParentDir + "\\";
		else
			dest = ctrlfileParentDir + "/";
		
		String ctrlfileName = FileUtil.getFileName(ctrlfilePath);
		dest += ctrlfileName + ".tmp.bak";

		backupPrepare.backupControlfile(dest);
		
		File backupCtrlfile = new File(spoolDir, ctrlfileName);
		
		File ctrlFileDir = backupCtrlfile.getParentFile();
		if ((ctrlFileDir != null) && ctrlFileDir.exists() == false)
			FileUtil.makeDirectories(ctrlFileDir, true);
		
		if (backupCtrlfile.exists())
			backupCtrlfile.delete();
		
		// The backup is read through a local File, so dest must be reachable from this machine.
		FileUtil.copy(new File(dest), backupCtrlfile);

		ArrayList backupFiles = new ArrayList();
		
		try 
		{
			backupFiles.add(createFileEntryWithState(backupCtrlfile, 
					this.getFileHandlerOrNull().resolvePath(toSafeStorePath(ctrlfileStdPath)),
					ctrlfileStdPath, "ctrlfile", "", null, null));
			
			while (ctrlFileit.hasNext())
			{
				BackupFileLocal fe;
				ctrlfilePath = (String)ctrlFileit.next();
				fe = createFileEntryWithState(backupCtrlfile, 
						this.getFileHandlerOrNull().resolvePath(toSafeStorePath(ctrlfilePath)),
						ctrlfilePath, "ctrlfile", "", null, null);
				backupFiles.add(fe);
			}
		}
		finally 
		{
			FileUtil.delete(new File(dest));
		}
		
		return backupFiles;
	}

	private String getConnectString()
	{
		// Gives "user/password@sid"; finishShadowCopy passes it to the cleanup script.
		StringBuffer command = new StringBuffer();
		
		String oracleUserId = backupSet.getOracleLoginID();
		String oraclePassword = backupSet.getOraclePassword();
		String oracleDbName = backupSet.getOracleSID();
		
		return command.append(oracleUserId).append("/").append(oraclePassword).append("@").append(oracleDbName).toString();
	}
	
	// Masks the password of the connect string in formatted messages.
	protected final String formatMessage(final String messageKey, final Object p[])
	{
		String localizedMessage = getConnectString();
		String result = super.formatMessage(messageKey, p);
		
		if (result.contains(localizedMessage))
		{
			StringBuffer conOutput = new StringBuffer();
			conOutput.append(backupSet.getOracleLoginID()).append("/******@").append(backupSet.getOracleSID());
			result = StringUtil.replace(result, localizedMessage, conOutput.toString(), 1);
		}
		
		return result;
	}
	
	private static String toSafeStorePath(String fullPath)
	{
		// Only drive-letter paths are rewritten: "C:\\oradata\\a.dbf" is made canonical and
		// becomes "_C_\\oradata\\a.dbf". Paths starting with "/", shorter paths and null are
		// returned unchanged.
		if ((fullPath != null)
				&& (fullPath.startsWith("/") == false)
				&& (fullPath.length() >= 3)
				&& (fullPath.indexOf(":\\") == 1))
		{
			File file = new File(fullPath);
			try 
			{
				fullPath = file.getCanonicalPath();
			} 
			catch (Exception e) 
			{
				fullPath = file.getAbsolutePath();
			}
			
			fullPath = "_" + fullPath.substring(0, 1) + "_" + fullPath.substring(2);
		}
		
		return fullPath;
	}
	
	private OracleCollector getFileHandlerOrNull()
	{
		// Gives the single collector, or null if creating it throws.
		OracleCollector rtn = null;
		
		try 
		{
			rtn = (OracleCollector)createBackupFileSource();
		}
		catch (Exception e) {}
		
		return rtn;
	}
	
	private void waitForSnapshot(final RequestGenerator reqGen)
	{
		// Does nothing without a generator; otherwise waits 2 s, then checks every second until
		// the job stops or the generator reports complete, ignoring interruptions.
		if (reqGen != null)
		{
			try 
			{
				Thread.sleep(2000);
			} 
			catch (InterruptedException e) {}
			
			do
			{
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) {}
			}
			while (true != isStopState() && false == reqGen.isComplete());
		}
	}
}
