package com.ixdaria.afc.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class simply passes the content written to it directly to the underlying stream.
 */
public class PassThroughOutputStream extends FilterOutputStream
{

	/**
	 * Writes are forwarded one to one, without FilterOutputStream's byte-by-byte array loop.
	 */
	public PassThroughOutputStream(OutputStream out)
	{
		super(out);
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException
	{
		out.write(buf, off, len);
	}
}
