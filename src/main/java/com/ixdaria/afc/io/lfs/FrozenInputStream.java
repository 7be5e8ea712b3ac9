package com.ixdaria.afc.io.lfs;

/**
 * Read side of a frozen file: its read plans read unchanged regions from the owner and
 * overwritten ones from the owner's frozen file.
 */
final class FrozenInputStream
{
	final FreezableRandomAccessFile owner;

	FrozenInputStream(FreezableRandomAccessFile owner)
	{
		this.owner = owner;
	}
}
