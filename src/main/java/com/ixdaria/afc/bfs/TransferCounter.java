/*
 * Public long tallies of bytes and files for a transfer, all starting at zero. Each add method
 * adds its argument to the matching field. bytesDeleted, filesScanned, retries and elapsedMillis
 * have no add method here.
 */
package com.ixdaria.afc.bfs;

public class TransferCounter
{
	public long bytesTotal = 0;

	public long bytesCopied = 0;

	public long bytesSkipped = 0;

	public long bytesDeleted = 0;

	public long filesScanned = 0;

	public long accumulatedBytes = 0;

	public long filesCopied = 0;

	public long filesSkipped = 0;

	public long retries = 0;

	public long elapsedMillis = 0;

	public final void addBytesTotal(long bytesTotal)
	{
		// Plain long addition: a negative argument lowers the total, and going past Long.MAX_VALUE
		// wraps to negative.
		this.bytesTotal += bytesTotal;
	}

	public final void addBytesCopied(long bytesCopied)
	{
		this.bytesCopied += bytesCopied;
	}

	public final void addBytesSkipped(long bytesSkipped)
	{
		this.bytesSkipped += bytesSkipped;
	}

	public final void addAccumulatedBytes(long accumulatedBytes)
	{
		this.accumulatedBytes += accumulatedBytes;
	}

	public final void addFilesCopied(long filesCopied)
	{
		this.filesCopied += filesCopied;
	}

	public final void addFilesSkipped(long filesSkipped)
	{
		this.filesSkipped += filesSkipped;
	}
}
