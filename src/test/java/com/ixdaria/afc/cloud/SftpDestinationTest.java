package com.ixdaria.afc.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obx.cxp.cloud.SftpDestination;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SFTP destination (SftpManager over JSch) against an Apache MINA SSHD server started on
 * 127.0.0.1 for each test.
 */
public class SftpDestinationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SshServer server;
	private File home;

	@Before
	public void startServer() throws Exception
	{
		home = tmp.newFolder("sftphome");
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey.ser").toPath()));
		server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		server.start();
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop(true);
	}

	private CloudManager open(String password, String hostKey) throws Exception
	{
		CloudAccessInfo given = new CloudAccessInfo("127.0.0.1", server.getPort(), "alice", password, hostKey, "backup", null);
		IAccessInfo ai = new SftpDestination("1", "sftp", given, false).createAccessInfo(null, null);
		return CloudManager.create(ai, tmp.newFolder(), new CloudEventSource(), null);
	}

	/** The host key as the program learns it: from the refusal of a server it does not know yet. */
	private String hostKey() throws Exception
	{
		try
		{
			open("secret", "").shutdown2();
			fail("unknown host key trusted");
			return null;
		}
		catch (HostKeyNotTrustedException e)
		{
			return e.getKey();
		}
	}

	@Test(timeout = 60000)
	public void sftpDestinationWritesListsReadsAndDeletesFiles() throws Exception
	{
		CloudManager manager = open("secret", hostKey());
		try
		{
			assertTrue(manager.mkdirs("set/files"));
			byte[] data = "hello over sftp".getBytes("UTF-8");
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
	public void changedHostKeyRefusedLoginAndMissingFileGiveCloudErrors() throws Exception
	{
		String key = hostKey();
		byte[] other = com.alrero.backup.LineCommandUtil.decode(key);
		other[other.length - 1] ^= 1;
		try
		{
			open("secret", com.alrero.backup.LineCommandUtil.encode(other)).shutdown2();
			fail("changed host key trusted");
		}
		catch (HostKeyChangedException expected)
		{
		}

		try
		{
			open("wrong", key).shutdown2();
			fail("wrong password accepted");
		}
		catch (CloudFatalException expected)
		{
		}

		CloudManager manager = open("secret", key);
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
	}
}
