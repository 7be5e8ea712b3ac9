/*
 * Default backup setting that accepts every folder and runs the schedule for every backup file
 * path.
 */
package com.ixdaria.afc.microsoft;

final class MAPIExMessageBackupManager$BackupSetting$1 extends MAPIExMessageBackupManager$BackupSetting
{
	MAPIExMessageBackupManager$BackupSetting$1(MAPIExMessageBackupManager manager)
	{
		super(manager);
	}
	
	@Override
	public final boolean isRelated(String backupFilePath)
	{
		return true;
	}
	
	@Override
	public final boolean isRunSchedule(String backupFilePath)
	{
		return true;
	}
}
