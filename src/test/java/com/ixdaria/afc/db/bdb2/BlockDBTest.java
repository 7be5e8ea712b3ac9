package com.ixdaria.afc.db.bdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;

import java.io.File;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockDBTest
{
	private static final String CONFIG =
		"<block-db table-name=\"index\" key-class=\"com.ixdaria.afc.db.bdb.IBptree$SimpleKey\""
		+ " value-class=\"com.ixdaria.afc.db.bdb.IBptree$SimpleValue\">"
		+ "<data-file index=\"0\" path=\"${top-dir}/${table-name}.bdb\"/>"
		+ "<journal node-index=\"0\" index=\"0\" path=\"${top-dir}/${table-name}.jnl\"/>"
		+ "<auto-extend path=\"${top-dir}\" size-limit-gb=\"1\"/>"
		+ "<index-comparator index=\"0\" class=\"com.ixdaria.afc.db.bdb2.TreeKeyNode$KeyMap$DefaultComparator\"/>"
		+ "</block-db>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BlockDB open(File dir, BlockDBConfig config) throws Exception
	{
		return new BlockDB(null, config, dir, "index", false, true, "rw", 128, 128, (short) 128, 19, (byte) 9, 4, 1, 0, 0, 16, 1);
	}

	private static IBptree$SimpleKey key(int i)
	{
		return new IBptree$SimpleKey(String.format("k%05d", i));
	}

	@Test
	public void journaledRowsAreReadBackAfterReopen() throws Exception
	{
		File dir = tmp.newFolder();
		String configPath = new File(dir, "index.xml").getPath();
		BlockDB db = open(dir, new BlockDBConfig(configPath, CONFIG.replace("${top-dir}", dir.getAbsolutePath())));
		for (int i = 0; i < 300; i++)
		{
			db.insert(key(i), new IBptree$SimpleValue("v" + i));
		}
		db.commit();
		db.compact();

		db = open(dir, new BlockDBConfig(configPath));
		assertEquals("v123", ((IBptree$SimpleValue) db.find(key(123))).getStringValue());
		assertNull(db.find(new IBptree$SimpleKey("missing")));
		int count = 0;
		for (Iterator it = db.iterate(null, IBptree.MAX_KEY, false); it.hasNext() && it.next() != null;)
		{
			count++;
		}
		assertEquals(300, count);
		db.sync();
	}

	@Test
	public void blocksFreedByDeletesAreReusedAfterReopen() throws Exception
	{
		File dir = tmp.newFolder();
		String configPath = new File(dir, "index.xml").getPath();
		BlockDB db = open(dir, new BlockDBConfig(configPath, CONFIG.replace("${top-dir}", dir.getAbsolutePath())));
		for (int i = 0; i < 200; i++)
		{
			db.insert(key(i), new IBptree$SimpleValue("v" + i));
		}
		for (int i = 0; i < 200; i += 4)
		{
			db.delete2(db.find(key(i)));
		}
		db.compact();

		db = open(dir, new BlockDBConfig(configPath));
		for (int i = 0; i < 200; i += 4)
		{
			db.insert(key(i), new IBptree$SimpleValue("w" + i));
		}
		db.compact();

		db = open(dir, new BlockDBConfig(configPath));
		int count = 0;
		for (Iterator it = db.iterate(null, IBptree.MAX_KEY, false); it.hasNext();)
		{
			IBptree$SimpleValue v = (IBptree$SimpleValue) it.next();
			int i = Integer.parseInt(((IBptree$SimpleKey) v.getKey()).getKey().substring(1));
			assertEquals((i % 4 == 0 ? "w" : "v") + i, v.getStringValue());
			count++;
		}
		assertEquals(200, count);
		db.sync();
	}

	@Test
	public void configWithoutJournalIsRejected() throws Exception
	{
		File dir = tmp.newFolder();
		try
		{
			new BlockDBConfig(new File(dir, "index.xml").getPath(), CONFIG.replaceAll("<journal[^>]*>", ""));
			fail("a configuration without a journal was accepted");
		}
		catch (BdbException e)
		{
			// expected
		}
	}
}
