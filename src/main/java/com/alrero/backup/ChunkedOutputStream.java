package com.alrero.backup;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Scatters sequential writes into the chunk ranges in list order. Bytes beyond the last chunk are
 * silently dropped.
 */
public final class ChunkedOutputStream extends FilterOutputStream
{
	private BufferedRandomAccessFile file;

	private ArrayList<ChunkEntry> chunks;

	private int chunkIndex = 0;

	private int remaining = 0;

	private ChunkedOutputStream(final String resFilePath, final ChunkedFile chunkedFile) throws FileNotFoundException
	{
		super(null);
		this.file = new BufferedRandomAccessFile(resFilePath, "rw");
		this.chunks = new ArrayList<ChunkEntry>(chunkedFile.getChunks());
	}

	public static OutputStream open(final String resFilePath, final ChunkedFile chunkedFile) throws FileNotFoundException
	{
		return new ChunkedOutputStream(resFilePath, chunkedFile);
	}

	public final synchronized void write(final int aByte)
	{
		write(new byte[] { (byte) aByte }, 0, 1);
	}

	public final synchronized void write(final byte[] aBuffer, final int aOff, final int aLen)
	{
		// If not remaining in current chunk, get next one
		if (this.remaining == 0)
		{
			nextChunk();
		}

		// If still nothing, all chunks have been written
		if (this.remaining == -1)
		{
			return;
		}

		// Do we need more than remaining bytes from
		// the current chunk ?
		if (aLen > this.remaining)
		{
			final int l1 = this.remaining;
			final int l2 = aLen - l1;
			this.file.write(aBuffer, aOff, l1);
			// Continue with the rest of the request in the next chunk
			this.remaining = 0;
			write(aBuffer, aOff + l1, l2);
		}
		else
		{
			// Write current request entirely
			this.file.write(aBuffer, aOff, aLen);
			this.remaining -= aLen;
		}
	}

	private void nextChunk()
	{
		if (this.chunkIndex >= this.chunks.size())
		{
			this.remaining = -1;
		}
		else
		{
			final ChunkEntry chunk = this.chunks.get(this.chunkIndex);
			this.chunkIndex++;
			this.remaining = chunk.getLength();
			final int offset = chunk.getOffset();
			this.file.seek(offset);
		}
	}

	public final synchronized void close()
	{
		this.file.close();
	}

	public final void flush()
	{
		this.file.flush2();
	}
}
