/*
 * Abstract backup-set handler that gives, for each setup step, the progress messages to show and
 * then carries out that step. Carrying out the step loads the backup set if it is not loaded yet.
 * listItems and processItem handle the same three steps. For any other step, the first returns
 * null and the second throws.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.util.ArrayList;

public abstract class LotusVerifyManager extends BackupSetHandler
{
	public LotusVerifyManager(BackupSet bs)
	{
		super(bs);
	}

	/**
	 * Returns a one-entry list with the localized message for the step, or null (not an empty
	 * list) for a step it does not handle.
	 */
	public final ArrayList<String> listItems(final SetupStep step)
	{
		ArrayList<String> itemErrorList = new ArrayList<>();
		switch (step)
		{
			case START_BACKUP:
			{
				itemErrorList.add(resource.getMessage("VERIFY_MGR_LOADING"));  
				break;
			}
			case CREATE_BACKUP_SET:
			case GENERAL_SETTING:
			{
				itemErrorList.add(resource.getMessage("LOTUS_VERIFY_CONNECTION"));
				break;
			}
			default:
			{
				return null;
			}
		}

		return itemErrorList;
	}

	public final void processItem(ComponentController cc, final Color fontColor, final SetupStep step, final int itemIndex, final Object bset) throws Exception
	{
		switch (step)
		{
			case START_BACKUP:
			case CREATE_BACKUP_SET:
			case GENERAL_SETTING:
			{
				// The argument arrives untyped, so anything other than a BackupSet, null included,
				// is rejected with the unknown-settings message.
				if (!(bset instanceof BackupSet))
				{
					throw new Exception("[LotusVerifyManager.checkConfigurations] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_SETTINGS"));
				}

				BackupSet backupSet = (BackupSet) bset;
				// A set that is already loaded is left as it is, so repeated calls do not load it
				// again.
				if (!AppResources.isBackupSetLoaded(backupSet))
				{
					loadFileBackupSet((BackupSet) bset);
				}
				break;
			}
			default:
				throw new Exception("[LotusVerifyManager.runTask] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}
	}
}
