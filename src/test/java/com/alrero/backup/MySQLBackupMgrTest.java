package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.MySQLSettings;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database step of a MySQL backup job against a private MariaDB/MySQL server started on
 * 127.0.0.1 for the test (skipped where no server program is installed): the set's manager, made
 * as RunBackupSet makes it, dumps the selected database with mysqldump into the spool area, as
 * MySQLBackupCommand.startShadowCopy calls it.
 */
public class MySQLBackupMgrTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process server;
	private int port;

	private static File findProgram(String... names)
	{
		List<String> dirs = new ArrayList<String>();
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			dirs.add(dir);
		dirs.add("/usr/sbin");
		dirs.add("/usr/local/sbin");
		for (String name : names)
			for (String dir : dirs)
				if (new File(dir, name).canExecute())
					return new File(dir, name);
		return null;
	}

	@Before
	public void startServer() throws Exception
	{
		File mysqld = findProgram("mariadbd", "mysqld");
		File installDb = findProgram("mariadb-install-db", "mysql_install_db");
		assumeTrue("no MariaDB/MySQL server installed", mysqld != null && installDb != null && findProgram("mariadb-dump", "mysqldump") != null);

		File base = tmp.newFolder("mysql");
		File data = new File(base, "data");
		Process install = new ProcessBuilder(installDb.getPath(), "--no-defaults", "--datadir=" + data, "--auth-root-authentication-method=normal",
				"--skip-test-db").redirectErrorStream(true).redirectOutput(new File(base, "install.log")).start();
		assertTrue("mariadb-install-db did not finish", install.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, install.exitValue());

		File init = new File(base, "init.sql");
		Files.write(init.toPath(), ("CREATE USER 'backup'@'127.0.0.1' IDENTIFIED BY 'se:cr\"et';\n"
				+ "GRANT ALL ON *.* TO 'backup'@'127.0.0.1';\n"
				+ "CREATE DATABASE shop;\n"
				+ "CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20));\n"
				+ "INSERT INTO shop.items VALUES (1, 'apple');\n"
				+ "CREATE DATABASE other;\n").getBytes(StandardCharsets.UTF_8));

		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(mysqld.getPath(), "--no-defaults", "--datadir=" + data, "--socket=" + new File(base, "mysqld.sock"),
				"--port=" + port, "--bind-address=127.0.0.1", "--skip-name-resolve", "--pid-file=" + new File(base, "mysqld.pid"),
				"--init-file=" + init, "--user=" + System.getProperty("user.name")).redirectErrorStream(true)
				.redirectOutput(new File(base, "mysqld.log")).start();

		long deadline = System.currentTimeMillis() + 15000L;
		while (true)
		{
			try (Socket s = new Socket())
			{
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				break;
			}
			catch (Exception e)
			{
				assertTrue("MariaDB did not start: " + new String(Files.readAllBytes(new File(base, "mysqld.log").toPath()), StandardCharsets.UTF_8),
						server.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(100L);
			}
		}
	}

	@After
	public void stopServer() throws Exception
	{
		if (server != null)
		{
			server.destroy();
			if (!server.waitFor(10, TimeUnit.SECONDS))
				server.destroyForcibly().waitFor();
		}
	}

	@Test
	public void dumpsTheSelectedDatabaseIntoTheSpoolArea() throws Exception
	{
		File appHome = tmp.newFolder("app");
		Files.write(new File(appHome, "config.ini").toPath(), "app.system.product.name=cbp\n".getBytes(StandardCharsets.UTF_8));
		File settingHome = tmp.newFolder("settings");

		com.ixdaria.obx.cxp.cloud.BackupSet settings = new com.ixdaria.obx.cxp.cloud.BackupSet();
		settings.setID("1700000000001");
		settings.setName("Shop");
		settings.setType("MySQL");
		settings.setApplicationSettings(new MySQLSettings("", "backup", "se:cr\"et", "127.0.0.1", Integer.toString(port),
				findProgram("mariadb-dump", "mysqldump").getPath()));
		settings.addSelectedSource("MySQL" + File.separator + "shop");
		UserProfile profile = new UserProfile(null, new File(new File(settingHome, "config"), "settings.sys"));
		profile.getBackupSets().add(BackupSet.getInstance(null, settings));
		profile.save();

		ProjectInfo projectInfo = new ProjectInfo(appHome.getPath(), settingHome.getPath(), false, true);
		BackupSet backupSet = projectInfo.getProfile().getBackupSetById("1700000000001");
		MySQLBackupMgr manager = (MySQLBackupMgr) backupSet.getApplicationManager();

		final List<String> errors = new ArrayList<String>();
		BackupSetEvent event = new BackupSetEvent();
		event.addListener(new EventAdapter()
		{
			public void onComplete(FiredEvent e)
			{
				errors.add(e.toString());
			}

			public void onLock(FiredEvent e)
			{
				errors.add(e.toString());
			}

			public void onStart(FiredEvent e)
			{
				if (String.valueOf(e.getData()).startsWith("DB_SPOOL_ERROR="))
					errors.add(String.valueOf(e.getData()));
			}
		});
		File spool = tmp.newFolder("SpoolArea");
		manager.setBackupContext(spool.getAbsolutePath(), System.currentTimeMillis(), event);
		try
		{
			manager.backupDatabases();
		}
		finally
		{
			manager.reset();
		}

		assertEquals(new ArrayList<String>(), errors);
		File[] dumps = new File(spool, "MySQL").listFiles();
		assertEquals(1, dumps.length);
		assertEquals("shop", MySQLBackupMgr.stripSqlExtension(dumps[0].getName()));
		String dump = new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(dump, dump.contains("INSERT INTO `items` VALUES") && dump.contains("'apple'"));
		// the password option file next to the profile is gone after the dump
		assertFalse(new File(new File(settingHome, "config"), "mysql-default-1700000000001.opt").exists());
	}
}
