package com.ixdaria.afc.cxp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SettingTest
{
	@Test
	public void keysValuesAndSubKeysSurviveWriteAndRead() throws Exception
	{
		Key root = new Key("profile");
		root.updateValue("name", "alice");
		root.updateValue("size", 42L);
		root.addValue(new MultiStringValues(root, "paths", new ArrayList(Arrays.asList("/a", "/b"))));
		Key child = new Key("set");
		child.updateValue("flag", true);
		root.addSubKey(child);

		Setting out = new Setting();
		out.addRootKey(root);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.write(bytes);

		Setting in = new Setting();
		in.read(new ByteArrayInputStream(bytes.toByteArray()));
		Key read = (Key) in.getKeys().get(0);
		assertEquals("alice", read.getStringValue("name"));
		assertEquals(42L, ((LongValue) read.getValue("size")).getLong());
		assertEquals(Arrays.asList("/a", "/b"), ((MultiStringValues) read.getValue("paths")).getList());
		assertEquals(true, ((BooleanValue) read.getSubKey("set").getValue("flag")).getBoolean());
	}
}
