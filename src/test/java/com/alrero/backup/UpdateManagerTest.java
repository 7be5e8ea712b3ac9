package com.alrero.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The software update task waits while a backup runs: the update manager of a Lite edition home
 * looks for the running mark of each backup set under every setting home listed in home.txt.
 */
public class UpdateManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFreshRunningMarkHoldsTheUpdateAndAStaleOneIsDropped() throws Exception {
		File app = tmp.newFolder("app");
		Files.writeString(new File(app, "config.ini").toPath(), "app.system.product.name=cbl\n");
		File settings = tmp.newFolder("settings");
		BackupSet set = new BackupSet();
		set.setID("1");
		set.setName("Example");
		UserProfile profile = new UserProfile(null, new File(settings, "config/settings.sys"));
		profile.getBackupSets().add(com.ixdaria.obc.core.profile.BackupSet.getInstance(null, set));
		profile.save();

		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), false, true);
		info.updateHomeFile();
		UpdateManager updates = info.getUpdateManager();
		assertFalse(updates.isBackupRunning());

		File running = info.getProfile().getBackupSetById("1").getRunningIpcFile();
		running.getParentFile().mkdirs();
		running.createNewFile();
		assertTrue(updates.isBackupRunning());

		running.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000L);
		assertFalse(updates.isBackupRunning());
		assertFalse(running.exists());
	}
}
