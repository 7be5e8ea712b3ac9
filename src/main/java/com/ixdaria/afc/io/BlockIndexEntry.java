/*
 * Fixed-layout record that locates one stored block by offset and length, read from and written to
 * a byte array at a given position through NumberUtil.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.ByteRecord;

public final class BlockIndexEntry implements ByteRecord<BlockIndexEntry>
{

	long offset = 0;
	int length = 0;

	public BlockIndexEntry()
	{
		this(0, 0);
	}

	public final BlockIndexEntry copy()
	{
		return new BlockIndexEntry();
	}

	private BlockIndexEntry(long offset, int length)
	{
	}

	public final void readFrom(byte[] buf, int off)
	{
		// The offset takes the first 8 bytes and the length follows at off+8, so writeTo must keep
		// the same field order.
		offset = NumberUtil.readLong(buf, off, false);
		off += 8;
		length = NumberUtil.readInt(buf, off, false);
	}

	public final void writeTo(byte[] buf, int off)
	{
		off = NumberUtil.writeLong(offset, buf, off, false);
		NumberUtil.writeInt(length, buf, off, false);
	}

	public final void setOffset(long lOffset)
	{
		this.offset = lOffset;
	}

	public final void setLength(int lLength)
	{
		this.length = lLength;
	}

	public final int size()
	{
		return 4;
	}
}
