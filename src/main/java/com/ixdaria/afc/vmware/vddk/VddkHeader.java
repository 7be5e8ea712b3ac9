/*
 * Defines the fixed stream header: HEADER_SIZE name bytes followed by a 4-byte little-endian
 * length, with helpers that encode and decode that int.
 */
package com.ixdaria.afc.vmware.vddk;

public final class VddkHeader
{
	// prefix "vddkFile=" plus room for the name
	static final int HEADER_SIZE = "vddkFile=".length() + 10;

	/**
	 * Reads 4 bytes starting at offset, lowest byte first; e.g. bytes 0x10 0x27 0 0 give 10000.
	 * Returns 0 for a null array or one shorter than 4.
	 */
	static int readInt(byte[] buffer, int offset)
	{
		int value = 0;
		if (buffer == null || buffer.length < 4) return value;

		for (int i = 0; i < 4; i++)
		{
			int internalValue = (int)(buffer[i + offset] & 0xff);
			value += (internalValue << (i * 8));
		}
		return value;
	}

	static void writeInt(int value, byte[] buffer, int offset)
	{
		for (int i = 0; i < 4; i++)
		{
			buffer[i + offset] = (byte)(value >> (i * 8));
		}
	}

	public static int getBufferSize()
	{
		return HEADER_SIZE + 4;
	}

	public static byte[] newBuffer()
	{
		return new byte[HEADER_SIZE + 4];
	}

}
