package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathCodecTest
{
	@Test
	public void separatorsAreEncodedAndDecodedBack() throws Exception
	{
		String encoded = PathCodec.encode("SRV\\SQL:1%");
		assertEquals("SRV%5cSQL%3a1%25", encoded);
		assertEquals("SRV\\SQL:1%", new String(NameCodec.decode(encoded), "UTF-8"));
	}
}
