import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.BSetReportRow;
import com.alrero.backup.JobStatus;
import com.alrero.backup.LogSummary;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The restore report: a restore job started as the Restore screen starts it (see RestoreJobTest)
 * writes its record, and a new project on the same settings home reads it back the way the
 * Restore report screen does (ReportManager.getRestoreSummary).
 */
public class RestoreReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void theReportListsTheRestoreJobWithItsStatusFilesAndDestination() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first file\n");
		new File(source, "sub").mkdir();
		Files.writeString(new File(source, "sub/b.txt").toPath(), "second file\n");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		UserProfile profile = ExampleSet.save(settings, set);
		ExampleSet.runBackup(app, settings);

		long before = System.currentTimeMillis() - 1000L;
		ProjectInfo screens = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(screens);
		assertEquals(JobStatus.COMPLETED, ExampleSet.restoreEveryTopLevelEntry(screens.getProfile().getBackupSetById("1"), "1", null, tmp.newFolder("target")).status);
		long after = System.currentTimeMillis();

		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), false, true);
		ArrayList rows = info.getReportManager().getRestoreSummary(new Date(before - 86400000L), new Date(after + 86400000L),
				new ArrayList<String>(Arrays.asList("1")), "ALL", "ALL", JobStatus.ALL, new LogSummary());
		assertEquals(1, rows.size());
		BSetReportRow row = (BSetReportRow) rows.get(0);
		assertTrue(row.getJobId(), new File(settings, "log/1/Restore/" + row.getJobId() + ".log").isFile());
		assertEquals("Example", row.getBackupSetName());
		assertEquals(JobStatus.COMPLETED, row.getStatus());
		assertEquals(2, row.getDownloadedFileCount());
		assertEquals("1", row.getDestinationId());
		assertEquals("Local", row.getDestinationName());
		assertTrue(row.getStartTime() >= before - 1000L && row.getEndTime() >= row.getStartTime() && row.getEndTime() <= after);
	}
}
