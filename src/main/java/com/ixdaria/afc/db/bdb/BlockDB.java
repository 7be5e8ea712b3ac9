package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;

import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * <b>BlockDB.java</b>
 * <p>
 * Table of key and value rows stored in a B+ tree block file named after the table with the
 * extension ".bdb". A table given a maximum number of rows in memory keeps its rows in a sorted
 * map until it grows past that number, and goes back to memory when an opened table holds fewer
 * rows than the minimum.
 */
public class BlockDB implements Table
{
	/**
	 * Values used by getDefaultBDB for the file and tree layout.
	 */
	private static final String DEFAULT_MODE = "rw";

	private static final int DEFAULT_WIN_ATTRIB_FLAGS = 268435584;

	private static final int DEFAULT_BRAF_CACHE_BIT_SIZE = 64;

	private static final short DEFAULT_NODE_SIZE = 64;

	private static final int DEFAULT_CACHE_SIZE = 20;

	private static final byte DEFAULT_BLOCK_UNIT_BIT_SIZE = 7;

	private static final int DEFAULT_KEY_NODE_CACHE_MULTIPLIER = 2;

	private static final int DEFAULT_VALUE_NODE_CACHE_MULTIPLIER = 1;

	/**
	 * A table not used for this long is no longer active.
	 */
	private static final long ACTIVE_PERIOD = 2 * 60 * 1000L;

	/**
	 * Orders the keys of the rows kept in memory.
	 */
	private static final Comparator KEY_CMP = new Comparator()
	{
		public final int compare( Object o1, Object o2 )
		{
			return ( (IKey) o1 ).compareTo( o2 );
		}
	};

	private LoggedFileSystem fileSystem;

	private File file;

	private Class keyClass;

	private Class valueClass;

	private boolean uniqueKey;

	private String mode;

	private int winAttribFlags;

	private int brafCacheBitSize;

	private short nodeSize;

	private byte blockUnitBitSize;

	private int keyNodeCacheMultiplier;

	private int valueNodeCacheMultiplier;

	private int keyNodeBlockSizeMultiplier;

	private int valueNodeBlockSizeMultiplier;

	private int maxMemRows;

	private int minMemRows;

	private IBptree bptree;

	private TreeMap memTable;

	private TableCache cache;

	private boolean closed;

	private long lastActivity;

	public BlockDB( LoggedFileSystem fileSystem, File dir, String name, Class keyClass, Class valueClass, boolean bCreate, boolean bUniqueKey, String mode, int iWinAttribFlags, int iBrafCacheBitSize, short sNodeSize, int iCacheSize, byte byBlockUnitBitSize, int iKeyNodeCacheMultiplier, int iValueNodeCacheMultiplier ) throws BdbException
	{
		this( fileSystem, dir, name, keyClass, valueClass, bCreate, bUniqueKey, mode, iWinAttribFlags, iBrafCacheBitSize, sNodeSize, iCacheSize, byBlockUnitBitSize, iKeyNodeCacheMultiplier, iValueNodeCacheMultiplier, -1, -1 );
	}

	public BlockDB( LoggedFileSystem fileSystem, File dir, String name, Class keyClass, Class valueClass, boolean bCreate, boolean bUniqueKey, String mode, int iWinAttribFlags, int iBrafCacheBitSize, short sNodeSize, int iCacheSize, byte byBlockUnitBitSize, int iKeyNodeCacheMultiplier, int iValueNodeCacheMultiplier, int iMaxMemRows, int iMinMemRows ) throws BdbException
	{
		this( fileSystem, dir, name, keyClass, valueClass, bCreate, bUniqueKey, mode, iWinAttribFlags, iBrafCacheBitSize, sNodeSize, iCacheSize, byBlockUnitBitSize, iKeyNodeCacheMultiplier, iValueNodeCacheMultiplier, iMaxMemRows, iMinMemRows, -1, -1 );
	}

