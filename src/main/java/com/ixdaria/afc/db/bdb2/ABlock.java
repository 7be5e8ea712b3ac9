package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbDataException;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.alrero.backup.BlockWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Block of a journaled blocks file, stored in one or more chains of block units. Each chain
 * starts with a header of HEADER_SIZE bytes; the data of the block follows the headers of its
 * chains in order. A chain unit is the block unit size of the file times the block count of the
 * block type.
 * <p>
 * <u>Chain header format:</u><code><pre>
 * 1 byte        block type (0 free, 1 file header, 2 key node, 3 value node)
 * 1 byte        chain unit length (number of units in the chain)
 * 3 bytes       bytes of data used in the chain
 * 6 bytes       offset of the next chain, -1 for the last one
 * 6 bytes       offset of the first chain
 * 6 bytes       offset of the last chain
 * </pre></code>
 * The sibling offset is not stored; it holds the journal sequence the block was last saved in.
 */
public abstract class ABlock
{
	public static final int HEADER_SIZE = 23;

	/**
	 * Tag that starts the file header, so a journaled blocks file can be recognized.
	 */
	public static final byte[] FILE_HEADER_PREFIX = "BDB2-BlockFile".getBytes();

	/**
	 * Space needed to save a block: the block units and the bytes of data still to write.
	 */
	public static final class RequiredInfo
	{
		public int unitCount;

		public long bytesLeft;

		RequiredInfo(int unitCount, long bytesLeft)
		{
			this.unitCount = unitCount;
			this.bytesLeft = bytesLeft;
		}
	}

	private BlockFile blockFile;

	private byte chainUnitLength;

	private long blockStart;

	private long nextBlockOffset;

	private long firstBlockOffset;

	private long lastBlockOffset;

	private long siblingOffset;

	private int usedSize;

	/**
	 * Offsets of the chains the block is stored in, with their unit lengths in types.
	 */
	private LinkedList offsets = new LinkedList();

	private LinkedList types = new LinkedList();

	private byte[] data;

	protected ABlock(BlockFile blockFile, byte chainUnitLength, long blockStart, long nextBlockOffset, long firstBlockOffset, long lastBlockOffset, long siblingOffset)
	{
		this.blockFile = blockFile;
		this.chainUnitLength = chainUnitLength;
		this.blockStart = blockStart;
		this.nextBlockOffset = nextBlockOffset;
		this.firstBlockOffset = firstBlockOffset;
		this.lastBlockOffset = lastBlockOffset;
		this.siblingOffset = siblingOffset;
	}

	public abstract byte getBlockType();

	/**
	 * Writes the data of the block and returns the number of bytes written.
	 */
	public abstract int serialize(BlockWriter bw) throws BdbException;

	/**
	 * Parses the data read by readChain or readBlock, taken with assembleBuffer.
	 */
	protected abstract void parseData() throws BdbException;

	public int getBlockSize()
	{
		return blockFile.getFileHeader().getBlockSize();
	}

	/**
	 * Number of block units in one chain unit of this block type.
	 */
	public int getBlockCount()
	{
		return 1;
	}

	public final BlockFile getBlockFile()
	{
		return blockFile;
	}

	/**
	 * Writes the data of the block into bw and works out how many block units it takes. The
	 * chains the block already has are reused first, in the way BlockFile.saveBlockData keeps
	 * them, and each chain carries one header.
	 */
	public final RequiredInfo getRequiredInfo(BlockWriter bw) throws BdbException
	{
		int iBytes = serialize(bw);
		int iUnits = 1;
		while (capacityOf(iUnits) < iBytes)
		{
			iUnits++;
		}
		return new RequiredInfo(iUnits, iBytes);
	}

