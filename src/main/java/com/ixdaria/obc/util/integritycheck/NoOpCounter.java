package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.bfs.cloud.FileSizeCounter;

/**
 * Counts the files and bytes that an integrity check finds, in the current job and in the other jobs;
 * its reporting methods do nothing.
 */
public final class NoOpCounter extends FileSizeCounter
{
	public NoOpCounter()
	{
	}

	public static void reportBytes(long size)
	{
	}

	@Override
	public void addAdjustment(long delta)
	{
	}

	private long currentFiles, currentBytes, currentOriginalBytes, files, bytes, originalBytes;

	public void addCurrentFiles(long n)
	{
		currentFiles += n;
	}

	public void addCurrentBytes(long n)
	{
		currentBytes += n;
	}

	public void addCurrentOriginalBytes(long n)
	{
		currentOriginalBytes += n;
	}

	public void addFiles(long n)
	{
		files += n;
	}

	public void addBytes(long n)
	{
		bytes += n;
	}

	public void addOriginalBytes(long n)
	{
		originalBytes += n;
	}
}
