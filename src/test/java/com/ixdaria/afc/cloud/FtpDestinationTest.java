package com.ixdaria.afc.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obx.cxp.cloud.FtpDestination;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FTP destination (com.alrero.cb.FtpManager over commons-net) against an Apache FtpServer
 * started on 127.0.0.1 for each test.
 */
public class FtpDestinationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private int port;
	private File home;

	@Before
	public void startServer() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		home = tmp.newFolder("ftphome");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		BaseUser user = new BaseUser();
		user.setName("alice");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private CloudManager open(String password) throws Exception
	{
		FtpAccessInfo given = new FtpAccessInfo("127.0.0.1", port, "alice", password, false, null, "backup", null, null);
		IAccessInfo ai = new FtpDestination("1", "ftp", given, false).createAccessInfo(null, null);
		return CloudManager.create(ai, tmp.newFolder(), new CloudEventSource(), null);
	}

	@Test(timeout = 60000)
	public void ftpDestinationWritesListsReadsAndDeletesFiles() throws Exception
	{
		CloudManager manager = open("secret");
		try
		{
			assertTrue(manager.mkdirs("set/files"));
			byte[] data = "hello over ftp".getBytes("UTF-8");
			OutputStream out = manager.getOutputStream("set/files/a b.txt");
			out.write(data);
			out.close();
			assertArrayEquals(data, Files.readAllBytes(new File(home, "backup/set/files/a b.txt").toPath()));

			List<String> names = new ArrayList<String>();
			FolderIterator<FileAttribute> it = manager.listFiles("set/files");
			while (it.hasNext())
			{
				FileAttribute fa = it.next();
				names.add(fa.getName() + ":" + fa.getSize());
			}
			it.close();
			assertEquals(Collections.singletonList("a b.txt:" + data.length), names);

			assertTrue(manager.isDirectory("set/files"));
			assertEquals(data.length, manager.getFileAttribute2("set/files/a b.txt").getSize());
			InputStream in = manager.getInputStream2("set/files/a b.txt");
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;)
			{
				read.write(b);
			}
			in.close();
			assertArrayEquals(data, read.toByteArray());

			assertTrue(manager.deleteFile("set/files/a b.txt"));
			assertFalse(manager.exists2("set/files/a b.txt"));
			manager.deleteTreeDefault("set");
			assertFalse(new File(home, "backup/set").exists());
		}
		finally
		{
			manager.shutdown2();
		}
	}

	@Test(timeout = 60000)
	public void aRenameTheServerRefusesReturnsFalseAndKeepsTheFile() throws Exception
	{
		CloudManager manager = open("secret");
		try
		{
			assertTrue(manager.mkdirs("set"));
			OutputStream out = manager.getOutputStream("set/a.txt");
			out.write(1);
			out.close();
			// the target folder does not exist, so the server refuses the rename
			assertFalse(manager.renameTo2("set/a.txt", "missing/b.txt"));
			assertTrue(manager.exists2("set/a.txt"));
		}
		finally
		{
			manager.shutdown2();
		}
	}

	@Test(timeout = 60000)
	public void indexFolderMirrorsUpEncryptedAndBack() throws Exception
	{
		File local = tmp.newFolder("index");
		Files.write(new File(local, "index.bdb").toPath(), "index data".getBytes("UTF-8"));
		FtpAccessInfo given = new FtpAccessInfo("127.0.0.1", port, "alice", "secret", false, null, "backup", null, null);
		IAccessInfo ai = new FtpDestination("1", "ftp", given, false).createAccessInfo("key", null);
		CloudManager manager = CloudManager.create(ai, tmp.newFolder(), new CloudEventSource(), null);
		try
		{
			manager.mkdirs("1234/blocks");
			manager.mirrorDir(local.getAbsolutePath(), "1234/blocks", true, true, false);
			String[] up = new File(home, "backup/1234/blocks").list();
			assertEquals(1, up.length);
			assertTrue(up[0], up[0].startsWith("index.bdb.") && up[0].endsWith(".cgz"));

			File back = tmp.newFolder("back");
			manager.mirrorDirWithOptions("1234/blocks", true, true, back.getAbsolutePath(), false, true);
			assertArrayEquals("index data".getBytes("UTF-8"), Files.readAllBytes(new File(back, "index.bdb").toPath()));

			// unchanged: the named copy is kept as it is
			manager.mirrorDir(local.getAbsolutePath(), "1234/blocks", true, true, false);
			assertArrayEquals(up, new File(home, "backup/1234/blocks").list());
		}
		finally
		{
			manager.shutdown2();
		}
	}

	@Test(timeout = 60000)
	public void refusedLoginMissingFileAndClosedPortGiveCloudErrors() throws Exception
	{
		try
		{
			open("wrong").shutdown2();
			fail("wrong password accepted");
		}
		catch (LoginFailedException expected)
		{
		}

		CloudManager manager = open("secret");
		try
		{
			manager.getInputStream2("nothing/here.txt").close();
			fail("missing file opened");
		}
		catch (CloudException expected)
		{
		}
		finally
		{
			manager.shutdown2();
		}

		server.stop();
		try
		{
			open("secret").shutdown2();
			fail("closed port connected");
		}
		catch (ConnectFailedException expected)
		{
		}
	}
}
