import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.CloudDeleteRestoreTask;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.explorer.RestoreFileNode2;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.CloudEventAdapter;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file-level delete of the Utilities section's "Delete Backed Up Data", as the panel runs it
 * for the "choose from all files" mode: the explorer of a restore set of the destination, a file
 * ticked in it, CloudRestoreListUtil.queueRestoreList, and the restore set dropped with its index
 * sent back to the destination when the task ends.
 */
public class DeleteBackedUpDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void deletesTheTickedFileFromTheIndexAndTheDestinationAndKeepsTheOther() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		// a.txt is large enough for blocks of its own, b.txt sits in a small one
		byte[] big = new byte[2 * 1024 * 1024];
		new Random(1).nextBytes(big);
		Files.write(new File(source, "a.txt").toPath(), big);
		Files.writeString(new File(source, "b.txt").toPath(), "second source file\n");
		File dest = tmp.newFolder("dest");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", dest.getPath())));
		UserProfile profile = ExampleSet.save(settings, set);
		ExampleSet.runBackup(app, settings);
		File[] jobs = new File(dest, "1/blocks").listFiles(File::isDirectory);
		assertEquals(1, jobs.length);
		assertTrue(blockBytes(jobs[0]) > big.length);

		ProjectInfo pi = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(pi);
		com.ixdaria.obc.core.profile.BackupSet bs = pi.getProfile().getBackupSetById("1");
		RestoreOption option = new RestoreOption(bs);
		option.setDestination("1");
		try {
			RestoreSet rset = option.getRestoreSet();
			RestoreFile a = find(rset, RestoreFileNode2.listRestoreFiles(rset, "", ""), "a.txt");
			assertNotNull(a);
			rset.doUserSelect(a);

			final String[] error = new String[1];
			final CountDownLatch done = new CountDownLatch(1);
			rset.getCloudRestoreListUtil().getCloud().getAccessInfo().addListener(new CloudEventAdapter() {
				public void onError2(FiredEvent e) {
					error[0] = ((CloudDeleteRestoreTask) e.getData()).getErrorMessage();
					done.countDown();
				}
			});
			// 1 is the ALL_FILES mode
			rset.getCloudRestoreListUtil().queueRestoreList(rset, "", 1, null, Locale.getDefault(), true);
			done.await();
			assertEquals("", error[0]);
			option.destroyRestoreSet(true);
		} finally {
			option.release();
		}

		// "inJob:name" of the file entries of the index at the destination
		TreeSet<String> files = new TreeSet<String>();
		for (String entry : ExampleSet.indexedFilesAtDestination(pi, bs)) {
			files.add(entry.substring(0, entry.lastIndexOf('@')));
		}
		assertEquals("[Current:b.txt]", files.toString());
		long left = blockBytes(jobs[0]);
		assertTrue(left > 0 && left < 1024);

		option.setDestination("1");
		try {
			RestoreSet rset = option.getRestoreSet();
			assertNotNull(find(rset, RestoreFileNode2.listRestoreFiles(rset, "", ""), "b.txt"));
		} finally {
			option.release();
		}
	}

	/**
	 * Walks the explorer as a person opens it: the folder tree, and the files of each folder.
	 */
	private static RestoreFile find(RestoreSet rset, Collection<RestoreFile> dirs, String name) {
		for (RestoreFile dir : dirs) {
			// the folder opens in the tree, then its files show
			Collection<RestoreFile> subDirs = RestoreFileNode2.listChildRestoreFiles(rset, dir);
			assertNotNull(dir.getFullPath(), subDirs);
			List<RestoreFile> files = new ArrayList<RestoreFile>();
			rset.getCloudRestoreListUtil().queryRestoreFiles(rset, files, dir.getFullPath(), dir.getVirtualPath(), 0, -1, "ALL", null, "", "");
			for (RestoreFile f : files) {
				if (f.getName().equals(name)) {
					return f;
				}
			}
			RestoreFile found = find(rset, subDirs, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static long blockBytes(File job) throws Exception {
		try (var s = Files.walk(job.toPath())) {
			return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
	}
}
