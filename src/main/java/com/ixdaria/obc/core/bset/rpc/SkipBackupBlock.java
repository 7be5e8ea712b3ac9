package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

/**
 * Tells the server that a backup job of the set was skipped, and whether the job was started by
 * hand or by the schedule.
 */
public final class SkipBackupBlock extends BackupBlock
{
	public SkipBackupBlock(ProjectInfo pi, String login, String enPwd, BackupSet backupSet, BackupBlock$BackupJobMode mode)
	{
		super(login, enPwd, backupSet.getID(), "", mode, 0L, pi);
	}

	public String getStubURI()
	{
		return projectInfo.getConstant().getFilePath() + "SkipBackup." + Edition.obcName + getServerHost();
	}
}
