package com.alrero.backup;

/**
 * Rolling weak checksum over a window of a fixed number of bytes. With a = sum of the bytes and
 * b = sum of (count - i) * byte[i], the value is b in the upper 32 bits and a in the lower 32.
 * Once the window is full each new byte pushes out the oldest one.
 */
public final class FixedChunker implements RollingChunker
{
	private final byte[] window;
	private int count;
	private int next;
	private int a;
	private int b;

	public FixedChunker(int windowSize)
	{
		window = new byte[windowSize];
	}

	public final void update(byte value)
	{
		int in = value & 0xff;
		if (count < window.length)
		{
			count++;
			a += in;
			b += a;
		}
		else
		{
			int out = window[next] & 0xff;
			a += in - out;
			b += a - window.length * out;
		}
		window[next] = value;
		next = (next + 1) % window.length;
	}

	public final void update(byte[] buffer, int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			update(buffer[offset + i]);
		}
	}

	public final long getValue()
	{
		return ((long) b << 32) | (a & 0xffffffffL);
	}

	public final long getWeakChecksum()
	{
		return getValue();
	}

	public final void reset()
	{
		count = 0;
		next = 0;
		a = 0;
		b = 0;
	}
}
