package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;

/**
 * <b>KeyMap.java</b>
 * <p>
 * Entry of a tree key node: a key and the offset it leads to. In a leaf the offset is the first
 * value node of the key; in an inner node it is the child holding the keys below this key.
 * Entries are ordered by their keys alone.
 */
final class KeyMap implements Comparable
{
	private IKey key;

	private long offset;

	public KeyMap( IKey key, long offset )
	{
		this.key = key;
		this.offset = offset;
	}

	public KeyMap( KeyMap other )
	{
		this( other.key, other.offset );
	}

	public final IKey getKey()
	{
		return key;
	}

	public final void setKey( IKey key )
	{
		this.key = key;
	}

	public final long getOffset()
	{
		return offset;
	}

	public final void setOffset( long offset )
	{
		this.offset = offset;
	}

	public final int compareTo( Object o )
	{
		return key.compareTo( ( (KeyMap) o ).key );
	}

	@Override
	public final String toString()
	{
		return "[KeyMap] key=" + key + " offset=0x" + Long.toHexString( offset );
	}
}
