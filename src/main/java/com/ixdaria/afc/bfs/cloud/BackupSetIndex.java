package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.CombinedBackupFileIterator;
import com.ixdaria.afc.bfs.FileSystemAccess;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.db.bdb.BdbDataException;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BdbReadException;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb2.BlockDB;
import com.ixdaria.afc.db.bdb2.BlockDBConfig;
import com.ixdaria.afc.db.bdb2.IBlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.event.CorruptedIndexEvent;
import com.ixdaria.afc.event.ExceptionMessage;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.SimpleMessage;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.FileUtil;
import com.alrero.backup.Closeable;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A B+Tree primary index file implementation of the BackupIndex that indexes information in the backup set files.
 */

public final class BackupSetIndex implements FileSystemAccess, BackupIndex, Closeable
{
	/**
	 * The debug switch is read once at class load, so changing the system property later has no
	 * effect.
	 */
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.debug");
	private static final boolean debugEnabled = BackupIndex.DEBUG || (debugProperty != null && "true".equalsIgnoreCase(debugProperty));
	private static final String infoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.info");
	/**
	 * Enabling debug also enables info output, so every info-level message is printed in debug
	 * mode too.
	 */
	private static final boolean infoEnabled = debugEnabled || (infoProperty != null && "true".equalsIgnoreCase(infoProperty));

	/**
	 * Configuration of a new index; ${top-dir} is replaced by the index directory. The first data
	 * file is the index file itself, new data and free node files go into the index directory.
	 */
	private static final String INDEX_CONFIG_TEMPLATE =
		"<block-db table-name=\"index\" key-class=\"com.ixdaria.afc.bfs.cloud.BackupFileKey\""
		+ " value-class=\"com.ixdaria.afc.bfs.BackupFile\" table-file-extension=\".bdb\" data-file-suffix=\".bdb\""
		+ " max-data-file-bit-size=\"30\" max-free-node-list-file-bit-size=\"24\" journal-size-shift=\"24\">"
		+ "<data-file index=\"0\" path=\"${top-dir}/${table-name}.bdb\"/>"
		+ "<journal node-index=\"0\" index=\"0\" path=\"${top-dir}/${table-name}.jnl\"/>"
		+ "<auto-extend path=\"${top-dir}\" size-limit-gb=\"1024\"/>"
		+ "<index-comparator index=\"0\" class=\"com.ixdaria.afc.db.bdb2.TreeKeyNode$KeyMap$DefaultComparator\"/>"
		+ "</block-db>";

	/**
	 * These flags are volatile so other threads see changes without locking.
	 */
	private volatile boolean closing = false;
	private volatile boolean disposed = false;
	
	protected GeneralEvent event;
	protected CorruptedIndexEvent eventListener;
	protected File        indexDir;     /** the backup set index directory. */
	
	private IBlockDB      index;        /** the primary B+Tree index. */
	
	protected String      backupSetName;
	protected String      sourcePath;
	private   String      backupSetHome;
	protected String      accessMode;   /** the access mode of the bdb.*/
	private   String      label = null;

	/**
	 * The result of this property check is discarded, so setting the tuning property changes
	 * nothing here.
	 */
	static
	{
		"true".equalsIgnoreCase(System.getProperty("internal.com.ixdaria.afc.bfs.BackupSetIndex.tuning"));
	}
	
