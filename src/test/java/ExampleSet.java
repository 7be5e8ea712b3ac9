import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;

/**
 * The file backup set of the job tests, as example/settings-home holds it: ID 1, "Example", one source folder,
 * AES-256 CBC with the key example-key; each test adds its destinations.
 */
final class ExampleSet {
	private ExampleSet() {
	}

	static BackupSet newSet(String workingDir, String source) {
		BackupSet set = new BackupSet();
		set.setID("1");
		set.setName("Example");
		set.setWorkingDir(workingDir);
		set.addSelectedSource(source);
		set.getEncryptionSettings().setAlgorithm("AES");
		set.getEncryptionSettings().setMode("CBC");
		set.getEncryptionSettings().setKey("example-key");
		set.getEncryptionSettings().setKeyLength(256);
		return set;
	}

	/**
	 * Saves a profile of that one set to SETTING_HOME/config/settings.sys.
	 */
	static UserProfile save(File settings, BackupSet set) throws Exception {
		UserProfile profile = new UserProfile(null, new File(settings, "config/settings.sys"));
		profile.setLanguage("en");
		profile.getBackupSets().add(com.ixdaria.obc.core.profile.BackupSet.getInstance(null, set));
		profile.save();
		return profile;
	}
}
