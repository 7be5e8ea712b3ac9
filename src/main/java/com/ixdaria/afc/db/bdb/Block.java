package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.alrero.backup.BlockWriter;

import java.io.IOException;
import java.util.LinkedList;

/**
 * <b>Block.java</b>
 * <p>
 * Node of a blocks file, stored in one or more chains of block units. Each chain starts with a
 * header; the data of the node follows the headers of its chains in order.
 * <p>
 * <u>Chain header format:</u><code><pre>
 * 1 byte        block type (0 free, 1 file header, 2 key node, 3 value node)
 * 1 byte        chain unit length (number of block units in the chain)
 * 4 bytes       bytes of data used in the chain
 * 6 bytes       offset of the next chain, -1 for the last one
 * 6 bytes       offset of the first chain
 * 6 bytes       offset of the last chain
 * </pre></code>
 */
abstract class Block
{
	/**
	 * Tag that starts the file header, so a blocks file can be recognized.
	 */
	public static final byte[] FILE_HEADER_PREFIX = "BDB-BlockFile".getBytes();

	/**
	 * Size of the header of each chain.
	 */
	public static final int HEADER_SIZE = 1 + 1 + 4 + 6 + 6 + 6;

	private BlockFile blockFile;

	private long offset;

	private long nextBlockOffset;

	private long parentOffset;

	private long siblingOffset;

	private byte chainUnitLength;

	private int usedSize;

	private boolean removed;

	private boolean modified;

	/**
	 * Offsets of the chains the node is stored in, with their unit lengths in types.
	 */
	private LinkedList offsets = new LinkedList();

	private LinkedList types = new LinkedList();

	private byte[] blockData;

	/**
	 * @param blockFile
	 *          parent blocks file
	 * @param offset
	 *          offset of the first chain, -1 if not stored yet
	 * @param nextBlockOffset
	 *          offset of the next chain
	 * @param parentOffset
	 *          offset of the first chain
	 * @param siblingOffset
	 *          offset of the last chain
	 */
	protected Block( BlockFile blockFile, long offset, long nextBlockOffset, long parentOffset, long siblingOffset )
	{
		this.blockFile = blockFile;
		this.offset = offset;
		this.nextBlockOffset = nextBlockOffset;
		this.parentOffset = parentOffset;
		this.siblingOffset = siblingOffset;
	}

	public abstract byte getBlockType();

	/**
	 * Writes the data of the node and returns the number of bytes written.
	 */
	public abstract int computeLength( BlockWriter writer ) throws BdbException;

	/**
	 * Parses the data read by readBlocks, taken with drainBlockData.
	 */
	protected abstract void onBlocksLoaded() throws BdbException;

	public final BlockFile getBlockFile()
	{
		return blockFile;
	}

	public int getBlockSize()
	{
		return blockFile.getHeader().getBlockSize();
	}

	/**
	 * Number of blocks that make one unit of this node type.
	 */
	public int getSlotCount()
	{
		return 1;
	}

	/**
	 * Writes the data of the node into writer and works out how many block units it takes. The
	 * chains the node already has are reused first, in the way BlockFile.saveBlock keeps them, and
	 * each chain carries one header.
	 */
	public final BlockAllocation computeAllocation( BlockWriter writer ) throws BdbException
	{
		int iBytes = computeLength( writer );
		int iUnits = 1;
		while( capacityOf( iUnits ) < iBytes )
		{
			iUnits++;
		}
		return new BlockAllocation( iUnits, iBytes );
	}

	/**
	 * Bytes of data that fit when iUnits block units are asked for.
	 */
	private long capacityOf( int iUnits )
	{
		long lUnitSize = (long) getBlockSize() * getSlotCount();
		long lCapacity = 0;
		int iLeft = iUnits;
		for( Object o : types )
		{
			byte byLength = ( (Byte) o ).byteValue();
			boolean bDone = iLeft < 16 && byLength >= iLeft;
			lCapacity += byLength * lUnitSize - HEADER_SIZE;
			iLeft -= byLength;
			if( bDone )
			{
				break;
			}
		}
		while( iLeft > 0 )
		{
			int iLength = Math.min( iLeft, 16 );
			lCapacity += iLength * lUnitSize - HEADER_SIZE;
			iLeft -= iLength;
		}
		return lCapacity;
	}

	public final long getOffset()
	{
		return offset;
	}

	public final void setOffset( long offset )
	{
		this.offset = offset;
	}

	public final long getNextBlockOffset()
	{
		return nextBlockOffset;
	}

	public final void setNextBlockOffset( long nextBlockOffset )
	{
		this.nextBlockOffset = nextBlockOffset;
	}

	public final long getParentOffset()
	{
		return parentOffset;
	}

	public final void setParentOffset( long parentOffset )
	{
		this.parentOffset = parentOffset;
	}

	public final long getSiblingOffset()
	{
		return siblingOffset;
	}

	public final void setSiblingOffset( long siblingOffset )
	{
		this.siblingOffset = siblingOffset;
	}

