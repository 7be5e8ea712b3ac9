package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BlockWriter;

import java.text.MessageFormat;

/**
 * <b>FileHeader.java</b>
 * <p>
 * Header block of a blocks file.
 * <p>
 * <u>Format:</u> <blockquote><code><pre>
 * prefix        FILE_HEADER_PREFIX
 * 2 bytes       version
 * 2 bytes       node size
 * 1 byte        block unit bit size
 * 4 bytes       reference count
 * 1 byte        dirty flag
 * 6 bytes       tree root offset
 * 4 bytes       root index (version > 0 only)
 * 4 bytes       root count (version > 0 only)
 * 6 bytes each  heads of the free block lists
 * </pre></code></blockquote>
 */
final class FileHeader extends Block {

	/**
	 * Size of this header block in bytes (version 0).
	 */
	private static final int HEADER_SIZE_SHORT = FILE_HEADER_PREFIX.length // prefix
	+ 2 // Version of internal format
			+ 2 // Size of each tree node
			+ 1 // Size of block units, as bit mask
			+ 4 // Reference count
			+ 1 // Dirty flag
			+ 6 // Offset to tree root
			+ 96; // Offsets of 16 free block lists
	
	/**
	 * Size of this header block in bytes (version above 0).
	 */
	private static final int HEADER_SIZE_LONG = FILE_HEADER_PREFIX.length // prefix
	+ 2 // Version of internal format
			+ 2 // Size of each tree node
			+ 1 // Size of block units, as bit mask
			+ 4 // Reference count
			+ 1 // Dirty flag
			+ 6 // Offset to tree root
			+ 4 // Value of rootIndex
			+ 4 // Value of rootCount
			+ 288; // Offsets of 48 free block lists

	/**
	 * Format version used where no explicit version is given; 0 selects the short header with 16
	 * free lists.
	 */
	private static short defaultVersion = 0;

	/**
	 * Version of file format used.
	 */
	private short version;

	/**
	 * Indicates the size of a tree node.
	 */
	private short nodeSize;

	/**
	 * Block size as a power of two exponent.
	 */
	private byte blockUnitBitSize;

	/**
	 * Fixed at 1 for version 0 files; only stored on disk when the version is above 0.
	 */
	private int rootIndex;
	
	/**
	 * Fixed at 1 for version 0 files; only stored on disk when the version is above 0.
	 */
	private int rootCount;
	
	private int refCount;

	/**
	 * Indicates the file was not closed correctly.
	 */
	private boolean dirty;

	/**
	 * Pointer to the root B+Tree node.
	 */
	private long treeRootOffset;

	/**
	 * Heads of the free block lists, -1 if empty.
	 */
	private long[] freeBlockOffsets;

	/**
	 * Creates a header with root index 4 and root count 1 at offset 0.
	 * The given tree root offset, position and reference count are not used.
	 */
	public FileHeader( BlockFile blockFile, short version, short nodeSize, byte blockUnitBitSize, long treeRootOffset, boolean dirty, long position, int refCount )
	{
		// Tree root starts at -1, position at 0 and reference count at 0, whatever the caller
		// passes.
		this(blockFile, version, nodeSize, blockUnitBitSize, -1L, dirty, 0L, 0, 4, 1);
	}

	/**
	 * Default constructor
	 * 
	 * @param blockFile
	 *          parent blocks file
	 * @param version
	 *          version
	 * @param nodeSize
	 *          node size
	 * @param blockUnitBitSize
	 *          block unit bit size
	 * @param treeRootOffset
	 *          tree root offset
	 * @param dirty
	 *          dirty
	 * @param position
	 *          position
	 * @param refCount
	 *          reference count
	 * @param rootIndex
	 *          root index
	 * @param rootCount
	 *          root count
	 */
	public FileHeader( BlockFile blockFile, short version, short nodeSize, byte blockUnitBitSize, long treeRootOffset, boolean dirty, long position, int refCount, int rootIndex, int rootCount )
	{
		// The header sits at the given position and has no next block, so the next offset is -1.
		super( blockFile, position, -1, position, //
				position );

		this.version = version;
		this.nodeSize = nodeSize;
		this.blockUnitBitSize = blockUnitBitSize;
		int headerSize = HEADER_SIZE_LONG;
		if( this.version == 0 )
		{
			// Version 0 has no stored root index or count, so both are forced to 1 and the
			// arguments are ignored.
			this.rootIndex = 1;
			this.rootCount = 1;
			this.refCount = refCount;
			int shortHeaderSize = HEADER_SIZE_SHORT;
		}
		else
		{
			this.rootIndex = rootIndex;
			this.rootCount = rootCount;
			this.refCount = refCount;
		}
		
		this.dirty = dirty;
		this.treeRootOffset = treeRootOffset;
		if( this.version == 0 )
		{
			// Array length decides how many 6-byte offsets are written and read: 16 gives 96
			// bytes, 48 gives 288.
			freeBlockOffsets = new long[16];
		}
		else
		{
			freeBlockOffsets = new long[48];
		}
		for( int i = 0; i < freeBlockOffsets.length; i++ )
		{
			freeBlockOffsets[i] = -1; // all nodes lists are empty
		} // for
	} // end FileHeader



