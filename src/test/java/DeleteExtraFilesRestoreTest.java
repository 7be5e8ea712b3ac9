import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The restore job with the location step's "Delete extra files" ticked, as the Restore screen starts
 * it, to another folder that already holds the set's folders with extra files in them.
 */
public class DeleteExtraFilesRestoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void restoresTheBackedUpFilesAndDeletesTheExtraOnes() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "backed up a\n");
		new File(source, "sub").mkdir();
		Files.writeString(new File(source, "sub/b.txt").toPath(), "backed up b\n");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		ExampleSet.save(settings, set);
		ExampleSet.runBackup(app, settings);

		File target = tmp.newFolder("target");
		File restored = new File(target, source.getPath());
		new File(restored, "sub").mkdirs();
		Files.writeString(new File(restored, "a.txt").toPath(), "older a\n");
		Files.writeString(new File(restored, "extra.txt").toPath(), "not in the backup\n");
		Files.writeString(new File(restored, "sub/extra2.txt").toPath(), "not in the backup\n");

		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), true, true);
		ProjectHolder.setProjectInfo(info);
		List<String> asked = new ArrayList<String>();
		assertEquals(JobStatus.COMPLETED, restore(info.getProfile().getBackupSetById("1"), target, asked).status);

		assertEquals("backed up a\n", Files.readString(new File(restored, "a.txt").toPath()));
		assertEquals("backed up b\n", Files.readString(new File(restored, "sub/b.txt").toPath()));
		assertFalse(new File(restored, "extra.txt").exists());
		assertFalse(new File(restored, "sub/extra2.txt").exists());
		asked.sort(null);
		assertEquals(List.of(new File(restored, "a.txt").getPath(), new File(restored, "extra.txt").getPath(), new File(restored, "sub/extra2.txt").getPath()), asked);
	}

	/**
	 * Restores every top-level entry of the set to target, the location step set to the alternate
	 * location with "Delete extra files" ticked, answering Yes to each overwrite and delete question.
	 */
	private static BackupState restore(com.ixdaria.obc.core.profile.BackupSet bset, File target, final List<String> asked) throws Exception {
		RestoreOption option = new RestoreOption(bset);
		option.setDestination("1");
		try {
			RestoreSet rset = option.getRestoreSet();
			ExampleSet.selectEveryTopLevelEntry(rset);
			JRestoreSelectLocationPanel location = new JRestoreSelectLocationPanel(null, option);
			location.updateDestinationOptions(false);
			for (AbstractButton c : ExampleSet.findAllComponents(location, AbstractButton.class)) {
				if ("ALTERNATE_DEST".equals(c.getActionCommand()) || ExampleSet.uiText("RESTORE_DELETE_EXTRA_FILES").equals(c.getText())) {
					c.setSelected(true);
				}
			}
			option.setType(location.isAlternateDestSelected() ? FileSourceType.ALTERNATE : location.isRawFileSelected() ? FileSourceType.RAW : FileSourceType.ORIGINAL);
			assertEquals(FileSourceType.ALTERNATE, option.getRestoreType().getType());
			option.getRestoreType().setName(target.getPath());
			rset.setRestorePermission(location.isRestorePermissions());
			ControllerOptions options = location.getRestoreOptions();
			assertEquals(true, options.isDeleteForSync());
			option.setProfile(options);
			AppResources.beforeRestore(bset);
			options.registerControllers(new Object[] { new ConfirmHandler() {
				public void setUserOption(int questionID, String[] params) {
					asked.add(params[params.length - 2]);
				}

				public ConfirmOption getUserOption() {
					return ConfirmOption.YES;
				}
			} });
			return ExampleSet.startRestoreAndWaitForItsEnd(option, options);
		} finally {
			option.release();
		}
	}
}
