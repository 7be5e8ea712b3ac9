import static org.junit.Assert.assertEquals;

import com.alrero.backup.AppResources;
import com.alrero.backup.BackupState;
import com.alrero.backup.ConfirmHandler;
import com.alrero.backup.ConfirmOption;
import com.alrero.backup.JobStatus;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.restore.JRestoreSelectLocationPanel;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The restore job to the original location as the Restore screen starts it: the location step's
 * own panel picks the type and options, the process row's overwrite prompt answers, and
 * BackupSetActions.startRestore2 runs the job over a backup made by RunBackupSet.
 */
public class OriginalLocationRestoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void bringsBackTheDeletedFileAndTheChangedOneOnlyWhenOverwriteIsAnswered() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		File a = new File(source, "a.txt");
		Files.writeString(a.toPath(), "first version\n");
		new File(source, "sub").mkdir();
		File b = new File(source, "sub/b.txt");
		Files.writeString(b.toPath(), "deleted later\n");
		long bTime = b.lastModified();
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		ExampleSet.save(settings, set);
		ExampleSet.runBackup(app, settings);

		Files.writeString(a.toPath(), "changed after the backup\n");
		a.setLastModified(a.lastModified() + 2000);
		Files.delete(b.toPath());
		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
		com.ixdaria.obc.core.profile.BackupSet bset = info.getProfile().getBackupSetById("1");

		List<String> asked = new ArrayList<String>();
		assertEquals(JobStatus.COMPLETED, restore(bset, ConfirmOption.NO, asked).status);
		assertEquals("deleted later\n", Files.readString(b.toPath()));
		assertEquals(bTime, b.lastModified());
		assertEquals("changed after the backup\n", Files.readString(a.toPath()));
		assertEquals(List.of(a.getPath()), asked);

		// the restored b.txt is the backed-up one, so only a.txt is asked about again
		asked.clear();
		assertEquals(JobStatus.COMPLETED, restore(bset, ConfirmOption.YES, asked).status);
		assertEquals("first version\n", Files.readString(a.toPath()));
		assertEquals(List.of(a.getPath()), asked);
	}

	/**
	 * Restores every top-level entry of the set, the location step left at its default (the
	 * original location), answering each overwrite question with answer.
	 */
	private static BackupState restore(com.ixdaria.obc.core.profile.BackupSet bset, final ConfirmOption answer, final List<String> asked) throws Exception {
		RestoreOption option = new RestoreOption(bset);
		option.setDestination("1");
		try {
			RestoreSet rset = option.getRestoreSet();
			ExampleSet.selectEveryTopLevelEntry(rset);
			// the wizard's location step, as JRestoreWizardPanel takes it on
			JRestoreSelectLocationPanel location = new JRestoreSelectLocationPanel(null, option);
			location.updateDestinationOptions(false);
			option.setType(location.isAlternateDestSelected() ? FileSourceType.ALTERNATE : location.isRawFileSelected() ? FileSourceType.RAW : FileSourceType.ORIGINAL);
			assertEquals(FileSourceType.ORIGINAL, option.getRestoreType().getType());
			rset.setRestorePermission(location.isRestorePermissions());
			ControllerOptions options = location.getRestoreOptions();
			option.setProfile(options);
			AppResources.beforeRestore(bset);
			// the process row registers its prompts; this one answers the overwrite question
			options.registerControllers(new Object[] { new ConfirmHandler() {
				public void setUserOption(int questionID, String[] params) {
					asked.add(params[1]);
				}

				public ConfirmOption getUserOption() {
					return answer;
				}
			} });
			return ExampleSet.startRestoreAndWaitForItsEnd(option, options);
		} finally {
			option.release();
		}
	}
}
