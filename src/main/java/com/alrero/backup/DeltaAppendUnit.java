package com.alrero.backup;

import java.io.DataOutputStream;
import java.io.IOException;

/** Literal bytes of the new version, placed at dataStart of the new file. */
public final class DeltaAppendUnit extends DeltaUnit
{
	private final long dataStart;
	private final int length;
	private final byte[] data;

	/**
	 * The unit holds length bytes; when data is given they are copied from data[offset] on, so the
	 * caller may reuse its buffer.
	 */
	public DeltaAppendUnit(long dataStart, int length, byte[] data, int offset, int dataLength)
	{
		this.dataStart = dataStart;
		this.length = length;
		if (data == null)
		{
			this.data = null;
		}
		else
		{
			this.data = new byte[dataLength];
			System.arraycopy(data, offset, this.data, 0, dataLength);
		}
	}

	public final int getType()
	{
		return APPEND;
	}

	public final long getDataStart()
	{
		return dataStart;
	}

	public final long getLength()
	{
		return length;
	}

	public final boolean hasData()
	{
		return true;
	}

	/** The literal bytes, or null when the unit was read without them. */
	public final byte[] getData()
	{
		return data;
	}

	public final int size()
	{
		return 1 + 8 + 4 + length;
	}

	public final void write(DataOutputStream out) throws IOException
	{
		if (data == null)
		{
			throw new IOException("[DeltaAppendUnit.write] The unit was read without its data");
		}
		out.writeByte(APPEND);
		out.writeLong(dataStart);
		out.writeInt(length);
		out.write(data, 0, length);
	}
}
