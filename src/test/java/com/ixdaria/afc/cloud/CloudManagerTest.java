package com.ixdaria.afc.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void localDestinationWritesListsReadsAndDeletesFiles() throws Exception
	{
		// Without a top dir the local manager takes absolute paths, as the mirror code hands them.
		String dir = tmp.newFolder("top").getAbsolutePath() + "/dir";
		CloudManager manager = CloudManager.create(new LocalAccessInfo(), tmp.newFolder("work"), new CloudEventSource(), null);
		try
		{
			manager.mkdirs(dir);
			OutputStream out = manager.getOutputStream(dir + "/a.txt");
			out.write("hello".getBytes("UTF-8"));
			out.close();

			List<String> names = new ArrayList<String>();
			FolderIterator<FileAttribute> it = manager.listFiles(dir);
			while (it.hasNext())
			{
				names.add(it.next().getName());
			}
			it.close();
			assertEquals(1, names.size());
			assertEquals("a.txt", names.get(0));

			InputStream in = manager.getInputStream2(dir + "/a.txt");
			byte[] buf = new byte[16];
			int n = in.read(buf);
			in.close();
			assertEquals("hello", new String(buf, 0, n, "UTF-8"));

			assertTrue(manager.deleteFile(dir + "/a.txt"));
			assertFalse(manager.exists2(dir + "/a.txt"));
		}
		finally
		{
			manager.shutdown2();
		}
	}
}
