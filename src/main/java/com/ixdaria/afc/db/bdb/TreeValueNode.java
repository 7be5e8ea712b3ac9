package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.alrero.backup.BlockWriter;

/**
 * <b>TreeValueNode.java</b>
 * <p>
 * Node of the B+ tree holding one value. The values of one key form a doubly linked list of value
 * nodes; the key itself is kept in the leaf key map, not in the node.
 * <p>
 * <u>Format:</u><code><pre>
 * 6 bytes       offset of the previous value of the same key
 * 6 bytes       offset of the next value of the same key
 * value bytes
 * </pre></code>
 */
final class TreeValueNode extends Block
{
	/**
	 * Number of blocks in one unit of a value node.
	 */
	private static int nodeCapacity = 1;

	private long prevOffset;

	private long nextOffset;

	private IKey key;

	private IValue value;

	public TreeValueNode( BlockFile blockFile )
	{
		this( blockFile, -1, -1, null );
	}

	public TreeValueNode( BlockFile blockFile, long prevOffset, long nextOffset, IKey key )
	{
		super( blockFile, -1, -1, -1, -1 );
		this.prevOffset = prevOffset;
		this.nextOffset = nextOffset;
		this.key = key;
	}

	public static final void setNodeCapacity( int iCapacity )
	{
		nodeCapacity = Math.max( 1, iCapacity );
	}

	/**
	 * Taken from the header of the node's own file, so tables with different layouts can be open
	 * at once; the last capacity set serves while the file has no header yet.
	 */
	@Override
	public final int getSlotCount()
	{
		FileHeader header = getBlockFile().getHeader();
		return header == null ? nodeCapacity : Math.max(1, header.getRootCount());
	}

	@Override
	public final byte getBlockType()
	{
		return 3;
	}

	public final IKey getKey()
	{
		return key;
	}

	/**
	 * Sets the key of the node and of its value.
	 */
	public final void setKey( IKey key )
	{
		this.key = key;
		if( value != null )
		{
			value.setKey( key );
		}
	}

	public final IValue getValue()
	{
		return value;
	}

	public final void setValue( IValue value )
	{
		this.value = value;
	}

	public final long getNextOffset()
	{
		return nextOffset;
	}

	public final void setNextOffset( long nextOffset )
	{
		this.nextOffset = nextOffset;
	}

	public final void setPrevOffset( long prevOffset )
	{
		this.prevOffset = prevOffset;
	}

	/**
	 * Offset of the next value of the same key, -1 if this is the last one.
	 */
	public final long getSameKeyNextOffset()
	{
		return nextOffset;
	}

	@Override
	public final int computeLength( BlockWriter writer ) throws BdbException
	{
		byte[] abOffset = new byte[6];
		writeOffsetAt( abOffset, 0, prevOffset );
		writer.writeBytes( abOffset );
		writeOffsetAt( abOffset, 0, nextOffset );
		writer.writeBytes( abOffset );
		value.write( writer );
		return writer.getLength();
	}

	@Override
	protected final void onBlocksLoaded() throws BdbException
	{
		byte[] ab = drainBlockData();
		prevOffset = readOffsetAt( ab, 0 );
		nextOffset = readOffsetAt( ab, 6 );
		try
		{
			value = (IValue) getBlockFile().getValueInstance().getClass().getDeclaredConstructor().newInstance();
		}
		catch( Exception e )
		{
			throw new BdbException( "[TreeValueNode.onBlocksLoaded] Default constructor is probably missing for " + getBlockFile().getValueInstance().getClass().getName(), e );
		}
		value.parseBytes( ab, 12, ab.length - 12 );
		value.setRowID( new RowID( getOffset() ) );
		value.setKey( key );
	}

	@Override
	public final String toString()
	{
		return "[TreeValueNode] offset=0x" + Long.toHexString( getOffset() ) + " prev=0x" + Long.toHexString( prevOffset ) + " next=0x" + Long.toHexString( nextOffset ) + " value=" + value;
	}
}
