/*
 * Gives one Iterator over table rows and hides where the table keeps them. A range iterator
 * delegates to a memory or disk iterator chosen by the table's current storage. Both delegates
 * read the range fields and write currentKey and currentValue here, and that state is what carries
 * a scan across storage changes. Each hasNext, next and remove locks the table, marks activity,
 * replaces the delegate if the storage has changed since it was made, then forwards the call. A
 * single-row iterator delegates to SingleRowIterator, which is never swapped.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.util.LogUtil;

import java.util.Iterator;

/**
 * <b>RowIterator.java</b>
 * <p>
 * Iterates the rows of a table, switching between the memory and the
 * disk iterator when the table changes its storage.
 */
public final class RowIterator implements DebugSettings, Iterator {	
	
	/**
	 * Current delegate; replaced whenever the table's memory or disk state no longer matches its
	 * type.
	 */
	private Iterator iterator;
	BlockDB table;
	IKey minKey;
	/**
	 * The memory delegate reads NULL_KEY as no upper bound and null as an exact match on the start
	 * key.
	 */
	IKey maxKey;
	/**
	 * When false, rows whose key equals maxKey are included.
	 */
	boolean excludeSameMaxKey;
	/**
	 * Last key returned by a delegate; a new delegate resumes after it, and null means start at
	 * minKey.
	 */
	IKey currentKey;
	IValue currentValue;

	/**
	 * @param bdb
	 *          parent bdb
	 * @param ibptvalOne
	 *          target ibptree value
	 */
	public RowIterator( BlockDB bdb, IValue ibptvalOne )
	{
		// Range fields stay null here; the SingleRowIterator neither reads nor updates them.
		currentKey = null;
		currentValue = null;
		table = bdb;
		iterator = new SingleRowIterator(this, ibptvalOne);
		bdb.setLastActivity();
	}

	/**
	 * @param bdb
	 *          parent bdb
	 * @param ibptkeyMin
	 *          key min
	 * @param ibptkeyMax
	 *          key max
	 * @param bExcludeSameMaxKey
	 *          exclude same key
	 */
	public RowIterator( BlockDB bdb, IKey ibptkeyMin, IKey ibptkeyMax, boolean bExcludeSameMaxKey )
	{
		currentKey = null;
		currentValue = null;
		table = bdb;
		minKey = ibptkeyMin;
		maxKey = ibptkeyMax;
		excludeSameMaxKey = bExcludeSameMaxKey;
		// The delegate is chosen once by current storage; later calls may swap it.
		if( bdb.isInMemory() )
			iterator = new MemoryRowIterator(this);
		else
			iterator = new DiskRowIterator(this);
		bdb.setLastActivity();
	}

	public final boolean hasNext()
	{
		synchronized( table )
		{
			table.setLastActivity();
			// Example: a disk scan returns key 5, then the table moves to memory. The next hasNext
			// builds a MemoryRowIterator that starts at key 5, skips it if it is still present,
			// and continues with the following key.
			if( iterator instanceof DiskRowIterator && table.isInMemory() )
			{
				if( logDebug )
				{
					String strDebug = (new StringBuilder()).append( LogUtil.getLogPrefix() ).append( "[RowIterator.hasNext][" ).append( table.getTablePath() ).append( "] Switching to RowIterator.Memory" ).toString();
					System.out.println( strDebug );
				}
				iterator = new MemoryRowIterator(this);
			}
			else if( iterator instanceof MemoryRowIterator && !table.isInMemory() )
			{
				if( logDebug )
				{
					String strDebug = (new StringBuilder()).append( LogUtil.getLogPrefix() ).append( "[RowIterator.hasNext][" ).append( table.getTablePath() ).append( "] Switching to RowIterator.Disk" ).toString();
					System.out.println( strDebug );
				}
				iterator = new DiskRowIterator(this);
			}
			return iterator.hasNext();
		}
	}

	public final Object next()
	{
		synchronized( table )
		{
			table.setLastActivity();
			if( iterator instanceof DiskRowIterator && table.isInMemory() )
			{
				if( logDebug )
				{
					String strDebug = (new StringBuilder()).append( LogUtil.getLogPrefix() ).append( "[RowIterator.next][" ).append( table.getTablePath() ).append( "] Switching to RowIterator.Memory" ).toString();
					System.out.println( strDebug );
				}
				iterator = new MemoryRowIterator(this);
			}
			else if( iterator instanceof MemoryRowIterator && !table.isInMemory() )
			{
				if( logDebug )
				{
					String strDebug = (new StringBuilder()).append( LogUtil.getLogPrefix() ).append( "[RowIterator.next][" ).append( table.getTablePath() ).append( "] Switching to RowIterator.Disk" ).toString();
					System.out.println( strDebug );
				}
				iterator = new DiskRowIterator(this);
			}
			// next and remove repeat the same check, since storage may change between calls.
			return iterator.next();
		}
	}

	public final void remove()
	{
		synchronized( table )
		{
			table.setLastActivity();
			if( iterator instanceof DiskRowIterator && table.isInMemory() )
			{
				if( logDebug )
				{
					String strDebug = (new StringBuilder()).append( LogUtil.getLogPrefix() ).append( "[RowIterator.remove][" ).append( table.getTablePath() ).append( "] Switching to RowIterator.Memory" ).toString();
					System.out.println( strDebug );
				}
				iterator = new MemoryRowIterator(this);
			}
			else if( iterator instanceof MemoryRowIterator && !table.isInMemory() )
			{
				if( logDebug )
				{
					String strDebug = (new StringBuilder()).append( LogUtil.getLogPrefix() ).append( "[RowIterator.remove][" ).append( table.getTablePath() ).append( "] Switching to RowIterator.Disk" ).toString();
					System.out.println( strDebug );
				}
				iterator = new DiskRowIterator(this);
			}
			iterator.remove();
		}
	}

	@Override
	public final String toString()
	{
		// Prints range, position and delegate, writing null for each unset field.
		StringBuilder stringbuffer = new StringBuilder( "[RowIterator.toString]" );
		stringbuffer.append( " bdb=" ).append( table.getTablePath() );
		stringbuffer.append( " ibptkeyMin=" );
		if( minKey == null )
			stringbuffer.append( "null" );
		else
			stringbuffer.append( minKey.toString() );
		stringbuffer.append( " ibptkeyMax=" );
		if( maxKey == null )
			stringbuffer.append( "null" );
		else
			stringbuffer.append( maxKey.toString() );
		stringbuffer.append( " bExcludeSameMaxKey=" ).append( excludeSameMaxKey );
		stringbuffer.append( " ibptkeyCurrent=" );
		if( currentKey == null )
			stringbuffer.append( "null" );
		else
			stringbuffer.append( currentKey.toString() );
		stringbuffer.append( " ibptvalCurrent=" );
		if( currentValue == null )
			stringbuffer.append( "null" );
		else
			stringbuffer.append( currentValue.toString() );
		stringbuffer.append( " itr=" );
		if( iterator == null )
			stringbuffer.append( "null" );
		else
			stringbuffer.append( iterator.toString() );
		return stringbuffer.toString();
	}
}
