package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class BackupFileListTest
{
	@Test
	public void addKeepsOrderAndSearchFindsElements()
	{
		BackupFileList<String> list = new BackupFileList<String>(BackupFileList.comparator);
		list.add("m");
		list.add("c");
		list.add("x");
		list.add("a");
		assertEquals(Arrays.asList("a", "c", "m", "x"), list);
		assertEquals(2, list.binarySearch("m"));
		assertEquals(-3, list.binarySearch("d"));
		assertEquals("a", list.first());
		assertTrue(list.subList(1, 3) instanceof BackupFileList);
		assertEquals(Arrays.asList("c", "m"), list.subList(1, 3));
	}

	@Test
	public void staticSearchCapsTheUpperIndex()
	{
		assertEquals(1, BackupFileList.binarySearch(2, Arrays.asList(1, 2, 3), 0, Integer.MAX_VALUE, BackupFileList.comparator));
		assertEquals(-4, BackupFileList.binarySearch(9, Arrays.asList(1, 2, 3), 0, 2, BackupFileList.comparator));
	}
}
