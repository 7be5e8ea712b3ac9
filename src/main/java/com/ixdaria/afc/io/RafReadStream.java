/*
 * InputStream that forwards reads to a wrapped stream and, on close, closes both that stream and
 * the EncryptedRandomAccessFile given with it.
 */
package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.InputStream;

public final class RafReadStream extends InputStream
{

	private EncryptedRandomAccessFile raf;
	private InputStream magicStream;

	public RafReadStream(EncryptedRandomAccessFile raf, InputStream magicStream)
	{
		this.raf = raf;
		this.magicStream = magicStream;
	}

	@Override
	public final int read() throws IOException
	{
		return magicStream.read();
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException
	{
		return magicStream.read(b, off, len);
	}

	@Override
	public final void close() throws IOException
	{
		magicStream.close();
		raf.close();
	}

	@Override
	public final long skip(long n) throws IOException
	{
		byte[] buffer = new byte[4096];
		int r;
		long sum = 0;
		// Skips by reading through a 4096-byte buffer, and returns less than n only when the
		// stream ends first.
		while (n > 0 && (r = read(buffer, 0, (int) Math.min(n, buffer.length))) != -1)
		{
			sum += r;
			n -= r;
		}
		return sum;
	}

}
