package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.bfs.cloud.FileSizeCounter;

/**
 * Counter whose reporting methods do nothing.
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
}
