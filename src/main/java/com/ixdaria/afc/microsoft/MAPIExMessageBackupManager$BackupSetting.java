/*
 * Backup policy: subclasses decide whether a folder is related and whether a file runs on
 * schedule. getDefault returns one that accepts everything.
 */
package com.ixdaria.afc.microsoft;

public abstract class MAPIExMessageBackupManager$BackupSetting
{
	protected MAPIExMessageBackupManager manager;
	
	public MAPIExMessageBackupManager$BackupSetting(MAPIExMessageBackupManager manager)
	{
		this.manager = manager;
	}
	
	public abstract boolean isRelated(String folderPath);
	
	public abstract boolean isRunSchedule(String backupFilePath);
	
	public static MAPIExMessageBackupManager$BackupSetting getDefault(MAPIExMessageBackupManager manager)
	{
		return new MAPIExMessageBackupManager$BackupSetting$1(manager);
	}
}
