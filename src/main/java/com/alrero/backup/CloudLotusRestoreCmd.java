/*
 * Restores Lotus Notes database backups from cloud storage through the generic cloud restore
 * command. For original and alternate targets, the constructor reads the ini path, data path and
 * transaction log folder from metadata stored in the permission strings of the backup listing, and
 * adds the needed paths to the selected sources. restoreFiles then drains the download tree into
 * ini, transaction log, link file and database lists, clears a temporary working folder and
 * restores the databases. For original restores it first checks that the ini and data folders
 * exist and waits until Notes is stopped. It then recreates link files and moves a restored ini
 * into place, and on Unix each restored file takes its owner and mode from its parent folder.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.EventBroadcaster;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.ani.util.nix.NixFileList.NixFile;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.CloudFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.GenericRestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Shared state: the constructor sets restoreConfigured and the three paths, collectRestoreSets
 * fills the four lists, and restoreFiles reads both.
 */
public class CloudLotusRestoreCmd extends CloudRestoreCmd {
	
	/**
	 * Set true only by initRestorePaths, and only when both the ini and data paths were found;
	 * restoreFiles throws for original or alternate restores while it is false.
	 */
	private boolean restoreConfigured = false;
	protected String iniPath = "";
	private String dataPath = "";
	protected String transLogDir = "";

	private DownloadFileSet iniFileSet = null;
	/**
	 * Filled only when checkLicense returns true, which it never does in this class.
	 */
	protected ArrayList<DownloadFileSet> transLogSets = new ArrayList<>();
	/**
	 * restoreFiles refuses to continue when this list is empty after classification.
	 */
	private ArrayList<DownloadFileSet> dbFileSets = new ArrayList<>();
	/**
	 * Sets carrying link metadata; restoreDatabases rewrites each one as a small text file instead
	 * of downloading it.
	 */
	private ArrayList<DownloadFileSet> linkFileSets = new ArrayList<>();

	public CloudLotusRestoreCmd(RestoreSet rs, String jobID, RestoreLocation rl, ControllerOptions os, EventDispatcher source, AbstractDestination dst) 
		throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary {
		super(rs, jobID, rl, os, source, dst);

		// Check restore path
		GenericRestoreLocation grl = getRestoreLocation();
		// Raw restores skip path resolution completely; they are handled by the superclass in
		// restoreFiles.
		if(grl.isOriginal() || grl.isAlternate()) {
			// isEnabled is the flag that puts the ini file into the restore (see initRestorePaths
			// and collectRestoreSets), and an alternate target cannot take it.
			if(grl.isAlternate() && grl.isEnabled())
				throw new RuntimeException("[CloudRestoreLotusNotesCmd] Restore to alternate CANNOT include INI file.");
			
			// Resolve the paths from the files in current backup set
			initRestorePaths();
		}
	}

	/**
	 * Never returns null: a missing context or a location of another type ends in a
	 * RuntimeException.
	 */
	protected final GenericRestoreLocation getRestoreLocation() {
		RestoreLocation rl = (restoreContext != null? restoreContext.getRestoreLocation(): null);
		if(!(rl instanceof GenericRestoreLocation))
			throw new RuntimeException("[CloudRestoreLotusNotesCmd.getLotusRestoreLocation] RestoreLocation.Lotus is required.");

		return (GenericRestoreLocation) rl;
	}

	/**
	 * Returns null when there is no restore set, when parent is null, or when the listing throws
	 * anything; callers treat null as an empty result.
	 */
	private Collection<RestoreFile> listRestoreFiles(String parent, String key) {
		if(restoreContext.restoreSet == null || parent == null)
			return null;

		try {
			CloudRestoreListUtil cx = restoreContext.restoreSet.getCloudRestoreListUtil();
			return cx.listFiles(restoreContext.restoreSet, parent, key, "ALL", "", "");
		}
		catch(Throwable t) { t.printStackTrace(); }

		return null;
	}

