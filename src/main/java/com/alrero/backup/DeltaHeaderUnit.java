package com.alrero.backup;

import java.io.DataOutputStream;
import java.io.IOException;

/** First unit of every delta file. */
public final class DeltaHeaderUnit extends DeltaUnit
{
	public DeltaHeaderUnit()
	{
	}

	public final int getType()
	{
		return HEADER;
	}

	public final int size()
	{
		return 1;
	}

	public final void write(DataOutputStream out) throws IOException
	{
		out.writeByte(HEADER);
	}
}
