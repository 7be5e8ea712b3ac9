package com.alrero.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deltaOfChangedFileMergesBackToIt() throws Exception
	{
		final int block = 4096;
		byte[] old = new byte[block * 8];
		new Random(3).nextBytes(old);
		// new version: 100 bytes of block 3 changed in place and 1000 bytes appended
		ByteArrayOutputStream nv = new ByteArrayOutputStream();
		nv.write(old, 0, old.length);
		byte[] tail = new byte[1000];
		new Random(5).nextBytes(tail);
		nv.write(tail);
		byte[] newer = nv.toByteArray();
		new Random(7).nextBytes(tail);
		System.arraycopy(tail, 0, newer, block * 3 + 10, 100);

		// block checksums of the old version
		ByteArrayOutputStream sums = new ByteArrayOutputStream();
		DigestingInputStream digest = new DigestingInputStream(new ByteArrayInputStream(old), new DataOutputStream(sums), block);
		byte[] buf = new byte[10000];
		while (digest.read(buf) != -1)
		{
		}
		final RecordFileReader checksums = new RecordFileReader();
		checksums.readAll(new ByteArrayInputStream(sums.toByteArray()));

		File deltaFile = tmp.newFile("delta");
		final DataOutputStream delta = new DataOutputStream(new FileOutputStream(deltaFile));
		final int[] useUnits = new int[1];
		DeltaBuilder builder = new DeltaBuilder(new DeltaSettings(block, new DataOutputStream(new ByteArrayOutputStream())), "file",
				newer.length, new DeltaEventSource(), null, block, Long.MAX_VALUE)
		{
			public RecordFileReader openChecksumList()
			{
				return checksums;
			}

			public void writeOperation(DeltaUnit unit) throws DeltaException
			{
				try
				{
					if (unit.getType() == DeltaUnit.USE)
					{
						useUnits[0]++;
					}
					unit.write(delta);
				}
				catch (java.io.IOException e)
				{
					throw new DeltaException(e.getMessage());
				}
			}
		};
		builder.generate(new ByteArrayInputStream(newer));
		delta.close();
		assertTrue(useUnits[0] >= 7);

		File full = tmp.newFile("full");
		OutputStream fo = new FileOutputStream(full);
		fo.write(old);
		fo.close();
		ArrayList<File> files = new ArrayList<File>();
		files.add(deltaFile);
		BufferedRandomAccessFile in = new BufferedRandomAccessFile(full, "r", 12, 33554432, 20, 0, true, 0);
		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		try
		{
			new DeltaMerger(in, null, new DeltaEventSource(), files, null).mergeTo(rebuilt);
		}
		finally
		{
			in.close();
		}
		assertArrayEquals(newer, rebuilt.toByteArray());
	}

	@Test
	public void readingAgainAtTheEndAddsNoChecksum() throws Exception
	{
		// one full block of 100 bytes and a 50-byte tail
		ByteArrayOutputStream sums = new ByteArrayOutputStream();
		DigestingInputStream digest = new DigestingInputStream(new ByteArrayInputStream(new byte[150]), new DataOutputStream(sums), 100);
		byte[] buf = new byte[64];
		while (digest.read(buf) != -1)
		{
		}
		int size = sums.size();
		assertEquals(-1, digest.read(buf));
		assertEquals(size, sums.size());
	}
}
