import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alrero.backup.AppResources;
import com.alrero.backup.BackupIpcThread;
import com.alrero.backup.BackupState;
import com.alrero.backup.JobStatus;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.restore.JRestoreSelectLocationPanel;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileRestorerMainPanel;
import com.ixdaria.AlreRo.uicomponent.explorer.JRestoreSearchExplorer;
import com.ixdaria.AlreRo.uicomponent.explorer.RestoreFileNode2;
import com.ixdaria.AlreRo.uicomponent.explorer.RestoreFileNode3;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obc.core.rset.file.StringPair;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The restore job as the Restore screen starts it (RestoreOption, its restore set, the files the
 * tree lists and selects, the alternate location, BackupSetActions.startRestore2), over two
 * backups made by RunBackupSet of a Lite edition home (no licence check on Linux), the second with
 * an in-file delta.
 */
public class RestoreJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private File settings;
	private File source;
	private byte[] big;

	@Before
	public void makeSet() throws Exception {
		app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		settings = tmp.newFolder("settings");
		source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "first version\n");
		new File(source, "sub").mkdir();
		big = new byte[2 * 1024 * 1024];
		new java.util.Random(1).nextBytes(big);
		Files.write(new File(source, "sub/big.bin").toPath(), big);

		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		// big.bin changes a little between the backups, so the second one sends it as an in-file delta
		set.getInFileDeltaSettings().setMinDeltaFileSize(1024 * 1024);
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		UserProfile profile = ExampleSet.save(settings, set);
	}

	@Test(timeout = 180000)
	public void restoresTheLatestFilesAndAnEarlierVersionToAnotherFolder() throws Exception {
		File a = new File(source, "a.txt");
		ExampleSet.runBackup(app, settings);
		Files.writeString(a.toPath(), "second version\n");
		a.setLastModified(a.lastModified() + 2000);
		Files.writeString(new File(source, "added.txt").toPath(), "added later\n");
		byte[] changed = big.clone();
		System.arraycopy("changed".getBytes(), 0, changed, 1000, 7);
		File bigFile = new File(source, "sub/big.bin");
		Files.write(bigFile.toPath(), changed);
		bigFile.setLastModified(bigFile.lastModified() + 2000);
		ExampleSet.runBackup(app, settings);

		com.ixdaria.obc.core.profile.BackupSet bset = openSet();

		File latest = tmp.newFolder("latest");
		assertEquals(JobStatus.COMPLETED, restore(bset, false, latest).status);
		File restored = new File(latest, source.getPath());
		assertEquals("second version\n", Files.readString(new File(restored, "a.txt").toPath()));
		assertEquals("added later\n", Files.readString(new File(restored, "added.txt").toPath()));
		assertArrayEquals(changed, Files.readAllBytes(new File(restored, "sub/big.bin").toPath()));

		File earlier = tmp.newFolder("earlier");
		assertEquals(JobStatus.COMPLETED, restore(bset, true, earlier).status);
		restored = new File(earlier, source.getPath());
		assertEquals("first version\n", Files.readString(new File(restored, "a.txt").toPath()));
		assertFalse(new File(restored, "added.txt").exists());
		assertArrayEquals(big, Files.readAllBytes(new File(restored, "sub/big.bin").toPath()));
	}

	@Test(timeout = 60000)
	public void aRestoreThatFindsNoFileEndsWithError() throws Exception {
		assertEquals(JobStatus.COMPLETED_WITH_ERROR, restore(openSet(), false, tmp.newFolder("none")).status);
	}

	@Test(timeout = 90000)
	public void aRunningMarkLeftByAStoppedJobDoesNotBlockTheRestore() throws Exception {
		ExampleSet.runBackup(app, settings);
		// the mark a backup job keeps while it runs, here with no job left to renew it
		File running = new File(settings, "ipc/BackupSet/1/running");
		running.getParentFile().mkdirs();
		Files.writeString(running.toPath(), BackupIpcThread.formatBackupSetStatus("FILE", "Example", "BACKUP_JOB_RUNNING_STATUS") + "\n");

		File target = tmp.newFolder("target");
		assertEquals(JobStatus.COMPLETED, restore(openSet(), false, target).status);
		assertEquals("first version\n", Files.readString(new File(target, source.getPath() + "/a.txt").toPath()));
	}

	@Test(timeout = 120000)
	public void theAllFilesOptionListsEveryVersionAndThePointInTimeOptionTheLatest() throws Exception {
		File a = new File(source, "a.txt");
		ExampleSet.runBackup(app, settings);
		Files.writeString(a.toPath(), "second version\n");
		a.setLastModified(a.lastModified() + 2000);
		ExampleSet.runBackup(app, settings);

		RestoreOption option = new RestoreOption(openSet());
		option.setDestination("1");
		try {
			JFileRestorerMainPanel explorer = new JFileRestorerMainPanel(null, option, null);
			explorer.applyOption("ALL_FILES");
			assertEquals(2, versionsShown(option.getRestoreSet(), RestoreFileNode2.listRestoreFiles(option.getRestoreSet(), "", "")));
			explorer.applyOption("PIT_JOB");
			assertEquals(1, versionsShown(option.getRestoreSet(), RestoreFileNode2.listRestoreFiles(option.getRestoreSet(), "", "")));
		} finally {
			option.release();
		}
	}

	@Test(timeout = 180000)
	public void restoresAnOlderVersionAndADeletedFileChosenAmongAllFiles() throws Exception {
		File a = new File(source, "a.txt");
		File gone = new File(source, "gone.txt");
		Files.writeString(gone.toPath(), "deleted later\n");
		ExampleSet.runBackup(app, settings);
		Files.writeString(a.toPath(), "second version\n");
		a.setLastModified(a.lastModified() + 2000);
		gone.delete();
		ExampleSet.runBackup(app, settings);

		com.ixdaria.obc.core.profile.BackupSet bset = openSet();
		RestoreOption option = new RestoreOption(bset);
		option.setDestination("1");
		File target = tmp.newFolder("target");
		try {
			JFileRestorerMainPanel explorer = new JFileRestorerMainPanel(null, option, null);
			explorer.applyOption("ALL_FILES");
			RestoreSet rset = option.getRestoreSet();
			RestoreFile older = null;
			for (Object row : rowsShown(rset, RestoreFileNode2.listRestoreFiles(rset, "", ""))) {
				RestoreFile file = (RestoreFile) ((RestoreFileNode3) row).getUserObject();
				if (file.getName().equals("gone.txt")) {
					rset.doUserSelect(file);
				} else if (file.getName().equals("a.txt") && (older == null || file.getBackupJob().compareTo(older.getBackupJob()) < 0)) {
					older = file;
				}
			}
			rset.doUserSelect(older);

			// the location step, given the restorer's options as the wizard hands them on
			JRestoreSelectLocationPanel location = new JRestoreSelectLocationPanel(null, option);
			location.updateDestinationOptions(explorer.getFileRestorer().getDestinationOptions());
			option.setType(FileSourceType.ALTERNATE);
			option.getRestoreType().setName(target.getPath());
			rset.setRestorePermission(location.isRestorePermissions());
			ControllerOptions options = location.getRestoreOptions();
			option.setProfile(options);
			AppResources.beforeRestore(bset);
			assertEquals(JobStatus.COMPLETED, ExampleSet.startRestoreAndWaitForItsEnd(option, options).status);
		} finally {
			option.release();
		}
		File restored = new File(target, source.getPath());
		assertEquals("first version\n", Files.readString(new File(restored, "a.txt").toPath()));
		assertEquals("deleted later\n", Files.readString(new File(restored, "gone.txt").toPath()));
	}

	@Test(timeout = 120000)
	public void theSearchExplorerFindsTheBackedUpFilesWhoseNamesMatch() throws Exception {
		Files.writeString(new File(source, "sub/b.txt").toPath(), "another\n");
		ExampleSet.runBackup(app, settings);
		RestoreOption option = new RestoreOption(openSet());
		option.setDestination("1");
		try {
			JRestoreSearchExplorer explorer = new JRestoreSearchExplorer(option.getRestoreSet(), "");
			javax.swing.JList results = null;
			for (java.awt.Component c : ExampleSet.findAllComponents(explorer, java.awt.Component.class)) {
				if (c instanceof javax.swing.JTextField) {
					((javax.swing.JTextField) c).setText(".TXT");
				} else if (c instanceof javax.swing.JList) {
					results = (javax.swing.JList) c;
				}
			}
			explorer.startSearch().get();
			javax.swing.SwingUtilities.invokeAndWait(() -> { });
			java.util.Set<String> found = new java.util.TreeSet<String>();
			for (int i = 0; i < results.getModel().getSize(); i++) {
				found.add(((RestoreFile) results.getModel().getElementAt(i)).getName());
			}
			assertEquals(java.util.Set.of("a.txt", "b.txt"), found);
		} finally {
			option.release();
		}
	}

	/**
	 * The a.txt entries the explorer shows in the source folder, reached folder by folder.
	 */
	private int versionsShown(RestoreSet rset, java.util.Collection<RestoreFile> dirs) {
		for (RestoreFile dir : dirs) {
			if (dir.getFullPath().equals(source.getPath())) {
				java.util.List<Object> rows = new java.util.ArrayList<Object>();
				new RestoreFileNode3(dir, rset, "").loadChildren(rows, -1, -1, null);
				int n = 0;
				for (Object row : rows) {
					if (((RestoreFile) ((RestoreFileNode3) row).getUserObject()).getName().equals("a.txt")) {
						n++;
					}
				}
				return n;
			}
			if (source.getPath().startsWith(dir.getFullPath())) {
				return versionsShown(rset, RestoreFileNode2.listChildRestoreFiles(rset, dir));
			}
		}
		return -1;
	}

	/**
	 * The rows the explorer shows in the source folder, reached folder by folder.
	 */
	private java.util.List<Object> rowsShown(RestoreSet rset, java.util.Collection<RestoreFile> dirs) {
		for (RestoreFile dir : dirs) {
			if (dir.getFullPath().equals(source.getPath())) {
				java.util.List<Object> rows = new java.util.ArrayList<Object>();
				new RestoreFileNode3(dir, rset, "").loadChildren(rows, -1, -1, null);
				return rows;
			}
			if (source.getPath().startsWith(dir.getFullPath())) {
				return rowsShown(rset, RestoreFileNode2.listChildRestoreFiles(rset, dir));
			}
		}
		return java.util.List.of();
	}

	/**
	 * The backup set as the program opens it: a project of the two homes, held for the screens.
	 */
	private com.ixdaria.obc.core.profile.BackupSet openSet() throws Exception {
		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
		return info.getProfile().getBackupSetById("1");
	}

	/**
	 * Restores every top-level entry of the set to target: the latest files, or with firstVersion
	 * the files as of the oldest backup job among the versions the set lists (dates, then times).
	 */
	private static BackupState restore(com.ixdaria.obc.core.profile.BackupSet bset, boolean firstVersion, File target) throws Exception {
		RestoreOption option = new RestoreOption(bset);
		option.setDestination("1");
		try {
			RestoreSet rset = option.getRestoreSet();
			if (firstVersion) {
				java.util.List days = rset.getCloudRestoreListUtil().getBackupDates();
				String day = days.get(days.size() - 1).toString();
				java.util.List times = rset.getCloudRestoreListUtil().getBackupTimes(day);
				rset.setBackupJob(((StringPair) times.get(times.size() - 1)).getFirst());
			}
			return ExampleSet.restoreEveryTopLevelEntry(option, target);
		} finally {
			option.release();
		}
	}
}