	/**
	 * @param bCreate
	 *          an existing table of this name is deleted first
	 * @param bUniqueKey
	 *          a key holds one value; inserting an existing key replaces its value
	 * @param iMaxMemRows
	 *          rows kept in memory before the table goes to disk, 0 or less to keep it on disk
	 * @param iMinMemRows
	 *          an opened table with fewer rows is moved to memory
	 */
	public BlockDB( LoggedFileSystem fileSystem, File dir, String name, Class keyClass, Class valueClass, boolean bCreate, boolean bUniqueKey, String mode, int iWinAttribFlags, int iBrafCacheBitSize, short sNodeSize, int iCacheSize, byte byBlockUnitBitSize, int iKeyNodeCacheMultiplier, int iValueNodeCacheMultiplier, int iMaxMemRows, int iMinMemRows, int iKeyNodeBlockSizeMultiplier, int iValueNodeBlockSizeMultiplier ) throws BdbException
	{
		this.fileSystem = fileSystem;
		this.file = new File( dir, name + ".bdb" );
		this.keyClass = keyClass;
		this.valueClass = valueClass;
		this.uniqueKey = bUniqueKey;
		this.mode = mode;
		this.winAttribFlags = iWinAttribFlags;
		this.brafCacheBitSize = iBrafCacheBitSize;
		this.nodeSize = sNodeSize;
		this.blockUnitBitSize = byBlockUnitBitSize;
		this.keyNodeCacheMultiplier = iKeyNodeCacheMultiplier;
		this.valueNodeCacheMultiplier = iValueNodeCacheMultiplier;
		this.keyNodeBlockSizeMultiplier = iKeyNodeBlockSizeMultiplier;
		this.valueNodeBlockSizeMultiplier = iValueNodeBlockSizeMultiplier;
		// The memory map holds one row per key, so a table whose keys are not unique stays on disk.
		this.maxMemRows = bUniqueKey ? iMaxMemRows : -1;
		this.minMemRows = iMinMemRows;
		this.cache = new TableCache( iCacheSize, this );
		setLastActivity();

		boolean bExists = exists();
		if( bExists && bCreate )
		{
			deleteFile();
			bExists = false;
		}
		if( bExists )
		{
			bptree = new Bptree( fileSystem, file, mode, iWinAttribFlags, iBrafCacheBitSize, byBlockUnitBitSize, sNodeSize, keyClass, valueClass, iKeyNodeCacheMultiplier, iValueNodeCacheMultiplier );
			if( maxMemRows > 0 && bptree.count() < minMemRows )
			{
				switchToMemory();
			}
		}
		else if( maxMemRows > 0 )
		{
			memTable = new TreeMap( KEY_CMP );
		}
		else
		{
			bptree = createBptree();
		}
	}

	public static BlockDB getDefaultBDB( File dir, String name, Class keyClass, Class valueClass, boolean bCreate, boolean bUniqueKey, int iMaxMemRows, int iMinMemRows ) throws BdbException
	{
		return new BlockDB( null, dir, name, keyClass, valueClass, bCreate, bUniqueKey, DEFAULT_MODE, DEFAULT_WIN_ATTRIB_FLAGS, DEFAULT_BRAF_CACHE_BIT_SIZE, DEFAULT_NODE_SIZE, DEFAULT_CACHE_SIZE, DEFAULT_BLOCK_UNIT_BIT_SIZE, DEFAULT_KEY_NODE_CACHE_MULTIPLIER, DEFAULT_VALUE_NODE_CACHE_MULTIPLIER, iMaxMemRows, iMinMemRows );
	}

	public static BlockDB getDefaultBDB( File dir, String name, Class keyClass, Class valueClass, boolean bCreate, boolean bUniqueKey, String mode, int iWinAttribFlags, int iBrafCacheBitSize, short sNodeSize, int iCacheSize, byte byBlockUnitBitSize, int iKeyNodeCacheMultiplier, int iValueNodeCacheMultiplier, int iMaxMemRows, int iMinMemRows, int iKeyNodeBlockSizeMultiplier, int iValueNodeBlockSizeMultiplier ) throws BdbException
	{
		return new BlockDB( null, dir, name, keyClass, valueClass, bCreate, bUniqueKey, mode, iWinAttribFlags, iBrafCacheBitSize, sNodeSize, iCacheSize, byBlockUnitBitSize, iKeyNodeCacheMultiplier, iValueNodeCacheMultiplier, iMaxMemRows, iMinMemRows, iKeyNodeBlockSizeMultiplier, iValueNodeBlockSizeMultiplier );
	}

