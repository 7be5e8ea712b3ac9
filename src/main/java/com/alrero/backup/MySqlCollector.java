/*
 * Lists a MySQL backup by first inserting a folder entry named "MySQL" for baseDir, then running
 * the inherited listing of the backup root or preloaded map. All other steps are inherited.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;

public final class MySqlCollector extends BackupFileCollector
{
	public MySqlCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, String backupTo, File backupRoot)
	{
		this(null, res, backupSet, backupSetEvent, modifiedSince, mSelectAll, backupTo, backupRoot);
	}

	/**
	 * The shadow copy argument is not used; null is always passed on.
	 */
	private MySqlCollector(ShadowCopy shadowCopy, ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, String backupTo, File backupRoot)
	{
		super(null, res, backupSet, backupSetEvent, modifiedSince, mSelectAll, backupTo, backupRoot);
	}

	protected final ArrayList<String> loadRoot2(MailFileFilter mailFileFilter, BlockDB newDb)
	{
		// The type is forced to "T" after conversion, so the root counts as a folder whatever
		// baseDir is on disk.
		BackupFileLocal bf = convertToBackupFile(new File(baseDir), "MySQL");
		bf.setType("T");
		newDb.insert(new BackupFileKey<>("Current", bf), bf);

		// then list the children
		return super.loadRoot2(mailFileFilter, newDb);
	}
}
