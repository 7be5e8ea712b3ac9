package com.alrero.backup;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes a name (SQL Server instance or database) so that it can stand as one component of a
 * backup path: '%', the path separators and the characters not allowed in file names are written
 * as "%XX" of their UTF-8 bytes. decode gives back the bytes of the name.
 */
public class PathCodec
{
	private static final String RESERVED = "%\\/:*?\"<>|";

	public static String encode(String name)
	{
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length() + 8);
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (RESERVED.indexOf(c) >= 0 || c < 0x20)
			{
				for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
					sb.append('%').append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The UTF-8 bytes of an encoded name with every "%XX" turned back into its byte.
	 */
	public static byte[] decode(String encoded)
	{
		if (encoded == null)
			return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream(encoded.length());
		byte[] bytes = encoded.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			int hi, lo;
			if (bytes[i] == '%' && i + 2 < bytes.length
					&& (hi = Character.digit(bytes[i + 1], 16)) >= 0 && (lo = Character.digit(bytes[i + 2], 16)) >= 0)
			{
				out.write((hi << 4) | lo);
				i += 2;
			}
			else
			{
				out.write(bytes[i]);
			}
		}
		return out.toByteArray();
	}
}
