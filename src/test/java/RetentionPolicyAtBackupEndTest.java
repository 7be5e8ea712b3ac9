import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupState;
import com.alrero.backup.EventAdapter;
import com.alrero.backup.EventDispatcher;
import com.alrero.backup.JobStatus;
import com.alrero.backup.PlatformFlags;
import com.alrero.backup.ReportSupport;
import com.alrero.backup.RetainJobKey;
import com.alrero.backup.RunRecord;
import com.alrero.backup.RunRecordSetting;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.explorer.RestoreFileNode2;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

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
		app = tmp.newFolder("app");
		Files.writeString(new File(app, "config.ini").toPath(), "app.system.product.name=cbl\n");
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

	private String backup() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			new RunBackupSet().runBackup(app.getPath(), settings.getPath(), "Example", "FILE");
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	private void changeA(String text, long later) throws Exception {
		File a = new File(source, "a.txt");
		Files.writeString(a.toPath(), text);
		a.setLastModified(a.lastModified() + later);
		// job names have one-second steps
		Thread.sleep(1000);
	}

	@Test(timeout = 180000)
	public void theBackupRemovesTheVersionsOlderThanThePolicyKeepsAndLeavesTheOthersRestorable() throws Exception {
		backup();
		changeA("second version\n", 2000);
		backup();
		ProjectInfo pi = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(pi);
		com.ixdaria.obc.core.profile.BackupSet bs = pi.getProfile().getBackupSetById("1");
		String[] jobs = new File(dest, "1/blocks").list((d, n) -> new File(d, n).isDirectory());
		Arrays.sort(jobs);
		// the first version left in the second job, which the policy keeps
		assertEquals(Set.of(jobs[1] + ":a.txt@" + jobs[0], "Current:a.txt@" + jobs[1]), indexedFiles(pi, bs));

		changeA("third version\n", 4000);
		String log = backup();
		assertTrue(log, log.contains("Retention policy of backup set \"Example\" (1) on destination \"Local\" (1) completed successfully"));
		jobs = new File(dest, "1/blocks").list((d, n) -> new File(d, n).isDirectory());
		Arrays.sort(jobs);
		assertEquals(3, jobs.length);
		assertEquals(Set.of(jobs[2] + ":a.txt@" + jobs[1], "Current:a.txt@" + jobs[2]), indexedFiles(pi, bs));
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
	 * "inJob:name@backupJob" of every file entry of the index at the destination; the local copy of
	 * the index is dropped first.
	 */
	private TreeSet<String> indexedFiles(ProjectInfo pi, com.ixdaria.obc.core.profile.BackupSet bs) {
		AbstractDestination d = bs.getDestinationSettings().findDestinationById("1");
		FileUtil.delete(new File(pi.getWorkingDir(bs, d)));
		CloudFileIndex index = ReportSupport.getRemoteBDB(pi, bs, d, new CloudEventSource());
		TreeSet<String> files = new TreeSet<String>();
		try {
			BackupFileIterator it = index.getCloudDb().getAllFiles();
			while (it.hasNext()) {
				BackupFile f = it.nextFile();
				if (!f.isDir()) {
					files.add(f.getInBackupJob() + ":" + f.getName() + "@" + f.getBackupJob());
				}
			}
		} finally {
			index.shutdown(false);
		}
		return files;
	}

	/**
	 * Restores the set as the Restore screen starts it, the latest files or as of a job, and gives
	 * the text of a.txt restored.
	 */
	private String restore(com.ixdaria.obc.core.profile.BackupSet bs, String job) throws Exception {
		File target = tmp.newFolder();
		RestoreOption option = new RestoreOption(bs);
		option.setDestination("1");
		try {
			RestoreSet rset = option.getRestoreSet();
			if (job != null) {
				rset.setBackupJob(job);
			}
			for (RestoreFile file : RestoreFileNode2.listRestoreFiles(rset, "", "")) {
				rset.doUserSelect(file);
			}
			option.setType(FileSourceType.ALTERNATE);
			option.getRestoreType().setName(target.getPath());
			rset.setRestorePermission(PlatformFlags.ALWAYS_RESTORE_PERMISSIONS);
			ControllerOptions options = new ControllerOptions(false, false, false, false);
			option.setProfile(options);
			AppResources.beforeRestore(bs);
			final BackupState[] end = new BackupState[1];
			final CountDownLatch done = new CountDownLatch(1);
			EventDispatcher events = new EventDispatcher();
			events.addListener(new EventAdapter() {
				public void onStatus(FiredEvent event) {
					end[0] = (BackupState) event.getData();
					done.countDown();
				}
			});
			BackupSetActions.startRestore2(rset, option.getRestoreType(), events, option.getRestoreProfile(), options, null);
			done.await();
			assertEquals(JobStatus.COMPLETED, end[0].status);
		} finally {
			option.release();
		}
		return Files.readString(new File(target, source.getPath() + "/a.txt").toPath());
	}
}
