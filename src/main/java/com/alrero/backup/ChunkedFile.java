/*
 * Pairs a ChunkHeader with the chunk list parsed from it, built either from a file path plus chunk
 * specification or by reading a serialized header from a stream. It also holds the message
 * resource that ChunkHeader uses for its error messages.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ChunkedFile
{
	private static final ObcRes resource = ProjectInfo.getResource();

	private ArrayList<ChunkEntry> chunks;

	private ChunkHeader header;

	public ChunkedFile(final String filePath, final String optionsAsSetHeader) throws IOException
	{
		// The second argument goes into the header's relative-path slot, which parseChunks reads,
		// and options stay empty.
		this.header = new ChunkHeader(filePath, optionsAsSetHeader, "");
		this.chunks = new ArrayList<ChunkEntry>(this.header.parseChunks());
	}

	public ChunkedFile(final InputStream input) throws IOException
	{
		this.header = new ChunkHeader(input);
		this.chunks = new ArrayList<ChunkEntry>(this.header.parseChunks());
	}

	public final int getTotalSize()
	{
		// Header strings plus the 4-byte size prefix plus every chunk length; a 30-byte header
		// with chunks of 100 and 50 gives 184.
		int size = this.header.getHeaderSize() + 4;

		for (final ChunkEntry chunk : this.chunks)
		{
			size += chunk.getLength();
		}

		return size;
	}

	public final byte[] getData()
	{
		return this.header.toBytes();
	}

	public final ArrayList<ChunkEntry> getChunks()
	{
		return this.chunks;
	}

	public final String getFilePath()
	{
		return this.header.getFilePath();
	}

	public final String getName()
	{
		return this.header.getFileName();
	}

	static ObcRes getResource()
	{
		return resource;
	}
}
