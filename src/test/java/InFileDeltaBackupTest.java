import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In-file delta of a file backup set run through RunBackupSet with its DELTA_MODE argument: a large
 * file that changed a little goes up as a delta against the first backup, as the set's in-file
 * delta settings say (files over 1 MB); DELTA_MODE F sends it whole.
 */
public class InFileDeltaBackupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void aLittleChangedLargeFileGoesUpAsASmallDeltaAndWholeInFullMode() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File big = new File(tmp.newFolder("source"), "big.bin");
		File dest = tmp.newFolder("dest");
		byte[] data = new byte[2 * 1024 * 1024];
		new Random(1).nextBytes(data);
		Files.write(big.toPath(), data);

		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), big.getParent());
		set.getInFileDeltaSettings().setMinDeltaFileSize(1024 * 1024);
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", dest.getPath())));
		UserProfile profile = ExampleSet.save(settings, set);

		backup(app, settings, "");
		change(big, data, 1000);
		String log = backup(app, settings, "");
		assertTrue(log, log.contains("[Delta] (100%) " + big.getPath()));
		assertTrue(log, log.contains("Backup completed successfully"));
		assertTrue(log, lastJobSize(dest) < 64 * 1024);
		// unchanged since the delta: nothing is sent and the delta stays
		log = backup(app, settings, "");
		assertTrue(log, log.contains("Updated files: 0") && log.contains("Deleted files: 0"));

		change(big, data, 1500000);
		log = backup(app, settings, "F");
		assertFalse(log, log.contains("[Delta]") || log.contains("[del]"));
		assertTrue(log, log.contains("[Update File] (100%) " + big.getPath()));
		assertTrue(log, lastJobSize(dest) > data.length);
	}

	private static void change(File file, byte[] data, int at) throws Exception {
		data[at]++;
		Files.write(file.toPath(), data);
		file.setLastModified(file.lastModified() + 2000);
	}

	private static String backup(File app, File settings, String deltaMode) throws Exception {
		return ExampleSet.captureSystemOut(() -> new RunBackupSet().runBackup(new ProjectInfo(app.getPath(), settings.getPath(), false, true), "Example", "", "FILE", deltaMode, true, false, 0L));
	}

	/** The bytes the latest backup job wrote to the destination (jobs are named by their time). */
	private static long lastJobSize(File dest) throws Exception {
		File[] jobs = new File(dest, "1/blocks").listFiles(File::isDirectory);
		Arrays.sort(jobs);
		return Files.walk(jobs[jobs.length - 1].toPath()).filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
	}
}