	/**
	 * Parameterized constructor
	 * @param backupSetHomeDir
	 * @param backupSetName
	 * @param fBackupSetIndexDir
	 * @param sAccessMode
	 * @param event
	 * @param eventListener
	 */
	protected BackupSetIndex(String backupSetHomeDir, String backupSetName, File fBackupSetIndexDir, String sAccessMode, GeneralEvent event, CorruptedIndexEvent eventListener)
	{
		// normalizePath returns its argument unchanged, so sourcePath and backupSetHome always
		// hold the same string.
		this.sourcePath = normalizePath(backupSetHomeDir);
		this.backupSetName = backupSetName;
		this.indexDir = fBackupSetIndexDir;
		
		// Only the parent directory is created; the index directory itself is left for the block
		// database to handle when it opens.
		if (!fBackupSetIndexDir.exists())
		{
		    File fParentDir = fBackupSetIndexDir.getParentFile();
	        if (fParentDir != null && !fParentDir.exists())
	        {
	            fParentDir.mkdirs();
	        }
		}
		this.backupSetHome = backupSetHomeDir;
		
		this.event       = event;
		this.eventListener = eventListener;
		this.accessMode  = sAccessMode;

		final String mode = sAccessMode;

		// The constructor works through a local alias, so every step below acts on the object
		// under construction.
		final BackupSetIndex self = this;

		try
		{
			if (infoEnabled)
			{
				String msg = MessageFormat.format("[BackupSetIndex.init][{0}] sAccessMode={1}", new Object[] {self.indexDir.getPath(), mode});
				self.event.fireSystemInfoEvent(new SimpleMessage(msg, ""));
			}

			try
			{
				// Failures are sorted by type. A malformed file or a read error is passed on as
				// is, and any other failure deletes the index before the error is raised.
				self.index = self.openBdb("index", false, mode);
			}
			catch (BdbDataException e) // the index file is malformed
			{
				throw e;
			}
			catch (BdbReadException e)
			{
				// try to compact the bdb before passing the error on
				try
				{
					// lets the handler below compile
					if (false) throw (IOException) null;
					// index is not yet assigned when openBdb throws, so this compact call runs
					// only if the field was set earlier.
					if (self.index != null) self.index.compact();
				}
				catch (IOException ie)
				{
				}

				throw e;
			}
			catch (Throwable e)
			{
				String sError = "[BackupSetIndex.init]";

				try
				{
					// If the delete also fails, that failure becomes the reported cause and the
					// original open error is lost.
					self.deleteIndex();
				}
				catch (Throwable le)
				{
					throw new IndexOpenException(sError, le);
				}

				throw new IndexOpenException(sError, e);
			}
		}
		catch (Throwable t)
		{
			// Checked exceptions escape the constructor without being declared, so callers can
			// receive BdbDataException or IndexOpenException unannounced.
			throw sneakyThrow(t);
		}
	}

	// --------------------------------------------------------------------------
	// Static Methods

	/** @return sPath unchanged. */
	public static String normalizePath(final String sPath)
	{
		return sPath;
	}

	/**
	 * @param parentPath
	 *            the path of the parent directory
	 * @return the path of the files directory under the parent directory.
	 */
	public static String filesPathOf(final String parentPath)
	{
		// The separator is always '/' whatever the platform, so "/home/set" gives
		// "/home/set/files".
		return parentPath + '/' + "files";
	}

	/**
	 * @param tmpPath
	 *            the path of the parent directory
	 * @return the path of the blocks directory under the parent directory.
	 */
	public static String blocksPathOf(final String tmpPath)
	{
		return tmpPath + '/' + "blocks";
	}

	// --------------------------------------------------------------------------
	// Instance Methods

	/**
		@return the backup set index directory.
	*/
	public final File getIndexDir() { return indexDir; }

	/**
	 * No logged file system is ever provided; this always returns null.
	 */
	public final LoggedFileSystem getFileSystem() { return null; }

	/**
		@return the backup source path.
	*/
	public final String getSourcePath() { return sourcePath; }

	/**
	 * @return the backup set full directory.
	 */
	public final String getRootPath() { return backupSetHome; }

	/**
	 * @return the backup set directory containing backed up files directories.
	 */
	public final String getFilesDir() { return filesPathOf(backupSetHome); }

	/**
	 * @return the backup set directory containing the in transit file blocks.
	 */
	public final String getBlocksDir() { return blocksPathOf(backupSetHome); }