	/**
	 * Resets all paths, then scans the root listing. Every entry with non-empty permission
	 * metadata overwrites the three paths, so the last such entry wins. endTs keeps the largest
	 * end time: entries with end times 100 and 250 leave endTs at 250.
	 */
	private void initRestorePaths() {
		restoreConfigured = false;
		iniPath = "";
		dataPath = "";
		transLogDir = "";
		
		// Check the restoring list
		Collection<RestoreFile> col = listRestoreFiles("", "");
		if(col == null)
			return;

		long endTs = 0L;

		// Search for the paths
		Iterator<RestoreFile> it = col.iterator();
		while(it.hasNext()) {
			RestoreFile rf = it.next();
			String permission = rf.getFilePermission();
			// Entries without metadata carry no path information and are skipped.
			if(permission == null || "".equals(permission))
				continue;
			
			// Record the paths
			iniPath = BackupSetInfo.getIpath(permission);
			dataPath = BackupSetInfo.getDpath(permission);
			transLogDir = BackupSetInfo.getLpath(permission);

			String s = BackupSetInfo.getTimes(permission);
			String str = BackupSetInfo.getTimee(permission);
			// A non-numeric end time throws NumberFormatException here, which is not caught and
			// leaves the constructor.
			long timeEnd = (str == null? 0: Long.parseLong(str));
			if(timeEnd > endTs)
				endTs = timeEnd;

			if(s != null)
				Long.parseLong(s);
		}
		
		// Check whether the paths are valid
		if(iniPath == null || "".equals(iniPath) || dataPath == null || "".equals(dataPath))
			;
		else if(!checkLicense())
			restoreConfigured = true;
		else if(transLogDir == null || "".equals(transLogDir))
			restoreConfigured = false;
		else
			restoreConfigured = true;

		// Reaching here true needs non-empty ini and data paths. With checkLicense false the log
		// folder is ignored; with it true the log folder must also be non-empty.
		if(restoreConfigured) {
			// Add the required paths to the selected sources
			GenericRestoreLocation rl = getRestoreLocation();
			// The ini file and log folder are appended to the list returned by getSelectedSrc, so
			// they are restored even if the user did not pick them.
			ArrayList<RestoreFile> src = restoreContext.restoreSet.getSelectedSrc(); 
			if(rl.isEnabled())
				addSourceIfAbsent(src, iniPath);
			if (checkLicense())
				addSourceIfAbsent(src, transLogDir);
			// Passes the latest backup end time found above through setSize.
			if(rl.isReady())
				rl.setSize(endTs);
		}
	}

