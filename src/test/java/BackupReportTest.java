import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.BackupLogLoader;
import com.alrero.backup.BackupReportRow;
import com.alrero.backup.JobStatus;
import com.alrero.backup.LogSummary;
import com.alrero.backup.ReportManager;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The report job: after backups run through RunBackupSet (Lite edition, as in RunBackupSetTest),
 * a new project on the same settings home reads the backup report the way the Report screen does
 * (ReportManager.getBackupSummary for all sets, destinations and states), the backup statistics
 * and, for "View log", the job's log through BackupLogLoader.
 */
public class BackupReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theReportListsEachBackupJobWithItsTimesStatusAndFileFigures() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		File a = new File(source, "a.txt");
		Files.writeString(a.toPath(), "first source file\n"); // 18 bytes
		Files.writeString(new File(source, "b.txt").toPath(), "second source file\n".repeat(5000)); // 95,000 bytes
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		UserProfile profile = ExampleSet.save(settings, set);

		long before = System.currentTimeMillis() - 1000L;
		ExampleSet.runBackup(app, settings);
		Files.writeString(a.toPath(), "first source file, changed\n"); // 27 bytes
		a.setLastModified(a.lastModified() + 2000);
		new File(source, "b.txt").delete();
		Files.writeString(new File(source, "c.txt").toPath(), "third\n"); // 6 bytes
		ExampleSet.runBackup(app, settings);
		long after = System.currentTimeMillis();

		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), false, true);
		ReportManager reports = info.getReportManager();
		ArrayList rows = reports.getBackupSummary(new Date(before - 7L * 86400000L), new Date(after + 86400000L),
				new ArrayList<String>(Arrays.asList("1")), "ALL", "ALL", JobStatus.ALL, new LogSummary());
		assertEquals(2, rows.size());
		List jobs = BackupLogLoader.listTimestamps("1", info);
		Collections.sort(jobs);
		assertEquals(2, jobs.size());

		BackupReportRow second = (BackupReportRow) rows.get(0); // newest first
		BackupReportRow first = (BackupReportRow) rows.get(1);
		assertEquals(jobs.get(0), first.getJobId());
		assertEquals(jobs.get(1), second.getJobId());
		SimpleDateFormat jobName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		long lastEnd = before;
		for (BackupReportRow row : new BackupReportRow[] { first, second }) {
			assertEquals("Example", row.getBackupSetName());
			assertEquals("1", row.getDestinationId());
			assertEquals("Local", row.getDestinationName());
			assertEquals(JobStatus.COMPLETED, row.getStatus());
			assertEquals(jobName.parse(row.getJobId()).getTime(), row.getStartTime());
			assertTrue(row.getStartTime() >= lastEnd - 1000L && row.getEndTime() >= row.getStartTime() && row.getEndTime() <= after);
			lastEnd = row.getEndTime();
		}

		assertEquals(2, first.getNewFiles().getFileCount());
		assertEquals(95018, first.getNewFiles().getUnzippedSize());
		assertTrue(first.getNewFiles().getZippedSize() < first.getNewFiles().getUnzippedSize()); // stored gzip-compressed
		assertEquals(0, first.getUpdatedFiles().getFileCount());
		assertEquals(0, first.getDeletedFiles().getFileCount());
		assertEquals(1, second.getNewFiles().getFileCount());
		assertEquals(6, second.getNewFiles().getUnzippedSize());
		assertEquals(1, second.getUpdatedFiles().getFileCount());
		assertEquals(27, second.getUpdatedFiles().getUnzippedSize());
		assertEquals(1, second.getDeletedFiles().getFileCount());
		assertEquals(0, second.getMovedFiles().getFileCount());

		// the statistics the next job starts from: the latest job and when it ended
		assertEquals(second.getJobId(), reports.getBackupStatistics("BACKUP_STATISTICS", "1"));
		assertEquals(second.getEndTime(), reports.getStatisticsValue("BACKUP_STATISTICS", "1"));

		// "View log" of the row: the job's log, for its destination
		BackupLogLoader log = new BackupLogLoader("1", second.getJobId(), info);
		assertEquals(Arrays.asList("1"), log.getDestinationIds());
		ArrayList entries = new ArrayList();
		log.query(entries, 0, 1000, "1", "");
		assertTrue(entries.toString(), entries.toString().contains("[New File] (100%) " + new File(source, "c.txt").getPath()));
		assertTrue(entries.toString(), entries.toString().contains("[Update File] (100%) " + a.getPath()));
	}
}
