/*
 * Packs bytes passed to write into a fixed-size buffer and sends each filled buffer to a disk
 * through VddkSession.sendData, walking extents given as parallel offset and length lists. On the
 * first write it stores the names list as disk metadata through VddkSession, once. index,
 * blockOffset and bufferPos persist between calls, so a write may end with a partly filled buffer
 * and the next call continues it. currentSize counts the bytes accepted, and writing stops once it
 * reaches totalSize.
 */
package com.ixdaria.afc.vmware.vddk;

import java.io.BufferedOutputStream;
import java.util.ArrayList;

/**
 * Write disk data block by block through VDDK.
 *
 */
public final class DiskStreamWriter
{
	private VddkSession library = null;
	private long diskHandle = 0L;
	private ArrayList<String> names = null;
	private ArrayList<Long> offsets = null;
	private ArrayList<Long> lengths = null;
	private long totalSize = 0L;
	private long currentSize = 0L;
	private int index = 0;
	private long blockOffset = 0L;
	private boolean metaWritten = false;
	private byte[] buffer = null;
	private int bufferPos = 0;
	private BufferedOutputStream metaStream = null;

	public DiskStreamWriter(VddkSession library, long diskHandle, ArrayList<String> names, ArrayList<Long> offsets, ArrayList<Long> lengths)
	{
		// Invalid arguments leave library null and totalSize 0.
		if (library == null || diskHandle <= 0L || names == null || names.size() == 0 || offsets == null || offsets.size() == 0 || lengths == null || lengths.size() == 0 || offsets.size() != lengths.size()) return;

		try
		{
			// The buffer is sized by findBufferLength for one 256-unit chunk, the same step used
			// when sending; if sizing fails, the constructor returns with library null and
			// totalSize 0.
			buffer = new byte[(int)library.findBufferLength(diskHandle, 256L)];
		}
		catch (VddkException2 e)
		{
			return;
		}

		this.library = library;
		this.diskHandle = diskHandle;
		this.names = names;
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

	public final int write(byte[] data, int offset, int length) throws VddkException2
	{
		return writeInternal(data, offset, length, 0);
	}

	private int writeInternal(byte[] data, int offset, int length, int cumLength) throws VddkException2
	{
		// write meta data once, on the first call
		if (!metaWritten)
		{
			try
			{
				// The flag is set before the metadata call, so a failed attempt is not retried on
				// the next write; the error still reaches the caller.
				metaWritten = true;
				if(metaStream == null)
				{
					VddkSession.writeDiskMetaData(library, diskHandle, names);
				}
			}
			catch (Exception e)
			{
				throw new VddkException2("Fail to write meta data (VDDK)", e);
			}
		}

		if (data == null || offset < 0 || offset >= data.length || length <= 0 || (length - offset) > data.length || index < 0 || index >= offsets.size() || currentSize >= totalSize) return cumLength;

		long diskOffset = library.findDiskExtent(diskHandle, offsets.get(index));
		long diskLength = library.findDiskLength(diskHandle, lengths.get(index)) - blockOffset;
		// Buffer bytes needed to cover what remains of the current extent.
		long bufferLength = library.findBufferLength(diskHandle, diskLength);

		int breakLength = (int)bufferLength;
		// If the new bytes fill or overflow the buffer, a full buffer is sent. If they stay below
		// the extent's remaining need, they are only buffered and counted. Otherwise the buffer is
		// filled up to that need, so the last piece of an extent goes out short.
		if (length + bufferPos >= buffer.length)
			breakLength = buffer.length;
		else if (length + bufferPos < bufferLength)
		{
			System.arraycopy(data, offset, buffer, bufferPos, length);
			bufferPos += length;
			currentSize += length;
			return cumLength + length;
		}

		// fillLength is the part of data that tops the buffer up to breakLength; the rest stays in
		// length for the recursive call.
		int fillLength = breakLength - bufferPos;
		System.arraycopy(data, offset, buffer, bufferPos, fillLength); // slice data and flush to buffer

		bufferPos += fillLength;
		currentSize += fillLength;
		cumLength += fillLength;
		// reduced parameter length properly
		length -= fillLength;

		try
		{
			// Each send covers at most 256 units of the disk, or the shorter remainder of the
			// extent.
			long skipLength = 256L;
			if (diskLength < 256L) skipLength = diskLength;

			if(metaStream != null)
			{
				metaStream.write(buffer, 0, breakLength);
			}
			else
			{
				library.sendData(diskHandle, diskOffset + blockOffset, skipLength, buffer);
			}

			bufferPos = 0;
			diskLength -= skipLength;
			if (diskLength <= 0)
			{
				VddkSession.logMessage(library, "VDDK DiskStreamWriter - Offset: " + offsets.get(index) + " , Length: " + lengths.get(index) + " , Total Size: " + totalSize + " , Current Size: " + currentSize);
				index++;
				blockOffset = 0L;

				// When an extent ends, any buffered bytes beyond that extent's last chunk are
				// moved to the start of the buffer, so they begin the next extent.
				diskLength = library.findBufferLength(diskHandle, skipLength);
				bufferPos = breakLength - (int)diskLength;
				if (bufferPos > 0) System.arraycopy(buffer, (int)diskLength, buffer, 0, bufferPos);
			}
			else blockOffset += skipLength;
		}
		catch (Exception e)
		{
			throw new VddkException2(e.getMessage(), e);
		}

		// will loop the rest of parameter length to write until finished
		if (length > 0) return writeInternal(data, offset + fillLength, length, cumLength);

		return cumLength;
	}
}
