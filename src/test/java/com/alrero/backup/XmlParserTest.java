package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import org.junit.Test;

public class XmlParserTest
{
	@Test
	public void readsFirstChildrenAndChecksTags() throws Exception
	{
		ConfigNode doc = XmlParser.parse(new StringReader("<ROOT><ERROR REASON=\"quota\"/><ERROR REASON=\"x\"/></ROOT>"));
		ConfigNode root = XmlParser.firstChild(doc);
		XmlParser.checkTagName(root, "ROOT");
		ConfigNode error = XmlParser.firstChild(root);
		XmlParser.checkTagName(error, "ERROR");
		assertEquals("quota", error.getProperty("REASON"));
	}

	@Test(expected = RestoreIoException.class)
	public void failsWhenNodeHasNoChild() throws Exception
	{
		ConfigNode root = XmlParser.firstChild(XmlParser.parse(new StringReader("<ROOT/>")));
		XmlParser.firstChild(root);
	}
}
