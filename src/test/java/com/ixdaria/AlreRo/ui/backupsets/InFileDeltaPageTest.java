package com.ixdaria.AlreRo.ui.backupsets;

import static org.junit.Assert.assertEquals;

import com.ixdaria.obc.core.profile.BackupSet;

import org.junit.Test;

/**
 * The In-File Delta page of the backup set details, which shows one set after another as the user
 * goes from set to set.
 */
public class InFileDeltaPageTest {
	@Test(timeout = 60000)
	public void aSetWithoutAWeeklyScheduleSavesNoneOfThePreviousSetsDays() throws Exception {
		com.ixdaria.obx.cxp.cloud.BackupSet first = new com.ixdaria.obx.cxp.cloud.BackupSet();
		first.setID("1");
		first.getInFileDeltaSettings().getWeeklySchedule().setDay(0, "F");
		com.ixdaria.obx.cxp.cloud.BackupSet second = new com.ixdaria.obx.cxp.cloud.BackupSet();
		second.setID("2");
		second.getInFileDeltaSettings().setWeeklySchedule(null);

		JBSetInFileDeltaPanel page = new JBSetInFileDeltaPanel();
		page.setBackupSet(BackupSet.getInstance(null, first));
		BackupSet shown = BackupSet.getInstance(null, second);
		page.setBackupSet(shown);
		page.save();

		assertEquals("", shown.getInFileDeltaSettings().getWeeklySchedule().getDay(0));
	}
}
