/*
 * Drives the verify steps of a system backup setup. Each of the three handled steps shows one
 * progress message and then loads the file backup set. Any other step gets no items and fails if
 * processed.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.util.ArrayList;

public final class SystemBackupVerifyManager
	extends BackupSetHandler
{

	public SystemBackupVerifyManager(BackupSet hgc)
	{
		super(hgc);
	}

	public final ArrayList<String> listItems(SetupStep step)
	{
		ArrayList<String> list = new ArrayList<String>();
		switch (step)
		{
			case START_BACKUP:
				list.add(resource.getMessage("VERIFY_MGR_LOADING"));
				break;
			case CREATE_BACKUP_SET:
			case GENERAL_SETTING:
				list.add(resource.getMessage("VERIFY_MGR_VERIFYING"));
				break;
			default:
				// Null, not an empty list, tells the caller this step has nothing to show.
				return null;
		}
		return list;
	}

	public final void processItem(ComponentController vwm, Color taskColor, SetupStep step, int itemIndex, Object resize)
	throws Exception
	{
		switch (step)
		{
			case START_BACKUP:
			case CREATE_BACKUP_SET:
			case GENERAL_SETTING:
				loadFileBackupSet(this.backupSet);
				break;
			default:
				// Reached for any step not handled above.
				throw new Exception(new StringBuffer("[MSExchangeVerifyManager.runTask] ").append(resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_TYPE")).toString());
		}
	}
}
