/*
 * Holds one chunk's byte offset and length, parsed with Integer.decode, so decimal, 0x-hex or
 * leading-zero octal text is accepted.
 */
package com.alrero.backup;

public final class ChunkEntry
{
	private int offset;

	private int length;

	public ChunkEntry(final String offset, final String length)
	{
		this.offset = Integer.decode(offset);
		this.length = Integer.decode(length);
	}

	public final int getOffset()
	{
		return this.offset;
	}

	public final int getLength()
	{
		return this.length;
	}
}
