/*
 * Reads a source stream through EncryptedRafEncryptInputStream, which compresses and encrypts it
 * block by block, while a CheckedInputStream computes a CRC32 over the bytes produced. readBlock
 * feeds both the checksum and the running byte count. percentDone and compressedBytes instead use
 * the encrypting stream's position, which advances by the source bytes consumed, so progress
 * follows the input rather than the output.
 */
package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class ChecksumRafReader implements CheckedReader
{

	private long totalLength = 0;
	private long bytesRead = 0;
	private EncryptedRafEncryptInputStream inputStream;
	private CheckedInputStream checkedStream;
	private CRC32 crc = null;

	public ChecksumRafReader(InputStream in, CryptoConfig settings, long totalLength)
			throws IOException, InterruptedException
	{
		this.inputStream = new EncryptedRafEncryptInputStream(in, settings);
		this.crc = new CRC32();
		this.checkedStream = new CheckedInputStream(inputStream, crc);
		this.totalLength = totalLength;
	}

	public final int readBlock(byte[] b, int off, int len) throws IOException
	{
		int bytesReadThisTime = checkedStream.read(b, off, len);
		if (bytesReadThisTime != -1)
		{
			bytesRead += bytesReadThisTime;
		}
		return bytesReadThisTime;
	}

	public final int readAll(byte[] b) throws IOException
	{
		return readBlock(b, 0, b.length);
	}

	public final long checksum()
	{
		return checkedStream.getChecksum().getValue();
	}

	public final void close() throws IOException
	{
		checkedStream.close();
	}

	public final int percentDone()
	{
		// An empty source counts as complete, which also avoids dividing by zero.
		if (totalLength == 0)
			return 100;
		else
			return (int) ((long) 100 * inputStream.getPosition() / totalLength);
	}

	public final long bytesRead()
	{
		return bytesRead;
	}

	public final long compressedBytes()
	{
		return inputStream.getPosition();
	}
}
