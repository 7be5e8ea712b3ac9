package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BlockWriter;

/**
 * <b>TreeKeyNode.java</b>
 * <p>
 * Node of the B+ tree holding key maps in key order. In a leaf, the next offset links to the next
 * leaf; in an inner node it is the child holding the keys from the last key on.
 * <p>
 * <u>Format:</u><code><pre>
 * 1 byte        leaf flag
 * 6 bytes       next offset
 * 4 bytes       number of key maps
 * each key map: 6 bytes offset, 4 bytes key length, key bytes
 * </pre></code>
 */
final class TreeKeyNode extends Block
{
	/**
	 * Number of blocks in one unit of a key node.
	 */
	private static int nodeCapacity = 1;

	private BackupFileList keyMaps = new BackupFileList( BackupFileList.comparator );

	private boolean leaf;

	private long nextOffset;

	/**
	 * Creates an empty leaf.
	 */
	public TreeKeyNode( BlockFile blockFile )
	{
		this( blockFile, -1, -1, true, -1 );
	}

	public TreeKeyNode( BlockFile blockFile, long offset, long siblingOffset, boolean leaf, long nextOffset )
	{
		super( blockFile, offset, -1, offset, siblingOffset );
		this.leaf = leaf;
		this.nextOffset = nextOffset;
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
		return header == null ? nodeCapacity : Math.max(1, header.getRootIndex());
	}

	@Override
	public final byte getBlockType()
	{
		return 2;
	}

	public final BackupFileList getKeyMaps()
	{
		return keyMaps;
	}

	public final void setKeyMaps( BackupFileList keyMaps )
	{
		this.keyMaps = keyMaps;
	}

	public final boolean isLeaf()
	{
		return leaf;
	}

	public final void setLeaf( boolean leaf )
	{
		this.leaf = leaf;
	}

	public final long getNextOffset()
	{
		return nextOffset;
	}

	public final void setNextOffset( long nextOffset )
	{
		this.nextOffset = nextOffset;
	}

	public final boolean isRoot()
	{
		return getOffset() != -1 && getOffset() == getBlockFile().getHeader().getTreeRootOffset();
	}

	/**
	 * Index from which key maps move to a new right node, 0 while the node is not over full.
	 */
	public final int getSplitIndex()
	{
		int iSize = keyMaps.size();
		if( iSize <= getBlockFile().getHeader().getNodeSize() )
		{
			return 0;
		}
		return iSize >> 1;
	}

	/**
	 * True when a node other than the root holds less than half of the node size.
	 */
	public final boolean isUnderflow()
	{
		return !isRoot() && keyMaps.size() < ( getBlockFile().getHeader().getNodeSize() >> 1 );
	}

	/**
	 * True when the node cannot give a key map to a sibling without underflow.
	 */
	public final boolean isMinimal()
	{
		return keyMaps.size() <= ( getBlockFile().getHeader().getNodeSize() >> 1 );
	}

	@Override
	public final int computeLength( BlockWriter writer )
	{
		byte[] abOffset = new byte[6];
		writer.writeByte( leaf ? 1 : 0 );
		writeOffsetAt( abOffset, 0, nextOffset );
		writer.writeBytes( abOffset );
		writer.writeInt( keyMaps.size() );
		for( int i = 0; i < keyMaps.size(); i++ )
		{
			KeyMap km = (KeyMap) keyMaps.get( i );
			writeOffsetAt( abOffset, 0, km.getOffset() );
			writer.writeBytes( abOffset );
			byte[] abKey = km.getKey().getBytes().toByteArray();
			writer.writeInt( abKey.length );
			writer.writeBytes( abKey );
		}
		return writer.getLength();
	}

	@Override
	protected final void onBlocksLoaded() throws BdbException
	{
		byte[] ab = drainBlockData();
		try
		{
			int iPos = 0;
			leaf = ab[iPos++] == 1;
			nextOffset = readOffsetAt( ab, iPos );
			iPos += 6;
			int iCount = NumberUtil.readInt( ab, iPos, true );
			iPos += 4;
			Class clsKey = getBlockFile().getKeyInstance().getClass();
			keyMaps = new BackupFileList( null, BackupFileList.comparator, iCount );
			for( int i = 0; i < iCount; i++ )
			{
				long lOffset = readOffsetAt( ab, iPos );
				iPos += 6;
				int iLength = NumberUtil.readInt( ab, iPos, true );
				iPos += 4;
				IKey key = (IKey) clsKey.getDeclaredConstructor().newInstance();
				key.parseBytes( ab, iPos, iLength );
				iPos += iLength;
				keyMaps.append( new KeyMap( key, lOffset ) );
			}
		}
		catch( Exception e )
		{
			throw new BdbDataException( "[TreeKeyNode.onBlocksLoaded] Cannot parse key node at 0x" + Long.toHexString( getOffset() ) + ". Error=" + e.getMessage(), e );
		}
	}

	@Override
	public final String toString()
	{
		return "[TreeKeyNode] offset=0x" + Long.toHexString( getOffset() ) + " isLeaf=" + leaf + " next=0x" + Long.toHexString( nextOffset ) + " keyMaps=" + ( keyMaps == null ? "null" : Integer.toString( keyMaps.size() ) );
	}
}