	@Override
	public final byte getBlockType()
	{
		return 1;
	} // end getBlockType

	/**
	 * Serializes the header in the exact order onBlocksLoaded reads it; any change here must be
	 * mirrored there.
	 */
	@Override
	public final int computeLength( BlockWriter writer ) throws BdbException
	{
		byte[] writeLong = new byte[8];

		writer.writeBytes( FILE_HEADER_PREFIX );

		// write version
		writer.writeShort(version);

		//write node size
		writer.writeShort(nodeSize);

		// write block unit bit size
		writer.writeByte( blockUnitBitSize );

		//write ref count
		writer.writeInt(refCount);

		// write dirty state
		byte shDirty = 0;
		if( dirty )
		{
			shDirty = 1;
		} // if
		writer.writeByte( shDirty );

		// write tree root offset
		writeOffsetAt( writeLong, 0, treeRootOffset );
		// Offsets are stored in 6 bytes, so only the low 48 bits of each offset survive.
		writer.writeBytes( writeLong, 0, 6 );
		// Root index and count are written only for version above 0, matching HEADER_SIZE_LONG;
		// version 0 keeps the short layout.
		if (version > 0)
		{
			// write rootIndex
			writer.writeInt(rootIndex);
			// write rootCount
			writer.writeInt(rootCount);
		}
		// write freeBlockOffsets
		for( int i = 0; i < freeBlockOffsets.length; i++ )
		{
			writeOffsetAt( writeLong, 0, freeBlockOffsets[i] );
			writer.writeBytes( writeLong, 0, 6 );
		}

		return writer.getLength();
	}// end computeLength

	/**
	 * @return node size
	 */
	public final short getNodeSize()
	{
		return nodeSize;
	} // end getNodeSize

	/**
	 * @return block size
	 */
	@Override
	public final int getBlockSize()
	{
		// For example a bit size of 9 gives blocks of 512 bytes.
		return 1 << blockUnitBitSize;
	}

	/**
	 * @return block unit size as a power of two exponent
	 */
	public final byte getBlockUnitBitSize()
	{
		return blockUnitBitSize;
	} // end getBlockUnitBitSize

	public final int getRootIndex()
	{
		return rootIndex;
	} // end getRootIndex


	public final int getRootCount()
	{
		return rootCount;
	} // end getRootCount


	public final long getTreeRootOffset()
	{
		return treeRootOffset;
	} // end getTreeRootOffset


	public final void setTreeRootOffset( long treeRootOffset )
	{
		this.treeRootOffset = treeRootOffset;
	} // setTreeRootOffset


	/**
	 * listId starts at 1. For version above 0, list type 2 maps to slots 16 to 31, type 3 to slots
	 * 32 to 47 and any other type to slots 0 to 15; e.g. listId 1 with type 3 uses slot 32.
	 */
	public final void setFreeBlockOffset( long offset, byte listId, byte listType )
	{
		if (version > 0)
		{
			switch (listType)
			{
				case 2:
					// listId must be 1 to 16 here, or the index leaves the 48-slot array.
					freeBlockOffsets[(listId + 16) - 1] = offset; 
					break;
				case 3:	
					freeBlockOffsets[(listId + 32) - 1] = offset;
					break;
				default:
					freeBlockOffsets[listId - 1] = offset;
					break;
			}
		}
		else
		{
			// Version 0 ignores the list type; listId must be 1 to 16.
			freeBlockOffsets[listId - 1] = offset; // listId started at 1
		}
	} // end setFreeBlockOffset


