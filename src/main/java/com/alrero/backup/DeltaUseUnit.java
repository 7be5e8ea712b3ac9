package com.alrero.backup;

import java.io.DataOutputStream;
import java.io.IOException;

/** Takes length bytes from dataStart of the previous version. */
public final class DeltaUseUnit extends DeltaUnit
{
	private final long dataStart;
	private final long length;

	public DeltaUseUnit(long dataStart, long length)
	{
		this.dataStart = dataStart;
		this.length = length;
	}

	public final int getType()
	{
		return USE;
	}

	public final long getDataStart()
	{
		return dataStart;
	}

	public final long getLength()
	{
		return length;
	}

	public final int size()
	{
		return 1 + 8 + 8;
	}

	public final void write(DataOutputStream out) throws IOException
	{
		out.writeByte(USE);
		out.writeLong(dataStart);
		out.writeLong(length);
	}
}
