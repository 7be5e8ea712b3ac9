package com.alrero.backup;

/**
 * A rolling weak checksum over a window of bytes, fed one byte or a block at a time.
 */
public interface RollingChunker
{
	void update(byte value);

	void update(byte[] buffer, int offset, int length);

	long getValue();

	long getWeakChecksum();

	void reset();
}
