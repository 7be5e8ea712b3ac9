import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.JobStatus;
import com.alrero.backup.RetainJobKey;
import com.alrero.backup.RunRecord;
import com.alrero.backup.RunRecordSetting;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The retention policy that a backup run by RunBackupSet applies at its end (the set's simple
 * policy keeping one job), over backups in which a file changes each time; and the record that the
 * advanced policies keep per job.
 */
public class RetentionPolicyAtBackupEndTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private File settings;
	private File source;
	private File dest;

	@Before
	public void makeHomes() throws Exception {
		app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		settings = tmp.newFolder("settings");
		source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first version\n");
		dest = tmp.newFolder("dest");

		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", dest.getPath())));
		set.getRetentionPolicySettings().setType("SIMPLE");
		set.getRetentionPolicySettings().setUnit("JOBS");
		set.getRetentionPolicySettings().setPeriod(1);
		ExampleSet.save(settings, set);
	}

	@Test(timeout = 180000)
	public void theBackupRemovesTheVersionsOlderThanThePolicyKeepsAndLeavesTheOthersRestorable() throws Exception {
		ExampleSet.runBackup(app, settings);
		ExampleSet.changeFileForTheNextJob(new File(source, "a.txt"), "second version\n", 2000);
		ExampleSet.runBackup(app, settings);
		ProjectInfo pi = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(pi);
		com.ixdaria.obc.core.profile.BackupSet bs = pi.getProfile().getBackupSetById("1");
		String[] jobs = new File(dest, "1/blocks").list((d, n) -> new File(d, n).isDirectory());
		Arrays.sort(jobs);
		// the first version left in the second job, which the policy keeps
		assertEquals(Set.of(jobs[1] + ":a.txt@" + jobs[0], "Current:a.txt@" + jobs[1]), ExampleSet.indexedFilesAtDestination(pi, bs));

		ExampleSet.changeFileForTheNextJob(new File(source, "a.txt"), "third version\n", 4000);
		String log = ExampleSet.runBackup(app, settings);
		assertTrue(log, log.contains("Retention policy of backup set \"Example\" (1) on destination \"Local\" (1) completed successfully"));
		jobs = new File(dest, "1/blocks").list((d, n) -> new File(d, n).isDirectory());
		Arrays.sort(jobs);
		assertEquals(3, jobs.length);
		assertEquals(Set.of(jobs[2] + ":a.txt@" + jobs[1], "Current:a.txt@" + jobs[2]), ExampleSet.indexedFilesAtDestination(pi, bs));
		assertFalse(new File(dest, "1/blocks/" + jobs[0] + "/0/000000.bak").exists());
		assertTrue(new File(dest, "1/blocks/" + jobs[1] + "/0/000000.bak").exists());

		assertEquals("third version\n", restore(bs, null));
		assertEquals("second version\n", restore(bs, jobs[1]));
	}

	@Test
	public void theRecordOfTheJobsAnAdvancedPolicyRetainsReadsBackAsWritten() throws Exception {
		RunRecord record = new RunRecord();
		record.setRunTime("2024-03-05-10-00-00");
		record.setRetainJobs(new ArrayList<RetainJobKey>(List.of(new RetainJobKey("2024-03-05"), new RetainJobKey("2024-03-04"))));
		File file = new File(tmp.getRoot(), "retention.xml");
		RunRecordSetting.writeRunRecord(file, record);

		RunRecord read = RunRecordSetting.readRunRecord(file);
		assertEquals(record.getRetainJobs(), read.getRetainJobs());
	}

	/**
	 * Restores the set as the Restore screen starts it, the latest files or as of a job, and gives
	 * the text of a.txt restored.
	 */
	private String restore(com.ixdaria.obc.core.profile.BackupSet bs, String job) throws Exception {
		File target = tmp.newFolder();
		assertEquals(JobStatus.COMPLETED, ExampleSet.restoreEveryTopLevelEntry(bs, "1", job, target).status);
		return Files.readString(new File(target, source.getPath() + "/a.txt").toPath());
	}
}
