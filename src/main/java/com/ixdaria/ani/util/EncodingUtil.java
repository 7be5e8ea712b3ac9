package com.ixdaria.ani.util;

/**
 * Decodes Base64 text, such as an icon sent inline with an offer.
 */
public class EncodingUtil
{
	public static byte[] decode(String text)
	{
		return NativeUtil.decode(text);
	}
}
