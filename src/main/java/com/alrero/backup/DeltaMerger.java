package com.alrero.backup;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Rebuilds a file from its full backup and a chain of delta files: the merged units take their
 * USE ranges from the full file and their APPEND bytes from the deltas.
 */
public final class DeltaMerger extends DeltaFileMerger
{
	private final BufferedRandomAccessFile full;
	private OutputStream output;
	private final byte[] buffer = new byte[65536];

	/**
	 * @param full the full backup the first delta file was made against
	 * @param output where the rebuilt file goes (may be given later to mergeTo)
	 * @param progress event source for progress and cancel
	 * @param files the delta files, oldest first
	 * @param streams open streams of the delta files, or null to open the files
	 */
	public DeltaMerger(BufferedRandomAccessFile full, OutputStream output, DeltaEventSource progress, ArrayList files, ArrayList streams)
	{
		super(progress, files, streams);
		this.full = full;
		this.output = output;
	}

	/** Writes the rebuilt file to out. */
	public final void mergeTo(OutputStream out) throws IOException, DeltaException
	{
		output = out;
		process();
	}

	@Override
	public final void emitUnit(DeltaUnit unit) throws IOException
	{
		if (unit.getType() == DeltaUnit.USE)
		{
			long pos = unit.getDataStart();
			long left = unit.getLength();
			while (left > 0)
			{
				int n = full.readAt(pos, buffer, 0, (int) Math.min(left, buffer.length));
				if (n <= 0)
				{
					throw new IOException("[DeltaMerger.emitUnit] Full backup file ends at " + pos);
				}
				output.write(buffer, 0, n);
				pos += n;
				left -= n;
			}
		}
		else if (unit.getType() == DeltaUnit.APPEND)
		{
			output.write(((DeltaAppendUnit) unit).getData(), 0, (int) unit.getLength());
		}
	}
}
