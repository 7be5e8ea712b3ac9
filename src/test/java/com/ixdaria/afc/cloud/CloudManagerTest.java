package com.ixdaria.afc.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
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
		// As the backup engine: the destination's top dir and paths under it that start with the set id.
		File top = tmp.newFolder("top");
		String dir = "1234/files";
		CloudManager manager = localManager(top);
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

			assertEquals("hello", read(manager, dir + "/a.txt"));

			assertTrue(new File(top, "1234/files/a.txt").isFile());
			assertTrue(manager.deleteFile(dir + "/a.txt"));
			assertFalse(manager.exists2(dir + "/a.txt"));
		}
		finally
		{
			manager.shutdown2();
		}
	}

	@Test
	public void localDestinationRenamesAFileOntoAnExistingOne() throws Exception
	{
		File top = tmp.newFolder("top");
		String dir = "1234/files";
		CloudManager manager = localManager(top);
		try
		{
			manager.mkdirs(dir);
			OutputStream out = manager.getOutputStream(dir + "/new.txt");
			out.write("new".getBytes("UTF-8"));
			out.close();
			out = manager.getOutputStream(dir + "/old.txt");
			out.write("old".getBytes("UTF-8"));
			out.close();

			assertTrue(manager.renameTo2(dir + "/new.txt", dir + "/old.txt"));
			assertFalse(manager.exists2(dir + "/new.txt"));
			assertEquals("new", read(manager, dir + "/old.txt"));
		}
		finally
		{
			manager.shutdown2();
		}
	}

	// As the backup engine makes it for a local destination whose top dir is top.
	private CloudManager localManager(File top) throws Exception
	{
		IAccessInfo ai = new LocalDestination("1", "local", new LocalAccessInfo(null, top.getAbsolutePath())).createAccessInfo(null, null);
		return CloudManager.create(ai, tmp.newFolder("work"), new CloudEventSource(), null);
	}

	private static String read(CloudManager manager, String path) throws Exception
	{
		InputStream in = manager.getInputStream2(path);
		byte[] buf = new byte[16];
		int n = in.read(buf);
		in.close();
		return new String(buf, 0, n, "UTF-8");
	}

	/**
	 * Cloud services that cannot be reached from here: each is pointed at a closed port on this
	 * machine (its own endpoint or, where the endpoint is fixed, a proxy), so no outside host is
	 * called. The factory must hand out the service's own manager, which then fails with its own
	 * cloud error.
	 */
	@Test(timeout = 60000)
	public void unreachableCloudServicesFailInTheirOwnManagers() throws Exception
	{
		int closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		ProxyInfo proxy = new ProxyInfo("127.0.0.1", Integer.toString(closed), "", "", "HTTP");
		Object[][] cases = {
			{ new S3AccessInfo("AK", "SK", "top", null, null, proxy), "[S3Manager.login]" },
			{ new GcsAccessInfo("project", "AK:SK", "top", null, null, proxy), "[GCSManager.login]" },
			{ new DropboxAccessInfo("token", "top", null, proxy), "[DropboxManager.login]" },
			{ new GDriveAccessInfo("token", "top", null, proxy), "[GDriveManager.login]" },
			{ new OpenStackAccessInfo("127.0.0.1", closed, "user", "password", "tenant", "region", false, "top", null), "[OpenStackManager.login]" },
			{ new CloudAccessInfo("127.0.0.1", closed, "user", "password", "", "top", null), "[SFtpManager.login]" },
			{ new ScpCloudInfo("127.0.0.1", closed, "user", "password", "", "top", null, null), "[ScpManager.login]" },
			{ new S3CompatibleCloudAccessInfo("127.0.0.1", closed, "AK", "SK", false, "top", null, null), RestCloudManager.class },
			{ new CTYunAccessInfo("AK", "SK", "top", null, null, proxy), com.alrero.backup.CTYunManager.class },
		};
		for (Object[] c : cases)
		{
			try
			{
				CloudManager manager = CloudManager.create((IAccessInfo)c[0], tmp.newFolder(), new CloudEventSource(), null);
				// these log in on first use
				assertEquals(c[1], manager.getClass());
				try
				{
					manager.exists2("1234/blocks");
					fail(c[1] + " reached");
				}
				catch (CloudException expected)
				{
				}
			}
			catch (ConnectFailedException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains(String.valueOf(c[1])));
			}
		}
	}
}
