/*
 * Only forwards the backup set to the LotusVerifyManager constructor.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.profile.BackupSet;

public final class DefaultBackupCmd extends LotusVerifyManager
{
	public DefaultBackupCmd(BackupSet backupSet)
	{
		super(backupSet);
	}
}
