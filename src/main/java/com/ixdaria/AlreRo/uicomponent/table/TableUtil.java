package com.ixdaria.AlreRo.uicomponent.table;

import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.BackupSetActions;

import java.util.Calendar;
import java.util.Date;

/**
 * Look-ups and date checks shared by the report tables.
 */
public final class TableUtil
{
	private TableUtil()
	{
	}

	/**
	 * The backup set of the id in the current profile, or null when it no longer exists.
	 */
	public static BackupSet getBackupSet(String backupSetId)
	{
		return BackupSetActions.getBackupSetById(backupSetId);
	}

	/**
	 * The destination of the id in the backup set, or null when either no longer exists.
	 */
	public static AbstractDestination getDestination(String backupSetId, String destinationId)
	{
		BackupSet backupSet = getBackupSet(backupSetId);
		return (backupSet != null && destinationId != null ? backupSet.getDestination(destinationId) : null);
	}

	public static boolean isSameDay(Date date1, Date date2)
	{
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isToday(Date date)
	{
		return isSameDay(date, new Date());
	}
}
