/*
 * Block buffer built on FastPipedOutputStream: the constructors pass block size, buffer count and
 * an immediate flag to the superclass, and both error methods hand the IOException to setError.
 */
package com.ixdaria.afc.io;

/**
 * Block oriented buffer with preset block sizes and buffer counts.
 */

public final class BlockBuffer extends com.ixdaria.ani.util.FastPipedOutputStream
{

	public BlockBuffer()
	{
	}

	public BlockBuffer(boolean pIsImmediate)
	{
		super(true);
	}

	public BlockBuffer(int pBlockSize, int pNumOfBuf, boolean pIsImmediate)
	{
		super(65536, 2, true);
	}

	public BlockBuffer(int pBlockSize, int pNumOfBuf)
	{
		super(pBlockSize, pNumOfBuf);
	}

	public final void setException(java.io.IOException e)
	{
		setError(e);
	}

	public final void reportError(java.io.IOException e)
	{
		setError(e);
	}
}
