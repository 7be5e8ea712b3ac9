package com.ixdaria.obc.core.profile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UserProfileTest
{
	private static BackupSet newBackupSet(String id, String name, String source)
	{
		com.ixdaria.obx.cxp.cloud.BackupSet settings = new com.ixdaria.obx.cxp.cloud.BackupSet();
		settings.setID(id);
		settings.setName(name);
		settings.addSelectedSource(source);
		return BackupSet.getInstance(null, settings);
	}

	@Test
	public void savesAndReloadsTwoBackupSets() throws Exception
	{
		File file = new File(new File(Files.createTempDirectory("profile").toFile(), "config"), "settings.sys");
		UserProfile profile = new UserProfile(null, file);
		profile.setLanguage("en");
		profile.getBackupSets().add(newBackupSet("1", "Documents", "/home/user/Documents"));
		profile.getBackupSets().add(newBackupSet("2", "Photos", "/home/user/Photos"));
		profile.save();

		UserProfile reloaded = new UserProfile(null, file);

		assertEquals("en", reloaded.getLanguage());
		assertEquals(2, reloaded.getBackupSets().size());
		assertEquals("Documents", reloaded.getBackupSetById("1").getName());
		assertEquals("Photos", reloaded.getBackupSetById("2").getName());
		assertEquals("/home/user/Photos", reloaded.getBackupSetById("2").getSelectedSourceList().get(0));
	}
}
