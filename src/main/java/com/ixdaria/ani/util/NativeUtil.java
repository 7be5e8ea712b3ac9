package com.ixdaria.ani.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Conversions between bytes and text: Base64 for binary data kept in text (settings, XML), UTF-8
 * for text kept in bytes, and hex. GetDirectBufferAddress is implemented by the native I/O
 * library, which is not part of this source tree.
 */
public class NativeUtil
{
	// ///////////////////////////////////////////////////
	// Base64

	public static String encode(byte[] data)
	{
		return data == null ? "" : Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes Base64 text; line breaks and other whitespace are ignored.
	 */
	public static byte[] decode(String text)
	{
		return text == null ? new byte[0] : Base64.getMimeDecoder().decode(text);
	}

	public static String encodeBase64(byte[] data)
	{
		return encode(data);
	}

	public static byte[] decodeBase64(String text)
	{
		return decode(text);
	}

	public static String bytesToString(byte[] data)
	{
		return encode(data);
	}

	public static String bytesToString(byte[] data, int off, int len)
	{
		byte[] part = new byte[len];
		System.arraycopy(data, off, part, 0, len);
		return encode(part);
	}

	public static byte[] stringToBytes(String text)
	{
		return decode(text);
	}

	public static byte[] decodeBytes(String text)
	{
		return decode(text);
	}

	/**
	 * Encodes bytes so they can stand on one line (or in an XML attribute).
	 */
	public static String escapeLine(byte[] data)
	{
		return encode(data);
	}

	public static String formatValue(byte[] data)
	{
		return encode(data);
	}

	// ///////////////////////////////////////////////////
	// UTF-8

	public static byte[] toBytes(String text)
	{
		try
		{
			return text == null ? new byte[0] : text.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String toText(byte[] data)
	{
		return data == null ? "" : toText(data, 0, data.length);
	}

	public static String toText(byte[] data, int off, int len)
	{
		try
		{
			return new String(data, off, len, "UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ///////////////////////////////////////////////////
	// hex

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
		}
		return sb.toString();
	}

	// ///////////////////////////////////////////////////
	// native

	public static native long GetDirectBufferAddress(ByteBuffer buffer);
}
