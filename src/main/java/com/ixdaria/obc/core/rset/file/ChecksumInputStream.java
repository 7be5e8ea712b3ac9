/*
 * Counts the bytes passed through a wrapped stream and, once enableCrc is called, also sends reads
 * through a CRC32 CheckedInputStream. The checksum then covers only the bytes read after that
 * call.
 */
package com.ixdaria.obc.core.rset.file;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class ChecksumInputStream extends FilterInputStream
{
	private long bytesRead;

	private CheckedInputStream checked;

	public ChecksumInputStream(InputStream input)
	{
		super(input);
		bytesRead = 0;
		checked = null;
	}

	public final int read(byte[] b, int off, int len) throws IOException
	{
		// Single-byte and whole-array reads both end up here, so every byte is counted and
		// checksummed the same way.
		int r = checked == null ? super.read(b, off, len) : checked.read(b, off, len);
		if (r != -1)
			bytesRead += r;
		return r;
	}

	public final int read(byte[] b) throws IOException
	{
		return this.read(b, 0, b.length);
	}

	public final int read() throws IOException
	{
		byte[] data = new byte[1];
		int r = read(data, 0, 1);
		if (r == -1)
			return -1;
		return ((int)data[0] & 0xff);
	}

	public final long getBytesRead()
	{
		return bytesRead;
	}

	public final void enableCrc()
	{
		checked = new CheckedInputStream(in, new CRC32());
	}

	public final long getCrcValue()
	{
		// enableCrc must have been called first; until then checked is null.
		return checked.getChecksum().getValue();
	}
}
