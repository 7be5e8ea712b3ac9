package com.alrero.backup;

/**
 * DES keys keep one parity bit in each byte: the low bit is set so that every byte has an odd
 * number of one bits.
 */
public final class DesParity
{
	private DesParity()
	{
	}

	public static void setOddParity(byte[] key)
	{
		for (int i = 0; i < key.length; i++)
		{
			int b = key[i] & 0xfe;
			key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
	}
}