	/**
	 * Uses the same slot mapping as setFreeBlockOffset, so a list read back is the one stored.
	 */
	public final long getFreeBlockOffset( byte listId, byte listType )
	{
		if (version > 0)
		{
			switch (listType)
			{
				case 2:
					return freeBlockOffsets[(listId + 16) - 1];
				case 3:	
					return freeBlockOffsets[(listId + 32) - 1];
				default:
					return freeBlockOffsets[listId - 1];
			}
		}
		else
		{
			return freeBlockOffsets[listId - 1]; // listId started at 1
		}
	} // end getFreeBlockOffset


	public final boolean isDirty()
	{
		return dirty;
	} // end isDirty

	public final int getRefCount()
	{
		return refCount;
	} 

	/**
	 * Changes only the in-memory count; it reaches disk when the header is next written.
	 */
	public final int incrementRefCount()
	{
		return ++refCount;
	} 

	public final int decrementRefCount()
	{
		return --refCount;
	} 

	/**
	 * Parses the header written by computeLength; the version read here decides whether the root
	 * fields and 16 or 48 free lists follow.
	 */
	@Override
	protected final void onBlocksLoaded() throws BdbException
	{
		int pos;
		int rootIndex2 = 1;
		int rootCount = 1;

		byte shBytes[] = drainBlockData();
		pos = 0;

		for( int i = 0; i < FILE_HEADER_PREFIX.length; i++ )
		{
			// Any byte differing from the prefix rejects the block before any field is parsed.
			if( shBytes[pos] != FILE_HEADER_PREFIX[i] )
			{
				throw new BdbException( "[FileHeader.parseFirst] FILE_HEADER_PREFIX is not incorrect" );
			} // if
			pos += 1;
		} // for

		// read version
		version = NumberUtil.readShort( shBytes, pos, true);
		pos += 2;

		nodeSize = NumberUtil.readShort( shBytes, pos, true);
		pos += 2;

		// Size of block units, as bit mask
		blockUnitBitSize = shBytes[pos++];
		
		refCount = NumberUtil.readInt( shBytes, pos, true);
		pos += 4; 

		// dirty flag
		byte shDirty = shBytes[pos++];
		// Only the value 1 counts as dirty; every other byte reads as clean.
		if( shDirty == 1 )
		{
			dirty = true;
		} // if
		else
		{
			dirty = false;
		} // else

		// load offset to root node
		treeRootOffset = readOffsetAt( shBytes, pos );
		pos += 6;

		// Version 0 leaves root index and count at 1, as the constructor does.
		if (version > 0)
		{
			rootIndex2 = NumberUtil.readInt( shBytes, pos, true);
			pos += 4;
			// version above 0 has 48 free block lists
			freeBlockOffsets = new long[48];
			rootCount = NumberUtil.readInt( shBytes, pos, true);
			
			pos += 4;
		}
		else
		{
			// version 0 has only 16 free block lists
			int shortHeaderSize = HEADER_SIZE_SHORT;
			freeBlockOffsets = null;
			// Shrinks the list array to 16 so the loop below reads only the short header's
			// offsets.
			freeBlockOffsets = new long[16];
		}
		
		this.rootIndex = rootIndex2;
		this.rootCount = rootCount;
		
		// load offsets of removed nodes lists.
		for( int i = 0; i < freeBlockOffsets.length; i++ )
		{
			freeBlockOffsets[i] = readOffsetAt( shBytes, pos );
			pos += 6;
		} // for

	} // end onBlocksLoaded

	@Override
	public final String toString()
	{
		String result = null;

		// Only the first free list head is shown.
		result = MessageFormat.format( "[FileHeader.toString]@{0} lBlockStart=''{1}'' lNextBlockOffset=''0x{2}'' lFirstBlockOffset=''0x{3}'' lLastBlockOffset=''0x{4}''" + "shVersion=''{5}'' shNodeSize=''{6}'' byBlockUnitBitSize=''0x{7}''" + " lTreeRootOffset=''0x{8}'' alHeadListFreeBlocks[0]=''0x{9}''", (Object[]) new String[]
				{ Integer.toHexString( hashCode() ), Long.toHexString( getOffset() ), Long.toHexString( getNextBlockOffset() ), Long.toHexString( getParentOffset() ), Long.toHexString( getSiblingOffset() ), Integer.toHexString( version ), Integer.toString( nodeSize ), Integer.toHexString( blockUnitBitSize ), Long.toHexString( treeRootOffset ),
						Long.toHexString( freeBlockOffsets[0] ) } );

		return result;
	} // end toString
} // end FileHeader
