/*
 * Supplies progress text and work for three setup steps of a file backup set. listItems gives one
 * localized message per step: loading for START_BACKUP, verifying for CREATE_BACKUP_SET and
 * GENERAL_SETTING. Any other step gets null. processItem loads the backup set for those same three
 * steps and throws for any other.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.util.ArrayList;

public final class VerifyManager extends BackupSetHandler
{
	public VerifyManager(BackupSet root)
	{
		super(root);
	}
	
	public final ArrayList<String> listItems(SetupStep taskKey)
	{
		ArrayList<String> items = new ArrayList<String>();
		switch (taskKey)
		{
			case START_BACKUP:
				items.add(resource.getMessage("VERIFY_MGR_LOADING"));
				break;
			case CREATE_BACKUP_SET:
				items.add(resource.getMessage("VERIFY_MGR_VERIFYING"));
				break;
			case GENERAL_SETTING:
				items.add(resource.getMessage("VERIFY_MGR_VERIFYING"));
				break;
			default:
				// Callers get null, not an empty list, for steps without messages.
				items = null;
		}

		return items;
	}

	public final void processItem(ComponentController owner, Color bgColor,SetupStep taskKey, int count, Object detail) throws Exception
	{
		switch (taskKey)
		{
			case START_BACKUP:
			case CREATE_BACKUP_SET:
			case GENERAL_SETTING:
				loadFileBackupSet(backupSet);
				break;
			default:
				throw new Exception("[MSVMVerifyManager.runTask] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}
	}
	
}
