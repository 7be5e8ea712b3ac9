package com.ixdaria.afc.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Static helpers for comparing, splitting, joining, trimming and escaping strings, and for
 * reading and writing length-prefixed strings in byte buffers.
 */
public class StringUtil
{
	private static final String DEFAULT_ENCODING = "UTF8";

	// ///////////////////////////////////////////////////
	// comparison

	/**
	 * Null-safe equality: two nulls are equal, a null never equals a non-null.
	 */
	public static boolean isEqual(String s1, String s2)
	{
		return (s1 == null) ? (s2 == null) : s1.equals(s2);
	}

	public static boolean isEqual(String s1, String s2, boolean bIgnoreCase)
	{
		if (!bIgnoreCase || s1 == null || s2 == null)
		{
			return isEqual(s1, s2);
		}
		return s1.equalsIgnoreCase(s2);
	}

	public static boolean isEqualIgnoreCase(String s1, String s2)
	{
		return isEqual(s1, s2, true);
	}

	public static boolean equalsNullSafe(String s1, String s2)
	{
		return isEqual(s1, s2);
	}

	/**
	 * Returns the index of the first element equal to sValue, or -1.
	 */
	public static int indexOf(String[] array, String sValue, boolean bIgnoreCase)
	{
		if (array == null)
		{
			return -1;
		}
		for (int i = 0; i < array.length; i++)
		{
			if (isEqual(array[i], sValue, bIgnoreCase))
			{
				return i;
			}
		}
		return -1;
	}

	// ///////////////////////////////////////////////////
	// replace / remove

	public static String replace(String s, String sFrom, String sTo)
	{
		return replace(s, sFrom, sTo, Integer.MAX_VALUE, 0);
	}

	/**
	 * Replaces at most iMaxCount occurrences of sFrom, from the start of s.
	 */
	public static String replace(String s, String sFrom, String sTo, int iMaxCount)
	{
		return replace(s, sFrom, sTo, iMaxCount, 0);
	}

