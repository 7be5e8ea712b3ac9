/*
 * Builds a listing of backup source entries in a BlockDB, each stored under a BackupFileKey
 * labelled "Current". loadRoot2 is the entry point and hands off to loadLocalFiles2. That method
 * either copies entries from a map supplied earlier through setPreloadedFiles, or scans the backup
 * root for files changed since modifiedSince. Each scanned file is checked with shouldInclude, its
 * path is made relative with getRelativePath and then decodeName, and it is turned into an entry
 * by convertToBackupFile. Subclasses change the listing by overriding these four steps.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.ScannedFile;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class BackupFileCollector extends LocalFileLister
{
	/**
	 * Cutoff time handed to fileUtil.listFiles, so only what that call returns for this time is
	 * listed.
	 */
	protected long modifiedSince;

	protected FileUtil fileUtil = new FileUtil();

	protected File backupRoot;

	protected boolean selectAll = true;

	// set by setPreloadedFiles()
	protected HashMap<String, ArrayList<BackupFileLocal>> preloadedFiles = null;

	public BackupFileCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, String backupTo, File backupRoot)
	{
		this(null, res, backupSet, backupSetEvent, modifiedSince, mSelectAll, backupTo, backupRoot);
	}

	public BackupFileCollector(ShadowCopy shadowCopy, ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, String backupTo, File backupRoot)
	{
		super(shadowCopy, res, backupSet, backupSetEvent, false, backupTo);
		this.modifiedSince = modifiedSince;
		this.selectAll = mSelectAll;
		this.backupRoot = backupRoot;
	}

	/**
	 * With a preloaded map, only the list stored under the empty key "" is loaded. Otherwise the
	 * root's absolute path serves as both the scan base and the map key. backupRoot must be
	 * non-null whenever no map has been set.
	 */
	protected ArrayList<String> loadRoot2(MailFileFilter mailFileFilter, BlockDB newDb)
	{
		// if there are preloaded files, skip listing the file system
		if (preloadedFiles != null)
			return loadLocalFiles2(mailFileFilter, "", "", newDb);

		final String path = backupRoot.getAbsolutePath();
		return loadLocalFiles2(mailFileFilter, path, path, newDb);
	}

	protected final void initRootTypes()
	{}

	/**
	 * insert the file/folder tree into the newDb
	 */
	protected ArrayList<String> loadLocalFiles2(MailFileFilter mailFileFilter, String base, String preloadPathKey, BlockDB newDb)
	{
		// A preloaded map replaces the file system completely, even when it has no list for the
		// key; then nothing is inserted. Both branches return null.
		if (preloadedFiles != null)
		{
			// query the HashMap preloadedFiles and load the BackupFile to the db
			ArrayList<BackupFileLocal> localFiles;
			if ((localFiles = preloadedFiles.get(preloadPathKey)) != null)
			{
				for (BackupFileLocal file : localFiles)
					newDb.insert(new BackupFileKey<>("Current", file), file);
			}

			return null;
		}

		// list the files from the file system

		File currentFolder = new File(base);
		// Files modified before modifiedSince are left out here, before any other filter runs.
		Collection files = fileUtil.listFiles(currentFolder, modifiedSince);
		Iterator i = files.iterator();

		String sFileName;
		ScannedFile af;
		// processedCount is inherited and never reset here, so commits happen every 4096 entries
		// across calls, not per folder. With the mask 0xfff, counts 4096 and 8192 trigger a commit
		// and 4097 does not.
		while (i.hasNext())
		{
			// commit every 4096 entries
			if ((++processedCount & 0xfff) == 0)
				newDb.commit();

			af = (ScannedFile) i.next();
			File f = af.getFile();
			// Directories skip both the include filter and the readability check, so every listed
			// folder is inserted.
			if (f.isFile() && !shouldInclude(f))
				continue;

			if (f.isFile() && FileUtil.getReadableFile(f.getAbsolutePath()) == null)
				continue; // no permission to read, skip this file

			// The name is made relative first and decoded second; decodeName expects the relative,
			// encoded form.
			sFileName = getRelativePath(f.getAbsolutePath());

			sFileName = decodeName(sFileName);

			if (f.isFile())
			{
				// split filename if needed
				sFileName = fileUtil.splitFileName(sFileName).getFileName();
			}

			BackupFileLocal bf = convertToBackupFile(f, sFileName);
			newDb.insert(new BackupFileKey<>("Current", bf), bf);
		}

		return null;
	}

	/**
	 * Drops the root path and one separator. For root "/data" and file "/data/a/b.txt" the result
	 * is "a/b.txt", so the file must lie below the root.
	 */
	protected String getRelativePath(String fullPath)
	{
		return fullPath.substring(backupRoot.getAbsolutePath().length() + 1);
	}

	/**
	 * Turns encoded folder names back into Windows paths, in three steps applied in order.
	 * "__srv\s" becomes "\\srv\s", "C_\dir" becomes "C:\dir", and "C_" becomes "C:" and then
	 * "C:\". Null returns null.
	 */
	protected String decodeName(String name)
	{
		if (name == null)
			return null;

		String result = name;

		if (name.startsWith("__"))
			result = new StringBuffer("\\\\").append(result.substring(2)).toString();

		if (result.length() > 1 && result.charAt(1) == '_')
			result = new StringBuffer(result.substring(0, 1)).append(":").append(result.substring(2)).toString();

		if (result.endsWith(":"))
			result = new StringBuffer(result).append("\\").toString();

		return result;
	}

	/**
	 * By default every file is included; subclasses narrow this.
	 */
	protected boolean shouldInclude(File file)
	{
		return true;
	}

	/**
	 * Convert the local java.io.File to BackupFile type.
	 */
	protected BackupFileLocal convertToBackupFile(File file, String sFileName)
	{
		// Folders get type "T" and filesystem object type 0. Everything else gets "F" and 2.
		String sType = (file.isDirectory()) ? "T" : "F";
		DebugLog.debug("convertFileToBackupFile sType ", sType);
		long mtime = file.lastModified();
		long fileLength = file.length();
		String lastChanged = "";
		long timeStamp = file.length();
		String displayName = "";

		// Link target paths are always empty here and the target type is fixed at 1. Subclasses
		// that handle links replace these values.
		int filesystemObjType = file.isDirectory() ? 0 : 2;
		String sLinkTarget = "";
		String filesystemObjTargetCanonicalPath = "";

		BackupFileLocal bf = new BackupFileLocal(sType, "", sFileName, Long.toString(mtime), -1, "", false, "", fileLength, fileLength, "", -1, -1, "", "", "", "", "", "", "", lastChanged, displayName, Long.toString(timeStamp), "", "", file.getAbsolutePath(), "");

		bf.setFileSystemObjectType((byte) filesystemObjType);
		bf.setFileSystemObjectTargetPath(sLinkTarget);
		bf.setFileSystemObjectTargetCanonicalPath(filesystemObjTargetCanonicalPath);
		bf.setFileSystemObjectTargetType((byte) 1);

		// For Exchange sets the extension type is "2007" only when the manager's major version
		// reads "8"; otherwise it is empty.
		if ("Microsoft Exchange Server".equals(backupSet.getType()))
		{
			String exType = (("" + MSExchangeBackupManager.exchangeMajorVersion).equals("8")) ? "2007" : "";
			bf.setExtType(exType);
		}
		else if ("MySQL".equals(backupSet.getType()))
		{
			// For MySQL sets only files get a display name and the "MYSQL_DB" extension type;
			// folders keep the defaults.
			if (file.isFile())
			{
				// for MySQL
				bf.setDisplayName(MySQLBackupMgr.stripSqlExtension(sFileName));
				bf.setExtType("MYSQL_DB");
			}
		}
		DebugLog.debug("convertFileToBackupFile ", bf.toString());
		return bf;
	}

	/**
	 * A null argument is ignored and any earlier map stays in use. HashMap.clone copies the map
	 * only shallowly: keys added later to the caller's map are not seen, but the lists inside are
	 * shared. The map must be set before loadRoot2 runs.
	 */
	public final void setPreloadedFiles(HashMap<String, ArrayList<BackupFileLocal>> files)
	{
		if (files != null)
			preloadedFiles = (HashMap<String, ArrayList<BackupFileLocal>>) files.clone();
	}
}
