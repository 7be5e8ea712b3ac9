/*
 * Restores Lotus Domino data from a cloud destination on top of CloudLotusRestoreCmd.
 * createLinkForSet skips log.nsf, places each file set that carries a database id in the backup
 * work area and records its work path against its final restore path, and hands other sets to the
 * superclass. restoreDatabaseFiles then restores the transaction logs into a log directory named
 * in a work copy of the ini file, recovers each recorded database with LotusBackupManager, copies
 * each success to its restore path and verifies it. The license check always passes.
 */
package com.alrero.backup;

import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CloudRestoreLotusDomino
extends CloudLotusRestoreCmd
{
	private static final String[] skipFileNames = { "scontroller.exe", "nservice.exe" };
	
	// Files that are never restored.
	private static final String[] skipFileNames2 = { "log.nsf" };	
	
	/**
	 * Maps a database's work-area absolute path to its final restore path; createLinkForSet fills
	 * it and restoreDatabaseFiles reads it.
	 */
	private Map<String, String> restoredDatabases = new HashMap<String, String>();

	public CloudRestoreLotusDomino(RestoreSet rset, 
								   String ip, 
								   RestoreLocation rl, 
								   ControllerOptions controllerProfile, 
								   EventDispatcher dispatcher,
								   AbstractDestination cloudDatabase)
	throws MSExMessageExpt, 
		   MSExchangeExpt.ExchangeFailLoadNativeDll, 
		   MSExchangeExpt.ExchangeVersionMismatch, 
		   MSExchangeExpt.ExchangeVersionNotSupportExpt, 
		   VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
	{
		super(rset, ip, rl, controllerProfile, dispatcher, cloudDatabase);
	}

	@Override
	protected final boolean checkLicense()
	{	
		return true;
	}
	
	protected final boolean isSkippedName(String fileName)
	throws RestoreException
	{
		// The skip decision comes from checkNotesRunning with its flag set, and that call may
		// throw RestoreException.
		return checkNotesRunning(true, fileName);
	}
	@Override
	protected final File createLinkForSet(DownloadFileSet dset, File parent, boolean isTransLog) 
	{
		String fileName = FileUtil.getFileName(dset.getName());
		
		for (String sfName : skipFileNames2)
		{
			// Returning null drops the set from the restore.
			if (sfName.equals(fileName)) return null;
		}
		
		// Files with a database id are restored to a work area and recovered afterwards
		String dpi = BackupSetInfo.getDbIid(dset.getFilePermission());
		
		if (dpi != null && !"".equals(dpi))
		{
			File dbMain = prepareFileRestore(dset, null, buildRestorePath(dset.getCanonicalPath(), parent), true);
			// Keyed by absolute path, so a second set with the same work path replaces the earlier
			// entry.
			this.restoredDatabases.put(dbMain.getAbsolutePath(), getRestoreCanonicalPath(dset, isTransLog));
			return dbMain;
		}
		else
		{
			return super.createLinkForSet(dset, parent, isTransLog);
		}
	}
	
	/**
	 * Restores the transaction log files next to a work copy of the ini file,
	 * recovers each restored database with LotusBackupManager and copies it
	 * to its restore location.
	 */
	protected final void restoreDatabaseFiles(File backupDir, 
											  String rpath, 
											  String userName, 
											  String iNotesPath, 
											  boolean overwrite)
	throws Exception
	{
		// A stop request returns before anything is copied or recovered.
		if (restoreContext.isStopRequested()) return;
	
		copyFilePermission(iNotesPath, backupDir.getAbsolutePath());

		// Reset the list so that databases of an earlier restore are not mixed in
		restoredDatabases.clear();
	    super.restoreDatabaseFiles(backupDir, rpath, userName, iNotesPath, overwrite);
	    // With no recorded database there is nothing to recover, so transaction logs are not
	    // required.
	    if (restoredDatabases == null || restoredDatabases.size() == 0) return;
	    
		if (transLogSets == null || transLogSets.size() == 0)
		{
			// Recorded databases cannot be recovered without logs, so the whole step fails rather
			// than skipping them.
			throw new RuntimeException("[CloudRestoreLotusDominoCmd] Cannot restore logged database without transaction log files.");
		}
		
		final String notesAppDir = restoreContext.restoreSet.getProjectInfo().getAppHome().getAbsolutePath();
		
		String iniFile = buildRestorePath(iniPath, backupDir);
		File tempIni = new File(iniFile);
		FileUtil.makeDirectories(tempIni.getParentFile(), true);
		// The ini file at rpath is copied into the work area; updateIniFileForRestoration below
		// edits this copy, not the file at rpath.
		FileUtil.copy(new File(rpath), tempIni);
		applyFilePermission(iniFile);
		
		// Transaction logs go to a separate directory that the ini file points to
		File logDirPath = new File(buildRestorePath("logDir", backupDir));
		FileUtil.makeDirectories(logDirPath, true);
		String logDirName = logDirPath.getAbsolutePath();
		LotusBackupManager.updateIniFileForRestoration(iniFile, logDirName);
		
		ArrayList<File> logFiles = new ArrayList<File>();
		for (DownloadFileSet set : transLogSets)
		{
			// Each log path is rewritten by replacing the first occurrence of transLogDir with the
			// new log directory.
			logFiles.add(prepareFileRestore(set, null, StringUtil.replace(set.getCanonicalPath(), this.transLogDir, logDirName, 1), true));
		}
		// Permissions on the log files are applied only after waitForTasksIdle returns.
		waitForTasksIdle();
		for (File logFile : logFiles)
		{
			applyFilePermission(logFile.getAbsolutePath());
		}
				
		LotusBackupManager manager = LotusBackupManager.getDominoManager(null, notesAppDir, iniFile, !BackupSetCmd.scheduled);
								
		String filePath;
		String result;
		try 
		{
			// The recovery time comes from the restore location's getSize value and the
			// point-in-time flag from its isReady value, the same for every database.
			long recoverTime = getRestoreLocation().getSize();
			boolean isPointInTimeRestore = getRestoreLocation().isReady();
			
			for (Map.Entry<String, String> one : restoredDatabases.entrySet())
			{
				filePath = one.getKey();
				String restoreFilePath = one.getValue();
				
				try
				{
					logInfo(restoreContext.resource.getMessage("LOTUS_RESTORE_DATABASE", restoreFilePath));
					result = manager.recoverBackupFile(filePath, recoverTime, true, isPointInTimeRestore, false);
					// Only the exact AFC_LOTUS_SUCCESS result copies the recovered work file to
					// its restore path; any other result, or a thrown error whose message becomes
					// the result, is logged as a failure, and the loop moves on to the next
					// database.
					if (result.equals("AFC_LOTUS_SUCCESS"))
					{
						FileUtil.copy(filePath, restoreFilePath);
						applyFilePermission(restoreFilePath);
						logInfo(restoreContext.resource.getMessage("LOTUS_DOMINO_RECOVER_LATEST_SUCCESS", restoreFilePath));
						
						try
						{
							// A verification failure is only logged; the copied database stays in
							// place.
							LotusBackupManager.verifyDatabase(restoreFilePath, userName, iNotesPath, notesAppDir, true);
						}
						catch (Exception e)
						{
							logError(restoreContext.resource.getMessage("FAIL_TO_UPDATE_DBIID", restoreFilePath, e.getMessage()));
						}
						continue;
					}
				}
				catch (Throwable t)
				{
					result = t.getMessage();
				}
				
				logError(restoreContext.resource.getMessage("LOTUS_DOMINO_RECOVER_FAILURE", restoreFilePath, result));
			}
		} 
		finally 
		{
			// The manager is released even when logging or copying throws out of the loop.
			LotusBackupManager.releaseManager();
		}
	}
	
	protected final String filterActiveDatabases()
	{
		return "LOTUS_DOMINO_RESTORE_ASK_SHUTDOWN";
	}
	
	protected final String loadClass(String dir) throws LotusExpt
	{
		// Returns the Notes application directory that LotusBackupManager finds for dir with its
		// flag set; a failure surfaces as LotusExpt.
		String appDir = LotusBackupManager.getNotesAppDir(dir, true);
				
		return appDir;
	}
}