	private long capacityOf(int iUnits)
	{
		long lUnitSize = (long)blockFile.getFileHeader().getBlockSize() * getBlockCount();
		long lCapacity = 0;
		int iLeft = iUnits;
		for (Object o : types)
		{
			byte byLength = ((Byte)o).byteValue();
			boolean bDone = iLeft < 16 && byLength >= iLeft;
			lCapacity += byLength * lUnitSize - HEADER_SIZE;
			iLeft -= byLength;
			if (bDone)
			{
				break;
			}
		}
		while (iLeft > 0)
		{
			int iLength = Math.min(iLeft, 16);
			lCapacity += iLength * lUnitSize - HEADER_SIZE;
			iLeft -= iLength;
		}
		return lCapacity;
	}

	public final long getBlockStart()
	{
		return blockStart;
	}

	public final void setBlockStart(long blockStart)
	{
		this.blockStart = blockStart;
	}

	public final long getNextBlockOffset()
	{
		return nextBlockOffset;
	}

	public final void setNextBlockOffset(long nextBlockOffset)
	{
		this.nextBlockOffset = nextBlockOffset;
	}

	public final long getFirstBlockOffset()
	{
		return firstBlockOffset;
	}

	public final void setFirstBlockOffset(long firstBlockOffset)
	{
		this.firstBlockOffset = firstBlockOffset;
	}

	public final long getLastBlockOffset()
	{
		return lastBlockOffset;
	}

	public final void setLastBlockOffset(long lastBlockOffset)
	{
		this.lastBlockOffset = lastBlockOffset;
	}

	/**
	 * Journal sequence the block was last saved in.
	 */
	public final long getSiblingOffset()
	{
		return siblingOffset;
	}

	public final void setSiblingOffset(long siblingOffset)
	{
		this.siblingOffset = siblingOffset;
	}

	public final void setChainUnitLength(byte chainUnitLength)
	{
		this.chainUnitLength = chainUnitLength;
	}

	/**
	 * Unit length of the chain last written or read; free blocks are listed by it.
	 */
	public final byte getSubType()
	{
		return chainUnitLength;
	}

	public final void setUsedSize(int usedSize)
	{
		this.usedSize = usedSize;
	}

	public final LinkedList getOffsets()
	{
		return offsets;
	}

	public final void setOffsets(LinkedList offsets)
	{
		this.offsets = offsets;
	}

	public final LinkedList getTypes()
	{
		return types;
	}

	public final void setTypes(LinkedList types)
	{
		this.types = types;
	}

	/**
	 * Writes the header of the chain being saved.
	 */
	public final void writeHeader(DataOutput out) throws IOException
	{
		byte[] abHeader = new byte[HEADER_SIZE];
		abHeader[0] = getBlockType();
		abHeader[1] = chainUnitLength;
		writeOffset(abHeader, 2, usedSize, 3);
		writeOffset(abHeader, 5, nextBlockOffset, 6);
		writeOffset(abHeader, 11, firstBlockOffset, 6);
		writeOffset(abHeader, 17, lastBlockOffset, 6);
		out.write(abHeader);
	}

