package com.ixdaria.ani.fsutil;

/**
 * File system figures of a Unix statvfs call, filled in by the native library.
 */
public class FileSysStatUnix
{
	private long blockSize;
	private long fragmentSize;
	private long totalBlocks;
	private long freeBlocks;
	private long availableBlocks;

	public FileSysStatUnix(long blockSize, long fragmentSize, long totalBlocks, long freeBlocks, long availableBlocks)
	{
		this.blockSize = blockSize;
		this.fragmentSize = fragmentSize;
		this.totalBlocks = totalBlocks;
		this.freeBlocks = freeBlocks;
		this.availableBlocks = availableBlocks;
	}

	public final long getBlockSize()
	{
		return blockSize;
	}

	public final long getFragmentSize()
	{
		return fragmentSize;
	}

	public final long getTotalBlocks()
	{
		return totalBlocks;
	}

	public final long getFreeBlocks()
	{
		return freeBlocks;
	}

	public final long getAvailableBlocks()
	{
		return availableBlocks;
	}
}
