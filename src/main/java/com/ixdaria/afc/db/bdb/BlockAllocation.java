package com.ixdaria.afc.db.bdb;

/**
 * Space a block needs when saved: the number of block units and the bytes of data.
 */
final class BlockAllocation
{
	int blockCount;

	long requiredBytes;

	BlockAllocation( int blockCount, long requiredBytes )
	{
		this.blockCount = blockCount;
		this.requiredBytes = requiredBytes;
	}
}
