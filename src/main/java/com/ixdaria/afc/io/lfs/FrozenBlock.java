package com.ixdaria.afc.io.lfs;

/**
 * A block of the original file copied into the frozen file before it was first overwritten
 * during a freeze.
 */
final class FrozenBlock
{
	/** Offset of the block in the original file. */
	final long originalAddress;

	/** Offset of the copy in the frozen file. */
	final long frozenAddress;

	FrozenBlock(long originalAddress, long frozenAddress)
	{
		this.originalAddress = originalAddress;
		this.frozenAddress = frozenAddress;
	}
}
