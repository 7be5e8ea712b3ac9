package com.ixdaria.afc.cxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixdaria.afc.cpf.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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

	@Test
	public void failedWriteKeepsThePreviousFile() throws Exception
	{
		File file = tmp.newFile("settings.xml");
		Key root = new Key("profile");
		root.updateValue("name", "alice");
		Setting saved = new Setting();
		saved.addRootKey(root);
		saved.write(file);

		// a user without an ID fails validation
		Setting invalid = new Setting();
		invalid.addRootKey(new User());
		try
		{
			invalid.write(file);
			fail("a setting that fails validation was written");
		}
		catch (IOException e)
		{
			// expected
		}

		Setting in = new Setting();
		in.read(file);
		assertEquals("alice", ((Key) in.getKeys().get(0)).getStringValue("name"));
	}
}