	/**
	 * Does nothing if a selected entry already has the target's canonical path. Otherwise it lists
	 * the target's parent and adds the first entry whose path matches. A failed listing or no
	 * match leaves src unchanged.
	 */
	private void addSourceIfAbsent(ArrayList<RestoreFile> src, String targetPath) {
		Iterator<RestoreFile> it = src.iterator();
		while(it.hasNext()) {
			RestoreFile rf = it.next();
			if(targetPath.equals(rf.getCanonicalPath()))
				return;
		}

		// Find it in backup location and then add to restoring list
		Collection<RestoreFile> col = listRestoreFiles(FileUtil.getParentPath(targetPath), "");
		if(col == null)
			return;

		it = col.iterator();
		while(it.hasNext()) {
			RestoreFile rf = it.next();
			if(targetPath.equals(rf.getCanonicalPath())) {
				src.add(rf);
				break;
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	
	protected final RestoreFileSet createFileRestorer(DownloadFileSet rdfs, File workingDir, String lpath, BlockDB dbTmp, BlockDB pathTmp) {
		// prepareFileRestore calls this with the copied destination file and its absolute path as
		// the target.
		return new CloudFileSet(restoreContext, rdfs, workingDir, lpath);
	}

	/**
	 * Returns null for a null set, or when the set carries link metadata. In that case the link
	 * file is written under the set's parent folder resolved inside the restore location.
	 * createLinkFile returns a file even if writing failed, so any link set yields null here.
	 */
	protected final String getSetPath(DownloadFileSet rdfs) {
		if (rdfs == null)
			return null;
		
		File rootDir = createLinkFile(rdfs, RestoreFileSet.resolveFile(FileUtil.getParentPath(rdfs.getCanonicalPath()), getRestoreLocation().getPath(), getRestoreLocation().getName()).getAbsolutePath());
		// Skip processing if the item is a link file
		if (rootDir != null)
			return null;
		
		return rdfs.getCanonicalPath();
	}

	/**
	 * Returns null only when the link name or content is empty. Otherwise it writes the content to
	 * rootPath/linkName and returns that file even if the write failed, because failures are only
	 * logged.
	 */
	private File createLinkFile(DownloadFileSet rdfs, String rootPath) {
		// Get the link file name and content
		String permission = rdfs.getFilePermission();		
		String linkName = BackupSetInfo.getLinkName(permission);
		String linkContent = BackupSetInfo.getLinkContent(permission);
		if (linkName == null || "".equals(linkName) || linkContent == null || "".equals(linkContent))
			return null;
		
		// Construct the link file path
		File linkFile = new File(rootPath, linkName);
		logInfo(restoreContext.resource.getMessage("LOTUS_CREATE_LINK_FILE", linkFile.getAbsolutePath()));
		
		// Create parent folder if necessary
		BufferedWriter writer = null;
		try {
			// Rejects names that resolve outside rootPath, such as "../x", or onto rootPath
			// itself. The IOException is caught below and logged.
			if (!isWithinDir(new File(rootPath), linkFile))
				throw new IOException("[CloudRestoreLotusNotesCmd.createLinkFile] Link file is not within \"" + rootPath + "\"");
			
			// An existing file is deleted before it is rewritten; otherwise the parent folders are
			// created first.
			if (FileUtil.exists(linkFile))
				FileUtil.delete(linkFile);
			else 
				FileUtil.makeDirectories(linkFile.getParentFile(), true);
			
			try {
				// Write the link content to file
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(linkFile.getAbsolutePath())));
				writer.write(linkContent);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
			
			// Set the last modified
			Date d = rdfs.getLastModified();
			// Zero or negative timestamps are not applied.
			if (d != null && d.getTime() > 0)
				FileUtil.setLastModified(linkFile, d.getTime());
			
			applyFilePermission(linkFile.getAbsolutePath());
		} catch (Exception e) {
			logError(restoreContext.resource.getMessage("LOTUS_FAILED_TO_CREATE_LINK_FILE", linkFile.getAbsolutePath()));
		}
		
		return linkFile;
	}

	/**
	 * Canonical forms resolve ".." and symbolic links, and Path.startsWith compares whole name
	 * parts. For example /data/../etc becomes /etc and is not within /data, and /data/nsf2 is not
	 * within /data/nsf.
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException {
		File base = dir.getCanonicalFile();
		File target = file.getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	@SneakyThrows
	protected final void restoreFiles(DownloadFileSetTree rdfsTree, String deleteListPath, Collection deleteList) {
		GenericRestoreLocation rl = getRestoreLocation();
		
		// Use default process for file restore
		if(rl.isRaw()) {
			super.restoreFiles(rdfsTree, deleteListPath, deleteList);
			return;
		}
		// Use the special handling for Lotus DB
		else if (!rl.isOriginal() && !rl.isAlternate())
			throw new RuntimeException("[CloudRestoreLotusNotesCmd.restoreFiles] Unknown restore type.");
		
		if (!restoreConfigured)
			throw new Exception(restoreContext.resource.getMessage("LOTUS_MISSING_RESTORE_CONFIG"));

		// Classify the files
		collectRestoreSets(rdfsTree);

	    // Must have db selected
		if (dbFileSets.size() == 0)
			throw new Exception(restoreContext.resource.getMessage("NO_DB_SELECTED_RESTORE"));

		// Prepare the temporary folder
		File workingDir = restoreContext.restoreSet.getTempWorkingDir();
		// The folder is wiped before use and again in finally, so files from an earlier run never
		// mix in and it is removed even when the restore fails.
		FileUtil.deleteDir(workingDir.getAbsoluteFile());
		if (!FileUtil.makeDirectories(workingDir, true))
			throw new Exception(restoreContext.resource.getMessage("ORA_CANNOT_CREATE_DUMP_DIR", "", workingDir.getAbsolutePath()));

		try {
			// Restore all files to temporary folder
			if (getRestoreLocation().isAlternate())
				restoreDataFolder(workingDir, getRestoreLocation().getPath(), true);
			else 
				restoreDatabases(workingDir);
		} finally {
			FileUtil.deleteDir(workingDir.getAbsoluteFile());
		}
	}

	/**
	 * Loops until the tree is both finished and empty, polling every 500 ms while it is empty and
	 * checking for stop each pass. Each removed set is expanded into leaf sets, which are
	 * classified in priority order: ini, transaction log, link, database. containsSet drops
	 * duplicates by canonical path, and leaves matching no class are discarded.
	 */
	private void collectRestoreSets(DownloadFileSetTree rdfsTree) throws RestoreException {
		while(!rdfsTree.isFinished() || !rdfsTree.isEmpty()) {
			if(restoreContext.isStopRequested())
				throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
			else if(rdfsTree.isEmpty()) {
				new SignalGate().await(500L);
				continue;
			}
			
			// Remove from the input
			DownloadFileSet rdfs = rdfsTree.removeFirst();
			if (rdfs == null)
				continue;
			
			// Retrieve the leaf file sets
			List list = new ArrayList(32);
			collectFileSets(rdfs, list);
			while(list.size() > 0) {
	    		DownloadFileSet t = (DownloadFileSet) list.remove(0);
	    		String path = t.getCanonicalPath();

	    		// Keep the ini file set, if it is to be restored
	    		if(path.equals(iniPath)) {
	    			if (getRestoreLocation().isEnabled())
	    				iniFileSet = t;
	    		}
	    		// Collect the trans log files
	    		else if (checkLicense() && (transLogDir != null) && (!"".equals(transLogDir)) && path.startsWith(transLogDir) && LotusBackupManager.isTransLogFile(path)) { 
	    			if (!containsSet(transLogSets, t))
	    				transLogSets.add(t);
	    		}
	    		// Check for link file
	    		else if (LotusUtils.hasDownloadPermission(t)) {
	    			if (!containsSet(linkFileSets, t))
	    				linkFileSets.add(t);
	    		}
	    		// Stores the db
	    		else if(BackupSetInfo.isDb(t.getFilePermission())) { 
	    			if (!containsSet(dbFileSets, t))
	    				dbFileSets.add(t);
	    		}
    		}
		}
	}

	/**
	 * Both the ini's parent folder and the data folder must already exist on disk. A selected ini
	 * is restored into workingDir/ini first and used to locate the Notes folders. The real ini is
	 * replaced only at the end, after the databases and link files.
	 */
	private void restoreDatabases(File workingDir) throws Exception {
		// Integrity checking
		String iniParentPath = FileUtil.getParentPath(iniPath);
		if(iniParentPath == null || !FileUtil.exists(new File(iniParentPath)))
			throw new Exception(restoreContext.resource.getMessage("LOTUS_MISSING_INI_PARENT_FOLDER"));
		else if(dataPath == null || !FileUtil.exists(new File(dataPath)))
			throw new Exception(restoreContext.resource.getMessage("LOTUS_MISSING_DATA_FOLDER"));
		
		String iniFilePath = null;
		File iniTmpFile = null;
		
		// Define ini path
		if (iniFileSet == null)
			iniFilePath = iniPath;
		else {
			// Prepare the fileset and restore it
			// A folder of its own keeps it apart from the work copies built from the same path
			String lpath = buildRestorePath(iniPath, new File(workingDir, "ini"));
			// With iniPath C:\Notes\notes.ini and working folder W, lpath is
			// W\ini\C_\Notes\notes.ini.
			iniTmpFile = prepareFileRestore(iniFileSet, null, lpath, true);
			// Waits for the queued download so the temporary ini is complete before
			// restoreDataFolder reads it.
			waitForTasksIdle();
			iniFilePath = iniTmpFile.getAbsolutePath();
		}
		
		restoreDataFolder(workingDir, iniFilePath, false);
		
		// Recreate the link files
		Iterator<DownloadFileSet> it = linkFileSets.iterator();
		while (it.hasNext()) {
			DownloadFileSet t = it.next();
			// Each link file goes back into the parent folder of its original path.
			createLinkFile(t, FileUtil.getParentPath(t.getCanonicalPath()));
		}
		
		// Replace the ini file with the restored one
		if (iniTmpFile != null) {
			// The restored ini overwrites the original only after every database is in place.
			FileUtil.moveFile(iniTmpFile, new File(iniPath));
			applyFilePermission(iniPath);
		}
	}

	/**
	 * Returns silently on stop. Otherwise it checks that the ini file and the data folder named in
	 * it exist, and gets the Notes program folder from loadClass before restoring.
	 */
	private void restoreDataFolder(File workingDir, String iniFilePath, boolean restorePath) throws Exception {
		if (restoreContext.isStopRequested()) 
			return;

		File iniFile = new File(iniFilePath);
		if(!FileUtil.exists(iniFile))
			throw new Exception(restoreContext.resource.getMessage("LOTUS_MISSING_INI_FILE"));
		
		File dataDir = new File(LotusBackupManager.getNotesDataDir(iniFilePath));
		if(!FileUtil.exists(dataDir))
			throw new Exception(restoreContext.resource.getMessage("LOTUS_MISSING_DATA_FOLDER"));
		
		String lotusDirPath = loadClass(iniFilePath);
		
		// Blocks here, with repeated prompts, until Notes is no longer running at that program
		// folder.
		waitUntilNotesStopped(lotusDirPath);
		
		restoreDatabaseFiles(workingDir, iniFilePath, lotusDirPath, dataDir.getAbsolutePath(), restorePath);
	}

	/**
	 * Restores each database set, checking for stop before each one, then waits for the task
	 * queue. Permissions are applied only after every download ends. A stop during the loop
	 * returns before any permissions are applied.
	 */
	protected void restoreDatabaseFiles(File workingDir, String iniFilePath, String lotusDirPath, String dataDir, boolean restorePath) throws Exception {
		if (restoreContext.isStopRequested())
			return;

		Iterator<DownloadFileSet> it;
		ArrayList<File> path = new ArrayList<File>();
		it = dbFileSets.iterator();
		while (it.hasNext()) {
			if (restoreContext.isStopRequested())
				return;
			
			DownloadFileSet rdfs = it.next();
			
			// Restore the database file
			File dest = createLinkForSet(rdfs, workingDir, restorePath);
			if (dest != null)
				path.add(dest);
		}
		
		// Wait for task completion first to prevent waiting for restored file permission
		waitForTasksIdle();

		// Ensure permission for restored files
		Iterator<File> fileIt = path.iterator();
		while (fileIt.hasNext()) {
			File t = fileIt.next();
			applyFilePermission(t.getAbsolutePath());
		}
	}
	
	/**
	 * Overridable hook returning the Notes program folder read from the ini file.
	 */
	protected String loadClass(String iniFilePath) throws LotusExpt {
		return LotusBackupManager.getNotesAppDir(iniFilePath, false);
	}
	
	/**
	 * Returns false, so this class ignores transaction logs and does not need a log folder;
	 * subclasses may override it.
	 */
	protected boolean checkLicense() {
		return false;
	}
	
	/**
	 * Message key for the prompt shown while Notes is running.
	 */
	protected String filterActiveDatabases() {
		return "LOTUS_NOTES_RESTORE_ASK_SHUTDOWN";
	}

	/**
	 * When Notes is running, asks the user. YES or YES_TO_ALL returns true so the caller keeps
	 * waiting; any other answer throws USER_INTERRUPTED.
	 */
	protected final boolean checkNotesRunning(boolean autoClose, String iniFilePath) throws RestoreException {
		boolean running = LotusBackupManager.isRunning(autoClose, iniFilePath);
		if(running) {
			ConfirmOption option = restoreContext.askConfirm(3, new String[] { restoreContext.resource.getMessage(filterActiveDatabases()) } );
			if((ConfirmOption.YES == option) || (ConfirmOption.YES_TO_ALL == option))
				;
			else
				throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
		}
		
		return running;
	}

	protected boolean isSkippedName(String iniFilePath) throws RestoreException {
		return checkNotesRunning(false, iniFilePath);
	}
	
	/**
	 * Each pass calls checkNotesRunning again, so the user is asked again every 100 ms until Notes
	 * stops or they cancel.
	 */
	private void waitUntilNotesStopped(String iniFilePath) throws RestoreException {
		while (isSkippedName(iniFilePath)) {
			SignalGate gate = new SignalGate();
			gate.await(100L);
		}
	}
	
	/**
	 * Restores a database set to the path chosen by getRestoreCanonicalPath.
	 */
	protected File createLinkForSet(DownloadFileSet rdfs, File workingDir, boolean restorePath) {
		return prepareFileRestore(rdfs, null, getRestoreCanonicalPath(rdfs, restorePath), true);
	}
		
	/**
	 * With restorePath, the location's option for this path names the target, and an absent or
	 * empty option falls back to the original path. Without it the original path is used.
	 */
	protected final String getRestoreCanonicalPath(DownloadFileSet rdfs, boolean restorePath) {
		String result = null;
		
		// Define the restore path
		if (restorePath) {
			String path = rdfs.getCanonicalPath();
			result = getRestoreLocation().getOption(path);
			if (result == null || "".equals(result))
				result = path;
		} else
			result = rdfs.getCanonicalPath();
		
		return result;
	}
	
	/**
	 * Finds the spool file for tpath under the restore location path and copies it to tpath,
	 * creating parent folders. It then runs a CloudFileSet restore onto that same file. dest is
	 * returned whatever the outcome.
	 */
	protected final File prepareFileRestore(DownloadFileSet rdfs, String lpath, String tpath, boolean async) {
		// Create the restore lpath
		File dest = new File(tpath);
		
		// Resolve the spool (working) file
		File sour = RestoreFileSet.resolveFile(tpath, getRestoreLocation().getPath(), null);
		
		// Copy it to target destination
		FileUtil.makeDirectories(dest.getParentFile(), true);
		FileUtil.copy(sour, dest);
		
		// Prepare the RestoreFileSet
		RestoreFileSet rfs = createFileRestorer(rdfs, dest, dest.getAbsolutePath(), null, null);
		// The copy above has just created the target, so overwriting must not prompt.
		rfs.setOverwriteType(YES_TO_ALL_OPTIONTYPE);

		// Begin to restore it
		rfs.restore();
		
		// Return the restored location
		return dest;
	}
	
	/**
	 * Polls every 500 ms until the task queue is empty or a stop is requested, so it may return
	 * with tasks still pending.
	 */
	protected final void waitForTasksIdle() {
		// Wait for all task completion first
		while(!restoreContext.isStopRequested() && (restoreContext.taskQueue.getTaskCount() > 0)) {
			SignalGate gate = new SignalGate();
			gate.await(500L);
		}
	}
	
	/**
	 * Sends the message to the Lotus log, the status log and the status line; -1 is passed as the
	 * last updateStatus argument.
	 */
	protected final void logInfo(String message) {
		LotusUtils.logRunning(message);
		restoreContext.statusListener.logInfo(message);
		restoreContext.statusListener.updateStatus(message, "", -1);
	}
	
	protected final void logError(String message) {
		restoreContext.statusListener.logError(message);
	}

	/**
	 * With separator "\" and working folder D:\tmp, "C:\Notes\n.ini" becomes "C_\Notes\n.ini",
	 * gains a leading separator and yields D:\tmp\C_\Notes\n.ini. A UNC path "\\srv\s\a" becomes
	 * "\__\srv\s\a". Null input returns null.
	 */
	public static String buildRestorePath(String canonicalPath, File workingDir) {
		// Skip the process
		if(canonicalPath == null)
			return null;
		
		String lpath = canonicalPath;
	
		// Replace all ":" character
		lpath = StringUtil.replace(lpath, ":", "_");
		
		// Change from UNC to file path
		if(lpath.startsWith("\\\\"))
			lpath = new StringBuffer("__").append(File.separator).append(lpath.substring(2)).toString();

		// Prepend the separator, if necessary
		if(!lpath.startsWith(File.separator))
			lpath = new StringBuffer().append(File.separator).append(lpath).toString();
		
		// Add working path path
		if(workingDir != null) {
			String parent = StringUtil.trimTrailing(workingDir.getAbsolutePath(), File.separator);
			lpath = new StringBuffer().append(parent).append(lpath).toString();
		}

		return lpath;
	}

	/**
	 * Compares by canonical path; a null rdfs gives false and null entries never match.
	 */
	private boolean containsSet(ArrayList<DownloadFileSet> set, DownloadFileSet rdfs) {
		if (rdfs == null)
			return false;
		
		String path = rdfs.getCanonicalPath();
		Iterator<DownloadFileSet> it = set.iterator();
		while (it.hasNext()) {
			DownloadFileSet t = it.next();
			String p = t == null? null: t.getCanonicalPath();
			if (path.equals(p))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Runs only on Unix and copies the parent folder's permission onto the restored file; on other
	 * platforms it does nothing.
	 */
	protected final void applyFilePermission(String restoredLocation) throws IOException {
		if(PlatformFlags.isUnix) {
			// Copy the permission from the parent folder
			CloudLotusRestoreCmd.copyFilePermission(FileUtil.getParentPath(restoredLocation), restoredLocation);
		}
	}
	
	/**
	 * On Windows it refuses logical drive roots and copies the security descriptor and attributes.
	 * On Unix it copies uid, gid and mode. Both return early when source and target already match,
	 * and any other platform throws.
	 */
	protected static void copyFilePermission(String srcFileName, String destFileName) throws IOException {		
		if(PlatformFlags.isWindows) {
			String[] drives = DiskUtil.listLogicalDrives();
			for(String drive: drives) {
				if(destFileName.equals(drive))
					throw new RuntimeException("[CloudRestoreLotusNotesCmd.copyFilePermission] Root drive is not support");
			}
			
    		WindowsRegistryUtil wru = ProjectInfo.getWindowsUtil();
			if(wru == null)
				throw new RuntimeException("[CloudRestoreLotusNotesCmd.copyFilePermission] WindowsUtil is null");
    		
    		EventBroadcaster source = new EventBroadcaster();
    		String srcWin = wru.getWinSecurityDescriptor(srcFileName, source);
    		int srcAttr = wru.getFileAttr(srcFileName);
    		String destWin = wru.getWinSecurityDescriptor(destFileName, source);
    		int destAttr = wru.getFileAttr(destFileName);
    		if(srcWin.equals(destWin) && (srcAttr == destAttr)) {
    			LotusUtils.logMessage("[CloudRestoreLotusNotesCmd.copyFilePermission] Same permission");
    			return;
    		}

    		wru.setFileAttrWithSecurityDescriptor(destFileName, srcWin, srcAttr);
    		LotusUtils.logMessage(new StringBuffer("[CloudRestoreLotusNotesCmd.copyFilePermission] Copied permission from \"").append(srcFileName).append("\" to \"").append(destFileName).append("\"").toString());
		}
		else if(PlatformFlags.isUnix) {
			NixUtil nu = ProjectInfo.getNixUtil();
			if(nu == null)
				throw new RuntimeException("[CloudRestoreLotusNotesCmd.copyFilePermission] NixUtil is null");
			
			NixFile srcNix = nu.getFileStat(srcFileName);
			NixFile destNix = nu.getFileStat(destFileName);
			if((srcNix.getUID() == destNix.getUID()) && (srcNix.getGUID() == destNix.getGUID()) && (srcNix.getMode() == destNix.getMode())) {
				LotusUtils.logMessage("[CloudRestoreLotusNotesCmd.copyFilePermission] Same permission");
				return;
			}
			
			nu.setFileModePermission(destFileName, srcNix.getUID(), srcNix.getGUID(), srcNix.getMode());
    		LotusUtils.logMessage(new StringBuffer("[CloudRestoreLotusNotesCmd.copyFilePermission] Copied permission from \"").append(srcFileName).append("\" to \"").append(destFileName).append("\"").toString());
		}
		else 
			throw new RuntimeException("[CloudRestoreLotusNotesCmd.copyFilePermission] Platform is not support");
	}
}
