/*
 * Backs up Exchange mailboxes through MAPI for one destination as a FILE-type job. execute
 * brackets the run with per-thread COM initialisation and termination on the MAPI manager.
 * runPreCommands builds the MailboxQuota that the mailbox request generator and MailChangeHandler
 * receive. runPostCommands logs the selected databases and public folders that the manager reports
 * as not active or of unknown status. The shadow copy and delta-merge hooks are left empty.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExchangePSManager$MailboxDatabaseNode;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class BackupMapiCmd extends DestinationBackupJob implements com.ixdaria.afc.util.JobDescriptor
{
	private File spoolDir;
	private MAPIExMessageBackupManager mapiManager;
	private com.ixdaria.obc.core.profile.MailboxQuota mailboxQuota;
	
	/**
	 * Creates new instance of BackupMapiCmd
	 */
	public BackupMapiCmd(BackupSet bset, String jn, BackupSetEvent ebs, String dirPath, CloudBackupSetCmd bsc, AbstractDestination dest, MAPIExMessageBackupManager manager) throws IOException
	{
		// The type is fixed to FILE, and a null manager stops construction.
		super(bset, jn, "FILE", ebs, dirPath, bsc, dest);
		if(manager == null)
			throw new RuntimeException("BackupMapiCmd.MAPIExMessageBackupManager is NULL");

		// Unlike the Notes job, the spool area is placed under workingDirPath/<set ID>/SpoolArea.
		File tempDir = new File(workingDirPath, bset.getID());
		spoolDir = new File(tempDir, "SpoolArea");

		mapiManager = manager;
	}

	/**
	 * Need to overwrite this method to check the support backup type
	 */
	protected final void prepare()
	{
	}

	/**
	 * Creates the mailbox request generator.
	 */
	protected final void createRequestGenerator()
	{
		// mailboxQuota is passed as it stands when this runs; it stays null until runPreCommands
		// has assigned it.
		requestGenerator = new com.ixdaria.obc.core.bset.file.MailboxBackupSet(event, backupSet, jobName, resourceLock, info, backupType, remoteStore, mapiManager, mailboxQuota, workingDirPath);
	}

	/**
	 * Create MailChangeHandler as the file backup.
	 */
	protected final void createFileBackup(boolean encryption)
	{
		fileBackup = new MailChangeHandler(info, backupSet, remoteBackup, event, requestGenerator, mapiManager, mailboxQuota, workingDirPath);
	}

	@SneakyThrows
	protected final synchronized void runPreCommands()
	{
		super.runPreCommands();

		try			
		{
			// The quota is built only after the inherited pre-commands have run; any failure is
			// rethrown as an IOException carrying a localized message and the original cause.
			mailboxQuota = new com.ixdaria.obc.core.profile.MailboxQuota(info, backupSet, mapiManager);
		}
		catch(Exception e)
		{
			String msg = resource.getMessage("MAPI_UNEXPECTED_EXCEPTION");
			throw new IOException(msg, e);
		}
	}

	protected final synchronized void runPostCommands()
	{
		// report non active databases
		for (String dbName: getSelectedDatabases(mapiManager.getNonActiveDatabases())) {
			String msg = resource.getMessage("DATABASE_NOT_ACTIVE", dbName, PlatformFlags.getComputerName());
			event.fireLogInfoEvent(msg);
		}

		// report unknown status databases
		for (String dbName: getSelectedDatabases(mapiManager.getUnknownStatusDatabases())) {
			String msg = resource.getMessage("DATABASE_NOT_ACTIVE", dbName, PlatformFlags.getComputerName());
			event.fireLogInfoEvent(msg);
		}

		// report non active public folders
		for (MAPINodes.PublicFolderNode node: (ArrayList<MAPINodes.PublicFolderNode>) mapiManager.getNonActivePublicFolder()) {
			String path = node.getPath();
			// Public folders are reported only when their path is selected in the backup set.
			if (backupSet.isSelected(path)) {
				String msg = resource.getMessage("PUBLIC_FOLDER_NOT_ACTIVE", path, PlatformFlags.getComputerName());
				event.fireLogInfoEvent(msg);
			}
		}

		super.runPostCommands();
	}

	protected final BackupFileCollector createBackupFileSource()
	{
		return new ExchangeMessageCollector(resource, backupSet, event, startTime, true, mapiManager, workingDirPath, spoolDir);
	}

	protected final ArrayList getSourcePaths(BackupSet bset)
	{
		return new ArrayList(1);
	}

	protected final void finishShadowCopy()
	{
	}

	public final void execute()
	{
		if (mapiManager != null) {
			// COM is initialised on the running thread and terminated in finally, so it is
			// released even if the backup throws.
			mapiManager.initThreadCOM();
		}

		try {
			super.execute();
		} finally {
			if (mapiManager != null) {
				mapiManager.termThreadCOM();
			}
		}
	}

	protected final void startShadowCopy()
	{
	}

	protected final void checkDeltaMergeReply()
	{
	}

	/**
	 * Filter the databases base on backup set
	 *
	 * @param databases	database list
	 * @return lists of database selected in backup set
	 */
	private ArrayList<String> getSelectedDatabases(ArrayList<MSExchangePSManager$MailboxDatabaseNode> databases)
	{
		ArrayList<String> selectedDB = new ArrayList<String>();

		// Selection is checked against each database's upload path, and that path is what is
		// returned.
		for (MSExchangePSManager$MailboxDatabaseNode database: databases) {
			String path = database.getUploadPath();
			if (backupSet.isSelected(path)) {
				selectedDB.add(path);
			}
		}
		return selectedDB;
	}
}