	public final void setChainUnitLength( byte chainUnitLength )
	{
		this.chainUnitLength = chainUnitLength;
	}

	public final void setUsedSize( int usedSize )
	{
		this.usedSize = usedSize;
	}

	public final void setRemoved( boolean removed )
	{
		this.removed = removed;
	}

	public final boolean isRemoved()
	{
		return removed;
	}

	public final void setModified( boolean modified )
	{
		this.modified = modified;
	}

	public final LinkedList getOffsets()
	{
		return offsets;
	}

	public final LinkedList getTypes()
	{
		return types;
	}

	/**
	 * Writes the chain header at the current position of raf.
	 */
	public final void writeHeader( BufferedRandomAccessFile raf )
	{
		byte[] abHeader = new byte[HEADER_SIZE];
		abHeader[0] = getBlockType();
		abHeader[1] = chainUnitLength;
		abHeader[2] = (byte) ( usedSize >>> 24 );
		abHeader[3] = (byte) ( usedSize >>> 16 );
		abHeader[4] = (byte) ( usedSize >>> 8 );
		abHeader[5] = (byte) usedSize;
		writeOffsetAt( abHeader, 6, nextBlockOffset );
		writeOffsetAt( abHeader, 12, parentOffset );
		writeOffsetAt( abHeader, 18, siblingOffset );
		raf.write( abHeader );
	}

	/**
	 * Reads the block type from the chain header at the current position of raf.
	 */
	public static final byte readBlockType( BufferedRandomAccessFile raf ) throws java.io.EOFException
	{
		return raf.readByte();
	}

	/**
	 * Reads all chains of the node starting at lOffset, then lets the node parse the data.
	 */
	public final void readBlocks( BufferedRandomAccessFile raf, long lOffset ) throws BdbException, java.io.EOFException
	{
		offsets.clear();
		types.clear();
		BlockWriter data = new BlockWriter();
		byte[] abHeader = new byte[HEADER_SIZE];
		long lChain = lOffset;
		int iChains = 0;
		while( lChain != -1 )
		{
			if( ++iChains > 0xFFFF )
			{
				throw new BdbDataException( "[Block.readBlocks] Chains of block at 0x" + Long.toHexString( lOffset ) + " form a loop" );
			}
			raf.seek( lChain );
			raf.readFully( abHeader );
			int iUsed = ( ( abHeader[2] & 0xFF ) << 24 ) | ( ( abHeader[3] & 0xFF ) << 16 ) | ( ( abHeader[4] & 0xFF ) << 8 ) | ( abHeader[5] & 0xFF );
			// The file header being loaded knows its block size only once parsed (0 or less before).
			long lUnitBytes = (long) getBlockSize() * getSlotCount();
			if( iUsed < 0 || abHeader[1] <= 0 || ( lUnitBytes > 0 && iUsed > lUnitBytes * abHeader[1] - HEADER_SIZE ) )
			{
				throw new BdbDataException( "[Block.readBlocks] Invalid chain header at 0x" + Long.toHexString( lChain ) + " in " + blockFile.getPath() );
			}
			byte[] abData = new byte[iUsed];
			raf.readFully( abData );
			data.writeBytes( abData );
			offsets.add( Long.valueOf( lChain ) );
			types.add( Byte.valueOf( abHeader[1] ) );
			chainUnitLength = abHeader[1];
			usedSize = iUsed;
			if( lChain == lOffset )
			{
				nextBlockOffset = readOffsetAt( abHeader, 6 );
				parentOffset = readOffsetAt( abHeader, 12 );
				siblingOffset = readOffsetAt( abHeader, 18 );
			}
			// The next offset of a free node links the free list, not another chain of the node.
			lChain = getBlockType() == 0 ? -1 : readOffsetAt( abHeader, 6 );
		}
		this.offset = lOffset;
		this.blockData = data.toByteArray();
		onBlocksLoaded();
	}

	/**
	 * Returns the data read by readBlocks and releases it from the node.
	 */
	protected final byte[] drainBlockData()
	{
		byte[] ab = blockData;
		blockData = null;
		return ab;
	}

	/**
	 * Writes lValue into 6 bytes at iPos, big endian; -1 is stored as all bits set.
	 */
	public static final void writeOffsetAt( byte[] ab, int iPos, long lValue )
	{
		for( int i = 5; i >= 0; i-- )
		{
			ab[iPos + i] = (byte) lValue;
			lValue >>= 8;
		}
	}

	/**
	 * Reads 6 bytes written by writeOffsetAt; all bits set reads back as -1.
	 */
	public static final long readOffsetAt( byte[] ab, int iPos )
	{
		long lValue = 0;
		for( int i = 0; i < 6; i++ )
		{
			lValue = ( lValue << 8 ) | ( ab[iPos + i] & 0xFF );
		}
		if( lValue == 0xFFFFFFFFFFFFL )
		{
			return -1;
		}
		return lValue;
	}
}
