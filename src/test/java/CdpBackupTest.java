import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.BackupReportRow;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A continuous (CDP) backup: RunBackupSet with BACKUP_TYPE CDP and a CDP time runs CdpBackupJob,
 * which sends the changes queued in the set's temporary folder for the destination
 * (cdpNNNNNN.log: type byte, path, value; type 3 is an updated file) up to that time. The program
 * that watches the files and writes the queue is not part of this program; the test writes the
 * queue as it would.
 */
public class CdpBackupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void aContinuousBackupSendsTheQueuedChangedFileOnly() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		File a = new File(source, "a.txt");
		Files.writeString(a.toPath(), "first source file\n");
		Files.writeString(new File(source, "b.txt").toPath(), "second source file\n");
		File temp = tmp.newFolder("temp");

		BackupSet set = ExampleSet.newSet(temp.getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		UserProfile profile = ExampleSet.save(settings, set);

		backup(app, settings, "FILE", 0L);
		Files.writeString(a.toPath(), "first source file, changed\n".repeat(5000)); // 135,000 bytes
		a.setLastModified(a.lastModified() + 2000);
		File queue = new File(temp, "1/Local@1");
		queue.mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(queue, "cdp000000.log")))) {
			out.writeByte(3);
			out.writeUTF(a.getPath());
			out.writeUTF("");
		}

		String log = backup(app, settings, "CDP", System.currentTimeMillis() + 1000);
		assertTrue(log, log.contains("[Update File] (100%) " + a.getPath()));
		assertFalse(log, log.contains("b.txt"));
		assertTrue(log, log.contains("Updated files: 1"));
		assertTrue(log, log.contains("Backup completed successfully"));

		// the report row of the CDP job: the updated file is stored gzip-compressed
		ArrayList rows = new ProjectInfo(app.getPath(), settings.getPath(), false, true).getReportManager().getBackupSummary(new Date(0L),
				new Date(System.currentTimeMillis() + 86400000L), new ArrayList<String>(Arrays.asList("1")), "ALL", "ALL", com.alrero.backup.JobStatus.ALL, new com.alrero.backup.LogSummary());
		BackupReportRow cdp = (BackupReportRow) rows.get(0); // newest first
		assertEquals(135000, cdp.getUpdatedFiles().getUnzippedSize());
		assertTrue(cdp.getUpdatedFiles().getZippedSize() < cdp.getUpdatedFiles().getUnzippedSize());
	}

	private static String backup(File app, File settings, String type, long cdpTime) throws Exception {
		return ExampleSet.captureSystemOut(() -> new RunBackupSet().runBackup(new ProjectInfo(app.getPath(), settings.getPath(), false, true), "Example", "", type, "", true, false, cdpTime));
	}
}
