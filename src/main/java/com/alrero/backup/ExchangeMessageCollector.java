/*
 * Lists Exchange mailbox items into the BlockDB through a MAPIExMessageBackupManager instead of
 * the file system. loadRoot2 passes the empty key to loadLocalFiles2. loadLocalFiles2 builds a
 * BackupSetting that answers the manager's questions about selection and schedules from backupSet,
 * then calls listBDB. getState, getRemotePath and getLocalPath read entries back out. openBlockDb
 * creates the database, and reset also interrupts the manager.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager$BackupSetting;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class ExchangeMessageCollector extends BackupFileCollector
{
	private MAPIExMessageBackupManager exchangeManager;

	public ExchangeMessageCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, MAPIExMessageBackupManager mExchangeManager, String backupTo, File backupRoot)
	{
		super(res, backupSet, backupSetEvent, modifiedSince, mSelectAll, backupTo, backupRoot);
		exchangeManager = mExchangeManager;
	}

	/**
	 * The base argument is ignored; only the key "" reaches listBDB.
	 */
	protected final ArrayList<String> loadRoot2(MailFileFilter mailFileFilter, BlockDB newDb)
	{
		return loadLocalFiles2(mailFileFilter, "", "", newDb);
	}

	protected final ArrayList<String> loadLocalFiles2(MailFileFilter mailFileFilter, String base, String preloadFileKey, BlockDB newDb)
	{
		MAPIExMessageBackupManager$BackupSetting backupSetting = new MAPIExMessageBackupManager$BackupSetting(exchangeManager)
		{
			// A path counts when it is selected or partly selected. In a DAG setup, a database
			// path also needs its parent path to be the active database, otherwise it is dropped.
			public final boolean isRelated(String p)
			{
				boolean flag = backupSet.isSelected(p) || backupSet.isPartial(p);
				// skip databases that are not active in a DAG
				if (flag && exchangeManager.isDAGType() && exchangeManager.isDatabasePath(p) && !exchangeManager.isActiveDatabase(FileUtil.getParentPath(p)))
				{
					flag = false;
				}
				return (flag);
			}

			public final boolean isRunSchedule(String s)
			{
				return backupSet.isScheduleRun(s);
			}
		};

		// Failures are never thrown on. A missing user is logged as a warning with the localized
		// mailbox message and the detail; any other exception is logged as an error with its
		// message.
		try
		{
			exchangeManager.listBDB(preloadFileKey, newDb, backupSetting);
		}
		catch (Exception e)
		{
			if (e instanceof MSExMessageExpt.UserNotFoundExpt)
			{
				String msg = new StringBuffer().append(messages.getMessage("MAIL_MAILBOX_NOT_AVAILABLE")).append(" - ").append(e.getMessage()).toString();
				backupSetEvent.fireLogWarnEvent(msg);
			}
			else
				backupSetEvent.fireLogErrorEvent(e.getMessage());
		}

		return null;
	}

	/**
	 * Only the first element of the iterator is used, and it must be a BackupFile. An empty
	 * iterator gives null.
	 */
	public final Object getState(PathIterator pathIterator)
	{
		Iterator i = pathIterator.getIterator();
		if (i.hasNext())
		{
			Object stateObj = i.next();
			BackupFileLocal localFile = new BackupFileLocal((BackupFile) stateObj);
			return localFile;
		}

		return null;
	}

	/**
	 * Folders are shown by path alone; items also pass their mail subject to build the display
	 * path.
	 */
	public final String getRemotePath(BackupFileLocal localFile)
	{
		if (localFile.isDir())
			return MAPINodes.getDisplayPath(localFile.getFullPath(), backupSet.getApplicationVersion(), exchangeManager);
		else
			return MAPINodes.getDisplayPath(localFile.getFullPath(), localFile.getExMailSubject(), backupSet.getApplicationVersion(), exchangeManager);
	}

	public final String getLocalPath(BackupFileLocal localFile)
	{
		return localFile.getFullPath();
	}

	/**
	 * SneakyThrows passes checked exceptions from the BlockDB constructor on to the caller
	 * undeclared.
	 */
	@lombok.SneakyThrows
	public final BlockDB openBlockDb(String dbPath)
	{
		BlockDB newDb = new BlockDB(null, getRootDir(), dbPath, BackupFileKey.class, BackupFile.class, true, true, "rw", 268435584, 512, (short) 128, 320, (byte) 9, 12, 2, 8192, 4096);

		return newDb;
	}

	/**
	 * The base state is reset first, then the manager is told to interrupt.
	 */
	public final void reset()
	{
		super.reset();
		exchangeManager.setInterrupt();
	}
}