	public final String getTablePath()
	{
		return file.getPath();
	}

	public final synchronized boolean isActive()
	{
		return !closed && System.currentTimeMillis() - lastActivity < ACTIVE_PERIOD;
	}

	public final synchronized void setLastActivity()
	{
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Touches the lock file of the table so other users see it is still in use.
	 */
	public final synchronized void updateLockFile()
	{
		if( bptree != null )
		{
			( (Bptree) bptree ).tree.setLastModified( System.currentTimeMillis() );
		}
	}

	public final boolean isInMemory()
	{
		return memTable != null;
	}

	public final boolean isUniqueKey()
	{
		return uniqueKey;
	}

	final IBptree getTree()
	{
		return bptree;
	}

	final TreeMap getTreeMap()
	{
		return memTable;
	}

	final TableCache getTableCache()
	{
		return cache;
	}

	public final synchronized int size()
	{
		return isInMemory() ? memTable.size() : bptree.count();
	}

	public final synchronized boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Iterates all rows in key order.
	 */
	public final synchronized Iterator iterator()
	{
		return list( null, IBptree.NULL_KEY, false );
	}

	/**
	 * Iterates the rows from minKey (null for the first row) up to maxKey. maxKey
	 * IBptree.NULL_KEY leaves the range open; a null maxKey gives the rows of minKey only.
	 */
	public final synchronized Iterator list( IKey minKey, IKey maxKey, boolean exclude )
	{
		checkOpen();
		return new RowIterator( this, minKey, maxKey, exclude );
	}

	public final synchronized IValue getFirst( IKey ibptkey )
	{
		Iterator it = list( ibptkey, null, false );
		return it.hasNext() ? (IValue) it.next() : null;
	}

	/**
	 * The first row of ibptkey, else the first row after it; null past the last row.
	 */
	public final synchronized IValue getFirstOrNext( IKey ibptkey )
	{
		Iterator it = list( ibptkey, IBptree.NULL_KEY, false );
		return it.hasNext() ? (IValue) it.next() : null;
	}

	public final synchronized boolean containsKey( IKey ibptkey )
	{
		return getFirst( ibptkey ) != null;
	}

	@SneakyThrows
	public final synchronized void insert( IKey ibptkey, IValue ibptval )
	{
		checkOpen();
		setLastActivity();
		if( isInMemory() )
		{
			ibptval.setKey( ibptkey );
			memTable.put( ibptkey, ibptval );
			if( memTable.size() > maxMemRows )
			{
				switchToDisk();
			}
			return;
		}
		if( uniqueKey )
		{
			cache.getCachedRow( ibptkey );
		}
		if( uniqueKey && bptree.iterate( ibptkey, null, false ).hasNext() )
		{
			ibptval.setKey( ibptkey );
			bptree.addValue( ibptval );
		}
		else
		{
			bptree.insert( ibptkey, ibptval );
		}
	}

	@SneakyThrows
	public final synchronized void update( IValue ibptvalOld, IValue ibptvalNew )
	{
		checkOpen();
		setLastActivity();
		IKey key = ibptvalOld.getKey();
		ibptvalNew.setKey( key );
		ibptvalNew.setRowID( ibptvalOld.getRowID() );
		if( isInMemory() )
		{
			memTable.put( key, ibptvalNew );
			return;
		}
		if( uniqueKey )
		{
			cache.getCachedRow( key );
			bptree.addValue( ibptvalNew );
		}
		else
		{
			bptree.removeValue( ibptvalOld );
			bptree.insert( key, ibptvalNew );
		}
	}

	@SneakyThrows
	public final synchronized void delete( IValue ibptval )
	{
		checkOpen();
		setLastActivity();
		if( isInMemory() )
		{
			memTable.remove( ibptval.getKey() );
			return;
		}
		if( uniqueKey )
		{
			cache.getCachedRow( ibptval.getKey() );
		}
		bptree.removeValue( ibptval );
		switchToMemoryIfSmall();
	}

	/**
	 * Deletes all rows of the key.
	 */
	public final synchronized void delete( IKey ibptkey )
	{
		ArrayList alValues = new ArrayList();
		for( Iterator it = list( ibptkey, null, false ); it.hasNext(); )
		{
			alValues.add( it.next() );
		}
		for( int i = 0; i < alValues.size(); i++ )
		{
			delete( (IValue) alValues.get( i ) );
		}
	}

	public final synchronized void commit()
	{
		setLastActivity();
		if( !closed && !isInMemory() )
		{
			bptree.open();
		}
	}

	/**
	 * Closes the table; rows kept in memory are written to disk first.
	 */
	@SneakyThrows
	public final synchronized void close()
	{
		if( closed )
		{
			return;
		}
		if( isInMemory() )
		{
			switchToDisk();
		}
		bptree.open();
		bptree.setAutoCommit( false );
		cache.clear();
		closed = true;
	}

	/**
	 * Closes the table without committing and deletes its file. A table kept in memory has no file
	 * and keeps its rows, so it stays usable.
	 */
	@SneakyThrows
	public final synchronized void deleteTable()
	{
		if( bptree != null )
		{
			if( !closed )
			{
				bptree.close();
			}
			bptree = null;
		}
		cache.clear();
		closed = !isInMemory();
		deleteFile();
	}

	/**
	 * Writes the tree as HTML to a file named after the table with the extension ".html".
	 */
	@SneakyThrows
	public final synchronized void printAsHtml()
	{
		if( bptree == null )
		{
			return;
		}
		BufferedWriter bw = new BufferedWriter( new FileWriter( new File( file.getParentFile(), file.getName() + ".html" ) ) );
		try
		{
			bptree.dump( bw );
		}
		finally
		{
			bw.close();
		}
	}

	@Override
	public final String toString()
	{
		return "[BlockDB] " + file.getPath() + ( isInMemory() ? " (memory)" : "" );
	}

	private void checkOpen()
	{
		if( closed )
		{
			throw new IllegalStateException( "[BlockDB] Table " + file.getPath() + " is closed" );
		}
	}

	private boolean exists()
	{
		return fileSystem != null ? fileSystem.exists( file.getPath() ) : file.exists();
	}

	private void deleteFile()
	{
		if( fileSystem != null )
		{
			fileSystem.delete( file.getPath() );
		}
		else
		{
			file.delete();
		}
		BlockFile.lockFileFor( file ).delete();
	}

	private IBptree createBptree()
	{
		return new Bptree( fileSystem, file, mode, winAttribFlags, brafCacheBitSize, blockUnitBitSize, nodeSize, keyClass, valueClass, uniqueKey, keyNodeCacheMultiplier, valueNodeCacheMultiplier, keyNodeBlockSizeMultiplier, valueNodeBlockSizeMultiplier );
	}

	/**
	 * Writes the rows kept in memory into a new tree file.
	 */
	private void switchToDisk() throws BdbException
	{
		if( exists() )
		{
			deleteFile();
		}
		bptree = createBptree();
		for( Iterator it = memTable.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) it.next();
			bptree.insert( (IKey) entry.getKey(), (IValue) entry.getValue() );
		}
		bptree.open();
		memTable = null;
		cache.clear();
	}

	private void switchToMemoryIfSmall() throws BdbException
	{
		if( maxMemRows > 0 && bptree.count() < minMemRows )
		{
			switchToMemory();
		}
	}

	/**
	 * Reads all rows into memory and deletes the tree file; close writes them back.
	 */
	private void switchToMemory() throws BdbException
	{
		TreeMap tm = new TreeMap( KEY_CMP );
		for( Iterator it = bptree.iterate( null, IBptree.NULL_KEY, false ); it.hasNext(); )
		{
			TreeValueNode tvn = (TreeValueNode) it.next();
			while( true )
			{
				IValue val = tvn.getValue();
				tm.put( tvn.getKey(), val );
				if( uniqueKey || tvn.getNextOffset() == -1 )
				{
					break;
				}
				tvn = bptree.findFrom( tvn.getNextOffset(), tvn.getKey() );
			}
		}
		bptree.close();
		bptree.setAutoCommit( false );
		bptree = null;
		deleteFile();
		cache.clear();
		memTable = tm;
	}
}
