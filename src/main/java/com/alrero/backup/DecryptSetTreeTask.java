/*
 * Runs a restore job in decrypt mode. It starts a decrypt logger thread, swaps in stop message
 * keys for decryption and names its download tree "DecryptSetTree". It also picks a file restorer
 * for each entry by restore set type. A list of chosen files is expanded recursively: Exchange
 * database entries are kept only when selected, and every other entry is replaced by the files
 * listed beneath it in the backup job.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.MapiFileRestoreTask;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.TarRestoreFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class DecryptSetTreeTask
extends RestoreJob
{
	public DecryptSetTreeTask(com.ixdaria.obc.core.profile.RestoreSet restoreSet, String bSetPath,
			com.ixdaria.obc.core.rset.file.RestoreLocation restoreLoc, com.ixdaria.obc.core.profile.SimpleUserProfile profile,
			boolean cancelSet, ConfirmOption overwriteType, ConfirmOption syncDelSelectedType, ConfirmOption syncDelNotSelectedType,
			com.ixdaria.obc.core.profile.ControllerOptions controllerOptions, EventDispatcher statusListener)
		throws com.ixdaria.afc.microsoft.MSExMessageExpt, com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeFailLoadNativeDll,
		com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeVersionMismatch, com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeVersionNotSupportExpt,
		com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.ModuleNotInstalled, com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.UnableToLoadLibrary
	{
		super(restoreSet, bSetPath, restoreLoc, profile, cancelSet, overwriteType, syncDelSelectedType, syncDelNotSelectedType, controllerOptions, statusListener);
	}

	protected final void initJob()
	{
		// The logger is built from the backup set ID, option name and project info held in the
		// restore context, and its thread is started right away.
		this.statusLogger = new DecryptJobLogger(this.restoreContext.backupSetInfo.getId(), this.restoreContext.optionName, this.restoreContext.getProjectInfo());


		this.statusLogger.startThread();
	}

	protected final RestoreFileSet createFileRestorer(DownloadFileSet fileSet, File file, String path, BlockDB firstDb, BlockDB secondDb)
	{
		RestoreFileSet restorer = null;
		// The set type picks the restorer: the MAPI type gets a MapiFileRestoreTask sharing the
		// job's mapiManager, system state backup files get a TarRestoreFile, and only the
		// remaining case uses both block databases.
		String setType = this.restoreContext.restoreSet.getType();

		if ("Microsoft Exchange Mail (MAPI)".equals(setType)) {
			restorer = new MapiFileRestoreTask(this.restoreContext, fileSet, file, path, this.mapiManager);
		}
		else if (SystemStateBackupHandler.isSystemStateBackupFile(setType, file)) {
			restorer = new TarRestoreFile(this.restoreContext, fileSet, file, path);
		} else {
			restorer = new RestoreFileSet(this.restoreContext, fileSet, file, path, firstDb, secondDb);
		}

		return restorer;
	}

	protected final void prepareRestore()
	{
		// These keys replace the context's stop message keys, so ending states of this job are
		// reported with the decrypt messages.
		this.restoreContext.stopSuccessKey = "DECRYPT_STOP_SUCCESS";
		this.restoreContext.stopSuccessErrorKey = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
		this.restoreContext.stopSuccessWarningKey = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
		this.restoreContext.stopUserKey = "DECRYPT_STOP_BY_USER";
	}

	protected final String getTreeName()
	{
		return "DecryptSetTree";
	}

	protected final DownloadFileSetTree createDownloadFileSetTree()
	{
		return new DownloadFileSetTree(this.restoreContext, getTreeName());
	}

	protected final ArrayList<RestoreFile> expandRestoreFiles(Collection<RestoreFile> files)
	throws RestoreCancelException, RestoreIoException, IOException, InterruptedException
	{
		// Results form one flat list in input order, with each entry's expansion placed where that
		// entry stood.
		ArrayList expanded = new ArrayList();

		Iterator iterator = files.iterator();

		while (iterator.hasNext()) {
			RestoreFile file = (RestoreFile)iterator.next();

			// Exchange database entries are taken as they are, only when selected
			if (MSExchangeBackupManager.isDatabaseType(file.getExtType()))
			{
				if (this.restoreContext.restoreSet.isSelected(file)) {
					expanded.add(file);
				}
				continue;
			}

			// Any other entry is listed from the backup job by its full and virtual paths and that
			// listing is expanded again, so recursion ends only at Exchange database entries or at
			// entries whose listing comes back empty.
			expanded.addAll(expandRestoreFiles(RestoreListCmd.listBackupFiles(info, file.getFullPath(), file.getVirtualPath(), "", this.restoreContext.restoreSet.getBackupJob(), "")));
		}

		return expanded;
	}
}
