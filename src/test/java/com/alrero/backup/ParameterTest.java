package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParameterTest
{
	@Test
	public void bytesParseBackToTheSameNameAndValue() throws Exception
	{
		Parameter p = new Parameter("user", "alice");
		byte[] bytes = p.toBytes();
		// 0x50, length, name, length, value, 0x50
		assertEquals(1 + 4 + 4 + 4 + 5 + 1, bytes.length);
		Parameter back = (Parameter) Parameter.parse(bytes, 0);
		assertEquals("user", back.getName());
		assertEquals("alice", new String(back.getBytes2(), "UTF8"));
	}

	@Test
	public void nullValueIsStoredAsTheTextNull()
	{
		assertEquals("null", new String(new Parameter("x", (String) null).getBytes2()));
	}
}
