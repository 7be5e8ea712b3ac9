import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A ShadowProtect set (drive C:, ShadowProtect installed in a folder without sbrun.exe) run by
 * RunBackupSet with a Lite home: the job images the drive through the host program, which is not
 * here, and ends with error.
 */
public class ShadowProtectBackupSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void theImagingReachesTheMissingHostProgramAndTheJobEndsWithError() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.LITE_EDITION);
		File settings = tmp.newFolder("settings");
		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), "C:");
		set.setName("Image");
		set.setType("ShadowProtect Bare Metal");
		set.setShadowProtectInstallLocation(tmp.newFolder("ShadowProtect").getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local", new LocalAccessInfo("", tmp.newFolder("dest").getPath())));
		ExampleSet.save(settings, set);

		String log = ExampleSet.runBackup(app, settings, "Image", "DATABASE");
		assertTrue(log, log.contains("ShadowProtect output: Cannot run program"));
		assertTrue(log, log.contains("sbrun.exe"));
		assertTrue(log, log.contains("Failed to generate the ShadowProtect backup image"));
		assertTrue(log, log.contains("Backup completed with error(s)"));
		assertFalse(log, log.contains("NullPointerException"));
	}
}
