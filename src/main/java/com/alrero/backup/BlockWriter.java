package com.alrero.backup;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Growing byte buffer that records are serialised into. Numbers are big-endian as written by
 * NumberUtil and strings as written by StringUtil.writeString in UTF8, so the bytes parse back
 * with NumberUtil.readXxx and StringUtil.readString.
 */
public final class BlockWriter
{
	private byte[] buffer;
	private int offset;
	private int position;
	private int length;
	private int limit;

	public BlockWriter()
	{
		this(256);
	}

	public BlockWriter(int capacity)
	{
		buffer = new byte[Math.max(capacity, 16)];
		limit = buffer.length;
	}

	/** Writes into bytes from off on; the buffer is replaced by a larger one when len is passed. */
	public BlockWriter(byte[] bytes, int off, int len)
	{
		buffer = bytes;
		offset = off;
		limit = off + len;
	}

	private void ensure(int more)
	{
		int need = offset + position + more;
		if (need > limit)
		{
			byte[] b = new byte[Math.max(need, buffer.length * 2)];
			System.arraycopy(buffer, 0, b, 0, buffer.length);
			buffer = b;
			limit = b.length;
		}
	}

	private void advance(int n)
	{
		position += n;
		if (position > length)
		{
			length = position;
		}
	}

	public final int writeByte(byte value)
	{
		ensure(1);
		NumberUtil.writeByte(value, buffer, offset + position);
		advance(1);
		return length;
	}

	public final int writeByte(int value)
	{
		return writeByte((byte) value);
	}

	public final int writeBoolean(boolean value)
	{
		return writeByte(value ? (byte) 1 : (byte) 0);
	}

	public final int writeShort(short value)
	{
		ensure(2);
		NumberUtil.writeShort(value, buffer, offset + position, true);
		advance(2);
		return length;
	}

	public final int writeInt(int value)
	{
		ensure(4);
		NumberUtil.writeInt(value, buffer, offset + position, true);
		advance(4);
		return length;
	}

	public final int writeLong(long value)
	{
		ensure(8);
		NumberUtil.writeLong(value, buffer, offset + position, true);
		advance(8);
		return length;
	}

	public final int writeBytes(byte[] value)
	{
		return writeBytes(value, 0, value.length);
	}

	public final int writeBytes(byte[] value, int off, int len)
	{
		ensure(len);
		System.arraycopy(value, off, buffer, offset + position, len);
		advance(len);
		return length;
	}

	public final int writeString(String value)
	{
		try
		{
			int size = StringUtil.writeString(value, "UTF8", null, 0, true);
			ensure(size);
			StringUtil.writeString(value, "UTF8", buffer, offset + position, true);
			advance(size);
			return length;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("[BlockWriter.writeString] Encoding 'UTF8' not supported");
		}
	}

	public final int write(byte value)
	{
		return writeByte(value);
	}

	public final int write(boolean value)
	{
		return writeBoolean(value);
	}

	public final int write(short value)
	{
		return writeShort(value);
	}

	public final int write(int value)
	{
		return writeInt(value);
	}

	public final int write(long value)
	{
		return writeLong(value);
	}

	public final int write(String value)
	{
		return writeString(value);
	}

	public final int write(byte[] value)
	{
		return writeBytes(value);
	}

	public final int write(byte[] value, int off, int len)
	{
		return writeBytes(value, off, len);
	}

	/** Number of bytes written. */
	public final int getLength()
	{
		return length;
	}

	public final int size()
	{
		return length;
	}

	public final int length()
	{
		return length;
	}

	public final int getSize()
	{
		return length;
	}

	/** Ends the record and returns its length. */
	public final int finish()
	{
		return length;
	}

	/** Marks len bytes as written, for a writer made over bytes that are already filled. */
	public final void setLength(int len)
	{
		ensure(len - position);
		length = len;
		position = len;
	}

	/** Where the next byte goes, counted from the start of the written data. */
	public final int getPosition()
	{
		return position;
	}

	public final void setPosition(int pos)
	{
		position = pos;
	}

	/** Start of the written data in getBuffer(). */
	public final int getOffset()
	{
		return offset;
	}

	/** The buffer itself; the data is at getOffset() for getLength() bytes. */
	public final byte[] getBuffer()
	{
		return buffer;
	}

	/** A copy of the written bytes. */
	public final byte[] toByteArray()
	{
		byte[] b = new byte[length];
		System.arraycopy(buffer, offset, b, 0, length);
		return b;
	}

	public final void writeTo(DataOutput out) throws IOException
	{
		out.write(buffer, offset, length);
	}

	public final void reset()
	{
		position = 0;
		length = 0;
	}
}
