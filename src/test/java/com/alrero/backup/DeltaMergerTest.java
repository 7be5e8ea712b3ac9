package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaMergerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, DeltaUnit... units) throws Exception
	{
		File f = tmp.newFile(name);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		for (DeltaUnit u : units)
		{
			u.write(out);
		}
		out.close();
		return f;
	}

	@Test
	public void chainOfDeltasRebuildsTheLatestVersion() throws Exception
	{
		File full = tmp.newFile("full");
		FileOutputStream fo = new FileOutputStream(full);
		fo.write("ABCDEFGHIJ".getBytes("US-ASCII"));
		fo.close();

		byte[] xyz = "xyz".getBytes("US-ASCII");
		byte[] bang = "!!".getBytes("US-ASCII");
		// version 1 = "ABCD" + "xyz" + "GHIJ"
		File d1 = write("d1", new DeltaHeaderUnit(), new DeltaUseUnit(0, 4), new DeltaAppendUnit(4, 3, xyz, 0, 3),
				new DeltaUseUnit(6, 4), new DeltaEndUnit());
		// version 2 = version1[2..7) + "!!" + version1[0..2) = "CDxyz!!AB"
		File d2 = write("d2", new DeltaHeaderUnit(), new DeltaUseUnit(2, 5), new DeltaAppendUnit(5, 2, bang, 0, 2),
				new DeltaUseUnit(0, 2), new DeltaEndUnit());

		ArrayList<File> files = new ArrayList<File>();
		files.add(d1);
		files.add(d2);
		BufferedRandomAccessFile in = new BufferedRandomAccessFile(full, "r", 12, 33554432, 20, 0, true, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			new DeltaMerger(in, null, new DeltaEventSource(), files, null).mergeTo(out);
		}
		finally
		{
			in.close();
		}
		assertEquals("CDxyz!!AB", out.toString("US-ASCII"));
	}
}
