package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeyPathTest
{
	@Test
	public void pushAndPopWorkAsAStack()
	{
		KeyPath path = new PathTree();
		path.push("root");
		path.push("child");
		assertEquals("child", path.peek());
		assertEquals("child", path.pop());
		assertEquals("root", path.pop());
		assertNull(path.pop());
	}

	@Test
	public void addAndPollWorkAsAQueue()
	{
		KeyPath path = new KeyPath();
		path.add("first");
		path.add("second");
		assertEquals("first", path.poll());
		assertEquals(1, path.size());
	}
}
