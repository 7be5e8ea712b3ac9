/*
 * Pairs a delta unit with the file and data positions reached right after it, packed as a 22-byte
 * little-endian record: writeTo lays out type, data start, length, file position and data
 * position, and readFrom walks the same bytes backwards to rebuild a unit of the matching kind.
 */
package com.alrero.backup;

// File position and data position reached after a delta unit, together with the unit
public final class Checkpoint
implements ByteRecord
{
	private long filePos;
	private long dataPos;
	private DeltaUnit unit;

	public Checkpoint()
	{
	}

	public final ByteRecord copy()
	{
		return new Checkpoint();
	}

	public Checkpoint(long filePos, long dataPos, DeltaUnit unit)
	{
		this.filePos = filePos;
		this.dataPos = dataPos;
		this.unit = unit;
	}

	public final void readFrom(byte[] byteArrayOutputStream, int offset)
	{
		int offsetTemp;
		// Starts one past the last byte (1+6+3+6+6) and reads the fields in reverse, so each loop
		// meets the most significant byte first; e.g. dataPos 0x010203 stored at offset+16..21 as
		// 03 02 01 00 00 00 comes back as 0x010203.
		offsetTemp = offset + 5 + 9 + 8;
		dataPos = 0;
		for (int i = 0; i < 6; i ++)
		{
			if (i != 0)
			{
				dataPos = dataPos << 8;
			}
			dataPos = dataPos | (byteArrayOutputStream[--offsetTemp] & 0xFF);
		}

		filePos = 0;
		for (int i = 0; i < 6; i ++)
		{
			if (i != 0)
			{
				filePos = filePos << 8;
			}
			filePos = filePos | (byteArrayOutputStream[--offsetTemp] & 0xFF);
		}

		int iLen = 0;
		for (int i = 0; i < 3; i ++)
		{
			if (i != 0)
			{
				iLen = iLen << 8;
			}
			iLen = iLen | (byteArrayOutputStream[--offsetTemp] & 0xFF);
		}

		long lDataStart = 0;
		for (int i = 0; i < 6; i ++)
		{
			if (i != 0)
			{
				lDataStart = lDataStart << 8;
			}
			lDataStart = lDataStart | (byteArrayOutputStream[--offsetTemp] & 0xFF);
		}

		// Read as a signed byte; a value outside 0 to 3 leaves unit unchanged.
		int iUseType = byteArrayOutputStream[--offsetTemp];

		if (0 == iUseType) // header unit
		{
			unit = new DeltaHeaderUnit();
		}
		else if (3 == iUseType) // end unit
		{
			unit = new DeltaEndUnit();
		}
		else if (2 == iUseType) // use unit
		{
			unit = new DeltaUseUnit(lDataStart, iLen);
		}
		else if (1 == iUseType) // append unit
		{
			// The record holds no appended bytes, so only the start and length come back.
			unit = new DeltaAppendUnit(lDataStart, iLen, null, 0, 0);
		}
	}

	public final void writeTo(byte[] byteArrayOutputStream, int offset)
	{
		int offsetTemp;
		offsetTemp = offset;

		// Values wider than their slot are cut: the positions and data start keep their low 48
		// bits, the length its low 24.
		byteArrayOutputStream[offsetTemp++] = (byte)unit.getType();

		long writeData = unit.getDataStart();
		for (int i = 0; i < 6; i ++)
		{
			byteArrayOutputStream[offsetTemp++] = (byte)writeData;
			writeData = writeData >> 8;
		}

		int intWriteData = (int)unit.getLength();
		for (int i = 0; i < 3; i ++)
		{
			byteArrayOutputStream[offsetTemp++] = (byte)intWriteData;
			intWriteData = intWriteData >> 8;
		}

		writeData = filePos;
		for (int i = 0; i < 6; i ++)
		{
			byteArrayOutputStream[offsetTemp++] = (byte)writeData;
			writeData = writeData >> 8;
		}

		writeData = dataPos;
		for (int i = 0; i < 6; i ++)
		{
			byteArrayOutputStream[offsetTemp++] = (byte)writeData;
			writeData = writeData >> 8;
		}
	}

	public final int size()
	{
		return 5;
	}

	public final long getFilePos()
	{
		return filePos;
	}

	public final long getDataPos()
	{
		return dataPos;
	}

	public final DeltaUnit getUnit()
	{
		return unit;
	}

	public final void setUnit(DeltaUnit unit1)
	{
		unit = unit1;
	}

	/**
	 * Only the two positions are compared; the unit is ignored.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if (obj instanceof Checkpoint)
		{
			Checkpoint data = (Checkpoint)obj;
			if (filePos == data.filePos && dataPos == data.dataPos)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	public final long getKey()
	{
		return new Long(dataPos).longValue();
	}
}
