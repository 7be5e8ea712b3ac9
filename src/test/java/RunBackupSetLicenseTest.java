import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence check of a backup of the Pro edition, which asks the licence server (its stand-in
 * refuses) before each destination is backed up.
 */
public class RunBackupSetLicenseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusedLicenceStopsTheBackupToEveryDestination() throws Exception {
		File app = ExampleSet.newAppHome(tmp.newFolder("app"), ExampleSet.PRO_EDITION);
		File settings = tmp.newFolder("settings");
		File source = tmp.newFolder("source");
		Files.writeString(new File(source, "a.txt").toPath(), "source file\n");
		File dest1 = tmp.newFolder("dest1");
		File dest2 = tmp.newFolder("dest2");

		BackupSet set = ExampleSet.newSet(tmp.newFolder("temp").getPath(), source.getPath());
		set.getDestinationSettings().getDestinations().add(new LocalDestination("1", "Local 1", new LocalAccessInfo("", dest1.getPath())));
		set.getDestinationSettings().getDestinations().add(new LocalDestination("2", "Local 2", new LocalAccessInfo("", dest2.getPath())));
		UserProfile profile = ExampleSet.save(settings, set);

		String log = ExampleSet.runBackup(app, settings);

		assertEquals(log, 2, log.split("refused the licence check", -1).length - 1);
		assertTrue(log, !log.contains("Backup completed successfully"));
		assertEquals(0, dest1.list().length);
		assertEquals(0, dest2.list().length);
	}
}