	/**
	 * Reads the block type from the chain header at the current position.
	 */
	public static final byte readBlockType(DataInput in)
	{
		try
		{
			return in.readByte();
		}
		catch (IOException e)
		{
			throw ABlock.<RuntimeException>sneakyThrow(e);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Takes the fields of a chain header; returns the bytes of data used in the chain.
	 */
	private int parseHeader(byte[] abHeader, long lChain, boolean bFirst) throws BdbException
	{
		int iUsed = (int)readOffset(abHeader, 2, 3);
		if (abHeader[1] <= 0 || iUsed < 0)
		{
			throw new BdbDataException("[ABlock.readChain] Invalid chain header at 0x" + Long.toHexString(lChain));
		}
		if (bFirst)
		{
			nextBlockOffset = readOffset(abHeader, 5, 6);
			firstBlockOffset = readOffset(abHeader, 11, 6);
			lastBlockOffset = readOffset(abHeader, 17, 6);
		}
		chainUnitLength = abHeader[1];
		usedSize = iUsed;
		return iUsed;
	}

	/**
	 * Reads all chains of the block starting at lBlockStart from the data files of the block file,
	 * then lets the block parse the data.
	 */
	public final void readChain(long lBlockStart) throws BdbException, IOException
	{
		offsets.clear();
		types.clear();
		BlockWriter bwData = new BlockWriter();
		byte[] abHeader = new byte[HEADER_SIZE];
		long lChain = lBlockStart;
		int iChains = 0;
		while (lChain != -1)
		{
			if (++iChains > 0xFFFF)
			{
				throw new BdbDataException("[ABlock.readChain] Chains of block at 0x" + Long.toHexString(lBlockStart) + " form a loop");
			}
			BufferedRandomAccessFile raf = blockFile.getDataFile(lChain);
			raf.seek(blockFile.getOffsetInDataFile(lChain));
			raf.readFully(abHeader);
			int iUsed = parseHeader(abHeader, lChain, lChain == lBlockStart);
			byte[] abData = new byte[iUsed];
			raf.readFully(abData);
			bwData.writeBytes(abData);
			offsets.add(Long.valueOf(lChain));
			types.add(Byte.valueOf(abHeader[1]));
			// The next offset of a free node links the free list, not another chain of the node.
			lChain = getBlockType() == 0 ? -1 : readOffset(abHeader, 5, 6);
		}
		blockStart = lBlockStart;
		data = bwData.toByteArray();
		parseData();
	}

	/**
	 * Reads the block as written to a journal entry: the chain header, the chain addresses (count,
	 * then offset and unit length of each) and dataLength bytes of data.
	 */
	public final void readBlock(BufferedRandomAccessFile raf, long lBdbOffset, int dataLength) throws BdbException, IOException
	{
		byte[] abHeader = new byte[HEADER_SIZE];
		raf.readFully(abHeader);
		parseHeader(abHeader, lBdbOffset, true);
		int iCount = raf.readInt();
		offsets = new LinkedList();
		types = new LinkedList();
		for (int i = 0; i < iCount; i++)
		{
			offsets.add(Long.valueOf(raf.readLong()));
			types.add(Byte.valueOf(raf.readByte()));
		}
		data = new byte[dataLength];
		raf.readFully(data);
		blockStart = lBdbOffset;
		parseData();
	}

	/**
	 * The data read for the block.
	 */
	protected final byte[] assembleBuffer()
	{
		return data;
	}

	/**
	 * Reads len bytes at pos, most significant first; all bits set reads back as -1.
	 */
	public static final long readOffset(byte[] ab, int pos, int len)
	{
		long lValue = 0;
		boolean bAllSet = true;
		for (int i = 0; i < len; i++)
		{
			lValue = (lValue << 8) | (ab[pos + i] & 0xFF);
			bAllSet &= ab[pos + i] == (byte)0xFF;
		}
		return bAllSet ? -1 : lValue;
	}

	/**
	 * Writes the low len bytes of value at pos, most significant first.
	 */
	public static final void writeOffset(byte[] ab, int pos, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			ab[pos + i] = (byte)value;
			value >>= 8;
		}
	}

	/**
	 * Reads a value of len bytes at pos; a value of 8 bytes keeps its sign.
	 */
	public static final long readLong(byte[] ab, int pos, byte len, boolean bigEndian)
	{
		long lValue = 0;
		for (int i = 0; i < len; i++)
		{
			int iIdx = bigEndian ? pos + i : pos + len - 1 - i;
			lValue = (lValue << 8) | (ab[iIdx] & 0xFF);
		}
		return lValue;
	}

	/**
	 * Writes the low len bytes of value at pos.
	 */
	public static final void writeLong(long value, byte[] ab, int pos, byte len, boolean bigEndian)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			int iIdx = bigEndian ? pos + i : pos + len - 1 - i;
			ab[iIdx] = (byte)value;
			value >>= 8;
		}
	}
}
