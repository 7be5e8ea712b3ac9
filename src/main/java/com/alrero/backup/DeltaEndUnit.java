package com.alrero.backup;

import java.io.DataOutputStream;
import java.io.IOException;

/** Last unit of every delta file. */
public final class DeltaEndUnit extends DeltaUnit
{
	public DeltaEndUnit()
	{
	}

	public final int getType()
	{
		return END;
	}

	public final int size()
	{
		return 1;
	}

	public final void write(DataOutputStream out) throws IOException
	{
		out.writeByte(END);
	}
}
