/*
 * Presents the serialized header followed by the bytes of each chunk, read from a random-access
 * file in list order, as one InputStream. remaining counts bytes left in the current segment,
 * position tracks progress through the header bytes, readingFromFile turns true once those are
 * used up, and chunkIndex points at the next chunk. read moves to the next chunk only when
 * remaining reaches zero, and it never crosses a segment boundary in one call, so callers see
 * short reads.
 */
package com.alrero.backup;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ChunkedInputStream2 extends FilterInputStream
{
	private BufferedRandomAccessFile file;

	private ArrayList<ChunkEntry> chunks;

	private int chunkIndex = 0;

	private byte[] data;

	private int remaining = 0;

	private boolean readingFromFile = false;

	private int position = 0;

	private int totalLength = 0;

	private ChunkedInputStream2(final String filePath, final String fileOptions) throws IOException
	{
		this(new ChunkedFile(filePath, fileOptions));
	}

	private ChunkedInputStream2(final ChunkedFile chunkedFile) throws FileNotFoundException
	{
		// No wrapped stream is used; bytes come from the data array and the random-access file.
		super(null);
		this.data = chunkedFile.getData();
		this.remaining = this.data.length;
		// Lets an empty header go straight to the chunks.
		this.readingFromFile = this.data.length == 0;
		this.chunks = new ArrayList<ChunkEntry>(chunkedFile.getChunks());
		this.file = new BufferedRandomAccessFile(chunkedFile.getFilePath(), "r");
		this.totalLength = chunkedFile.getTotalSize();
	}

	public static InputStream open(final String filePath, final String relPath) throws IOException
	{
		return new ChunkedInputStream2(filePath, relPath);
	}

	/**
	 * Loops past calls that return 0, which happen when a chunk has length 0, so a single read
	 * only returns a byte or -1.
	 */
	public final synchronized int read()
	{
		final byte[] single = new byte[1];
		int nbRead;
		do
		{
			nbRead = read(single, 0, 1);
		}
		while (nbRead == 0);
		return nbRead == -1 ? -1 : (single[0] & 0xFF);
	}

	public final synchronized int read(final byte[] aBuffer, final int aOff, final int aLen)
	{
		// The current segment is exhausted, so the next chunk is selected and the file positioned
		// at its offset.
		if (this.remaining == 0)
		{
			if (this.chunkIndex >= this.chunks.size())
			{
				// Once set to -1, remaining stays there and every later read returns -1.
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

		if (this.remaining == -1)
		{
			return -1;
		}

		// With a 34-byte header, read(buf, 0, 100) returns 34, and the next call starts the first
		// chunk.
		final int len = Math.min(aLen, this.remaining);
		final int nbRead;
		if (!this.readingFromFile)
		{
			System.arraycopy(this.data, this.position, aBuffer, aOff, len);
			nbRead = len;
			this.position += len;
			if (this.position == this.data.length)
			{
				this.readingFromFile = true;
			}
		}
		else
		{
			nbRead = this.file.readBuffered(aBuffer, aOff, len);
		}
		// Reduced by the count actually read, since readBuffered may deliver less than len.
		this.remaining -= nbRead;
		return nbRead;
	}

	/**
	 * Skips by reading and discarding in 4 KB pieces; returns fewer than n when the stream ends
	 * first.
	 */
	public final long skip(long n)
	{
		long remaining = n;
		final byte[] buffer = new byte[4 * 1024];
		while (remaining > 0)
		{
			final int count = read(buffer, 0, (int) Math.min(remaining, buffer.length));
			if (count == -1)
			{
				break;
			}
			remaining -= count;
		}
		return n - remaining;
	}

	public final int available()
	{
		return 0;
	}

	public final void mark(int readlimit)
	{

	}

	public final void reset()
	{

	}

	/**
	 * mark and reset do nothing, matching this result.
	 */
	public final boolean markSupported()
	{
		return false;
	}

	public final long getLength()
	{
		return getTotalLength();
	}

	/**
	 * Computed once in the constructor from ChunkedFile.getTotalSize.
	 */
	public final long getTotalLength()
	{
		return this.totalLength;
	}

	public final synchronized void close()
	{
		this.file.close();
	}

}
