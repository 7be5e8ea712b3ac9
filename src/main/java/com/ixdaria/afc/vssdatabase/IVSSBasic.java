package com.ixdaria.afc.vssdatabase;

/**
 * Common browse/backup/restore interface of the VSS based application managers.
 */
public interface IVSSBasic
{
	public void startShadowCopy(BackupOption backupOption, VSSDatabaseEvent event);

	public void endShadowCopy(boolean backupSuccess, VSSDatabaseEvent event);

	public void setBackupSuccess(boolean backupSuccess);

	public boolean getBackupSuccess();

	/**
	 * Callbacks through which the native snapshot code asks the backup job what to back up and
	 * reports each file it adds.
	 */
	public interface BackupOption
	{
		public boolean isInterrupted();

		public String getBackupFilePath(String backupPath, String originalPath);

		public boolean isComponentSelected(String componentPath);

		public String getWorkingDir(String path);

		public int getBackupType();

		public void addBackupPath(String logicalPath, String dbName, String path, String logicalPathOriginal, String pathOriginal, boolean isLog);

		public void skipBackupDatabase(String logicalPath, String dbName);

		public String getLastBackupStamp(String logicalPath);
	}

	/**
	 * Callbacks through which the native restore code asks the restore job where to restore.
	 */
	public interface RestoreOption
	{
		public boolean isInterrupted();

		public boolean isComponentSelected(String componentPath);

		public String getWorkingDir(String path);

		public void addRestorePath(String logicalPath, String dbName, String path);

		public String getRestoreXML(String path);

		public String getRestoreDir(String path);

		public String getRestoreFilePath(String originalPath, String virtualFilePath);
	}
}