	/**
	 * Replaces at most iMaxCount occurrences of sFrom found at or after index iStart.
	 */
	public static String replace(String s, String sFrom, String sTo, int iMaxCount, int iStart)
	{
		if (s == null || sFrom == null || sFrom.length() == 0 || iMaxCount <= 0)
		{
			return s;
		}
		if (sTo == null)
		{
			sTo = "";
		}
		int idx = s.indexOf(sFrom, Math.max(0, iStart));
		if (idx < 0)
		{
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int last = 0;
		int count = 0;
		while (idx >= 0 && count < iMaxCount)
		{
			sb.append(s, last, idx).append(sTo);
			last = idx + sFrom.length();
			count++;
			idx = s.indexOf(sFrom, last);
		}
		sb.append(s, last, s.length());
		return sb.toString();
	}

	public static String replaceAll(String s, String sFrom, String sTo)
	{
		return replace(s, sFrom, sTo);
	}

	/**
	 * Replaces the leading directory sOldPrefix of sPath by sNewPrefix, at most iMaxCount times.
	 * sPath is returned unchanged when it is not sOldPrefix itself or a path under it.
	 */
	public static String replaceDirPrefix(String sPath, String sOldPrefix, String sNewPrefix, int iMaxCount)
	{
		if (sPath == null || sOldPrefix == null || sOldPrefix.length() == 0)
		{
			return sPath;
		}
		String prefix = removeTrailing(removeTrailing(sOldPrefix, "/"), "\\");
		for (int i = 0; i < iMaxCount; i++)
		{
			if (!sPath.startsWith(prefix))
			{
				break;
			}
			String rest = sPath.substring(prefix.length());
			if (rest.length() > 0 && rest.charAt(0) != '/' && rest.charAt(0) != '\\' && prefix.length() > 0
							&& prefix.charAt(prefix.length() - 1) != '/' && prefix.charAt(prefix.length() - 1) != '\\')
			{
				break;
			}
			sPath = (sNewPrefix == null ? "" : sNewPrefix) + rest;
		}
		return sPath;
	}

	/**
	 * Removes every occurrence of sPart.
	 */
	public static String remove(String s, String sPart)
	{
		return replace(s, sPart, "");
	}

	/**
	 * Returns a copy of the array without the iCount elements starting at iIndex.
	 */
	public static String[] remove(String[] array, int iIndex, int iCount)
	{
		if (array == null)
		{
			return null;
		}
		int start = Math.max(0, Math.min(iIndex, array.length));
		int end = Math.max(start, Math.min(array.length, start + iCount));
		String[] result = new String[array.length - (end - start)];
		System.arraycopy(array, 0, result, 0, start);
		System.arraycopy(array, end, result, start, array.length - end);
		return result;
	}

	public static String substringAfter(String s, String sMark)
	{
		if (s == null || sMark == null)
		{
			return s;
		}
		int idx = s.indexOf(sMark);
		return idx < 0 ? "" : s.substring(idx + sMark.length());
	}

	// ///////////////////////////////////////////////////
	// prefix / suffix, once

	public static String removePrefix(String s, String sPrefix)
	{
		if (s == null || sPrefix == null || !s.startsWith(sPrefix))
		{
			return s;
		}
		return s.substring(sPrefix.length());
	}

	public static String removeSuffix(String s, String sSuffix)
	{
		if (s == null || sSuffix == null || !s.endsWith(sSuffix))
		{
			return s;
		}
		return s.substring(0, s.length() - sSuffix.length());
	}

	public static String stripSuffix(String s, String sSuffix)
	{
		return removeSuffix(s, sSuffix);
	}

	public static String trimSuffix(String s, String sSuffix)
	{
		return removeSuffix(s, sSuffix);
	}

	public static String ensureSuffix(String s, String sSuffix)
	{
		if (s == null || sSuffix == null || s.endsWith(sSuffix))
		{
			return s;
		}
		return s + sSuffix;
	}

	/**
	 * Removes one leading c, if there is one.
	 */
	public static String stripLeading(String s, char c)
	{
		return (s != null && s.length() > 0 && s.charAt(0) == c) ? s.substring(1) : s;
	}

	/**
	 * Removes one trailing c, if there is one.
	 */
	public static String stripTrailing(String s, char c)
	{
		return (s != null && s.length() > 0 && s.charAt(s.length() - 1) == c) ? s.substring(0, s.length() - 1) : s;
	}

	// ///////////////////////////////////////////////////
	// prefix / suffix, repeated

	/**
	 * Removes sPart from the start of s as many times as it stands there.
	 */
	public static String removeLeading(String s, String sPart)
	{
		if (s == null || sPart == null || sPart.length() == 0)
		{
			return s;
		}
		while (s.startsWith(sPart))
		{
			s = s.substring(sPart.length());
		}
		return s;
	}

	/**
	 * Removes sPart from the end of s as many times as it stands there.
	 */
	public static String removeTrailing(String s, String sPart)
	{
		if (s == null || sPart == null || sPart.length() == 0)
		{
			return s;
		}
		while (s.endsWith(sPart))
		{
			s = s.substring(0, s.length() - sPart.length());
		}
		return s;
	}

	public static String trimLeading(String s, String sPart)
	{
		return removeLeading(s, sPart);
	}

	public static String trimTrailing(String s, String sPart)
	{
		return removeTrailing(s, sPart);
	}

	public static String trim(String s, String sPart)
	{
		return removeTrailing(removeLeading(s, sPart), sPart);
	}

	public static String strip(String s, String sPart)
	{
		return trim(s, sPart);
	}

	// ///////////////////////////////////////////////////
	// split / join

	/**
	 * Splits s at every sDelim; empty parts are kept, so join(split(s, d), d) gives s back. A null
	 * string gives an empty array.
	 */
	public static String[] split(String s, String sDelim)
	{
		if (s == null)
		{
			return new String[0];
		}
		if (sDelim == null || sDelim.length() == 0)
		{
			return new String[] { s };
		}
		ArrayList<String> parts = new ArrayList<String>();
		int last = 0;
		int idx;
		while ((idx = s.indexOf(sDelim, last)) >= 0)
		{
			parts.add(s.substring(last, idx));
			last = idx + sDelim.length();
		}
		parts.add(s.substring(last));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Splits s at any of the characters in sDelims; empty parts are dropped.
	 */
	public static String[] tokenize(String s, String sDelims)
	{
		if (s == null)
		{
			return new String[0];
		}
		StringTokenizer st = new StringTokenizer(s, sDelims);
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = st.nextToken();
		}
		return result;
	}

	public static String join(Object[] array, String sDelim)
	{
		return join(array, sDelim, 0);
	}

	public static String join(String[] array, String sDelim)
	{
		return join(array, sDelim, 0);
	}

	/**
	 * Joins the elements from index iStart on.
	 */
	public static String join(Object[] array, String sDelim, int iStart)
	{
		if (array == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(0, iStart); i < array.length; i++)
		{
			if (i > iStart)
			{
				sb.append(sDelim);
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}

	// ///////////////////////////////////////////////////
	// display

	/**
	 * Shortens a path to its first iHead and last iTail parts, with "..." between them.
	 */
	public static String abbreviate(String s, int iHead, int iTail)
	{
		if (s == null)
		{
			return null;
		}
		String sep = s.indexOf('\\') >= 0 && s.indexOf('/') < 0 ? "\\" : "/";
		String[] parts = split(s, sep);
		if (parts.length <= iHead + iTail + 1)
		{
			return s;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iHead; i++)
		{
			sb.append(parts[i]).append(sep);
		}
		sb.append("...");
		for (int i = parts.length - iTail; i < parts.length; i++)
		{
			sb.append(sep).append(parts[i]);
		}
		return sb.toString();
	}

	public static String shorten(String s, int iHead, int iTail)
	{
		return abbreviate(s, iHead, iTail);
	}

	/**
	 * Returns s with control characters shown as \\uXXXX, or "null".
	 */
	public static String toDisplayString(String s)
	{
		if (s == null)
		{
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 0x20 || c == 0x7F || (c >= 0xD800 && c <= 0xDFFF) || c >= 0xFFFE)
			{
				sb.append(String.format("\\u%04X", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String safeString(String s)
	{
		return toDisplayString(s);
	}

	public static String escape(String s)
	{
		return toDisplayString(s);
	}

	// ///////////////////////////////////////////////////
	// XML / HTML

	/**
	 * True when s holds a character that XML 1.0 does not allow.
	 */
	public static boolean hasInvalidXmlChars(String s)
	{
		if (s == null)
		{
			return false;
		}
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
			{
				i++;
				continue;
			}
			if (!(c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean containsInvalidChars(String s)
	{
		return hasInvalidXmlChars(s);
	}

	public static String escapeXml(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escapeXML(String s)
	{
		return escapeXml(s);
	}

	public static String escapeHtml(String s)
	{
		return replace(escapeXml(s), "&apos;", "&#39;");
	}

	// ///////////////////////////////////////////////////
	// codec

	// The product's own string codec is not rebuilt here: encode, decode and encodeKey pass the
	// text through unchanged.
	public static String encode(String s)
	{
		return s;
	}

	public static String decode(String s)
	{
		return s;
	}

	public static String encodeKey(String s)
	{
		return s;
	}

	// ///////////////////////////////////////////////////
	// digests

	/**
	 * SHA-256 of the UTF-8 bytes of s, as upper-case hex.
	 */
	public static String hash(String s)
	{
		try
		{
			byte[] d = hash(s.getBytes(DEFAULT_ENCODING));
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (byte b : d)
			{
				sb.append(String.format("%02X", b & 0xFF));
			}
			return sb.toString();
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * SHA-256 of the bytes.
	 */
	public static byte[] hash(byte[] data)
	{
		return messageDigest("SHA-256", data, 0, data.length);
	}

	public static byte[] digest(byte[] data)
	{
		return hash(data);
	}

	/**
	 * 16-byte MD5 checksum of iLen bytes from iOff. The buffer is read as a ring: bytes past its
	 * end continue from index 0.
	 */
	public static byte[] computeChecksum(byte[] data, int iOff, int iLen)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			int iFirst = Math.min(iLen, data.length - iOff);
			md.update(data, iOff, iFirst);
			if (iFirst < iLen)
			{
				md.update(data, 0, iLen - iFirst);
			}
			return md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] messageDigest(String sAlgorithm, byte[] data, int iOff, int iLen)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(sAlgorithm);
			md.update(data, iOff, iLen);
			return md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ///////////////////////////////////////////////////
	// binary

	/**
	 * Writes s as a 4-byte byte count followed by the encoded bytes, and returns the offset just
	 * past them. A null buffer only measures. A null string is written as an empty one.
	 */
	public static int writeString(String s, String sEncoding, byte[] buffer, int iOffset, boolean bBigEndian)
					throws UnsupportedEncodingException
	{
		byte[] bytes = (s == null ? "" : s).getBytes(sEncoding);
		if (buffer != null)
		{
			NumberUtil.writeInt(bytes.length, buffer, iOffset, bBigEndian);
			System.arraycopy(bytes, 0, buffer, iOffset + 4, bytes.length);
		}
		return iOffset + 4 + bytes.length;
	}

	public static int writeString(String s, byte[] buffer, int iOffset) throws UnsupportedEncodingException
	{
		return writeString(s, DEFAULT_ENCODING, buffer, iOffset, true);
	}

	/**
	 * Reads a string written by writeString into sb (which is cleared first) and returns the
	 * offset just past it.
	 */
	public static int readString(byte[] buffer, int iOffset, boolean bBigEndian, String sEncoding, StringBuffer sb)
					throws UnsupportedEncodingException
	{
		int len = NumberUtil.readInt(buffer, iOffset, bBigEndian);
		sb.setLength(0);
		sb.append(new String(buffer, iOffset + 4, len, sEncoding));
		return iOffset + 4 + len;
	}

	public static int readString(byte[] buffer, int iOffset, StringBuffer sb) throws UnsupportedEncodingException
	{
		return readString(buffer, iOffset, true, DEFAULT_ENCODING, sb);
	}
}
