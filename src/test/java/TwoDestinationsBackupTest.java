import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.BackupLogLoader;
import com.alrero.backup.JobStatus;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.SftpDestination;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file backup set with two destinations, backed up by RunBackupSet: one job per destination,
 * each destination with its own index and blocks, one job log whose entries name their
 * destination (the Report screen's "View log"), and a restore from the second destination as the
 * Restore screen starts it.
 */
public class TwoDestinationsBackupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private File settings;
	private File source;
	private File one;

	@Before
	public void makeHomes() throws Exception {
		app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		settings = tmp.newFolder("settings");
		source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first version\n");
		one = tmp.newFolder("one");
	}

	private void save(AbstractDestination second) throws Exception {
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "One", new LocalAccessInfo("", one.getPath())));
		set.getDestinationSettings().getDestinations().add(second);
		ExampleSet.save(settings, set);
	}

	@Test(timeout = 180000)
	public void bothDestinationsGetEachRunAndTheSecondRestoresTheFiles() throws Exception {
		File two = tmp.newFolder("two");
		save(new LocalDestination("2", "Two", new LocalAccessInfo("", two.getPath())));
		File a = new File(source, "a.txt");
		ExampleSet.runBackup(app, settings);
		Files.writeString(a.toPath(), "second version\n");
		a.setLastModified(a.lastModified() + 2000);
		ExampleSet.runBackup(app, settings);

		for (File dest : new File[] { one, two }) {
			assertEquals(1, new File(dest, "1/blocks").list((d, n) -> n.startsWith("index.bdb.")).length);
			assertEquals(2, new File(dest, "1/blocks").listFiles(File::isDirectory).length);
		}

		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
		// "View log" of the second job, for each destination
		List jobs = BackupLogLoader.listTimestamps("1", info);
		Collections.sort(jobs);
		BackupLogLoader log = new BackupLogLoader("1", (String) jobs.get(1), info);
		assertEquals(Arrays.asList("1", "2"), log.getDestinationIds());
		for (String dest : new String[] { "1", "2" }) {
			ArrayList entries = new ArrayList();
			log.query(entries, 0, 1000, dest, "");
			assertTrue(entries.toString(), entries.toString().contains("[Update File] (100%) " + a.getPath()));
		}

		File target = tmp.newFolder("target");
		assertEquals(JobStatus.COMPLETED, ExampleSet.restoreEveryTopLevelEntry(info.getProfile().getBackupSetById("1"), "2", null, target).status);
		assertEquals("second version\n", Files.readString(new File(target, a.getPath()).toPath()));
	}

	@Test(timeout = 120000)
	public void anUnreachableDestinationStopsByItsConnectErrorAndTheOtherCompletes() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		save(new SftpDestination("2", "Down", new CloudAccessInfo("127.0.0.1", closed, "alice", "secret", "", "backup", null), false));
		ExampleSet.runBackup(app, settings);

		assertEquals(1, new File(one, "1/blocks").list((d, n) -> n.startsWith("index.bdb.")).length);
		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), false, true);
		BackupLogLoader log = new BackupLogLoader("1", (String) BackupLogLoader.listTimestamps("1", info).get(0), info);
		ArrayList entries = new ArrayList();
		log.query(entries, 0, 1000, "1", "");
		assertTrue(entries.toString(), entries.toString().contains("Backup completed successfully"));
		ArrayList errors = new ArrayList();
		log.query(errors, 0, 1000, "2", "erro");
		assertTrue(errors.toString(), errors.toString().contains("Cannot connect to destination \"Down\""));
	}
}
