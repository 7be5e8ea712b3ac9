/*
 * Change-file handler for plain file backup sets that passes its arguments on to
 * BackupSetChangeFile, answers true from onClose and treats no path as restricted. Everything else
 * is left to the base class.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSet;

public final class PlainFileBackup extends BackupSetChangeFile
{
	////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	////////////////////////////////////////////////////////////////////////

	public PlainFileBackup(ProjectInfo aProjectInfo, BackupSet aBackupSet, RemoteBDB aRemoteBDB, BackupSetEvent aBackupSetEvent, String aTmpDirPath, boolean aBDBPreScanCompleted, RequestGenerator aRequestGenerator, String aFileExt)
	{
		// aBDBPreScanCompleted is not passed on; the base class receives true in that position.
		super(aProjectInfo, aBackupSet, aRemoteBDB, aBackupSetEvent, aTmpDirPath, true, aRequestGenerator, aFileExt);
	}

	////////////////////////////////////////////////////////////////////////
	//
	// Overridden Methods
	//
	////////////////////////////////////////////////////////////////////////

	protected final boolean onClose()
	{
		// The base class sees this check as true whenever it asks.
		return true;
	}

	public final boolean isRestricted(String aFullPath)
	{
		// No path is excluded as restricted.
		return false;
	}
}
