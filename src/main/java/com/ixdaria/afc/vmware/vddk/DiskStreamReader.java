/*
 * Streams a set of disk extents into caller arrays. The extents come as parallel offset and length
 * lists, and the data is fetched in chunks from a VddkSession. Whatever part of the last chunk the
 * caller did not take is kept in buffer. The constructor sums the lengths into totalSize. Each
 * read first copies buffered bytes, then fetches the next chunk of the current extent: blockOffset
 * moves forward inside the extent, and index moves to the next extent once it is used up.
 * currentSize counts the bytes handed out, and reading stops when it reaches totalSize or the
 * extents run out.
 */
package com.ixdaria.afc.vmware.vddk;

import java.util.ArrayList;

/**
 * Read disk data block by block through VDDK.
 *
 */
public final class DiskStreamReader
{
	private VddkSession library = null;
	private long diskHandle = 0L;
	private ArrayList<Long> offsets = null;
	private ArrayList<Long> lengths = null;
	private long totalSize = 0L;
	private long currentSize = 0L;
	private int index = 0;
	private long blockOffset = 0L;
	private byte[] buffer = null;
	private int bufferPos = 0;

	public DiskStreamReader(VddkSession library, long diskHandle, ArrayList<Long> offsets, ArrayList<Long> lengths)
	{
		// On any invalid argument the constructor returns early, leaving library null and
		// totalSize 0, so the reader reports a total size of zero.
		if (library == null || diskHandle <= 0L || offsets == null || offsets.size() == 0 || lengths == null || lengths.size() == 0 || offsets.size() != lengths.size()) return;

		this.library = library;
		this.diskHandle = diskHandle;
		this.offsets = offsets;
		this.lengths = lengths;

		for (long length : lengths)
			this.totalSize += length;
	}

	public final long getTotalSize()
	{
		return totalSize;
	}

	public final long getCurrentSize()
	{
		return currentSize;
	}

	public final int read(byte[] data, int offset, int length) throws VddkException2
	{
		return readInternal(data, offset, length, 0);
	}

	private int readInternal(byte[] data, int offset, int length, int cumLength) throws VddkException2
	{
		// cumLength carries the count already copied by earlier recursive calls, and it is what
		// comes back when the arguments fail this check.
		if (data == null || offset < 0 || offset >= data.length || length <= 0 || (length - offset) > data.length) return cumLength;

		int availLength = 0;
		if (buffer != null)
		{
			availLength = buffer.length - bufferPos;
			// A request smaller than what is buffered is served entirely from the buffer and
			// returns at once; otherwise the buffer is drained and dropped before a new chunk is
			// fetched.
			if (length < availLength)
			{
				System.arraycopy(buffer, bufferPos, data, offset, length);
				bufferPos += length;
				currentSize += length;
				return cumLength + length;
			}

			System.arraycopy(buffer, bufferPos, data, offset, availLength);
			cumLength += availLength;
			currentSize += availLength;
			buffer = null;
			bufferPos = 0;
		}

		// skip invalid offset, length or reach the end
		if (index < 0 || index >= offsets.size() || currentSize >= totalSize) return cumLength;

		try
		{
			long diskOffset = library.findDiskExtent(diskHandle, offsets.get(index));
			// What is left of the current extent, after the part already read up to blockOffset.
			long diskLength = library.findDiskLength(diskHandle, lengths.get(index)) - blockOffset;
			// Each fetch takes at most 256 units, and the last piece of an extent takes only what
			// is left; e.g. 600 remaining is fetched as 256, 256, then 88.
			long breakLength = 256L;
			if (diskLength < 256L) breakLength = diskLength;

			buffer = library.getData(diskHandle, diskOffset + blockOffset, breakLength);
			if (buffer == null) throw new VddkException2("Fail to read data (VDDK)");

			diskLength -= breakLength;
			// Once the extent is used up, it is logged and the next extent is started from its
			// beginning; otherwise blockOffset records where to resume in this extent.
			if (diskLength <= 0)
			{
				VddkSession.logMessage(library, "VDDK DiskStreamReader - Offset: " + offsets.get(index) + " , Length: " + lengths.get(index) + " , Total Size: " + totalSize + " , Current Size: " + currentSize);
				index++;
				blockOffset = 0L;
			}
			else blockOffset += breakLength;
		}
		catch (Exception e)
		{
			// Any failure, including the null-buffer case above, reaches the caller as a
			// VddkException2 that carries the original exception.
			throw new VddkException2(e.getMessage(), e);
		}

		// Subtracts what was drained from the old buffer and recurses, so the rest of the request
		// is filled from the chunk just fetched.
		length -= availLength;
		if (length <= 0) return cumLength;
		return readInternal(data, offset + availLength, length, cumLength);
	}
}
