/*
 * Adapts the change-file backup set base to plain Windows file backups, adding no behaviour of its
 * own.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSet;

public final class MSWindowsFileBackupSet
	extends BackupSetChangeFile2
{
	public MSWindowsFileBackupSet(ProjectInfo projInfo, BackupSet bset, RemoteBDB remoteBDB, BackupSetEvent bsetEvent, RequestGenerator rgen, String extBDBFolder)
	{
		// The fixed false flag is the only argument that is not passed straight through;
		// SystemBackupFileFilter passes true at the same position.
		super(projInfo, bset, remoteBDB, bsetEvent, false, rgen, extBDBFolder);
	}
}
