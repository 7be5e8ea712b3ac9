package com.ixdaria.afc.db.bdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockDBTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BlockDB open(File dir, boolean create) throws BdbException
	{
		// small nodes so a few hundred rows give a tree of several levels
		return new BlockDB(null, dir, "t", IBptree$SimpleKey.class, IBptree$SimpleValue.class, create, true, "rw", 128, 64, (short) 8, 19, (byte) 9, 16, 1);
	}

	private static IBptree$SimpleKey key(int i)
	{
		return new IBptree$SimpleKey(String.format("k%05d", i));
	}

	private static String valueOf(BlockDB db, int i)
	{
		IBptree$SimpleValue v = (IBptree$SimpleValue) db.getFirst(key(i));
		return v == null ? null : v.getStringValue();
	}

	private static List<Integer> shuffled(int n)
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < n; i++)
		{
			order.add(i);
		}
		Collections.shuffle(order, new Random(7));
		return order;
	}

	@Test
	public void rowsWrittenAreReadBackAfterReopen() throws Exception
	{
		File dir = tmp.newFolder();
		BlockDB db = open(dir, true);
		for (int i : shuffled(500))
		{
			db.insert(key(i), new IBptree$SimpleValue("v" + i));
		}
		db.commit();
		db.close();

		db = open(dir, false);
		assertEquals(500, db.size());
		assertEquals("v0", valueOf(db, 0));
		assertEquals("v377", valueOf(db, 377));
		assertNull(valueOf(db, 500));
		assertEquals("v377", ((IBptree$SimpleValue) db.getFirstOrNext(new IBptree$SimpleKey("k00376x"))).getStringValue());
		int count = 0;
		String previous = "";
		for (Iterator it = db.iterator(); it.hasNext(); count++)
		{
			String k = ((IBptree$SimpleKey) ((IBptree.IValue) it.next()).getKey()).getKey();
			assertTrue(k.compareTo(previous) > 0);
			previous = k;
		}
		assertEquals(500, count);
		db.close();
	}

	@Test
	public void insertOfExistingKeyReplacesValueInUniqueTable() throws Exception
	{
		File dir = tmp.newFolder();
		BlockDB db = open(dir, true);
		db.insert(key(1), new IBptree$SimpleValue("old"));
		db.insert(key(1), new IBptree$SimpleValue("new"));
		db.close();

		db = open(dir, false);
		assertEquals(1, db.size());
		assertEquals("new", valueOf(db, 1));
		db.close();
	}

	@Test
	public void deletedRowsAreGoneAfterReopen() throws Exception
	{
		File dir = tmp.newFolder();
		BlockDB db = open(dir, true);
		for (int i : shuffled(300))
		{
			db.insert(key(i), new IBptree$SimpleValue("v" + i));
		}
		for (int i = 0; i < 300; i += 2)
		{
			db.delete(db.getFirst(key(i)));
		}
		db.close();

		db = open(dir, false);
		assertEquals(150, db.size());
		assertNull(valueOf(db, 10));
		assertEquals("v11", valueOf(db, 11));
		db.close();
	}

	@Test
	public void rowsRemovedWhileIteratingLeaveTheRestOfTheWalkWhole() throws Exception
	{
		BlockDB db = open(tmp.newFolder(), true);
		for (int i : shuffled(300))
		{
			db.insert(key(i), new IBptree$SimpleValue("v" + i));
		}
		int seen = 0;
		for (Iterator it = db.iterator(); it.hasNext(); seen++)
		{
			assertEquals("v" + seen, ((IBptree$SimpleValue) it.next()).getStringValue());
			if (seen % 2 == 0)
			{
				it.remove();
			}
		}
		assertEquals(300, seen);
		assertEquals(150, db.size());
		assertNull(valueOf(db, 100));
		assertEquals("v101", valueOf(db, 101));
		db.close();
	}

	@Test
	public void rowsOfSharedKeysRemovedWhileIteratingAreEachSeenOnce() throws Exception
	{
		BlockDB db = new BlockDB(null, tmp.newFolder(), "d", IBptree$SimpleKey.class, IBptree$SimpleValue.class, true, false, "rw", 128, 64, (short) 8, 19, (byte) 9, 16, 1);
		for (int i : shuffled(300))
		{
			db.insert(key(i % 100), new IBptree$SimpleValue("v" + i));
		}
		Set<String> seen = new HashSet<String>();
		for (Iterator it = db.iterator(); it.hasNext();)
		{
			String v = ((IBptree$SimpleValue) it.next()).getStringValue();
			assertTrue(v, seen.add(v));
			// every row of an even key and one row of each odd key
			if (Integer.parseInt(v.substring(1)) % 2 == 0 || Integer.parseInt(v.substring(1)) % 3 == 0)
			{
				it.remove();
			}
		}
		assertEquals(300, seen.size());
		assertEquals(100, db.size());
		db.close();
	}

	@Test
	public void listStopsAtMaximumKeyAndCanExcludeIt() throws Exception
	{
		BlockDB db = open(tmp.newFolder(), true);
		for (int i = 0; i < 50; i++)
		{
			db.insert(key(i), new IBptree$SimpleValue("v" + i));
		}
		int included = 0;
		for (Iterator it = db.list(key(10), key(20), false); it.hasNext(); it.next())
		{
			included++;
		}
		int excluded = 0;
		for (Iterator it = db.list(key(10), key(20), true); it.hasNext(); it.next())
		{
			excluded++;
		}
		assertEquals(11, included);
		assertEquals(10, excluded);
		db.close();
	}

	@Test
	public void memoryTableIsWrittenToDiskOnClose() throws Exception
	{
		File dir = tmp.newFolder();
		BlockDB db = BlockDB.getDefaultBDB(dir, "m", IBptree$SimpleKey.class, IBptree$SimpleValue.class, true, true, 100, 10);
		for (int i = 0; i < 20; i++)
		{
			db.insert(key(i), new IBptree$SimpleValue("v" + i));
		}
		assertTrue(db.isInMemory());
		db.close();

		db = BlockDB.getDefaultBDB(dir, "m", IBptree$SimpleKey.class, IBptree$SimpleValue.class, false, true, 100, 10);
		assertEquals(20, db.size());
		assertEquals("v7", valueOf(db, 7));
		db.close();
	}

	@Test
	public void tableWithoutUniqueKeysKeepsEveryValueOfAKey() throws Exception
	{
		File dir = tmp.newFolder();
		BlockDB db = BlockDB.getDefaultBDB(dir, "d", IBptree$SimpleKey.class, IBptree$SimpleValue.class, true, false, 100, 10);
		for (int i = 0; i < 30; i++)
		{
			db.insert(key(i % 10), new IBptree$SimpleValue("v" + i));
		}
		IBptree$SimpleValue deleted = (IBptree$SimpleValue) db.getFirst(key(3));
		db.delete(deleted);
		db.close();

		db = BlockDB.getDefaultBDB(dir, "d", IBptree$SimpleKey.class, IBptree$SimpleValue.class, false, false, 100, 10);
		assertEquals(29, db.size());
		List<String> values = new ArrayList<String>();
		for (Iterator it = db.list(key(3), null, false); it.hasNext();)
		{
			values.add(((IBptree$SimpleValue) it.next()).getStringValue());
		}
		assertEquals(2, values.size());
		assertTrue(values.toString(), !values.contains(deleted.getStringValue()) && values.get(0).endsWith("3") && values.get(1).endsWith("3"));
		db.close();
	}

	@Test
	public void deleteTableRemovesItsFile() throws Exception
	{
		File dir = tmp.newFolder();
		BlockDB db = open(dir, true);
		db.insert(key(1), new IBptree$SimpleValue("v1"));
		db.deleteTable();
		assertFalse(new File(dir, "t.bdb").exists());
	}

	@Test
	public void openingAFileThatIsNoBlockFileFails() throws Exception
	{
		File dir = tmp.newFolder();
		FileOutputStream out = new FileOutputStream(new File(dir, "t.bdb"));
		out.write(new byte[4096]);
		out.close();
		try
		{
			open(dir, false);
			fail("a file of zero bytes was opened as a block file");
		}
		catch (BdbException e)
		{
			// expected
		}
	}

	@Test(expected = IllegalStateException.class)
	public void insertIntoClosedTableFails() throws Exception
	{
		BlockDB db = open(tmp.newFolder(), true);
		db.close();
		db.insert(key(1), new IBptree$SimpleValue("v1"));
	}
}