	/**
		Commit changes to index.
	*/
	public final void commit()
	{
		if (debugEnabled) 
			event.fireInfoEvent("[BackupSetIndex.commit][" + indexDir.getPath() + "]");

		try
		{
			try
			{
				// lets the handler below compile
				if (false) throw (BdbException) null;
				index.commit();
			}
			catch (BdbException e)
			{
				// Only BdbException is wrapped; any other throwable reaches the caller unchanged
				// through sneakyThrow.
				throw new IndexException("[BackupSetIndex.commit] Unable to commit " + index.getName(), (Throwable)e);
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
		Closes the index if it is open; otherwise deletes the index file.
	*/
	private void deleteIndex() throws IndexException
	{
		if (infoEnabled)
		{
			event.fireInfoEvent("[BackupSetIndex.deleteIndex][" + indexDir.getPath() + "]");
		}
		
		try
		{
		    // An open index is only closed, and its file stays on disk; the file is deleted only
		    // when no index was opened.
		    if ( index != null )
		    {
		        index.close();
		    }
			else
			{
				File   indexFile  = new File(indexDir, "index.bdb");
				indexFile.delete();
			}
		}
		catch (Throwable e)
		{
			throw new IndexException("[BackupSetIndex.delete]", e);
		}
	}

	/**
		@return always false.
	*/
	public final boolean isDirty() { return false; }

	/**
		Closes this index.
		@param bRefreshIndex true to compact the index, otherwise the index is synced.
	*/
	public final void closeIndex(boolean bRefreshIndex)
	{
		if (infoEnabled)
		{
			event.fireInfoEvent("[BackupSetIndex.closeIndex][" + indexDir.getPath() + "]");
		}
		
		try
		{
			// Errors are reported as a system error event and never thrown, so a caller cannot
			// tell that closing failed.
			if (bRefreshIndex)
				index.compact();
			else
				index.sync();
		}
		catch(Throwable e)
		{
			CbfsException cbfse = new CbfsException("[BackupSetIndex.closeIndex] Unable to close " + index.getName() + ". Error=" + e.getMessage(), e);
			event.fireSystemErrorEvent(new ExceptionMessage(cbfse, ""));
		}
		return;
	}

	/** @return always false. */
	public final boolean isReadOnly() { return false; }

	/**
	 * @return true while the index is neither closing nor disposed, so its listings can be used.
	 */
	public final boolean isReady() { return !closing && !disposed; }

	/**
	 * @param lfsPath
	 *            the path in the format of a local file system
	 * @return the absolute path format for use in the local file system.
	 */
	public final String resolvePath(String lfsPath)
	{
		return lfsPath;
	}

	public final BackupFileIterator listAll()
	{
		// A null start key combined with MAX_KEY covers every entry in the tree, across all backup
		// jobs.
		Iterator iterator = index.iterate(null, IBptree.MAX_KEY, true);
		return new BackupFileIterator(iterator, null, null);
	}
	

	private BackupFileIterator listRange(IKey bfkeyStart, IKey bfkeyEnd, boolean bExcludeMax, NameFilter ff)
	{
		try
		{
			// The bExcludeMax argument is ignored and the end key is always excluded; the log
			// message hard-codes "true" to match.
			Iterator iterator = index.iterate(bfkeyStart, bfkeyEnd, true);
			return new BackupFileIterator(iterator, null, ff);
		}
		catch (Throwable e)
		{
			throw sneakyThrow(new IndexException(
				"[BackupSetIndex.listBackupFiles]" + " Index corrupted.  bdb=" + (index == null ? "null" : index.getName()) + " bfkMin=" + (bfkeyStart == null ? "null" : bfkeyStart.toString())
					+ " bfkMax=" + (bfkeyEnd == null ? "null" : bfkeyEnd.toString()) + " bExcludeMax=" + "true" + " ff=" + (ff == null ? "null" : ff.toString()), e));
		}
	}
	
	/**
		List all files of a type (BackupFileType.DIR or BackupFileType.FILE).
		@param sBackupJob, the backup job
		@param ff a filter.
		@return a BackupFileIterator to iterate over the files.
	*/
	public final BackupFileIterator listAllFiles(String sBackupJob, NameFilter ff)
	{
		// DIR and FILE entries are listed in two separate ranges, so every directory comes before
		// every file in the combined result.
		byte bType = BackupFileType.DIR.getValue();
		String sFullPath = "\0";
		BackupFile bf = BackupFile.getPathMin(sFullPath, BackupFile.getType(bType));
		IKey bfkeyStart = new BackupFileKey(sBackupJob, bf);
		bType = BackupFileType.DIR.getValue();
		sFullPath = "\uFFFF";
		bf = BackupFile.getPathMax(sFullPath, BackupFile.getType(bType));
		IKey bfkeyEnd = new BackupFileKey(sBackupJob, bf);
		BackupFileIterator bfi1 = listRange(bfkeyStart, bfkeyEnd, true, ff);

		bType = BackupFileType.FILE.getValue();
		sFullPath = "\0";
		bf = BackupFile.getPathMin(sFullPath, BackupFile.getType(bType));
		bfkeyStart = new BackupFileKey(sBackupJob, bf);
		bType = BackupFileType.FILE.getValue();
		sFullPath = "\uFFFF";
		bf = BackupFile.getPathMax(sFullPath, BackupFile.getType(bType));
		bfkeyEnd = new BackupFileKey(sBackupJob, bf);		
		BackupFileIterator bfi2 = listRange(bfkeyStart, bfkeyEnd, true, ff);
		
		ArrayList listBackupFileIterator = new ArrayList(2);
		listBackupFileIterator.add(bfi1);
		listBackupFileIterator.add(bfi2);
		return new CombinedBackupFileIterator(listBackupFileIterator);
	}

	/**
	 * Gets the index entry matching the search file.
	 * @param sBackupJob the backup job
	 * @param bf the search file.
	 * @throws IndexException
	 */
	protected final BackupFile getFirstBackupFile(String sBackupJob, BackupFile bf) throws IndexException
	{
		if (debugEnabled)
		{
			event.fireInfoEvent(MessageFormat.format("[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}''", new Object[] {indexDir.getPath(), sBackupJob, bf.getFullPath()}));
		}

		try
		{
			return getBackupFile(sBackupJob, bf, true);
		}
		catch (Throwable e)
		{
			throw new IndexException("[BackupSetIndex.getFirstBackupFile]", (Throwable)e);
		}
	}

	/**
	 * Deletes a BackupFile entry from the index.
	 * @param sBackupJob the backup job
	 * @param bf the backup file to reference which is to be deleted.
	 * @throws IndexException 
	 */
	protected final synchronized void deleteBackupFile(String sBackupJob, BackupFile bf) throws IndexException
	{
		if (infoEnabled)
		{
			event.fireInfoEvent(MessageFormat.format("[BackupSetIndex.deleteBackupFile][{0}] sBackupJob={1} bf=''{2}'' ", new Object[] {indexDir.getPath(), sBackupJob, bf.getFullPath()}));
		}		
		try
		{
			// The entry is deleted by the BackupFile itself; sBackupJob appears only in the log
			// and error text.
			index.delete2(bf);
		}
		catch (Throwable e)
		{
			throw new IndexException("[BackupSetIndex.deleteBackupFile]" + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString(null)), e);
		}
	}

	/**
	 * Updates an entry in the index by overwriting it. If the file has no row ID, it is inserted instead.
	 * @param sBackupJob the backup job
	 * @param bf the BackupFile information for the entry to update.
	 * @throws IndexException 
	 */
	protected final synchronized void updateBackupFile(String sBackupJob, BackupFile bf) throws IndexException
	{
		if (infoEnabled)
		{
			event.fireInfoEvent(MessageFormat.format("[BackupSetIndex.updateBackupFile][{0}] sBackupJob={1} bf=''{2}'' ", new Object[] {indexDir.getPath(), sBackupJob, bf.getFullPath()}));
		}
		
		try
		{
			// An entry with no row ID is treated as new and goes through insert, which builds its
			// key from sBackupJob.
			if (bf.getRowID() == null)
			{
				// no row ID yet: insert instead of replacing
				insertBackupFile(sBackupJob, bf);
			}
			else
			{
				// The same object serves as both the lookup value and the replacement.
				index.replace2(bf, bf);
			}
		}
		catch (Throwable e)
		{
			throw new IndexException("[BackupSetIndex.updateBackupFile]" + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString(null)), e);
		}
	}
		
	/**
	 * Inserts an entry in the index.
	 * @param sBackupJob the backup job
	 * @param bf the BackupFile information for the entry to update.
	 * @throws IndexException 
	 */
	protected final synchronized void insertBackupFile(String sBackupJob, BackupFile bf) throws IndexException
	{
		if (infoEnabled)
		{
			event.fireInfoEvent(MessageFormat.format("[BackupSetIndex.insertBackupFile][{0}] sBackupJob={1} bf=''{2}''", new Object[] {indexDir.getPath(), sBackupJob, bf.getFullPath()}));
		}
		
		try
		{
			IKey ibk = new BackupFileKey(sBackupJob, bf);
			index.insert(ibk, bf);			
		}
		catch (Throwable e)
		{
			throw new IndexException("[BackupSetIndex.insertBackupFile]" + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString(null)), e);
		}
	}

