import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.LogEventAdapter;
import com.alrero.backup.SpaceFreeUpLog;
import com.alrero.backup.YesNoPrompt;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckLog;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data integrity check and the space free-up of the Utilities section, run on backups made
 * by RunBackupSet, through the engine calls that DataIntegrityCheckWorker and SpaceFreeUpWorker
 * make for one backup set on one destination.
 */
public class UtilityJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private File settings;
	private File source;
	private File dest;
	private final List<String> log = new ArrayList<String>();
	private final List<String> faults = new ArrayList<String>();

	/** Collects what the workers' event adapters receive. */
	private final LogEventAdapter listener = new LogEventAdapter() {
		public void onInfo(FiredEvent e) {
			log.add(e.toString());
		}

		public void onWarn(FiredEvent e) {
			faults.add(e.toString());
		}

		public void onError(FiredEvent e) {
			faults.add(e.toString());
		}
	};

	@Before
	public void makeHomes() throws Exception {
		app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		settings = tmp.newFolder("settings");
		source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first source file\n");
		Files.writeString(new File(source, "b.txt").toPath(), "second source file\n");
		dest = tmp.newFolder("dest");

		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", dest.getPath())));
		UserProfile profile = ExampleSet.save(settings, set);
	}

	private File block() throws Exception {
		File[] jobs = new File(dest, "1/blocks").listFiles(File::isDirectory);
		assertEquals(1, jobs.length);
		return new File(jobs[0], "0/000000.bak");
	}

	private void check(ProjectInfo pi, com.ixdaria.obc.core.profile.BackupSet bs, boolean crc) {
		log.clear();
		AbstractDestination d = bs.getDestinationSettings().findDestinationById("1");
		YesNoPrompt noPrompt = new YesNoPrompt() {
			public void showMessage(int questionID, String replacement, boolean customize) {
				faults.add("prompt: " + replacement);
			}

			public boolean isYes() {
				return false;
			}
		};
		pi.getIntegrityCheckManager().runCheck(pi, bs, d, crc, listener, new ArrayList<String>(), new IntegrityCheckLog(pi.getSettingHome()), noPrompt);
	}

	@Test
	public void integrityCheckPassesAHealthyBackupAndFindsADamagedAndAMissingBlock() throws Exception {
		ExampleSet.runBackup(app, settings);
		ProjectInfo pi = new ProjectInfo(app.getPath(), settings.getPath(), false, true);
		com.ixdaria.obc.core.profile.BackupSet bs = pi.getProfile().getBackupSetById("1");
		TreeSet<String> before = ExampleSet.indexedFilesAtDestination(pi, bs);
		assertEquals(before.toString(), 2, before.size());

		check(pi, bs, true);
		assertTrue(faults.toString(), faults.isEmpty());
		assertTrue(log.toString(), log.contains("Checking CRC of " + new File(source, "a.txt").getPath()));
		assertFalse(log.toString(), log.toString().contains("Checksum incorrect"));
		assertFalse(log.toString(), log.toString().contains("Removing"));
		assertEquals(before, ExampleSet.indexedFilesAtDestination(pi, bs));
		assertTrue(block().exists());

		byte[] data = Files.readAllBytes(block().toPath());
		// one byte in the data of each file
		data[10] ^= 0x55;
		data[data.length - 10] ^= 0x55;
		Files.write(block().toPath(), data);
		check(pi, bs, true);
		assertTrue(log.toString(), log.toString().contains("Checksum incorrect (key Example, job Current): " + new File(source, "a.txt").getPath()));
		assertTrue(log.toString(), log.toString().contains("Checksum incorrect (key Example, job Current): " + new File(source, "b.txt").getPath()));

		Files.delete(block().toPath());
		check(pi, bs, true);
		assertTrue(log.toString(), log.contains("Removing index entry of a file not on the destination: " + new File(source, "a.txt").getPath()));
		assertTrue(log.toString(), log.contains("Removing index entry of a file not on the destination: " + new File(source, "b.txt").getPath()));
		assertTrue(ExampleSet.indexedFilesAtDestination(pi, bs).isEmpty());
	}

	@Test(timeout = 60000)
	public void aCheckLogThatCannotBeWrittenLetsTheFlushEnd() throws Exception {
		// a file stands where the log's folders would go
		IntegrityCheckLog checkLog = new IntegrityCheckLog(tmp.newFile("not-a-folder"));
		checkLog.appendRow("Checking", "1");
		checkLog.flush();
		assertFalse(checkLog.getFile().exists());
	}

	@Test
	public void spaceFreeUpRemovesTheVersionsOfOlderJobsThanTheRetentionPolicyKeeps() throws Exception {
		ExampleSet.runBackup(app, settings);
		ExampleSet.changeFileForTheNextJob(new File(source, "a.txt"), "first source file, changed\n", 2000);
		ExampleSet.runBackup(app, settings);
		ExampleSet.changeFileForTheNextJob(new File(source, "a.txt"), "first source file, changed twice\n", 4000);
		ExampleSet.runBackup(app, settings);
		ProjectInfo pi = new ProjectInfo(app.getPath(), settings.getPath(), false, true);
		com.ixdaria.obc.core.profile.BackupSet bs = pi.getProfile().getBackupSetById("1");
		TreeSet<String> before = ExampleSet.indexedFilesAtDestination(pi, bs);
		// a.txt and b.txt in Current, and the two older versions of a.txt in the jobs that replaced them
		assertEquals(before.toString(), 4, before.size());
		String[] jobs = new File(dest, "1/blocks").list((d, n) -> new File(d, n).isDirectory());
		java.util.Arrays.sort(jobs);
		assertEquals(3, jobs.length);

		bs.getRetentionPolicySettings().setType("SIMPLE");
		bs.getRetentionPolicySettings().setUnit("JOBS");
		bs.getRetentionPolicySettings().setPeriod(1);
		SpaceFreeUpLog spaceFreeUpLog = new SpaceFreeUpLog(pi.getSettingHome());
		pi.getSpaceFreeUpManager().runSpaceFreeUp(pi, bs, bs.getDestinationSettings().findDestinationById("1"), false, spaceFreeUpLog, listener, pi.getProfile().getProxySettings());
		assertTrue(faults.toString(), faults.isEmpty());
		// the log that View log reads holds the run's end once it has ended
		String written = spaceFreeUpLog.getFile().exists() ? Files.readString(spaceFreeUpLog.getFile().toPath()).trim() : "";
		assertTrue(written, written.endsWith("completed\""));

		TreeSet<String> after = ExampleSet.indexedFilesAtDestination(pi, bs);
		TreeSet<String> expected = new TreeSet<String>(before);
		assertTrue(before.toString(), expected.remove(jobs[1] + ":a.txt@" + jobs[0]));
		assertEquals(expected, after);
		assertTrue(after.toString(), after.contains(jobs[2] + ":a.txt@" + jobs[1]));
		assertTrue(after.toString(), after.contains("Current:b.txt@" + jobs[0]));
		// b.txt is still in the first job's block
		assertTrue(new File(dest, "1/blocks/" + jobs[0] + "/0/000000.bak").exists());
	}
}
