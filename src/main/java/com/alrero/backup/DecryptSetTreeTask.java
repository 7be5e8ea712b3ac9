package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Restore job variant that decrypts a backup set tree; it reuses the restore flow with its own
 * logger, stop messages and restorer choice.
 */
public final class DecryptSetTreeTask
extends RestoreJob
{
	protected final void initJob()
	{
		this.statusLogger = new DecryptJobLogger(this.restoreContext.C.c(), this.restoreContext.y, this.restoreContext.j());


		this.statusLogger.start();
	}

	protected final com.ixdaria.obc.core.rset.file.S createFileRestorer(DownloadFileSet fileSet, File file, String path, BlockDB firstDb, BlockDB secondDb)
	{
		com.ixdaria.obc.core.rset.file.s restorer = null;
		String setType = this.restoreContext.z.getType();

		// MAPI sets need the Exchange manager, system state files get their own restorer,
		// everything else uses the two block databases.
		if ("Microsoft Exchange Mail (MAPI)".equals(setType)) {
			restorer = new com.ixdaria.obc.core.rset.file.v(this.restoreContext, fileSet, file, path, this.mapiManager);
		}
		else if (SystemStateBackupHandler.isSystemStateBackupFile(setType, file)) {
			restorer = new com.ixdaria.obc.core.rset.file.w(this.restoreContext, fileSet, file, path);
		} else {
			restorer = new com.ixdaria.obc.core.rset.file.s(this.restoreContext, fileSet, file, path, firstDb, secondDb);
		}

		return restorer;
	}

	protected final void prepareRestore()
	{
		// Stop status keys are swapped for decrypt wording so job end messages report decryption,
		// not restore.
		this.restoreContext.N = "DECRYPT_STOP_SUCCESS";
		this.restoreContext.P_2 = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
		this.restoreContext.O = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
		this.restoreContext.S = "DECRYPT_STOP_BY_USER";
	}

	protected final String getTreeName()
	{
		return "DecryptSetTree";
	}

	protected final com.ixdaria.obc.core.rset.file.z createDownloadFileSetTree()
	{
		return new com.ixdaria.obc.core.rset.file.t(this.restoreContext, getTreeName());
	}

	/**
	 * Recurses through listings until only Exchange database entries remain; every other entry is
	 * replaced by its listed children.
	 */
	protected final ArrayList<RestoreFile> expandRestoreFiles(Collection<RestoreFile> files)
	throws com.ixdaria.afc.bfs.p, com.ixdaria.afc.io.lfs.G, UnsupportedEncodingException, InterruptedException
	{
		ArrayList expanded = new ArrayList();

		Iterator iterator = files.iterator();

		while (iterator.hasNext()) {
			RestoreFile file = (RestoreFile)iterator.next();

			// Exchange database entries are taken as they are, only when selected
			if (MSExchangeBackupManager.isDatabaseType(file.getExtType()))
			{
				if (this.restoreContext.z.isSelected(file)) {
					expanded.add(file);
				}
				continue;
			}

			// Listing uses empty set ID and date, so paths are kept as stored and the single-job
			// listing branch is used.
			expanded.addAll(expandRestoreFiles(RestoreFileUtil.listRestoreFiles((com.ixdaria.obc.core.profile.g)this.restoreContext.z, file.getFullPath(), file.getVirtualPath(), this.restoreContext.z.getBackupJob(), "", "", file.getInBackupJob())));
		}

		return expanded;
	}
}
