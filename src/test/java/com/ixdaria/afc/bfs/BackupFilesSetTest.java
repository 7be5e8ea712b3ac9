package com.ixdaria.afc.bfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupFilesSetTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BlockDB open(File dir, boolean create) throws Exception
	{
		return new BlockDB(null, dir, "set", IBptree$SimpleKey.class, BackupFilesSet.class, create, true, "rw", 128, 256, (short) 32, 18, (byte) 8, 4, 1);
	}

	private static BackupFile file(String path)
	{
		return new BackupFile("F", "2009-10-10-12-56-59", path, "0", 0, "", true, "400", 10, 10, "Current", 0, 1024,
			"2009-10-10-12-56-59", "", "", "", "", "", "", "", "", "", "", System.currentTimeMillis(), 0, -1, true, -1, "");
	}

	@Test
	public void filesOfOneNameAreReadBackAsOneSetAfterReopen() throws Exception
	{
		File dir = tmp.newFolder();
		BlockDB table = open(dir, true);
		BackupFilesSet set = new BackupFilesSet();
		set.addValue(file("C:\\a\\report.txt"));
		set.addValue(file("C:\\b\\report.txt"));
		table.insert(new IBptree$SimpleKey("report.txt"), set);
		BackupFilesSet other = new BackupFilesSet();
		other.addValue(file("C:\\a\\notes.txt"));
		table.insert(new IBptree$SimpleKey("notes.txt"), other);
		table.close();

		table = open(dir, false);
		BackupFilesSet read = (BackupFilesSet) table.getFirst(new IBptree$SimpleKey("report.txt"));
		Set paths = new HashSet();
		for (Iterator it = read.getValue().values().iterator(); it.hasNext();)
		{
			paths.add(((BackupFile) it.next()).getFullPath());
		}
		assertEquals(2, paths.size());
		assertTrue(paths.contains("C:\\a\\report.txt"));
		assertTrue(paths.contains("C:\\b\\report.txt"));
		assertEquals(2, table.size());
		assertNull(table.getFirst(new IBptree$SimpleKey("missing.txt")));
		table.close();
	}

	@Test
	public void linkOfWrongColumnCountIsRejected() throws Exception
	{
		try
		{
			Link.parseLink("set,C:\\a\\report.txt");
			fail("a link of two columns was accepted");
		}
		catch (BfsException e)
		{
			// expected
		}
	}
}