	/**
	 * Gets the object corresponding to the specified relative path.
	 * @param sBackupJob the backup job
	 * @param bf the BackupFile to get from the index.
	 * @param bRefreshIndex only reported in the log and error messages.
	 * @throws IndexException 
	 * @return the object corresponding to the file path or null if the file does not exist in the index.
	 */
	private BackupFile getBackupFile(String sBackupJob, BackupFile bf, boolean bRefreshIndex) throws IndexException
	{
		if (debugEnabled)
		{
			event.fireInfoEvent(MessageFormat.format("[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}'' bRefreshIndex={3}", new Object[] {indexDir.getPath(), sBackupJob, bf.getFullPath(), new Boolean(bRefreshIndex)}));
		}

		try
		{
			IKey ibk = new BackupFileKey(sBackupJob, bf);
			BackupFile bfFound = (BackupFile)index.find(ibk);
			
			if(bfFound != null)
			{
				// The returned entry is cut loose from any file system before it is handed back.
				bfFound.setLFS(null);
			}
			return bfFound;
		}
		catch (Throwable e)
		{
			throw new IndexException("[BackupSetIndex.getFirstBackupFile]" + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString(null)) + " bRefreshIndex=" + bRefreshIndex, e);
		}
	}
	
	/**
	 * List files in the path or sub-path specified by a relative path.
	 * @param sBackupJob the backup job
	 * @param relativePath the path of reference
	 * @param bListPathChildren true to list files in the specified path, otherwise, list also sub-paths of the relative path.
	 * @param ff the file filter used to select files of interest.
	 * @param bListDirs true to list directories, otherwise don't list.
	 * @param bListFiles true to list files, otherwise don't list
	 * @param bRefreshIndex not used.
	 * @param bExcludeMax true to exclude the end constraint
	 * @return a BackupFileIterator to iterate over selected files.
	 */
	public final BackupFileIterator listFiles(String sBackupJob, String relativePath, boolean bListPathChildren, NameFilter ff, boolean bListDirs, boolean bListFiles, boolean bRefreshIndex, boolean bExcludeMax)
	{
		if (infoEnabled)
		{
			event.fireInfoEvent(MessageFormat.format("[BackupSetIndex.listFiles][{0}] sBackupJob={1} sFullPath=''{2}'' bListPathChildren={3} ff=''{4}'' bListDirs={5} bListFiles={6} bRefreshIndex={7} bExcludeMax={8}", new Object[] {indexDir.getPath(), sBackupJob, relativePath, new Boolean(bListPathChildren), ff == null ? "null" : ff.toString(), new Boolean(bListDirs), new Boolean(bListFiles), new Boolean(true), new Boolean(bExcludeMax)}));
		}
		
		// A null path is treated as the root and lists the whole job.
		if (relativePath == null) relativePath = "";
		String sSearchPath = relativePath;

		if (relativePath.length() > 0)
		{
			final char cSep = FileUtil.getSeparator(sSearchPath);
			// A trailing separator is added only when listing children. For example, "a/b" becomes
			// "a/b/", which keeps "a/bc" out of the range.
			boolean bAppendSep = sSearchPath.length() == 0 || sSearchPath.charAt(sSearchPath.length() - 1) != cSep;
			if (bAppendSep && bListPathChildren) sSearchPath += cSep;
		}
		
		if (debugEnabled)
		{
			event.fireInfoEvent(MessageFormat.format("[BackupSetIndex.listFiles][{0}] sSearchPath=''{1}''", new Object[] {indexDir.getPath(), sSearchPath}));
		}
		// Capacity only; at most two iterators are ever added.
		final int N = 4;
		ArrayList listBackupFileIterator = new ArrayList(N);
		if (bListDirs)
		{
            byte bType = BackupFileType.DIR.getValue();
			String sFullPath = sSearchPath + (bListPathChildren ? "\0" : "");
			BackupFile bf = BackupFile.getPathMin(sFullPath, BackupFile.getType(bType));
			BackupFileKey bfkeyStart = new BackupFileKey(sBackupJob, bf);
			sFullPath = sSearchPath + (bListPathChildren ? "\uFFFF" : "");
			bf = BackupFile.getPathMax(sFullPath, BackupFile.getType(bType));
			BackupFileKey bfkeyEnd = new BackupFileKey(sBackupJob, bf);
			// The DIR iterator is added before the FILE iterator, so directories are returned
			// first.
			BackupFileIterator bfi = listBackupFiles(sBackupJob, bfkeyStart, bfkeyEnd, bExcludeMax, ff);
			listBackupFileIterator.add(bfi);
		}
		if (bListFiles)
		{
			byte bType = BackupFileType.FILE.getValue();
			String sFullPath = sSearchPath + (bListPathChildren ? "\0" : "");
			BackupFile bf = BackupFile.getPathMin(sFullPath, BackupFile.getType(bType));
			BackupFileKey bfkeyStart = new BackupFileKey(sBackupJob, bf);
			sFullPath = sSearchPath + (bListPathChildren ? "\uFFFF" : "");
			bf = BackupFile.getPathMax(sFullPath, BackupFile.getType(bType));
			BackupFileKey bfkeyEnd = new BackupFileKey(sBackupJob, bf);
			BackupFileIterator bfi = listBackupFiles(sBackupJob, bfkeyStart, bfkeyEnd, bExcludeMax, ff);
			listBackupFileIterator.add(bfi);
		}

		return new CombinedBackupFileIterator(listBackupFileIterator);
	}

	/**
	 * @param sBackupJob the backup job
	 * @param bfkeyStart the starting accessor key of BackupFile instance
	 * @param bfkeyEnd the ending accessor key of BackupFile instance
	 * @param bExcludeMax true to exclude the end constraint
	 * @param ff the file filter used to select files of interest.
	 * @return a BackupFileIterator to iterate over selected files.
	 */
	private BackupFileIterator listBackupFiles(String sBackupJob, BackupFileKey bfkeyStart, BackupFileKey bfkeyEnd, boolean bExcludeMax, NameFilter ff)
	{
		return queryBackupFiles(sBackupJob, bfkeyStart, bfkeyEnd, bExcludeMax, ff, (byte)0, (byte)0); 
	}

	/**
	 * @param sBackupJob the backup job
	 * @param bfkeyStart the starting accessor key of BackupFile instance
	 * @param bfkeyEnd the ending accessor key of BackupFile instance
	 * @param bExcludeMax true to exclude the end constraint
	 * @param ff the file filter used to select files of interest.
	 * @param caller not used
	 * @param bIsReadOnly not used
	 * @return a BackupFileIterator to iterate over selected files.
	 */
	private BackupFileIterator queryBackupFiles(String sBackupJob, BackupFileKey bfkeyStart, BackupFileKey bfkeyEnd, boolean bExcludeMax, NameFilter ff, byte caller, byte bIsReadOnly)
	{
		try
		{
			// The caller and bIsReadOnly arguments are ignored and zero is always passed.
			Iterator iito = index.iterateRange(bfkeyStart, bfkeyEnd, bExcludeMax, (byte)0, (byte)0);
			return new BackupFileIterator(iito, this, ff);
		}
		catch (Throwable e)
		{
			throw sneakyThrow(new IndexException(
				"[BackupSetIndex.listBackupFiles]" + " sBackupJob=" + sBackupJob + " bfkMin=" + (bfkeyStart == null ? "null" : bfkeyStart.toString()) + " bfkMax="
					+ (bfkeyEnd == null ? "null" : bfkeyEnd.toString()) + " bExcludeMax=" + bExcludeMax + " ff=" + (ff == null ? "null" : ff.toString()), e));
		}
	}

	/**
		Open the bdb of the corresponding name.
		@param sBdbName a string representing the name of the bdb.
		@param bRefreshIndex not used.
		@return the bdb that is opened
		@throws IndexOpenException
	*/
	private BlockDB openBdb(String sBdbName, boolean bRefreshIndex, String accessMode) throws BdbDataException, BdbReadException, IndexOpenException
	{
		BlockDB bdb = null;
		try
		{
			if ("index".equals(sBdbName))
			{
				BlockDBConfig bdbConfig = getBlockDbConfig();
				// The unnamed numeric arguments are structural settings of the block database. A
				// file created with one set of values may not open with another.
				bdb = new BlockDB(
				  		    null, 
					  	    bdbConfig, 
					  	    indexDir, 
					  	    "index",                                                            // sTableName 
					  	    false, 
					  	    true,
							accessMode,                                               		 	// sAccessMode
							128,
							128,
							(short)128,
							19,
							(byte)9,
							4,
							1,
							0,
							0,
							16,
							1
							);
			}
			else
			{
				throw new CbfsException("[BackupSetIndex.getBfsBbd] Unknown sBdbName=" + sBdbName);
			}
		}
		catch (BdbDataException e)
		{
			try
			{
				// On a malformed index, journal files are removed so they are not replayed on the
				// next open; any failure while removing them is ignored.
				BlockDB.removeJournalFiles(getBlockDbConfig());
			}
			catch (BdbException be)
			{
			}

			throw e;
		}
		catch (BdbReadException be)
		{
			// The read error is rewrapped in the same type, so the constructor still treats it as
			// a read error and does not delete the index.
			throw new BdbReadException("[BackupSetIndex.getBfsBbd] Unable to open index file", be);
		}
		catch (Throwable e)
		{
			if (debugEnabled)
			{
				System.out.println("********************************* Failed to open bdb. fIndexDir exists = " + this.indexDir.exists());
				try
				{
					System.out.println("******************************** fIndexDir.getAbsolutePath() " + this.indexDir.getAbsolutePath() + " fIndexDir.getCanonicalPath " + this.indexDir.getCanonicalPath());
				}catch (Exception ex)
				{
					
				}
			}
			
			throw new IndexOpenException("[BackupSetIndex.getBfsBbd] Unable to open index file", e);
		}

		return bdb;
	}

	private BlockDBConfig getBlockDbConfig()throws BdbException
	{
		File bdbXml = new File(this.indexDir, "index.xml");
		String sBdbCfgFile = bdbXml.getPath();
		BlockDBConfig bdbConfigObj;
		// An existing config may hold paths from another location, for instance after the index
		// directory was moved. Each file is rebased to the same base name inside indexDir.
		if (bdbXml.exists())
		{
			// change dataNodes path in xml only if necessary.
			bdbConfigObj = new BlockDBConfig(sBdbCfgFile);
		
			for (BlockDBConfig.DataFileConfigEntry dfce : bdbConfigObj.getDataFileEntries())
			{
				String dataPath = dfce.getPath();
				File abf = new File(dataPath);
				File pbf = abf.getParentFile();
				if (!this.indexDir.equals(pbf))
				{
					String baseName = abf.getName();
					File nbf = new File(this.indexDir ,baseName);
					String npath = nbf.getAbsolutePath();
					dfce.setPath(npath);
				}
			}
			
			for (BlockDBConfig.JournalConfigEntry jce : bdbConfigObj.getJournalEntries())
			{
				String dataPath = jce.getPath();
				File abf = new File(dataPath);
				File pbf = abf.getParentFile();
				if (!this.indexDir.equals(pbf))
				{
					String baseName = abf.getName();
					File nbf = new File(this.indexDir ,baseName);
					String npath = nbf.getAbsolutePath();
					jce.setPath(npath);
				}
			}
			
			for (BlockDBConfig.FreeNodeConfigEntry fnce : bdbConfigObj.getFreeNodeEntries())
			{
				String dataPath = fnce.getPath();
				File abf = new File(dataPath);
				File pbf = abf.getParentFile();
				if (!this.indexDir.equals(pbf))
				{
					String baseName = abf.getName();
					File nbf = new File(this.indexDir ,baseName);
					String npath = nbf.getAbsolutePath();
					fnce.setPath(npath);
				}
			}
			
			for (BlockDBConfig.AutoExtendConfigEntry	aece : bdbConfigObj.getAutoExtendEntries())
			{
				String dataPath = aece.getPath();
				File abf = new File(dataPath);
				// Auto-extend entries name a directory, not a file, so the entry itself is
				// compared with indexDir and replaced by it.
				File pbf = abf;
				if (!this.indexDir.equals(pbf))
				{
					String npath = indexDir.getAbsolutePath();
					aece.setPath(npath);
				}
			}
			
			}
		else
		{
			String dataPath = this.indexDir.getAbsolutePath();
			// A new config is built from the template with ${top-dir} set to the absolute index
			// directory.
			String journalCfg = INDEX_CONFIG_TEMPLATE.replace("${top-dir}", dataPath);
			bdbConfigObj = new BlockDBConfig(sBdbCfgFile, journalCfg);
		}
		return bdbConfigObj;
	}

	/** @return a string representation of this object.*/
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("BackupSetIndex{");

		buffer.append("fIndexDir=").append(indexDir).append(", sBackupSetHome='").append((backupSetHome)).append('\'').append(", sBackupSetName='").append(backupSetName).append('\'');

		buffer.append('}');

		return buffer.toString();
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
