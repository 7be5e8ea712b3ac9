package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbException;
import com.alrero.backup.BlockWriter;

/**
 * A block saved in a journal file under the sequence of the commit it belongs to.
 * <p>
 * <u>Format:</u><code><pre>
 * 8 bytes       sequence
 * 8 bytes       offset of the block in the blocks file
 * 2 bytes       number of blocks journaled under the sequence
 * 1 byte        block type
 * 4 bytes       length of the block data
 * then the chain header of the block, its chain addresses and its data
 * </pre></code>
 */
public final class JournalEntry implements IJournalBlock
{
	/**
	 * Size of the entry header, before the chain header of the block.
	 */
	public static final int ENTRY_HEADER_SIZE = 23;

	private long seq;

	private long bdbOffset;

	private short rowCount;

	private ABlock block;

	public JournalEntry(long seq, long bdbOffset, short rowCount, ABlock block)
	{
		this.seq = seq;
		this.bdbOffset = bdbOffset;
		this.rowCount = rowCount;
		this.block = block;
	}

	public int getType()
	{
		return 1;
	}

	public final long getSeq()
	{
		return seq;
	}

	public final long getBdbOffset()
	{
		return bdbOffset;
	}

	public final short getRowCount()
	{
		return rowCount;
	}

	public final ABlock getBlock()
	{
		return block;
	}

	/**
	 * Writes the data of the block.
	 */
	public final int writeData(BlockWriter bw) throws BdbException
	{
		return block.serialize(bw);
	}

	/**
	 * Writes the entry header for block data of dataLength bytes.
	 */
	public final int writeEntryHeader(BlockWriter bw, int dataLength)
	{
		bw.writeLong(seq);
		bw.writeLong(bdbOffset);
		bw.writeShort(rowCount);
		bw.writeByte(block.getBlockType());
		bw.writeInt(dataLength);
		return bw.getLength();
	}

	/**
	 * The entry header alone; the block is written by JournalFile.saveBlock.
	 */
	public int writeTo(BlockWriter bw)
	{
		return writeEntryHeader(bw, 0);
	}
}
