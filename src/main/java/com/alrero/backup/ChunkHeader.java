/*
 * Reads and writes a header made of three length-prefixed UTF-8 strings (file name, relative path
 * and options), preceded by a 4-byte total size. The stream constructor reads the size, then
 * exactly that many bytes, then decodes the three strings in order. toBytes does the reverse: it
 * calls writeHeader once with a null buffer to measure the header, then again to fill it.
 * parseChunks treats the relative-path string as a comma-separated list of offset:length pairs, so
 * that field carries the chunk list.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Header of a chunked file: file name, chunk list and options.
 */
public final class ChunkHeader
{
	// {FileName}{RelativePath}{Options}
	private String filePath = "";

	/**
	 * Parsed by parseChunks as "offset:length,offset:length,..."; ChunkedFile stores its chunk
	 * specification here.
	 */
	private String relativePath = "";

	private String options = "";

	/**
	 * Set from the stream in the reading constructor, and from filePath via FileUtil.getFileName
	 * in the other; filePath itself stays "" when the header is read from a stream.
	 */
	private String fileName = "";

	/**
	 * Reads the header from the given stream.
	 *
	 * @param aInputStream
	 *            Stream positioned at the header size
	 *
	 * @throws java.io.IOException
	 *             Gets thrown when the header cannot be read or decoded
	 */
	public ChunkHeader(final InputStream aInputStream) throws IOException
	{
		final byte[] lBuffer = new byte[4];
		// A short read of the size prefix is treated as a failure rather than retried.
		if (aInputStream.read(lBuffer) != 4) throw new IOException(ChunkedFile.getResource().getMessage("SQL_FAIL_READ_HEADER_SIZE"));
		final int lSize = NumberUtil.readInt(lBuffer, 0, true);
		// A negative size is rejected before any bytes are read.
		if (lSize < 0)
		{
			throw new IOException(ChunkedFile.getResource().getMessage("SQL_FAIL_READ_HEADER_SIZE"));
		}

		// Read through a loop because a single read call may return fewer bytes than requested.
		final byte[] lHeader = readHeaderBytes(aInputStream, lSize);
		if (lHeader == null)
		{
			throw new IOException(ChunkedFile.getResource().getMessage("SQL_FAIL_READ_HEADER"));
		}

		final StringBuffer lBuff = new StringBuffer(1024);
		// Each readString call returns the offset just past the string it decoded, which becomes
		// the start of the next field.
		int lPosition = StringUtil.readString(lHeader, 0, true, "UTF8", lBuff);
		this.fileName = lBuff.toString();
		lPosition = StringUtil.readString(lHeader, lPosition, true, "UTF8", lBuff);
		this.relativePath = lBuff.toString();
		lPosition = StringUtil.readString(lHeader, lPosition, true, "UTF8", lBuff);
		this.options = lBuff.toString();

		// A final offset past the declared size means the declared size and the encoded strings
		// disagree.
		if (lPosition > lSize)
		{
			throw new IOException("Invalid size, Current read offset=" + lPosition + " is bigger than total length=" + lSize);
		}
	}

	/**
	 * Reads exactly aSize bytes in pieces of at most 8192, returning null if the stream ends
	 * first. The initial capacity is capped so a large declared size is not allocated up front;
	 * for example, 20000 bytes arrive as reads of 8192, 8192 and 3616. A size of 0 yields an empty
	 * array.
	 */
	private static byte[] readHeaderBytes(final InputStream aInputStream, final int aSize) throws IOException
	{
		final ByteArrayOutputStream lOut = new ByteArrayOutputStream(Math.min(aSize, 8192));
		final byte[] lChunk = new byte[8192];
		int lLeft = aSize;
		while (lLeft > 0)
		{
			final int lRead = aInputStream.read(lChunk, 0, Math.min(lLeft, lChunk.length));
			if (lRead < 0)
			{
				return null;
			}
			lOut.write(lChunk, 0, lRead);
			lLeft -= lRead;
		}
		return lOut.toByteArray();
	}

	public ChunkHeader(final String filePath, final String relativePath, final String options)
	{
		this.filePath = filePath;
		this.fileName = FileUtil.getFileName(filePath);
		this.relativePath = relativePath;
		this.options = options;
	}

	public final String getFilePath()
	{
		return this.filePath;
	}

	public final String getFileName()
	{
		return this.fileName;
	}

	/**
	 * Counts only the three strings; the 4-byte size prefix is not included.
	 */
	public final int getHeaderSize()
	{
		return writeHeader(null, 0);
	}

	/**
	 * SneakyThrows lets the rethrown IOException escape even though the method declares no checked
	 * exception.
	 */
	@SneakyThrows
	private int writeHeader(final byte[] aBuffer, final int aOffset)
	{
		try
		{
			// Called with a null buffer only to measure, as getHeaderSize and toBytes do; the
			// returned offset is the running end position.
			int lOff = StringUtil.writeString(this.fileName, "UTF8", aBuffer, aOffset, true);
			lOff = StringUtil.writeString(this.relativePath, "UTF8", aBuffer, lOff, true);
			lOff = StringUtil.writeString(this.options, "UTF8", aBuffer, lOff, true);
			return lOff;
		}
		catch (UnsupportedEncodingException e)
		{
			IOException lNewEx = new IOException("[BackupFileLocal.writeHeader] Unexpected UnsupportedEncodingException");
			lNewEx.initCause(e);
			throw lNewEx;
		}
	}

	public final byte[] toBytes()
	{
		final int lSize = writeHeader(null, 0);
		// Four extra bytes hold the size prefix; for 30 bytes of strings the array is 34 bytes,
		// with the strings written from the offset writeInt returns.
		final byte[] lBuffer = new byte[lSize + 4];
		final int lOff = NumberUtil.writeInt(lSize, lBuffer, 0, true);
		writeHeader(lBuffer, lOff);

		return lBuffer;
	}

	public final ArrayList<ChunkEntry> parseChunks() throws IOException
	{
		final ArrayList<ChunkEntry> lChunks = new ArrayList<ChunkEntry>();

		// For example "0:100,0x200:50" gives two entries, (0, 100) and (512, 50).
		final String[] lChunkEntries = StringUtil.split(this.relativePath, ",");
		for (final String lChunkEntry : lChunkEntries)
		{
			final String[] lOffsetAndLength = StringUtil.split(lChunkEntry, ":");
			// Every entry needs exactly one colon; any other shape aborts the whole parse.
			if (lOffsetAndLength.length != 2)
			{
				throw new IOException(ChunkedFile.getResource().getMessage("SQL_CANNOT_LOAD_FILE_CHUNK"));
			}

			lChunks.add(new ChunkEntry(lOffsetAndLength[0], lOffsetAndLength[1]));
		}

		return lChunks;
	}
}
