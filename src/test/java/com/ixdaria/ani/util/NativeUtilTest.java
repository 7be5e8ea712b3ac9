package com.ixdaria.ani.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativeUtilTest
{
	@Test
	public void base64AndUtf8RoundTrip()
	{
		byte[] data = { 0, -1, 65, 10 };
		assertArrayEquals(data, NativeUtil.decode(NativeUtil.encode(data)));
		assertEquals("h\u00e9", NativeUtil.toText(NativeUtil.toBytes("h\u00e9")));
		assertEquals("00ff410a", NativeUtil.toHex(data));
	}
}
