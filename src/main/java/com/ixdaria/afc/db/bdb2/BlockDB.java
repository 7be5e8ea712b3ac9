/*
 * Keeps a keyed table of rows either in a sorted in-memory map or in a disk B+tree, and routes
 * find, insert, replace, delete and iteration to whichever store is active. The presence of
 * memTable selects memory mode; switchStorage moves all rows between the two stores, and insert
 * and delete call it after each change. Disk writes take a journal sequence from the tree's block
 * file and are mirrored into a TableCache while the table is cacheable. A dirty flag records
 * unsaved changes for commit and closeTable. sync rolls back and closes without committing, and
 * close also deletes the table's files.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbDataException;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BdbReadException;
import com.ixdaria.afc.db.bdb.BdbWriteException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.BackupFileList;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class BlockDB
	implements IBlockDB
{
	private boolean closed; // flag for closed table
	/**
	 * Set in the finally blocks of insert, replace2 and delete2, so a failed write still marks the
	 * table dirty.
	 */
	private boolean dirty; // flag for uncommitted operations (insert, update, delete)
	private Bptree bptree; // B+tree for the table
	private Class keyClass; // key class
	private Class valueClass; // value class
	private File file; // table file
	private String filePath;
	private LoggedFileSystem fileSystem;
	private TableCache cache;
	
	/**
	 * Non-null only in memory mode; isInMemory tests this field, and it holds each row's value
	 * keyed by its IKey, ordered by keyComparator.
	 */
	private TreeMap memTable;
	private int maxMemRows;
	private int minMemRows;
	
	private String tableName;
	private int cacheSize;
	private int nodeSize;
	private int journalSize;
	private int fileCount;
	private int freeNodeCount;
	
	private int dataFileCount;
	
	private byte keyLength;
	private short valueLength;
	private boolean useCompression;
	private BlockDBConfig config;
	
	/**
	 * Loads key and value classes by name, clears leftover .idx/.oft files and a stale lock, then
	 * creates a new table or opens the existing one.
	 */
	@SneakyThrows
	public BlockDB(LoggedFileSystem fileSystem, BlockDBConfig config, File file, String tableName, boolean create, boolean bCompressRow, String tablePath, int cacheSize, int nodeSize, short valLength, int journalSize, byte keyLength, int fileCount, int freeNodeCount, int dataFileCount, int maxMemRows, int minMemRows, int initFreeNodeLength)
	{
		long lStart = System.currentTimeMillis();
		closed = false;
		dirty = false;
		try
		{
			this.fileSystem = fileSystem;
			// The table file is the given directory plus tableName plus the configured extension,
			// while this.tableName below is set from tablePath instead.
			this.file = new File(file, tableName + config.getTableFileExtension());
			filePath = this.file.getAbsolutePath();
			this.cache = new TableCache(128, this);
			
			this.keyClass = Class.forName(config.getKeyClassName());
			this.valueClass = Class.forName(config.getValueClassName());
			
			// set default values
			
			this.tableName = tablePath;
			this.cacheSize = 128;
			this.nodeSize  = 19;
			this.journalSize = 4;
			this.fileCount = 1;
			this.keyLength = 9;
			this.valueLength = 128;
			this.useCompression  = true;
			this.config = config;

			this.freeNodeCount = 16;
			this.dataFileCount = 1;
			
			// Clear old index files with the same name.
			
			File idx = new File(file, tableName + ".idx");
			File oft = new File(file, tableName + ".oft");
			
			// Both index files are deleted only when both exist; a lone .idx or .oft is left in
			// place.
			if (oft.exists() && idx.exists())
			{
				oft.delete();
				idx.delete();
			}
			
			// Check for .lfs file, delete it only if it is not actively used.
			
			File lfs = BlockFile.lockFileOf(this.file);
			if (lfs.exists())
			{
				// Check for whether the lock file is released properly.
				// There should not be an active lock file unless the two minute grace period has not passed.
				
				if (this.file.exists() && lfs.lastModified() > System.currentTimeMillis() - (2 * 60 * 1000))
				{
					String sMsg = MessageFormat.format("[BlockDB.init] Access to ''{0}'' denied because ''{1}'' is still active", new String[]{this.file.getAbsolutePath(), lfs.getAbsolutePath()});
					throw new BdbReadException(sMsg);
				}
				lfs.delete();
			}

			// With these values size never exceeds maxMemRows and any count is at least
			// minMemRows, so switchStorage cannot change the mode.
			this.maxMemRows = Integer.MAX_VALUE;
			this.minMemRows = Integer.MIN_VALUE;

			boolean exists = FileUtil.exists(this.file);
			
			// A new table is built when create is requested or no table file exists; an existing
			// file is deleted first in the create case.
			if (create || !exists) {
				if (exists) {
					if (debug) {
						String s = LogUtil.getLogPrefix() + "[BlockDB.init][" + filePath + "] An existing table is being deleted.";
						System.out.println(s);
					}
					
					FileUtil.delete(this.file);
				}
				else {
					if (debug) {
						String s = LogUtil.getLogPrefix() + "[BlockDB.init][" + filePath + "] An existing table is not found.";
						System.out.println(s);
					}
				}
				
				if (debug) {
					String s = LogUtil.getLogPrefix() + "[BlockDB.init][" + filePath + "] Creating new table ...";
					System.out.println(s);
				}
				
				// With minMemRows set to Integer.MIN_VALUE this test fails, so a new table starts
				// as a disk B+tree.
				if (this.maxMemRows > 0 && this.minMemRows > 0) {
					memTable = new TreeMap(keyComparator);
				}
				else {
					this.bptree = createBptree();
				}
			}
			else {
				if (debug) {
					String s = LogUtil.getLogPrefix() + "[BlockDB.init][" + filePath + "] Opening existing table ...";
					System.out.println(s);
				}
				
				memTable = null;
				// An existing table opens on disk with literal sizes; switchStorage then moves it
				// to memory only if its row-count and config checks pass.
				this.bptree = new Bptree(fileSystem, config, this.file, tablePath, 128, 19, (byte) 9, (short) 128, keyClass, valueClass, 4, 1);
				switchStorage(false);
			}
		}
		catch (BdbReadException e) {
			throw new BdbReadException("[BlockDB.init]  Error initializing bptree", e);
		}
		catch (BdbDataException e) {
			throw e;
		}
		catch (Exception e) {
			BdbException be = new BdbException("[BlockDB.init] Error initializing bptree", e);
			if (info) be.printStackTrace();
			throw be;
		}
	}

	// Comparator to be used for the mem table
	
	private final static Comparator keyComparator = new Comparator()
	{
		public final int compare(Object o1, Object o2)
		{
			if (! (o1 instanceof IBptree.IKey))
			{
				if (o1 == null)
				{
					throw new RuntimeException("[BlockDB.IKEY_CMP.compare] o1 cannot be null");
				}
				throw new RuntimeException("[BlockDB.IKEY_CMP.compare] o1 is not an instance of IBptree.IKey");
			}
			if (! (o2 instanceof IBptree.IKey))
			{
				if (o2 == null)
				{
					throw new RuntimeException("[BlockDB.IKEY_CMP.compare] o2 cannot be null");
				}
				throw new RuntimeException("[BlockDB.IKEY_CMP.compare] o2 is not an instance of IBptree.IKey");
			}
			
			IBptree.IKey k1 = (IBptree.IKey) o1;
			IBptree.IKey k2 = (IBptree.IKey) o2;
			
			if (k1 == null)
			{
				if (k2 == null)
				{
					return 0;
				}
				else
				{
					return -1;
				}
			}
			else
			{
				if (k2 == null)
				{
					return 1;
				}
			}
			
			return k1.compareTo(k2);
		}
	};
	
	/**
	 * Walks from the smallest key up to IBptree.MAX_KEY with the max key included; switchStorage
	 * uses it to copy every row into memory.
	 */
	private synchronized Iterator iterateAll()
	{
		Iterator it = null;
		
		if (info)
		{
			String s = LogUtil.getLogPrefix() + "[BlockDB.iterator][" + filePath + "] Iterating all rows in table ...";
			System.out.println(s);
		}
		
		long lStart = System.currentTimeMillis();
		it = iterate(null, IBptree.MAX_KEY, false);
		return it;
	}
	
	/**
	 * Range iteration with both status bounds fixed at zero.
	 */
	public final synchronized Iterator iterate(IBptree.IKey ikyMin, IBptree.IKey ikyMax, boolean bExcludeSameMaxKey)
	{
		return iterateRange(ikyMin, ikyMax, bExcludeSameMaxKey, (byte) 0, (byte) 0);
	}
	
	public final synchronized Iterator iterateRange(IBptree.IKey ikyMin, IBptree.IKey ikyMax, boolean bExcludeSameMaxKey, byte statusMin, byte statusMax)
	{
		Iterator it;

		if (info)
		{
			String sMin = ikyMin == null ? "null" : ikyMin.toString();
			String sMax = ikyMax == null ? "null" : ikyMax.toString();
			String s = LogUtil.getLogPrefix() + "[BlockDB.list][" + filePath + "] ikyMin='" + sMin
				+ "' ikyMax='" + sMax + "' bExcludeSameMaxKey='" + bExcludeSameMaxKey + "'";
			System.out.println(s);
		}

		long lStart = System.currentTimeMillis();
		// The RowIterator gets this table and the bounds, so the rows it yields come from
		// whichever store the table uses.
		it = new RowIterator(this, ikyMin, ikyMax, bExcludeSameMaxKey, statusMin, statusMax);
		return it;
	}

	public final synchronized IBptree.IValue find(IBptree.IKey ikyTemp)
	{
		long lStart = System.currentTimeMillis();
		
		// attempt to find in cache first then bptree
		
		Iterator it = null;
		
		// The cache is consulted only in disk mode while isCacheable holds; a miss or an empty
		// iterator falls through to a range lookup.
		if (!isInMemory() && isCacheable() && cache != null)
		{
			it = cache.getCachedRow(ikyTemp);
		}
		
		if (it != null && it.hasNext())
		{
			return (IBptree.IValue) it.next();
		}
		
		// A null maximum limits the rows to this key; returns the first of them, or null when
		// none is left.
		it = iterate(ikyTemp, null, false);
		
		IBptree.IValue val = null;
		
		if (it.hasNext())
		{
			val = (IBptree.IValue) it.next();
		}
		
		return val;
	}

	@SneakyThrows
	public final synchronized void insert(IBptree.IKey ikyNew, IBptree.IValue ibptval)
	{
		if (debug || info) {
			String sKey = ikyNew == null ? "ibptkey==null" : ikyNew.toString();
			String s = LogUtil.getLogPrefix() + "[BlockDB.insert][" + filePath + "] Inserting '" + sKey + "' ...";
			System.out.println(s);
		}
		
		long lStart = System.currentTimeMillis();
		
		long lJournalSeq = 0;
		long lSpanO = 0;

		if (perform)
			lSpanO = System.currentTimeMillis();

		try
		{
			if (isInMemory())
			{
				// TreeMap.put replaces any value whose key compares equal, so memory mode keeps
				// one row per key.
				memTable.put(ikyNew, ibptval);
				
				ibptval.setKey(ikyNew);
			}
			else
			{
				BlockFile bf = bptree.getBlockFile();
				// Each write takes a fresh journal sequence from the tree's block file and passes
				// it to the tree operation.
				lJournalSeq = bf.getNewJournalSeq();
				
				// if cacheable, update the existing row with the same key instead of inserting a new one
				if (isCacheable())
				{
					try
					{
						// If the key is found, the new value takes over the existing RowID and is
						// written as an update; a BdbWriteException from this lookup or update
						// falls back to a plain insert.
						TreeValueNode tvn = bptree.get2(ikyNew);
						IBptree.IValue ibptvalExisting = tvn.getValue();
						ibptval.setKey(ikyNew);
						ibptval.setRowID(ibptvalExisting.getRowID());
						bptree.update(ibptval, lJournalSeq);
					}
					catch (BdbWriteException e)
					{
						bptree.insert(ikyNew, ibptval, lJournalSeq);
					}
				}
				else
				{
					bptree.insert(ikyNew, ibptval, lJournalSeq);
				}
				
				int rowCount = 0;
				
				if (isCacheable())
				{
					// putRow's result is the number of cached rows for this key, shown only in the
					// detail log.
					rowCount = cache.putRow(ikyNew, ibptval);
				}
				
				if (debug)
				{
					String sMsg = " ibptval='" + ibptval.toString() + "'";
					System.out.println(sMsg);
				}
				if (detail)
				{
					String s = LogUtil.getLogPrefix() + "[BlockDB.insert][" + filePath + "] "
						+ "RowID='" + ibptval.getRowID() + "' "
						+ "iRowCountForSameKey='" + rowCount + "' "
						+ "TotalRows='" + rowCount() + "'";
					System.out.println(s);
				}
			}
		}
		catch (Exception e)
		{
			String sKey = ikyNew == null ? "ibptkey==null" : ikyNew.toString();
			String val = ibptval == null ? "ibptval==null" : ibptval.toString();
			String s = MessageFormat.format("[BlockDB.update]  Failed to insert row into bptree ({2}). Key=({0}), Value=({1}), Error={3}", new Object[] {sKey, val, filePath, e.getMessage()});
			BdbException be = new BdbException(s, e);
			if (info) be.printStackTrace();
			throw be;
		}
		finally
		{
			dirty = true;
			if (perform)
			{
				lSpanO = System.currentTimeMillis() - lSpanO;
				String s = LogUtil.getLogPrefix() + "[BlockDB.insert][" + filePath + "] Inserted row. key='" + ikyNew + "' (" + lSpanO + "ms used)";
				System.out.println(s);
			}
		}

		// Runs only after a successful write, letting the table change mode by its new row count.
		switchStorage(false);
	}
	
	@SneakyThrows
	public final synchronized void replace2(IBptree.IValue ibptvalOld, IBptree.IValue ibptvalNew)
	{
		if (debug || info) {
			String sValOld = "ibptvalOld==null";
			String sValNew = "ibptvalNew==null";
			String sKeyOld = "ibptkeyOld==null";
			String sKeyNew = "ibptkeyNew==null";
			if (ibptvalOld != null) {
				sValOld = ibptvalOld.toString();
				IBptree.IKey ikyOld = ibptvalOld.getKey();
				if (ikyOld != null)
					sKeyOld = ikyOld.toString();
			}
			if (ibptvalNew != null) {
				sValNew = ibptvalNew.toString();
				IBptree.IKey ikyNew = ibptvalNew.getKey();
				if (ikyNew != null)
					sKeyNew = ikyNew.toString();
			}
			
			String s = LogUtil.getLogPrefix() + "[BlockDB.update][" + filePath + "] Updating row ... "
				+ "iKeyOld='" + sKeyOld + "' iRowOld='" + sValOld + "'  "
				+ "iKeyNew='" + sKeyNew + "'iRowNew='" + sValNew + "'";
			System.out.println(s);
		}

		long lStart = System.currentTimeMillis();

		BlockFile bf = bptree.getBlockFile();
		long lSpanO = 0;
		
		if (perform)
			lSpanO = System.currentTimeMillis();

		try
		{
			if (isInMemory())
			{
				// Memory mode stores the new value under the old key; any key already set on
				// ibptvalNew is overwritten.
				IBptree.IKey ikyNew = ibptvalOld.getKey();
				ibptvalNew.setKey(ikyNew);
				ibptvalNew.setRowID(ibptvalOld.getRowID());
				memTable.put(ikyNew, ibptvalNew);
			}
			else
			{
				RowID irid = ibptvalOld.getRowID();
				// On disk the RowID locates the row, so an old value without one is rejected
				// before any write.
				if (irid == null)
					throw new BdbException("[BlockDB.update] iridOld is null");
				
				IBptree.IKey ikyOld = ibptvalOld.getKey();
				ibptvalNew.setKey(ikyOld);
				ibptvalNew.setRowID(ibptvalOld.getRowID());

				bptree.update(ibptvalNew, bf.getNewJournalSeq());
				
				if (isCacheable())
					cache.putRow(ikyOld, ibptvalNew);
			}
			if (detail)
			{
				String s = LogUtil.getLogPrefix() + "[BlockDB.update][" + filePath + "] Updated successfully";
				System.out.println(s);
			}
		}
		catch (BdbWriteException e)
		{
			String s = MessageFormat.format("[BlockDB.update] Cannot find key to update ({3}). OldRow=({0}), NewRow=({1}), Error={2}", new Object[] {ibptvalOld == null ? "null" : ibptvalOld.toString(), ibptvalNew == null ? "null" : ibptvalNew.toString(), e.getMessage(), filePath});
			BdbException be = new BdbException(s, e);
			if (info) be.printStackTrace();
			throw be;
		}
		catch (Exception e)
		{
			String s = MessageFormat.format("[BlockDB.update] Failed to update row in bptree ({3}). OldRow=({0}), NewRow=({1}), Error={2}", new Object[] {ibptvalOld.toString(), ibptvalNew.toString(), e.getMessage(), filePath});
			
			BdbException be = new BdbException(s, e);
			if (info) be.printStackTrace();
			throw be;
		}
		finally
		{
			dirty = true;
			if (perform)
			{
				lSpanO = System.currentTimeMillis() - lSpanO;
				String s = LogUtil.getLogPrefix() + "[BlockDB.update][" + filePath + "] Updated "
					+ "ibptvalOld='" + ibptvalOld + "' "
					+ "ibptvalNew='" + ibptvalNew + "' (" + lSpanO + "ms used)";
				System.out.println(s);
			}
		}
	}

	@SneakyThrows
	public final synchronized void delete2(IBptree.IValue ibptval)
	{
		if (debug || info) {
			String sKey = ibptval == null ? "ibptval==null" : ibptval.toString();
			String s = LogUtil.getLogPrefix() + "[BlockDB.delete][" + filePath + "] Deleting row ... " + sKey;
			System.out.println(s);
		}
		
		long lStart = System.currentTimeMillis();
		
		BlockFile bf = null;
		long lSpanO = 0;
		
		if (perform)
			lSpanO = System.currentTimeMillis();
		
		try
		{
			if (isInMemory())
			{
				memTable.remove(ibptval.getKey());
			}
			else
			{
				bf = bptree.getBlockFile();
				bptree.delete(ibptval, bf.getNewJournalSeq());
				if (isCacheable())
					cache.removeRow(ibptval.getKey(), ibptval);
			}
			
			if (perform)
			{
				lSpanO = System.currentTimeMillis() - lSpanO;
				String s = LogUtil.getLogPrefix() + "[BlockDB.delete][" + filePath + "] Deleted row. '" + ibptval + "' (" + lSpanO + "ms used)";
				System.out.println(s);
			}
			if (detail)
			{
				String s = LogUtil.getLogPrefix() + "[BlockDB.delete][" + filePath + "] Deleted '" + ibptval.toString() + "' "
					+ "TotalRows='" + rowCount() + "'";
				System.out.println(s);
			}
		}
		catch (BdbWriteException e)
		{
			String s = "[BlockDB.delete] Failed to remove element from bptree (" + filePath + "). Key not found for " + ibptval;
			// A missing key is rethrown as BdbWriteException, keeping it distinct from I/O
			// failures, which become a plain BdbException.
			BdbException be = new BdbWriteException(s, e);
			if (info) be.printStackTrace();
			throw be;
		}
		catch (IOException e)
		{
			String s = "[BlockDB.delete][IOException] Failed to remove element from bptree (" + filePath + ") Value=" + ibptval;
			BdbException be = new BdbException(s, e);
			if (info) be.printStackTrace();
			throw be;
		}
		finally
		{
			dirty = true;
		}
		switchStorage(false);
	}

	@SneakyThrows
	public final synchronized void commit()
	{
		if (debug || info) {
			String s = LogUtil.getLogPrefix() + "[BlockDB.commit][" + filePath + "] Called";
			System.out.println(s);
		}
		
		long lSpanO = 0;
		
		if (perform)
			lSpanO = System.currentTimeMillis();
		
		try
		{
			if (dirty)
			{
				long lStart = System.currentTimeMillis();
				if (!isInMemory())
				{
					bptree.commit();
					dirty = false;
				}
			}
		}
		catch (IOException e)
		{
			BdbException be = new BdbException("[BlockDB.commit] " + e.getMessage(), e);
			if (info) be.printStackTrace();
			throw be;
		}
		finally
		{
			if (perform)
			{
				lSpanO = System.currentTimeMillis() - lSpanO;
				String s = LogUtil.getLogPrefix() + "[BlockDB.commit][" + filePath + "] Commited (" + lSpanO + "ms used)";
				System.out.println(s);
			}
		}
	}
	
	@SneakyThrows
	public final synchronized void close()
	{
		if (debug || info) {
			String s = LogUtil.getLogPrefix() + "[BlockDB.deleteTable][" + filePath + "] Deleting table ...";
			System.out.println(s);
		}
		
		long lStart = System.currentTimeMillis();
		long lSpanO = 0;

		if (perform)
			lSpanO = System.currentTimeMillis();

		try
		{
			sync();
		}
		catch (Exception e)
		{
			BdbException be = new BdbException("[BlockDB.deleteTable] Failed to delete table", e);
			if (info) be.printStackTrace();
			throw be;
		}
		finally
		{
			try
			{
				// lets the handler below compile
				if (false)
				{
					throw (IOException) null;
				}
				// delete data files
				
				BackupFileList bflDataFile = config.getDataFileEntries();
				for (int iIdx = 0; iIdx < bflDataFile.size(); iIdx++)
				{
					BlockDBConfig.DataFileConfigEntry det = (BlockDBConfig.DataFileConfigEntry) bflDataFile.get(iIdx);
					// Config paths hold a ${table-name} placeholder that is replaced with the
					// config's table name before each file is looked up.
					String sPath = det.getPath().replace("${table-name}", config.getTableName());
					File f = new File(sPath);
					if (f.exists())
					{
						// Data files are deleted through the logged file system when one was
						// given; journal and free-node files below are always deleted directly.
						if (fileSystem != null)
							fileSystem.delete(sPath);
						else
							f.delete();
					}
				}
				
				// delete journal files
				
				BackupFileList bflJnl = config.getJournalEntries();
				BackupFileList bflFn = config.getFreeNodeEntries();
				
				for (int iIdx = 0; iIdx < bflJnl.size(); iIdx++)
				{
					BlockDBConfig.JournalConfigEntry det = (BlockDBConfig.JournalConfigEntry) bflJnl.get(iIdx);
					String sPath = det.getPath().replace("${table-name}", config.getTableName());
					File f = new File(sPath);
					if (f.exists())
						f.delete();
				}
				
				// delete free node files
				
				for (int iIdx = 0; iIdx < bflFn.size(); iIdx++)
				{
					BlockDBConfig.FreeNodeConfigEntry det = (BlockDBConfig.FreeNodeConfigEntry) bflFn.get(iIdx);
					String sPath = det.getPath().replace("${table-name}", config.getTableName());
					File f = new File(sPath);
					if (f.exists())
						f.delete();
				}

				// delete config file
				
				(new File(config.getConfigFilePath())).delete();
			}
			catch (IOException e)
			{
				BdbException be = new BdbException("[BlockDB.deleteTable] Failed to delete table", e);
				if (info) be.printStackTrace();
				throw be;
			}
			finally
			{
				if (perform)
				{
					lSpanO = System.currentTimeMillis() - lSpanO;
					String s = LogUtil.getLogPrefix() + "[BlockDB.deleteTable][" + filePath + "] Deleted table. (" + lSpanO  + "ms used)";
					System.out.println(s);
				}
			}
		}

		// info
		
		if (debug) {
			String s = LogUtil.getLogPrefix() + "[BlockDB.deleteTable][" + filePath + "] Deleted successfully";
			System.out.println(s);
		}
	}

	@SneakyThrows
	public final synchronized void sync()
	{
		if (debug || info) {
			String s = LogUtil.getLogPrefix() + "[BlockDB.closeWithoutCommit][" + filePath + "] Closing table ...";
			System.out.println(s);
		}
		
		// table already closed
		
		if (closed)
			return;

		long lStart = System.currentTimeMillis();
		long lSpanO = 0;
		if (perform)
			lSpanO = System.currentTimeMillis();
		try
		{
			// Close the bptree without committing.
			
			if (bptree != null)
			{
				bptree.rollback();
				cache.clear();
				// Passing false closes the tree without committing, after the rollback has already
				// dropped pending changes.
				bptree.close(false);
			}
		}
		catch (Exception e)
		{
			BdbException be = new BdbException("[BlockDB.closeWithoutCommit] Failed to close table", e);
			if (info) be.printStackTrace();
			throw be;
		}
		finally
		{
			// Set even when closing fails, so later sync or closeTable calls return without
			// retrying.
			closed = true;
			if (perform)
			{
				lSpanO = System.currentTimeMillis() - lSpanO;
				String s = LogUtil.getLogPrefix() + "[BlockDB.closeWithoutCommit][" + filePath + "] Closed table. (" + lSpanO  + "ms used)";
				System.out.println(s);
			}
		}

		// info
		
		if (debug) {
			String s = LogUtil.getLogPrefix() + "[BlockDB.closeWithoutCommit][" + filePath + "] Closed successfully";
			System.out.println(s);
		}
	}

	/**
	 * Closes the table through the committing path with compaction requested; afterwards the table
	 * is closed.
	 */
	public final synchronized void compact()
	{
		closeTable(true);
	}
	
	@SneakyThrows
	private synchronized void closeTable(boolean fCompact)
	{
		if (closed)
			return;

		if (debug || info) {
			String s = LogUtil.getLogPrefix() + "[BlockDB.close][" + filePath + "] Closing table ...";
			System.out.println(s);
		}
		
		long lStart = System.currentTimeMillis();
		long lSpanO = 0;
		if (perform)
			lSpanO = System.currentTimeMillis();
		try
		{
			if (isInMemory())
			{
				// A memory table is forced onto disk first, which builds and commits a new tree so
				// closeWithCommit has one to close.
				switchStorage(true);
			}
			else if (dirty)
			{
				commit();
				dirty = false;
			}
			bptree.closeWithCommit(fCompact, true);
		}
		catch (Exception e)
		{
			BdbException be = new BdbException("[BlockDB.close] Failed to close table", e);
			if (info) be.printStackTrace();
			throw be;
		}
		finally
		{
			closed = true;
			// The cache reference is cleared here, so getCache returns null after the table is
			// closed.
			cache.clearAll();
			cache = null;
			if (memTable != null)
			{
				memTable.clear();
				memTable = null;
			}
			if (perform)
			{
				lSpanO = System.currentTimeMillis() - lSpanO;
				String s = LogUtil.getLogPrefix() + "[BlockDB.close][" + filePath + "] Closed table. (" + lSpanO  + "ms used)";
				System.out.println(s);
			}
		}

		// info
		
		if (debug) {
			String s = LogUtil.getLogPrefix() + "[BlockDB.close][" + filePath + "] Closed successfully";
			System.out.println(s);
		}
	}
	
	private synchronized int rowCount()
	{
		if (isInMemory())
			return memTable.size();
		else
			return bptree.getCount();
	}

	/**
	 * True when no tree exists or the tree reports itself empty; insert, replace2, delete2 and
	 * find only use the cache while this holds.
	 */
	public final boolean isCacheable()
	{
		if (bptree != null)
			return bptree.isEmpty();
		else
			return true;
	}
	
	// Returns the full path of the table file.
	
	public final String getName()
	{
		return filePath;
	}
	
	public final void refresh()
	{
	}
	
	public final TableCache getCache()
	{
		return cache;
	}
	
	public final Bptree getBptree()
	{
		return bptree;
	}
	
	public final boolean isInMemory()
	{
		if (memTable != null)
			return true;
		else
			return false;
	}
	
	public final TreeMap getMemTable()
	{
		return memTable;
	}
	
	private Bptree createBptree() throws BdbException
	{
		return new Bptree(fileSystem, config, file, tableName, cacheSize, nodeSize, keyLength, valueLength, keyClass, valueClass, useCompression, journalSize, fileCount, freeNodeCount, dataFileCount);
	}
	
	// Switches between memory mode and disk mode depending on the number of rows.
	
	@SneakyThrows
	private void switchStorage(boolean force)
	{
		try
		{
			if (isInMemory() && (force || memTable.size() > maxMemRows))
			{
				if (info) {
					String s = LogUtil.getLogPrefix() + "[BlockDB.switchStorage][" + filePath + "] Switching to disk ...";
					System.out.println(s);
				}
				
				// A tree left from earlier disk use is closed uncommitted and its journal files
				// are deleted, so the rows are rebuilt into a fresh tree.
				if (bptree != null)
				{
					bptree.close(false);
					
					// close journal file
					
					BlockFile bf = bptree.getBlockFile();
					JournalFile jnl = bf.getJournal();
					jnl.close();
					BackupFileList bflJnl = config.getJournalEntries();
					for (int iIdx = 0; iIdx < bflJnl.size(); iIdx++)
					{
						BlockDBConfig.JournalConfigEntry det = (BlockDBConfig.JournalConfigEntry) bflJnl.get(iIdx);
						String sPath = det.getPath().replace("${table-name}", config.getTableName());
						File f = new File(sPath);
						f.delete();
					}
				}
				
				// We cannot use put here since it checks the mode.

				bptree = createBptree();
				int iRowCount = 0;

				BlockFile bfNew = bptree.getBlockFile();
				
				// Each row gets its own journal sequence; memTable is still set here, so rows go
				// straight to bptree.insert.
				for (Iterator it = memTable.entrySet().iterator(); it.hasNext(); )
				{
					long lJournalSeq = bfNew.getNewJournalSeq();
					
					Map.Entry entry = (Map.Entry) it.next();
					IBptree.IKey ikey = (IBptree.IKey) entry.getKey();
					IBptree.IValue ival = (IBptree.IValue) entry.getValue();
					bptree.insert(ikey, ival, lJournalSeq);
					iRowCount++;
					// commit every 1024 rows
					if ((iRowCount & 0x3FF) == 0)
					{
						bptree.commit();
					}
				}
				
				bptree.commit();
				memTable.clear();
				// Clearing memTable after the last commit switches isInMemory to false.
				memTable = null;
				cache.clearAll();
			}
			else if (! isInMemory() && bptree.getCount() < minMemRows && bptree.getBlockFile().getConfigEntryCount() == 0 && bptree.getBlockFile().getIndexComparatorCount() == 1)
			{
				if (info) {
					String s = LogUtil.getLogPrefix() + "[BlockDB.switchStorage][" + filePath + "] Switching to memory ...";
					System.out.println(s);
				}
				
				// fill a local map first, memTable is only set after all rows are read
				TreeMap lmemTable = new TreeMap(keyComparator);
				for (Iterator it = iterateAll(); it.hasNext(); )
				{
					IBptree.IValue val = (IBptree.IValue) it.next();
					lmemTable.put(val.getKey(), val);
				}
				
				memTable = lmemTable;
				// Cached disk rows are dropped because reads in memory mode bypass the cache.
				cache.clearAll();

				bptree.close(false);
				
				// close journal file
				
				bptree.getBlockFile().getJournal().close();
				BackupFileList bflJnl = config.getJournalEntries();
				for (int iIdx = 0; iIdx < bflJnl.size(); iIdx++)
				{
					BlockDBConfig.JournalConfigEntry det = (BlockDBConfig.JournalConfigEntry) bflJnl.get(iIdx);
					String sPath = det.getPath().replace("${table-name}", config.getTableName());
					File f = new File(sPath);
					f.delete();
				}
				
				// With bptree null, isCacheable returns true and later operations use only
				// memTable.
				bptree = null;
			}
		}
		catch (IOException e)
		{
			BdbException be = new BdbException("[BlockDB.switchStorage] Failed to switch storage", e);
			if (info) be.printStackTrace();
			throw be;
		}
	}
	
	/**
	 * Deletes each existing journal file named in the config, removes entries with an index above
	 * zero from the list, then saves the config.
	 */
	public static void removeJournalFiles(BlockDBConfig config)
		throws BdbException
	{
		// delete journal files
		
		try {
			BackupFileList bflJnl = config.getJournalEntries();
			for (Iterator it = bflJnl.iterator(); it.hasNext(); )
			{
				BlockDBConfig.JournalConfigEntry det = (BlockDBConfig.JournalConfigEntry) it.next();
				String sPath = det.getPath().replace("${table-name}", config.getTableName());
				File f = new File(sPath);
				if (f.exists())
				{
					f.delete();
					// An entry with index zero stays in the list even after its file is deleted;
					// an entry whose file does not exist stays as well.
					if (det.getIndex() > 0)
						it.remove();
				}
			}
			config.save();
		}
		catch (Exception e) {
			throw new BdbException("[BlockDB.removeJournalFiles] " + e.getMessage(), e);
		}
	}
}
