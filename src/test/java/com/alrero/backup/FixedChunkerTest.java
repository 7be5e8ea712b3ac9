package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import org.junit.Test;

public class FixedChunkerTest
{
	@Test
	public void rolledChecksumEqualsChecksumOfSameWindow()
	{
		byte[] data = new byte[200];
		new Random(7).nextBytes(data);
		FixedChunker rolling = new FixedChunker(64);
		rolling.update(data, 0, 64);
		for (int i = 64; i < data.length; i++)
		{
			rolling.update(data[i]);
			FixedChunker fresh = new FixedChunker(64);
			fresh.update(data, i - 63, 64);
			assertEquals(fresh.getValue(), rolling.getWeakChecksum());
		}
	}

	@Test
	public void resetStartsAnEmptyWindow()
	{
		FixedChunker c = new FixedChunker(4);
		c.update(new byte[] { 5, 6, 7 }, 0, 3);
		c.reset();
		c.update(new byte[] { 1, 2 }, 0, 2);
		// a = 1 + 2, b = 2 * 1 + 1 * 2
		assertEquals((4L << 32) | 3L, c.getValue());
	}
}
