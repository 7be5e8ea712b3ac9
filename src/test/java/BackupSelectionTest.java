import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.Pattern;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file backup (RunBackupSet of a Lite edition home) lists the source through LocalFileLister,
 * which leaves out a deselected folder and the files an exclude filter names.
 */
public class BackupSelectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deselectedFoldersAndFilteredFilesAreNotBackedUp() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		new File(source, "sub").mkdir();
		new File(source, "cache").mkdir();
		for (String name : new String[] { "keep.txt", "skip.tmp", "sub/deep.txt", "sub/deep.tmp", "cache/c.txt" })
			Files.writeString(new File(source, name).toPath(), name + "\n");

		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.addDeselectedSource(new File(source, "cache").getPath());
		ArrayList<Pattern> patterns = new ArrayList<Pattern>();
		patterns.add(new Pattern(".tmp"));
		set.getFilterSettings().setEnabled(true);
		set.getFilterSettings().getFilters().add(new Filter("No temp files", source.getPath(), "END_WITH", false, false, false, true, patterns));
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		UserProfile profile = ExampleSet.save(settings, set);

		String log = ExampleSet.runBackup(app, settings);

		assertTrue(log, log.contains("[New File] (100%) " + new File(source, "keep.txt").getPath()));
		assertTrue(log, log.contains("[New File] (100%) " + new File(source, "sub/deep.txt").getPath()));
		assertTrue(log, log.contains("New files: 2"));
		assertFalse(log, log.contains("skip.tmp"));
		assertFalse(log, log.contains("deep.tmp"));
		assertFalse(log, log.contains(new File(source, "cache").getPath()));
		assertTrue(log, log.contains("Backup completed successfully"));
	}
}
