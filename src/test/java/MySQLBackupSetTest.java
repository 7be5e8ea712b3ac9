import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.alrero.backup.AppResources;
import com.alrero.backup.JobStatus;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obc.core.rset.file.MySqlRestoreLocation;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.MySQLSettings;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A MySQL backup set run by RunBackupSet (backup type DATABASE) to a local destination, against a
 * private MariaDB server started on 127.0.0.1 for the test (skipped where no server program is
 * installed) as MySQLBackupMgrTest starts one; the dump is then restored from the destination into
 * another database of that server. The home names the Lite edition, as the other job tests do (the
 * licence check of the Pro edition refuses).
 */
public class MySQLBackupSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process server;
	private int port;

	private static File findProgram(String... names) {
		List<String> dirs = new ArrayList<String>(List.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)));
		dirs.add("/usr/sbin");
		dirs.add("/usr/local/sbin");
		for (String name : names)
			for (String dir : dirs)
				if (new File(dir, name).canExecute())
					return new File(dir, name);
		return null;
	}

	@Before
	public void startServer() throws Exception {
		File mysqld = findProgram("mariadbd", "mysqld");
		File installDb = findProgram("mariadb-install-db", "mysql_install_db");
		assumeTrue("no MariaDB/MySQL server installed", mysqld != null && installDb != null && findProgram("mariadb-dump", "mysqldump") != null
				&& findProgram("mysql") != null);

		File base = tmp.newFolder("mysql");
		File data = new File(base, "data");
		Process install = new ProcessBuilder(installDb.getPath(), "--no-defaults", "--datadir=" + data, "--auth-root-authentication-method=normal",
				"--skip-test-db").redirectErrorStream(true).redirectOutput(new File(base, "install.log")).start();
		assertTrue("mariadb-install-db did not finish", install.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, install.exitValue());

		File init = new File(base, "init.sql");
		Files.writeString(init.toPath(), "CREATE USER 'backup'@'127.0.0.1' IDENTIFIED BY 'secret';\n"
				+ "GRANT ALL ON *.* TO 'backup'@'127.0.0.1';\n"
				+ "CREATE DATABASE shop;\n"
				+ "CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20));\n"
				+ "INSERT INTO shop.items VALUES (1, 'apple');\n");

		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(mysqld.getPath(), "--no-defaults", "--datadir=" + data, "--socket=" + new File(base, "mysqld.sock"),
				"--port=" + port, "--bind-address=127.0.0.1", "--skip-name-resolve", "--pid-file=" + new File(base, "mysqld.pid"),
				"--init-file=" + init, "--user=" + System.getProperty("user.name")).redirectErrorStream(true)
				.redirectOutput(new File(base, "mysqld.log")).start();

		long deadline = System.currentTimeMillis() + 15000L;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				break;
			} catch (Exception e) {
				assertTrue("MariaDB did not start: " + Files.readString(new File(base, "mysqld.log").toPath()),
						server.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(100L);
			}
		}
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			if (!server.waitFor(10, TimeUnit.SECONDS))
				server.destroyForcibly().waitFor();
		}
	}

	@Test(timeout = 120000)
	public void backupSendsTheDumpOfTheSelectedDatabaseThatARestoreLoadsIntoAnotherDatabase() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");

		// the set as the new backup set wizard leaves it: the type, the MySQL settings of the general
		// page, the database the source tree selects ("MySQL/<database>")
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), "MySQL" + File.separator + "shop");
		set.setName("Shop");
		set.setType("MySQL");
		MySQLSettings mysql = new MySQLSettings();
		mysql.setUserName("backup");
		mysql.setPassword("secret");
		mysql.setHost("127.0.0.1");
		mysql.setPort(Integer.toString(port));
		mysql.setMysqldumpPath(findProgram("mariadb-dump", "mysqldump").getPath());
		set.setApplicationSettings(mysql);
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		ExampleSet.save(settings, set);

		String log = ExampleSet.runBackup(app, settings, "Shop", "DATABASE");
		assertTrue(log, log.contains("[New File] (100%) MySQL" + File.separator + "shop.sql"));
		assertTrue(log, log.contains("Backup completed successfully"));

		// the restore of the Restore screen to another database of the server (the alternate location
		// of a MySQL set, whose panel configures the restore location): the dump is loaded into it
		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
		com.ixdaria.obc.core.profile.BackupSet bset = info.getProfile().getBackupSetById("1");
		RestoreOption option = new RestoreOption(bset);
		option.setDestination("1");
		try {
			RestoreSet rset = option.getRestoreSet();
			ExampleSet.selectEveryTopLevelEntry(rset);
			option.setType(FileSourceType.ALTERNATE);
			((MySqlRestoreLocation) option.getRestoreType()).configure("127.0.0.1", Integer.toString(port), "backup", "secret", "restored");
			ControllerOptions options = new ControllerOptions(false, false, false, false);
			option.setProfile(options);
			AppResources.beforeRestore(bset);
			assertEquals(JobStatus.COMPLETED, ExampleSet.startRestoreAndWaitForItsEnd(option, options).status);
		} finally {
			option.release();
		}
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/restored", "backup", "secret");
				ResultSet rows = c.createStatement().executeQuery("SELECT id, name FROM items")) {
			assertTrue(rows.next());
			assertEquals(1, rows.getInt(1));
			assertEquals("apple", rows.getString(2));
			assertFalse(rows.next());
		}
	}
}
