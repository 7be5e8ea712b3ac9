package com.alrero.backup;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One operation of a delta file. Every unit starts with its type byte: 0 header, 1 append
 * (literal bytes follow), 2 use (a range of the previous version), 3 end.
 */
public abstract class DeltaUnit
{
	public static final int HEADER = 0;
	public static final int APPEND = 1;
	public static final int USE = 2;
	public static final int END = 3;

	public abstract int getType();

	/** Position of the unit's data: in the new file for append, in the previous version for use. */
	public long getDataStart()
	{
		return 0L;
	}

	/** Number of data bytes the unit stands for. */
	public long getLength()
	{
		return 0L;
	}

	/** True when the unit carries its bytes in the delta file. */
	public boolean hasData()
	{
		return false;
	}

	/** Number of bytes the unit takes in the delta file. */
	public abstract int size();

	/** Same as size: the bytes between the start of the unit and the end of its payload. */
	public final int getDataSize()
	{
		return size();
	}

	public abstract void write(DataOutputStream out) throws IOException;

	/**
	 * Reads the next unit; with skipData the literal bytes of an append unit are skipped and the
	 * unit is returned without them.
	 */
	public static DeltaUnit read(DataInput in, boolean skipData) throws IOException, DeltaException
	{
		return read(in, skipData ? Long.MAX_VALUE : Long.MIN_VALUE, 0L);
	}

	/**
	 * Reads the next unit, which starts at data position dataPos; the bytes of an append unit are
	 * loaded only when the unit reaches past target.
	 */
	public static DeltaUnit readNext(DataInput in, long dataPos, long target) throws IOException, DeltaException
	{
		return read(in, dataPos, target);
	}

	private static DeltaUnit read(DataInput in, long dataPos, long target) throws IOException, DeltaException
	{
		int type = in.readByte();
		switch (type)
		{
		case HEADER:
			return new DeltaHeaderUnit();
		case END:
			return new DeltaEndUnit();
		case USE:
		{
			long start = in.readLong();
			long length = in.readLong();
			return new DeltaUseUnit(start, length);
		}
		case APPEND:
		{
			long start = in.readLong();
			int length = in.readInt();
			if (dataPos != Long.MIN_VALUE && (dataPos == Long.MAX_VALUE || dataPos + length <= target))
			{
				for (int left = length; left > 0;)
				{
					int n = in.skipBytes(left);
					if (n <= 0)
					{
						throw new EOFException("[DeltaUnit.read] Unexpected end of delta file");
					}
					left -= n;
				}
				return new DeltaAppendUnit(start, length, null, 0, 0);
			}
			byte[] data = new byte[length];
			in.readFully(data);
			return new DeltaAppendUnit(start, length, data, 0, length);
		}
		default:
			throw new DeltaException("[DeltaUnit.read] Unknown delta unit type " + type);
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[type=" + getType() + ", start=" + getDataStart() + ", length=" + getLength() + "]";
	}
}
