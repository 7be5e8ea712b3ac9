package com.ixdaria.afc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest
{
	@Test
	public void splitKeepsEmptyPartsSoJoinGivesTheStringBack()
	{
		String[] parts = StringUtil.split("/a//b", "/");
		assertArrayEquals(new String[] { "", "a", "", "b" }, parts);
		assertEquals("/a//b", StringUtil.join(parts, "/"));
	}

	@Test
	public void replaceStopsAfterTheGivenCount()
	{
		assertEquals("x-b-c", StringUtil.replace("a-b-c", "a", "x", 1));
		assertEquals("a+b+c", StringUtil.replace("a-b-c", "-", "+"));
	}

	@Test
	public void removeTrailingDropsEveryRepeatButRemoveSuffixOnlyOne()
	{
		assertEquals("C:\\dir", StringUtil.removeTrailing("C:\\dir\\\\", "\\"));
		assertEquals("name.log", StringUtil.removeSuffix("name.log.log", ".log"));
	}

	@Test
	public void writtenStringReadsBackAndNullBufferOnlyMeasures() throws Exception
	{
		int end = StringUtil.writeString("h\u00e9llo", "UTF8", null, 3, true);
		byte[] buf = new byte[end];
		assertEquals(end, StringUtil.writeString("h\u00e9llo", "UTF8", buf, 3, true));
		StringBuffer sb = new StringBuffer("old");
		assertEquals(end, StringUtil.readString(buf, 3, true, "UTF8", sb));
		assertEquals("h\u00e9llo", sb.toString());
	}

	@Test
	public void controlCharactersAreInvalidXml()
	{
		assertTrue(StringUtil.hasInvalidXmlChars("a\u0001b"));
		assertFalse(StringUtil.hasInvalidXmlChars("a\tb\n"));
	}

	@Test
	public void checksumWindowWrapsAroundTheEndOfTheRing()
	{
		byte[] ring = { 5, 6, 1, 2, 3, 4 };
		byte[] flat = { 3, 4, 5, 6 };
		assertArrayEquals(StringUtil.computeChecksum(flat, 0, 4), StringUtil.computeChecksum(ring, 4, 4));
	}
}
