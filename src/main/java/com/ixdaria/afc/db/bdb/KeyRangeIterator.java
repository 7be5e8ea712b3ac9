package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.alrero.backup.BackupFileList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <b>KeyRangeIterator.java</b>
 * <p>
 * Walks the leaves of a tree from a minimum key and returns, for each key in range, the first
 * value node of the key. A null minimum starts at the first key. The maximum key
 * IBptree.NULL_KEY leaves the range open, a null maximum limits it to the minimum key itself, and
 * a key equal to the maximum is left out when bExcludeSameMaxKey is set.
 */
final class KeyRangeIterator implements Iterator
{
	private BlockFile tree;

	private IKey minKey;

	private IKey maxKey;

	private boolean excludeSameMaxKey;

	/**
	 * Key maps of the current leaf, copied when the leaf is read so changes to the tree during the
	 * walk do not move the position.
	 */
	private ArrayList keyMaps;

	private long nextLeafOffset;

	/**
	 * Last entry taken. A key has one entry in the leaves, its other values are chained behind its
	 * first value node, so a walk resumed past this key returns no key twice.
	 */
	private KeyMap lastKeyMap;

	private int index;

	private KeyMap nextKeyMap;

	KeyRangeIterator( Bptree bptree, IKey minKey, IKey maxKey, boolean bExcludeSameMaxKey )
	{
		this.tree = bptree.tree;
		this.minKey = minKey;
		this.maxKey = maxKey;
		this.excludeSameMaxKey = bExcludeSameMaxKey;
		if( minKey == null && maxKey == null )
		{
			return;
		}
		seek( minKey, false );
		advance();
	}

	/**
	 * Reads from the root the leaf of key and moves to its first entry at key, or past the key when
	 * bAfter is set; a null key starts at the first entry. Returns false at the end of the tree.
	 */
	private boolean seek( IKey key, boolean bAfter )
	{
		TreeKeyNode tkn = tree.getTreeKeyNode( tree.getHeader().getTreeRootOffset() );
		while( !tkn.isLeaf() )
		{
			BackupFileList bfl = tkn.getKeyMaps();
			int i = key == null ? 0 : bfl.binarySearch( new KeyMap( key, 0 ) );
			if( i < 0 )
			{
				i = -i - 1;
			}
			else if( key != null )
			{
				i++;
			}
			long lChild = i >= bfl.size() ? tkn.getNextOffset() : ( (KeyMap) bfl.get( i ) ).getOffset();
			tkn = tree.getTreeKeyNode( lChild );
		}
		loadLeaf( tkn );
		if( key != null )
		{
			int i = tkn.getKeyMaps().binarySearch( new KeyMap( key, 0 ) );
			index = i < 0 ? -i - 1 : bAfter ? i + 1 : i;
		}
		while( index >= keyMaps.size() && nextLeafOffset != -1 )
		{
			loadLeaf( tree.getTreeKeyNode( nextLeafOffset ) );
		}
		return index < keyMaps.size();
	}

	private void loadLeaf( TreeKeyNode tkn )
	{
		keyMaps = new ArrayList( tkn.getKeyMaps() );
		nextLeafOffset = tkn.getNextOffset();
		index = 0;
	}

	/**
	 * Finds the next key map in range, or null at the end of the range.
	 */
	private void advance()
	{
		nextKeyMap = null;
		while( keyMaps != null )
		{
			// Rows removed since the leaf was copied may have merged it away, so the walk goes on
			// from the root past the last key taken.
			if( index >= keyMaps.size() && ( lastKeyMap == null || !seek( lastKeyMap.getKey(), true ) ) )
			{
				keyMaps = null;
				return;
			}
			KeyMap km = lastKeyMap = (KeyMap) keyMaps.get( index++ );
			if( maxKey == null )
			{
				if( km.getKey().compareTo( minKey ) != 0 )
				{
					keyMaps = null;
					return;
				}
			}
			else if( maxKey != IBptree.NULL_KEY )
			{
				int iCmp = km.getKey().compareTo( maxKey );
				if( iCmp > 0 || ( iCmp == 0 && excludeSameMaxKey ) )
				{
					keyMaps = null;
					return;
				}
			}
			nextKeyMap = km;
			return;
		}
	}

	public final boolean hasNext()
	{
		return nextKeyMap != null;
	}

	/**
	 * Returns the first value node of the next key, with its key set.
	 */
	public final Object next()
	{
		if( nextKeyMap == null )
		{
			throw new NoSuchElementException( "[KeyRangeIterator.next] No more keys in range" );
		}
		KeyMap km = nextKeyMap;
		advance();
		return tree.getTreeValueNode( km.getOffset(), km.getKey() );
	}

	@Override
	public final String toString()
	{
		return "[KeyRangeIterator] tree=" + tree.getPath() + " minKey=" + minKey + " maxKey=" + maxKey + " excludeSameMaxKey=" + excludeSameMaxKey;
	}
}
