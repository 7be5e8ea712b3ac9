/*
 * Scans a cloud restore set's file list and sorts each entry by the type tag in its name. It
 * collects database file paths grouped by id, log paths and sequence numbers, and the name of a
 * config file, then loads them into the Oracle restore option. A second pass downloads the
 * control-trace, init, temp and data-trace files it found into a temporary folder. It parses them
 * with OracleCloneConfig and hands the results to the restore option. The loaded and finished
 * flags make each pass run once, and both passes put the restore set's selected and deselected
 * sources back when they are done.
 */
package com.alrero.backup;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.ani.util.VersionInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class CloudRestoreLoader extends CloudRestoreOracleCmd
{
	/**
	 * Download sets found by scanFileSets from their type tags and used by prepareAlternateConfig;
	 * each stays null when no file of that type exists, and a later file of the same type replaces
	 * an earlier one.
	 */
	private DownloadFileSet traceCtrlFile = null;
	private DownloadFileSet initFile = null;
	private DownloadFileSet tempFile = null;
	private DownloadFileSet traceDataFile = null;
	/**
	 * Set once loadDatabaseConfig completes without an exception, so later calls skip the scan.
	 */
	private boolean loaded;
	/**
	 * Set only after prepareAlternateConfig succeeds, so a failed attempt can be repeated.
	 */
	private boolean finished;
	/**
	 * Backup job recorded at load time; it stays null until loadDatabaseConfig has completed.
	 */
	private String backupJob;

	private CloudRestoreLoader(RestoreSet rset, RestoreLocation loc, ControllerOptions controllerOpt, AbstractDestination dest) throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
	{
		// Each loader gets its own new EventDispatcher.
		super(rset, "", loc, controllerOpt, new EventDispatcher(), dest);
		loaded = false;
		finished = false;
		backupJob = null;
	}

	/**
	 * Does nothing, like afterRestore; the work of this class is done by the static entry points
	 * below.
	 */
	protected final void beforeRestore()
	{
	}

	protected final void afterRestore()
	{
	}

	/**
	 * Drains the download tree and fills the caller's map and lists in place, returning the last
	 * config file name seen, or null if there is none.
	 */
	private String scanFileSets(Map<String, ArrayList<String>> dbFiles, ArrayList<String> logFiles, ArrayList<Integer> logSeqs)
	{
		String configPath = null;
		DownloadFileSetTree tree = createDownloadFileSetTree();
		ArrayList<String> tmpLogFiles = new ArrayList();
		ArrayList<Integer> tmpLogSeqs = new ArrayList();
		try
		{
			// The tree runs on the task queue while the loop below removes entries from it.
			restoreContext.taskQueue.execute(tree, "[RestoreFilesCmd.executeJob.DownloadFileSetTree]");

			// Stops only when the tree reports finished and has no entries left; a null entry is
			// skipped and the loop polls again.
			while ((tree.isFinished() == false) || (tree.isEmpty() == false))
			{
				DownloadFileSet fileSet = tree.removeFirst();
				if (fileSet == null)
				{
					continue;
				}
				String fileName = LogUtil.getDownloadPermissionOrMailId(fileSet);
				if ((fileName == null) || ("".equals(fileName)))
				{
					continue;
				}
				// Entries with no type tag are ignored.
				String type = VersionInfo.getType(fileName);
				if ((type != null) && (!"".equals(type)))
				{
					if ("cfg".equals(type))
					{
						configPath = fileName;
					}
					else if ("trcCtrlfile".equals(type))
					{
						traceCtrlFile = fileSet;
					}
					else if ("temp".equals(type))
					{
						tempFile = fileSet;
					}
					else if ("initfile".equals(type))
					{
						initFile = fileSet;
					}
					else if ("trcDatafile".equals(type))
					{
						traceDataFile = fileSet;
					}
					else if ("db".equals(type))
					{
						// Database files are grouped under their id, and each path is stored in
						// the form returned by toCanonicalUpperPath.
						String dbid = VersionInfo.getId(fileName);
						if ((dbFiles != null) && (dbid != null))
						{
							ArrayList paths = (ArrayList)dbFiles.get(dbid);
							if (paths == null)
							{
								paths = new ArrayList();
								dbFiles.put(dbid, paths);
							}
							fileName = VersionInfo.getPath(fileName);
							fileName = OracleDBBackupEngine.toCanonicalUpperPath(fileName);
							paths.add(fileName);
						}
					}
					else if ("log".equals(type))
					{
						ArrayList strs = logFiles;
						ArrayList ints = logSeqs;
						// Current logs go to the temporary lists so that only one of them reaches
						// the caller's lists below.
						if (VersionInfo.isCurrentLog(fileName))
						{
							strs = tmpLogFiles;
							ints = tmpLogSeqs;
						}
						String path = VersionInfo.getPath(fileName);
						if ((strs != null) && (path != null))
						{
							strs.add(path);
						}
						String seq = VersionInfo.getSeq(fileName);
						if ((ints != null) && (seq != null))
						{
							// A sequence that is not numeric throws NumberFormatException, which
							// ends the scan after the finally block runs.
							ints.add(new Integer(Integer.parseInt(seq)));
						}
					}
				}
			}
		}
		finally
		{
			// Runs even when the scan throws, so the tree is always cleared.
			tree.deleteAll();
		}
		// only the last of the separately collected logs is put in front of the lists
		if ((logFiles != null) && (tmpLogFiles.size() > 0))
		{
			String current = null;
			if (tmpLogSeqs.size() == tmpLogFiles.size())
			{
				// Example: current logs A with seq 7 and B with seq 9 give max 9 at index 1, so B
				// is picked; this is chosen before sorting so that the path still lines up with
				// its sequence.
				current = tmpLogFiles.get(tmpLogSeqs.indexOf(Collections.max(tmpLogSeqs)));
			}
			LogUtil.sortStrings(tmpLogFiles);
			// Only the path of the highest sequence (else the highest entry after sorting) is kept,
			// and it is inserted at index 0 so that it precedes every non-current log path.
			String emsg = (current != null) ? current : (String)tmpLogFiles.get(tmpLogFiles.size() - 1);
			logFiles.add(0, emsg);
		}
		if ((logSeqs != null) && (tmpLogSeqs.size() > 0))
		{
			LogUtil.sortIntegers(tmpLogSeqs);
			Integer emsg = (Integer)tmpLogSeqs.get(tmpLogSeqs.size() - 1);
			logSeqs.add(0, emsg);
		}
		return configPath;
	}

	/**
	 * Runs the scan once per loader and passes its results to the Oracle restore option.
	 */
	private void loadDatabaseConfig()
		throws OracleException
	{
		if (loaded)
		{
			return;
		}
		// Saved so the finally block can put the selection back after the refresh and scan.
		ArrayList selSrc = restoreContext.restoreSet.getSelectedSrc();
		ArrayList deselSrc = restoreContext.restoreSet.getDeselectedSrc();
		try
		{

			refreshCloudRestoreList();

			Map<String, ArrayList<String>> dbFiles = new HashMap();
			ArrayList<String> logFiles = new ArrayList();
			ArrayList<Integer> logSeqs = new ArrayList();
			String configFile = scanFileSets(dbFiles, logFiles, logSeqs);
			// With no config file nothing is passed on, yet the loader still counts as loaded.
			if ((configFile != null) && (!"".equals(configFile)))
			{
				OracleDbRestoreOption dbOpt = getOracleRestoreLocation();
				RestoreSet rset = restoreContext.restoreSet;

				ProjectInfo projInfo = rset.getProjectInfo();
				// The Oracle config comes from the backup set that matches the restore set's
				// backup set id.
				BackupSet backupSet = projInfo.getProfile().getBackupSetById(rset.getBackupSetID());
				SetDescriptor sets = new SetDescriptor(backupSet, null);
				dbOpt.load(sets.getOracleConfig(), configFile, dbFiles, logFiles, logSeqs);
			}
		}
		finally
		{
			restoreContext.restoreSet.setSelectedSrc(selSrc);
			restoreContext.restoreSet.setDeselectedSrc(deselSrc);
		}
		// Reached only without an exception, so a failed load is tried again on the next call.
		loaded = true;

		backupJob = restoreContext.restoreSet.getBackupJob();
	}

	static boolean isSameBackupJob(CloudRestoreLoader loader, RestoreSet rset)
	{
		// Before a load, backupJob is null and equals returns false.
		return rset.getBackupJob().equals(loader.backupJob);
	}

	static void loadConfig(CloudRestoreLoader loader)
		throws OracleException
	{
		loader.loadDatabaseConfig();
	}

	static void prepareAlternateConfig(CloudRestoreLoader loader)
		throws Exception
	{
		// Must run first because it fills the four download-set fields used below.
		loader.loadDatabaseConfig();
		if (loader.finished)
		{
			return;
		}
		ArrayList selSrc = loader.restoreContext.restoreSet.getSelectedSrc();
		ArrayList deselSrc = loader.restoreContext.restoreSet.getDeselectedSrc();
		try
		{
			loader.refreshCloudRestoreList();

			ArrayList<String> createLines = new ArrayList();
			ArrayList<String> initLines = new ArrayList();
			ArrayList<String> tempNames = new ArrayList();
			ArrayList<String> traceValues = new ArrayList();

			DownloadFileSetTree tree = loader.createDownloadFileSetTree();
			// For example, a temp dir of /r on a system that uses / as separator gives /r/config.
			String tmpDir = new StringBuffer().append(loader.restoreContext.restoreSet.getTempDir()).append(File.separator).append("config").toString();

			File traceCtrlFile = null;
			File initFile = null;
			File tempFile = null;
			File traceDataFile = null;
			try
			{
				loader.restoreContext.taskQueue.execute(tree, "[RestoreFilesCmd.executeJob.DownloadFileSetTree]");
				if (loader.traceCtrlFile != null)
				{
					traceCtrlFile = loader.downloadFile(loader.traceCtrlFile, tmpDir, loader.traceCtrlFile.getName(), true);
				}
				if (loader.initFile != null)
				{
					initFile = loader.downloadFile(loader.initFile, tmpDir, loader.initFile.getName(), true);
				}
				if (loader.tempFile != null)
				{
					tempFile = loader.downloadFile(loader.tempFile, tmpDir, loader.tempFile.getName(), true);
				}
				if (loader.traceDataFile != null)
				{
					traceDataFile = loader.downloadFile(loader.traceDataFile, tmpDir, loader.traceDataFile.getName(), true);
				}
				// Downloads are read only after pending tasks finish, since the files may not
				// exist before then.
				loader.waitForPendingTasks();
				if ((traceCtrlFile != null) && (createLines != null))
				{
					createLines.addAll(OracleCloneConfig.readCreateStatements(traceCtrlFile.getAbsolutePath()));
				}
				if ((initFile != null) && (initLines != null))
				{
					initLines.addAll(OracleCloneConfig.readLines(initFile.getAbsolutePath()));
				}
				if ((tempFile != null) && (tempNames != null))
				{
					tempNames.addAll(OracleCloneConfig.readValidNames(tempFile.getAbsolutePath()));
				}
				if ((traceDataFile != null) && (traceValues != null))
				{
					traceValues.addAll(OracleCloneConfig.readRawLines(traceDataFile.getAbsolutePath()));
				}
			}
			finally
			{
				// The tree and the downloaded files are removed even on failure; the files have
				// already been read by this point.
				tree.deleteAll();

				FileUtil.deleteDir(tmpDir);
			}
			// A false result throws with the resource message, leaving finished unset.
			if (loader.getOracleRestoreLocation().setFileLists(createLines, initLines, tempNames, traceValues) == false)
			{
				throw new Exception(loader.restoreContext.resource.getMessage("ORA_RESTORE_ALTERNATE_CONFIG_NOT_READY"));
			}
		}
		finally
		{
			loader.restoreContext.restoreSet.setSelectedSrc(selSrc);
			loader.restoreContext.restoreSet.setDeselectedSrc(deselSrc);
		}
		loader.finished = true;
	}

	/**
	 * Delegates to the private constructor, so a new loader starts unloaded with no backup job
	 * recorded.
	 */
	CloudRestoreLoader(RestoreSet rset, RestoreLocation loc, ControllerOptions controllerOpt, AbstractDestination dest, byte paramByte)
		throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
	{
		this(rset, loc, controllerOpt, dest);
	}
}
