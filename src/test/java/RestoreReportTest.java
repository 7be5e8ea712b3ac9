import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.AppResources;
import com.alrero.backup.BSetReportRow;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupState;
import com.alrero.backup.EventAdapter;
import com.alrero.backup.EventDispatcher;
import com.alrero.backup.JobStatus;
import com.alrero.backup.LogSummary;
import com.alrero.backup.PlatformFlags;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.explorer.RestoreFileNode2;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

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
		File app = tmp.newFolder("app");
		Files.writeString(new File(app, "config.ini").toPath(), "app.system.product.name=cbl\n");
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first file\n");
		new File(source, "sub").mkdir();
		Files.writeString(new File(source, "sub/b.txt").toPath(), "second file\n");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		UserProfile profile = ExampleSet.save(settings, set);
		PrintStream old = System.out;
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		try {
			new RunBackupSet().runBackup(app.getPath(), settings.getPath(), "Example", "FILE");
		} finally {
			System.setOut(old);
		}

		long before = System.currentTimeMillis() - 1000L;
		ProjectInfo screens = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(screens);
		assertEquals(JobStatus.COMPLETED, restore(screens.getProfile().getBackupSetById("1"), tmp.newFolder("target")).status);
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

	/** Restores every top-level entry of the set to target, as RestoreJobTest does. */
	private static BackupState restore(com.ixdaria.obc.core.profile.BackupSet bset, File target) throws Exception {
		RestoreOption option = new RestoreOption(bset);
		option.setDestination("1");
		try {
			RestoreSet rset = option.getRestoreSet();
			for (RestoreFile file : RestoreFileNode2.listRestoreFiles(rset, "", "")) {
				rset.doUserSelect(file);
			}
			option.setType(FileSourceType.ALTERNATE);
			option.getRestoreType().setName(target.getPath());
			rset.setRestorePermission(PlatformFlags.ALWAYS_RESTORE_PERMISSIONS);
			ControllerOptions options = new ControllerOptions(false, false, false, false);
			option.setProfile(options);
			AppResources.beforeRestore(bset);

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
			return end[0];
		} finally {
			option.release();
		}
	}
}
