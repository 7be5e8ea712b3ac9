package com.ixdaria.afc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNameParserTest
{
	@Test
	public void partNumberIsFormattedAndParsedBack()
	{
		FileNameParser parser = new FileNameParser();
		String name = "C_VOL.spf" + parser.format(2);
		assertEquals("C_VOL.spf.002", name);
		assertEquals("002", FileNameParser.match(name));
		assertEquals("C_VOL.spf", parser.parse(name).getBaseName());
		assertNull(FileNameParser.match("C_VOL.spf"));
	}
}
