/*
 * Compares the entries a local upload provider lists against the entries already recorded in the
 * change table (fileTable), walking both in key order and sorting each entry into the table's new,
 * update, delete or finish lists. processEntries runs two passes: one from the provider's root
 * (handleRoot) and one per selection the filter returns (handleRoots). The order of the two passes
 * is fixed by the constructor's call to fileTable.onBegin. Both passes go through
 * handleEntryRecursively, which merges the two sorted streams, recurses into directories and hands
 * local-only entries to handleLocalFile and remote-only ones to shallUpload. A list of integer
 * indexes, pushed and popped around each entry, records its position and goes with every table
 * call; a shared path set keeps directories from being added as new twice, and a listener stops
 * the walk on reset, finish, pause or retry events.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ClosableIterator;
import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.DetailedListener;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.obc.core.ConfigLoader;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileChangeTable.BackupFileChangeKey;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.UnexpectedExpt;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.ixdaria.obc.core.profile.UserQuotaException;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class HotUploadWatcher implements Closeable
{
	/**
	 * Read once at class load: true when DebugLog has debugging on or the hotUpload.debug system
	 * property is "true" in any letter case; the two flags below are also true whenever this one
	 * is.
	 */
	public final static boolean debug = DebugLog.debugEnabled || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.hotUpload.debug"));

	public final static boolean moveDebug = debug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.hotUpload.move.debug"));

	public final static boolean genDeltaDebug = debug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.hotUpload.genDelta.debug"));

	/**
	 * Registered only while processEntries runs; each of the four handlers sets cancelled, which
	 * the walking loops poll between entries, and resets the provider so work in progress stops.
	 * The handlers synchronize on the adapter instance, not on the watcher.
	 */
	protected DetailedListener listener = new EventAdapter()
	{
		@Override
		public final synchronized void onReset()
		{
			cancelled = true;
			if (localFileManager != null)
			{
				localFileManager.reset();
			}
		}

		@Override
		public final synchronized void onFinished()
		{
			cancelled = true;
			if (localFileManager != null)
			{
				localFileManager.reset();
			}
		}

		@Override
		public final synchronized void onPause(FiredEvent e)
		{
			cancelled = true;
			if (localFileManager != null)
			{
				localFileManager.reset();
			}
		}

		@Override
		public final synchronized void onRetry(FiredEvent e)
		{
			cancelled = true;
			if (localFileManager != null)
			{
				localFileManager.reset();
			}
		}
	};

	protected static ObcRes resource = ProjectInfo.getResource();
	protected BackupSetEvent event;
	private BackupSet backupSet;
	protected BackupSetChangeFile2 fileTable;
	/**
	 * Remote path whose children the root pass iterates; it is set only here, so the root pass
	 * starts from the table's top level.
	 */
	private static String rootPath = "";
	
	/**
	 * Set by the listener and never cleared in this class, so once a run is cancelled this watcher
	 * stays cancelled for later calls.
	 */
	protected boolean cancelled = false;
	
	protected UploadProvider localFileManager = null;
	/**
	 * Result of fileTable.onBegin; when true the root pass runs first, symlink targets are
	 * re-added in handleRoots, and pathSet is checked before queued directories are added as new.
	 */
	private boolean remoteFirst = false;
	protected boolean localCopy = false;
	
	private Random random;
	
	/**
	 * Symlink entries seen while reading local files, keyed by the canonical path of their target;
	 * handleRoots uses it to add a selected root and its ancestors as new when that root is such a
	 * target.
	 */
	protected HashMap<String, BackupFileLocal> symlinkTargets = new HashMap<String, BackupFileLocal>();
	/**
	 * Maps a VM name to its UUID, filled from VMFOLDER_NODE metadata; shallUpload uses it to
	 * rewrite a disk path's first segment from name to UUID before filter matching.
	 */
	private HashMap<String /* VM Name */, String /* VM UUID */> vmUuids = new HashMap<String /* VM Name */, String /* VM UUID */>();
	
	/**
	 * rootIndex starts at 4096 and grows by one per filter entry in handleRoots, so each selection
	 * root gets its own leading index; workIndex starts at 64 and grows per symlink path added in
	 * handleSymlinkPath.
	 */
	private int rootIndex;
	private int workIndex;
	/**
	 * Paths already added to the new list in this run; replaced at the start of processEntries and
	 * cleared when it ends, so it is only meaningful during that call.
	 */
	private PathSet pathSet;
	
	public HotUploadWatcher(BackupSetChangeFile2 fileTable, UploadProvider localFileManager, BackupSetEvent event) throws UnexpectedExpt
	{
		this(fileTable, localFileManager, event, false);
	}

	/**
	 * The order matters: onBegin's answer chooses the pass order, the table is paused unless the
	 * remote-first order is used, and onReset or onEnd is called on it to match before any walk
	 * starts.
	 */
	public HotUploadWatcher(BackupSetChangeFile2 fileTable, UploadProvider localFileManager, BackupSetEvent event, boolean localCopy) throws UnexpectedExpt
	{
		random = new Random();
		rootIndex = 1 << 12;
		workIndex = 1 << 6;
		
		this.fileTable = fileTable;
		this.event = event;
		this.localFileManager = localFileManager;
		remoteFirst = this.fileTable.onBegin();
		this.fileTable.setPaused(!remoteFirst);
		if (remoteFirst)
			this.fileTable.onReset();
		else
			this.fileTable.onEnd();
		this.localCopy = localCopy;
	}

	public final void backup(BackupSet backupSet, ArrayList rootPaths) throws FileNotFoundException
	{
		backupFiles(backupSet, rootPaths, false);
	}

	/**
	 * Keeps the backup set for the type checks made during the walk, then builds the filter from
	 * the given roots, the set's selected sources and its follow-link setting.
	 */
	public final void backupFiles(BackupSet backupSet, ArrayList rootPaths, boolean isInitBackup) throws FileNotFoundException
	{
		this.backupSet = backupSet;
		MailFileFilter filter = new MailFileFilter(rootPaths, backupSet.getSelectedSourceList(), localFileManager, backupSet.isFollowLink());
		processEntries(filter, isInitBackup);
	}

	/**
	 * Not reentrant, since pathSet is replaced on entry and cleared on exit; the finally blocks
	 * log the completion message and remove the listener even when the walk is cancelled or
	 * throws.
	 */
	public void processEntries(MailFileFilter filter, boolean isInitBackup) throws FileNotFoundException
	{
		pathSet = new PathSet((byte) 0);
		try
		{
			event.addListener(listener);
			try
			{
				// Initial backups run without start and completion messages.
				if (!isInitBackup)
				{
					String genericMessage = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_START_READ_LOCAL_FILES"));
					if (localCopy)
					{
						genericMessage = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), genericMessage);
					}
					BackupLogEvent le = new BackupLogEvent();
					le.message = genericMessage;
					le.path = "";
					le.code = -1;
		
					event.fireLogBackupEvent(le);
					event.fireLogInfoEvent(genericMessage);
				}
				
				// Paths that the first pass adds as new are already in pathSet when the second
				// pass runs.
				if (remoteFirst)
				{
					handleRoot(filter, isInitBackup);
					handleRoots(filter, isInitBackup);
				}
				else
				{
					handleRoots(filter, isInitBackup);
					handleRoot(filter, isInitBackup);
				}
				// A cancelled run returns before onStop; the finally blocks still log and clean
				// up.
				if (cancelled)
				{
					return;
				}
				
				// onStop is called only for move/copy sets, and only when the local-first order
				// was used.
				if (!remoteFirst && backupSet.is_Move_Copy_Type())
				{
					fileTable.onStop();
				}
			}
			finally
			{
				if (!isInitBackup)
				{
					String genericMessage = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_START_READ_LOCAL_FILES"));
					String completeMessage = resource.getMessage("BS_GENERAL_MSG", genericMessage, resource.getMessage("BS_COMPLETE"));
					if (localCopy)
					{
						completeMessage = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), completeMessage);
					}
					event.fireLogInfoEvent(completeMessage);
					event.fireLogLocalInfoEvent(completeMessage);
		
					BackupLogEvent le = new BackupLogEvent();
					le.message = completeMessage;
					le.path = "";
					le.code = -1;
					
					event.fireLogBackupEvent(le);
				}
				event.removeListener(listener);
			}
		}
		finally
		{
			PathSet.clear(pathSet);
		}
	}
	
	/**
	 * Returns false when the entry must be kept and otherwise what addToDelete returns; a null
	 * entry returns true with nothing added, which lets callers pass an empty remote slot.
	 */
	protected final boolean shallUpload(MailFileFilter filter, BackupFileLocal localFile, ArrayList<Integer> indexPath, boolean isRecursive)
	{
		if (localFile == null)
			return true;
		
		String fullPath = localFile.getFullPath();
		
		// A skipped entry is kept, and so is the directory above it, because a false result from a
		// child blocks the parent's deletion below.
		if (fileTable.shouldSkip(localFile))
		{
			if (debug)
			{
				DebugLog.printDebug("OnShallUpload_Watcher", "removeBackupFile", "Skip deleting network drive when it is not available " + fullPath);
			}
			return false;
		}
		
		if (filter != null && fullPath != null)
		{
			if ("VMware Virtualization".equals(backupSet.getType()))
			{
				if("VMFOLDER_NODE".equals(localFile.getExtType()))
				{
					Map<String,String> metaMap = VmDiskLocator.parseMeta(localFile.getFilePermission());
					String vmName = metaMap.get("vmName");
					String vmUuid = metaMap.get("uuid");
					String vmPath = metaMap.get("vmFolderPhysical");
					// Only the first folder node seen for a UUID is recorded and tested against
					// the filter; a later node with that UUID goes on toward deletion without the
					// check.
					if(!vmUuids.containsValue(vmUuid))
					{
						vmUuids.put(vmName, vmUuid);
						if('T'==filter.filterStatus(vmUuid))
						{
							return false;
						}
					}
				}
				else if ("VMFILE_NODE".equals(localFile.getExtType()))
				{
					// Example: with vmUuids mapping vmA to u1, the path vmA/disk.vmdk is rebuilt
					// as u1/ plus the normalized last segment, and the entry is kept when that
					// ends in .vmdk and matches the filter.
					String fivePath = fullPath.trim();
					String array[] = StringUtil.tokenize(fivePath, "/");
					if(vmUuids.containsKey(array[0]))
					{
						array[0] = vmUuids.get(array[0]);
						array[array.length - 1] = VmDiskLocator.normalizeVmdkName(array[array.length - 1]);
						fivePath = "";
						for (int i =0; i<array.length; i++)
						{
							 if (i > 0)
							 {
								 fivePath = fivePath + "/";
							 }
							 fivePath = fivePath + array[i];
						}
						if (fivePath.endsWith(".vmdk"))
						{
							if(filter.matchesFilter(fivePath))
							{
								return false;
							}
						}
					}
				}
			}
		}
		boolean isNeedDeleted = true;
		
		// Children are handled before their parent: each remote child of a plain directory (not a
		// symlink) comes back in with a null filter, so only the skip check applies to it, and any
		// kept child keeps the directory too.
		if (isRecursive)
		{
			if (localFile.isDir() && !localFile.isFileSystemObject())
			{
				int i = 0;
				Iterator itr = fileTable.getFileIterator(fullPath);
				while (itr.hasNext())
				{
					if (cancelled)
					{
						return false;
					}
					BackupFile bfRemote = (BackupFile) itr.next();
					// Child i sits at position i under this entry's index path; the finally pops
					// it so the caller's list is left as it was.
					indexPath.add(new Integer(i++));
					try
					{
						BackupFileLocal childLocalFile  = new BackupFileLocal(bfRemote);
						boolean needDeleted = shallUpload(null, childLocalFile, indexPath, isRecursive);
						if (!needDeleted)
							isNeedDeleted = false;
					}
					finally
					{
						indexPath.remove(indexPath.size() - 1);
					}
				}
			}
		}
		
		if (cancelled)
		{
			return false;
		}
		
		return isNeedDeleted ? fileTable.addToDelete(localFile, indexPath) : false;
	}
	
	/**
	 * Sends every remaining remote entry to shallUpload for deletion; numbering continues from
	 * index so these entries follow the ones already walked, and the iterator is closed once
	 * drained.
	 */
	private void removeRemainFiles(MailFileFilter filter, ClosableIterator rfIter, ArrayList<Integer> indexPath, int index)
	{
		while (rfIter.hasNext())
		{
			if (cancelled)
			{
				return;
			}
			BackupFile bfRemote = null;
			if ((bfRemote = (BackupFile) rfIter.next()) != null)
			{
				indexPath.add(new Integer(index++));
				try
				{
					BackupFileLocal localFile = new BackupFileLocal(bfRemote);
					if(debug)
						DebugLog.printDebug("OnShallUpload_Watcher", "removeRemainFiles", "Remove Remain: " + localFile.getFullPath());
					shallUpload(filter, localFile, indexPath, true);
				}
				finally
				{
					indexPath.remove(indexPath.size() - 1);
				}
			}
		}
		rfIter.close();
	}

	private void handleRoots(MailFileFilter filter, boolean isInitBackup) throws FileNotFoundException
	{
		while (filter.hasMore())
		{
			FileSelection selection = filter.nextFile();
			
			if (selection != null)
			{
				String parentPath = selection.file.getFullPath();
				// A root that is the target of a symlink seen earlier first gets itself and its
				// ancestors added as new.
				if(remoteFirst && symlinkTargets.containsKey(parentPath))
					handleSymlinkPath(parentPath);
				// The index path gets one rootIndex entry for the root and one per ancestor
				// FileUtil.getParentPath returns; for example, a root with two ancestors before
				// null starts as 4096, 4096, 4096 on the first selection.
				ArrayList<Integer> indexPath = new ArrayList<Integer>(1 << 6);
				do
				{
					indexPath.add(new Integer(rootIndex));
				} while ((parentPath = FileUtil.getParentPath(parentPath)) != null);
				// Level 1 with the root not cleared, so only children the filter marks changed or
				// included are handled.
				handleEntryRecursively(1 /* recursion level */, filter, selection, isInitBackup, false /* entry has not been cleared yet */, indexPath, new ArrayList<PendingEntry>());
			}
			
			// Incremented even when the filter returns no selection, so indexes can skip values.
			++rootIndex;
		}
	}
	
	/**
	 * Walks from the provider's own root at level 0 with everything treated as cleared, so every
	 * local entry is handled whatever its filter status.
	 */
	private void handleRoot(MailFileFilter filter, boolean isInitBackup) throws FileNotFoundException
	{
		handleEntryRecursively(0 /* recursion level */, filter, null /* root is not encapsulated */, isInitBackup, true /* entry has been cleared */, new ArrayList<Integer>(1 << 6), new ArrayList<PendingEntry>());
	}
	
	/**
	 * The recursive call climbs first, so ancestors are added as new before their descendants; the
	 * climb stops at the first path the provider cannot find or whose native entry is unsupported.
	 * Each path is added once per run, guarded by pathSet, with a one-element index path taken
	 * from workIndex.
	 */
	private void handleSymlinkPath(String path) throws FileNotFoundException
	{
		if(path == null)
			return;
		EventSource fwLocal = localFileManager.lookupFile(path, false);
		if(fwLocal == null)
			return;
		FileEntry fe = ((NativeFileWrapper) fwLocal).nativeFile;
		
		if(!fe.isSupported())
			return;
		String parentPath = FileUtil.getParentPath(path);
		handleSymlinkPath(parentPath);
		
		if (remoteFirst && PathSet.add(pathSet, path))
		{
			BackupFileLocal localFile = localFileManager.toLocalFile(fe, path);
			ArrayList<Integer> indexPath = new ArrayList<Integer>(1 << 6);
			indexPath.add(new Integer(workIndex++));
			fileTable.addToNew(localFile, indexPath);
		}
	}

	/**
	 * Merge-joins the sorted local iterator with the table's remote iterator for one directory and
	 * returns whether anything under it changed. Level 0 is the provider root; other levels need a
	 * non-null selection and file, a false answer from filter.shouldInclude and a set changed
	 * flag, or they return false without walking.
	 */
	private boolean handleEntryRecursively(
			int recursionLevel,
			MailFileFilter filter,
			FileSelection selection,
			boolean isInitBackup,
			boolean isRootLevelCleared,
			ArrayList<Integer> indexPath, ArrayList<PendingEntry> pendingEntries) throws FileNotFoundException
	{
		if (recursionLevel == 0)
		{
			// recursionLevel == 0 means this entry represents the root directory
			if(debug)
				DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "Handle ROOT; recursion level: " + recursionLevel);
		}
		else
		{
			if (selection == null)
			{
				if(debug)
					DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "Return (entry = null); recursion level: " + recursionLevel);
				return false;
			}
			BackupFileLocal selectedFile = selection.file;
			if (selectedFile == null)
			{
				if(debug)
					DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "Return (entry.bfLocal = null); recursion level: " + recursionLevel);
				return false;
			}
			String parentPath = selectedFile.getFullPath();
			if (filter.shouldInclude(parentPath, isRootLevelCleared))
			{
				if(debug)
					DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "Skip " + parentPath + " (already handled); recursion level: " + recursionLevel);
				return false;
			}
			if(debug)
				DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "Handle " + parentPath + "; recursion level: " + recursionLevel);
		}
		
		PathIterator it = null;
		ClosableIterator rfIter = null;
		BlockDB blockDb = null;
		// The random suffix keeps the block DB tables of nested levels apart; the outer finally
		// deletes the table when this level ends.
		String tableName = "local-file-list-level" + recursionLevel + random.nextInt();
		if (cancelled)
		{
			return false;
		}
		
		ArrayList<PendingEntry> pendingDirectoryEntries = pendingEntries;
		
		try
		{
			if (recursionLevel == 0)
			{
				File blockDbFile;
				File rootDir = localFileManager.getRootDir();
				blockDbFile = new File(rootDir, tableName + ".bdb");
				// A leftover file with the same name is removed before the root table is opened.
				if (blockDbFile.exists())
				{
					blockDbFile.delete();
				}
				blockDb = localFileManager.openBlockDb(tableName);
				it = localFileManager.openIterator(filter, blockDb);
				if (fileTable != null)
				{
					rfIter = fileTable.getFileIterator(rootPath);
				}
			}
			else if (selection.changed)
			{
				BackupFileLocal selectedFile = selection.file;
				String parentLocalPath = localFileManager.getLocalPath(selectedFile);
				String parentRemotePath = localFileManager.getRemotePath(selectedFile);
				
				// Checked before the block DB is opened, so this early return leaves no table to
				// delete.
				if(!localFileManager.isFileEntry(selectedFile))
					return false;
				
				if (fileTable != null)
				{
					rfIter = fileTable.getFileIterator(parentLocalPath);
				}
				
				String genericMessage = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_START_READ_LOCAL_FILES"));
				if (localCopy)
				{
					genericMessage = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), genericMessage);
				}
				BackupLogEvent le = new BackupLogEvent();
				le.message = genericMessage;
				le.path = parentRemotePath;
				le.code = -1;
	
				event.fireLogBackupEvent(le);
				
				blockDb = localFileManager.openBlockDb(tableName);
				it = localFileManager.createIterator(filter, selection.file, blockDb);
				
			}
			
			// Also reached when the selection's changed flag is false, since then no iterator was
			// opened.
			if (it == null)
			{
				return false;
			}
			
			BackupFileLocal localFileEx = null;
			BackupFileLocal remoteFileEx = null;
			boolean hasChanged = false;
			boolean isOverrideEntry = false;
			int index = 0;
			
			// Each pass handles a pending local entry, a pending remote entry or both, advancing
			// whichever side sorts first.
			for (;;)
			{
				// The local side is exhausted: the remote entry still held, if any, and every
				// entry left in the table iterator go to deletion.
				if (localFileEx == null && !localFileManager.isRetryable(it))
				{
					indexPath.add(new Integer(index++));
					try
					{
						shallUpload(filter, remoteFileEx, indexPath, true);
					}
					finally
					{
						indexPath.remove(indexPath.size() - 1);
					}
					removeRemainFiles(filter, rfIter, indexPath, index);
					return hasChanged;
				}
				
				if (cancelled)
				{
					return hasChanged;
				}
				
				// Every pass consumes a position index, including passes that skip an entry or
				// read past a remote one.
				indexPath.add(new Integer(index++));
				try
				{
					if (localFileEx == null)
						localFileEx = readLocalFile(it, indexPath);
					
					String sLocalChildPath = localFileEx.getFullPath();
					
					if(debug)
						DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "sLocalChildPath='" + sLocalChildPath + "'");
					
					// A 'T' from either status check marks the child changed; a 'T' from
					// filterStatus only includes it.
					boolean isChildChanged = (filter.checkStatus(sLocalChildPath) == 'T' || filter.checkStatusNonRecursive(sLocalChildPath) == 'T');
					boolean isChildIncluded = (isChildChanged || (filter.filterStatus(sLocalChildPath) == 'T'));
					hasChanged = hasChanged || isChildChanged;
					
					// Outside a cleared level, unrelated children are dropped without reading the
					// remote side.
					if (!isRootLevelCleared && !isChildIncluded)
					{
						if(debug)
							DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "sLocalChildPath='" + sLocalChildPath + "' not related");
						localFileEx = null;
						continue;
					}
					// only files are handled when this flag is set
					if (PlatformFlags.filesOnly && !localFileEx.isFile())
					{
						localFileEx = null;
						continue;
					}
					
					// read remote item
					if (remoteFileEx == null)
					{
						if (rfIter != null)
						{
							if (rfIter.hasNext())
							{
								BackupFile bfRemote = (BackupFile) rfIter.next();
								// Full-backup entries with checksum -2, checksum pair entries and
								// incomplete entries are never compared; continue reads the next
								// remote entry on the following pass.
								boolean toSkip = (bfRemote.isFullBackupFile() && (bfRemote.getCheckSum() == -2L));
								if (toSkip || bfRemote.isChecksumPairFile() ||  ! bfRemote.isCompleted())
								{
									// keep the local entry and compare it with the next remote item
									continue;
								}
								
								// Wrapped so both sides expose a BackupFileKey for the comparison
								// below.
								remoteFileEx = new BackupFileLocal(bfRemote);
								if(debug)
									DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "bfRemote='" + bfRemote.getFullPath() + "'");
							}
						}
					}
					
					BackupFileKey localKey = (BackupFileKey) localFileEx.getKey();
					// The directory-path comparison picks the case: no remote entry or a lower
					// local key means local only, a higher local key means remote only, and equal
					// keys mean the same entry on both sides.
					boolean isLocalFileHandled = (remoteFileEx == null || (localKey.compareDirPath((BackupFileKey) remoteFileEx.getKey()) < 0));
					
					// At a cleared level every local-only entry is treated as changed.
					isOverrideEntry = isRootLevelCleared || isChildChanged;
					if (isLocalFileHandled)
					{
						// handle local entries having names that do not exist in remote; simply back them up
						boolean isUpdated = handleLocalFile(recursionLevel, filter, isInitBackup, isRootLevelCleared, indexPath, pendingDirectoryEntries,
								localFileEx, isOverrideEntry);
						hasChanged = hasChanged || isUpdated;
						localFileEx = null;
					}
					else if (localKey.compareDirPath((BackupFileKey) remoteFileEx.getKey()) > 0)
					{
						// handle entries on remote that do not exist on local
						shallUpload(filter, remoteFileEx, indexPath, true);
						// The local entry is kept and compared with the next remote one.
						remoteFileEx = null;
					}
					else
					{
						boolean localUpdated = isChildChanged;
						BackupFileLocal bfRemote = remoteFileEx;
						BackupFileLocal bfLocal = localFileEx;
						// During an initial backup matched entries are walked but not recorded.
						boolean quiet = isInitBackup;
						String localFullPath = bfLocal.getFullPath();
						if (!quiet)
						{
							// For file and Lotus sets the type is compared: with a known remote
							// type, a different type or a changed symlink target path or target
							// type counts as changed; with remote type -1, only a remote directory
							// against local type 0 or a remote file against local type 2 counts as
							// unchanged.
							if ("FILE".equals(backupSet.getType()) || "Lotus Domino".equals(backupSet.getType()) || "Lotus Notes".equals(backupSet.getType()))
							{
								BackupFileLocal remoteFile = bfRemote;
								BackupFileLocal localFile = bfLocal;
								boolean isUpdated = false;
								if(debug)
									DebugLog.printDebug("OnShallUpload_Watcher", "isTypeChange", 
											"bfLocal FileSystemObject Type = " + localFile.getFileSystemObjectType()
											+ ", bfRemote FileSystemObject Type= " + remoteFile.getFileSystemObjectType());
								if (remoteFile.getFileSystemObjectType() != -1)
								{
									if (localFile.getFileSystemObjectType() == remoteFile.getFileSystemObjectType())
									{
										// both file and dir are sym link
										if (localFile.isFileSystemObject() && remoteFile.isFileSystemObject() )
										{
											if (!localFile.getFileSystemObjectTargetPath().equals(remoteFile.getFileSystemObjectTargetPath()) ||
												(localFile.getFileSystemObjectTargetType() != remoteFile.getFileSystemObjectTargetType()) )
											{
												isUpdated = true;
											}
										}
									}
									else
									{
										isUpdated = true;
									}
								}
								else
								{
									if (remoteFile.isDir() && localFile.getFileSystemObjectType() == 0) //0 -> TYPE_DIR
									{
										 isUpdated = false;
									}
									else if (remoteFile.isFile() && localFile.getFileSystemObjectType() == 2) //2 -> TYPE_FILE
									{
										isUpdated = false;
									}
									else
									{
										isUpdated = true;
									}
								}
								boolean isTypeChange = isUpdated;
								// A type change, except for EFS types, becomes a delete of the old
								// entry plus a new add at the same index path; otherwise the pair
								// is recorded as an update.
								if ( isTypeChange && !BackupFileLocal.isEFSFile(bfLocal.getFileSystemObjectType()))
								{
									BackupFileLocal oldItem = remoteFile;
									ArrayList<Integer> indexPathList = indexPath;
									BackupFileLocal newItem = bfLocal;
									if (newItem != null && oldItem != null && !cancelled)
									{
										if(debug)
											DebugLog.printDebug("OnShallUpload_Watcher", "updateTypeChangedBackupFile", "DELETE + NEW: " + oldItem.getFullPath());
										fileTable.addToDelete(oldItem, indexPathList);
										fileTable.addToNew(newItem, indexPathList);
									}
								}
								else
								{
									fileTable.addToUpdate(bfLocal, indexPath, bfRemote);
								}
							}
							else
							{
								fileTable.addToUpdate(bfLocal, indexPath, bfRemote);
							}
						}
						
						localUpdated = isChildChanged;
						// Directories are walked as changed selections whatever their status; when
						// nothing below was updated and the level is not cleared, the remote
						// directory goes non-recursively to shallUpload, which can add it to the
						// delete list.
						if (!bfLocal.isFile())
						{
							boolean isUpdated = handleEntryRecursively(
									recursionLevel + 1,
									filter,
									new FileSelection(bfLocal, true, null),
									quiet,
									isRootLevelCleared,
									indexPath,
									pendingDirectoryEntries
									);
							
							localUpdated = localUpdated || isUpdated;
							
							if(!isRootLevelCleared && !localUpdated)
								shallUpload(filter, bfRemote, indexPath, false);
						}
						
						handleHostSpecific(bfLocal, indexPath);
						
						hasChanged = hasChanged || localUpdated;
						
						remoteFileEx = null;
						localFileEx = null;
					}
				}
				finally
				{
					indexPath.remove(indexPath.size() - 1);
				}
			}
		}
		finally
		{
			if (blockDb != null)
			{
				blockDb.deleteTable();
			}
		}
	}

	/**
	 * In multiple-host sets, Windows virtualization VM_TYPE entries, Exchange database entries and
	 * MAPI public folders are also added to the finish list.
	 */
	private void handleHostSpecific(BackupFileLocal localFile, ArrayList<Integer> indexPathList)
	{
		if (backupSet.isMultipleHostBackupSet() &&
			(
				("Microsoft Windows Virtualization".equals(backupSet.getType()) && "VM_TYPE".equals(localFile.getExtType())) ||
				(("Microsoft Exchange Server".equals(backupSet.getType()) || "Microsoft Exchange Mail (MAPI)".equals(backupSet.getType())) && MSExchangeBackupManager.isDatabaseType(localFile.getExtType())) ||
				("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()) && MAPIExMessageBackupManager.isPublicFolder(localFile.getFullPath(), localFile.isDir()))
			)
			)
			fileTable.addToFinish(localFile, indexPathList);
	}

	/**
	 * Takes the provider's current entry from the iterator and records side data before the walk
	 * compares it: an optional permission dump, the symlink target map and VM name-to-UUID
	 * mappings.
	 */
	private BackupFileLocal readLocalFile(PathIterator it, ArrayList<Integer> indexPathList)
	{
		BackupFileLocal localFileEx = (BackupFileLocal) localFileManager.getState(it);
		// The dump mirrors the entry's path under debug-backupPermission in the provider root and
		// writes one .perms file per entry, replacing an older one; write errors are printed and
		// ignored.
		if (ConfigLoader.spoolPermissionEnabled)
		{
			String localFile = localFileEx.getFullPath();
			localFile = RestoreFileSet.resolvePath(localFile,this.localFileManager.getRootPath()+File.separator+"debug-backupPermission");
			String uploadDir=FileUtil.getParentPath(localFile);
			FileUtil.makeDirectory(new java.io.File(uploadDir));
			if (localFileEx.isDir())
			{
				FileUtil.makeDirectories(new java.io.File(localFile),false);
			}
			BufferedWriter bw = null;
			File logFile = new File(localFile+".perms");
			System.out.println("Create debug file \"" + logFile.getAbsolutePath() + "\"");
			if(logFile.exists())
			{
				logFile.delete();
			}
			try
			{
				bw = new BufferedWriter(new FileWriter(logFile));
				bw.write("Path ="+localFileEx.getFullPath()+" Permission ="+localFileEx.getFilePermission()+" Type ="+localFileEx.getType());
			}
			catch (IOException ie)
			{
				System.out.println("Cannot create debug file \"" + logFile.getAbsolutePath() + "\"");
			}
			finally
			{
				if (bw != null)
				{
					try
					{
						bw.close();
					}
					catch (IOException ie)
					{
						// the debug file is optional
					}
				}
			}

		}
		// The clone carries a key built from the current index path with an UNKNOWN upload type; a
		// later symlink with the same canonical target replaces it.
		if (localFileEx.isFileSystemObject())
		{          
			final String canonicalPath = localFileEx.getFileSystemObjectTargetCanonicalPath();
			
			BackupFileLocal bflcClone = (BackupFileLocal)localFileEx.clone();
			BackupFileChangeKey key = new BackupFileChangeKey(FileUploadType.UNKNOWN, indexPathList);
			bflcClone.setKey(key);
			symlinkTargets.put(canonicalPath, bflcClone);
		}
		// The mapping is recorded before any comparison, so a remote folder node with the same
		// UUID later skips the filter check in shallUpload.
		if("VMware Virtualization".equals(backupSet.getType())&&"VMFOLDER_NODE".equals(localFileEx.getExtType()))
		{
			Map<String,String> metaMap = VmDiskLocator.parseMeta(localFileEx.getFilePermission());
			String vmName = metaMap.get("vmName");
			String vmUuid = metaMap.get("uuid");
			String vmPath = metaMap.get("vmFolderPhysical");
			vmUuids.put(vmName, vmUuid);
		}
		
		String genericMessage = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_START_READ_LOCAL_FILES"));
		if (localCopy)
		{
			genericMessage = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), genericMessage);
		}
		// The log event carries the provider's remote path for the entry, not its local path.
		String sLocalPath = localFileManager.getRemotePath(localFileEx);
		BackupLogEvent le = new BackupLogEvent();
		le.message = genericMessage;
		le.path = sLocalPath;
		le.code = -1;
	
		event.fireLogBackupEvent(le);
		
		if(debug)
			DebugLog.printDebug("OnShallUpload_Watcher", "handleEntryRecursively", "sLocalPath='" + sLocalPath + "'");
		return localFileEx;
	}

	/**
	 * Handles an entry that exists locally but not in the table. Unchanged directories are only
	 * queued in pendingDirectoryEntries and are added as new when a file below them is added; a
	 * file flushes the whole queue, ancestors first, before adding itself. In quiet mode nothing
	 * is added, but directories are still walked.
	 */
	private boolean handleLocalFile(
			int recursionLevel,
			MailFileFilter filter,
			boolean quiet,
			boolean isRootLevelCleared,
			ArrayList<Integer> indexPathList,
			ArrayList<PendingEntry> pendingDirectoryEntries,
			BackupFileLocal localFileEx,
			boolean isChildChanged
			) throws FileNotFoundException
	{
		boolean result = false;
		String sLocalChildPath = localFileEx.getFullPath();
		
		if (localFileEx.isFile())
		{
			if (!quiet)
			{
				// execute last backup-last-complete-file operation
				for (PendingEntry entry : pendingDirectoryEntries)
				{
					PendingEntry directory = entry;
					String parentPath = directory.file.getFullPath();
					// With remoteFirst, a queued directory already in pathSet is not added twice.
					if (!remoteFirst || PathSet.add(pathSet, parentPath))
					{
						fileTable.addToNew(directory.file, directory.indexes);
					}
				}
				pendingDirectoryEntries.clear();
				fileTable.addToNew(localFileEx, indexPathList);
				result = true;
			}
		}
		else
		{
			if (!quiet)
			{
				if (isChildChanged)
				{
					// At a cleared level the directory is added even if pathSet already held it.
					if (PathSet.add(pathSet, sLocalChildPath) || isRootLevelCleared)
					{
						fileTable.addToNew(localFileEx, indexPathList);
					}
					result = true;
				}
				else
				{
					pendingDirectoryEntries.add(new PendingEntry(localFileEx, indexPathList));
				}
			}
			
			// Children share the queue, so a file found deep below also flushes this directory.
			boolean isUpdated = handleEntryRecursively(
					recursionLevel + 1,
					filter,
					new FileSelection(localFileEx, true, null),
					quiet,
					isRootLevelCleared,
					indexPathList,
					pendingDirectoryEntries
					);
			
			int index;
			// Example: unchanged directory /a is queued; if its walk adds no file and reports no
			// update, /a is still last in the queue and is removed, while a file /a/f would have
			// flushed and emptied the queue before this check.
			if (
					!quiet &&
					!isChildChanged &&
					!isUpdated &&
					(index = pendingDirectoryEntries.size() - 1) >= 0 &&
					pendingDirectoryEntries.get(index).file == localFileEx
				)
			{
				pendingDirectoryEntries.remove(index);
			}
			
		}
		
		handleHostSpecific(localFileEx, indexPathList);
		
		// For directories the result reflects only the changed flag, not what the walk below
		// found.
		return result;
	}
}
