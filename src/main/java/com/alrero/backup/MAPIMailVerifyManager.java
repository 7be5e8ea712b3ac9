package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Verifies a MAPI mail backup set during the setup steps that use it.
 */
public final class MAPIMailVerifyManager extends BackupSetHandler
{
	public MAPIMailVerifyManager(BackupSet backupSet)
	{
		super(backupSet);
	}

	/**
	 * Return the list of tasks that is supported by the manager
	 * 
	 * @param setupStep the current setup step (Needed if there is more than one setup step using the same manager)
	 * @return an <code>ArrayList</code> of tasks that is supported by the manager
	 */
	@Override
	public final ArrayList<String> listItems(SetupStep setupStep)
	{
		ArrayList<String> list = new ArrayList<String>();
		// Each supported step has one item; an unsupported step returns null, not an empty list.
		switch (setupStep)
		{
			case START_BACKUP:
				list.add(resource.getMessage("VERIFY_MGR_LOADING"));
				break;
			case CREATE_BACKUP_SET:
				list.add(resource.getMessage("VERIFY_MGR_VERIFYING"));
				break;
			case GENERAL_SETTING:
				list.add(resource.getMessage("VERIFY_MGR_VERIFYING"));
				break;
			default:
				return null;
		}
		return list;

	}

	/**
	 * Run the task on the manager
	 * 
	 * @param controller will be used for progress bar like implementation
	 * @param chartColor current color info
	 * @param setupStep the current setup step (Needed if there is more than one setup step using the same manager)
	 * @param itemIndex the current task index
	 * @param itemInfo info of the current task
	 * @exception Exception if the setup step is not supported
	 */
	@Override
	public final void processItem(final ComponentController controller, final Color chartColor, final SetupStep setupStep, final int itemIndex, final Object itemInfo) throws Exception
	{
		// All three supported steps do the same thing: they load the backup set. Any other step
		// throws.
		switch (setupStep)
		{
			case START_BACKUP:
			case CREATE_BACKUP_SET:
			case GENERAL_SETTING:
				this.loadFileBackupSet(this.backupSet);
				break;
			default:
				throw new Exception("[MAPIMailVerifyManager.runTask] " + resource.getMessage("VERIFY_MGR_UNKNOWN_VERIFY_TYPE"));
		}
	}
}
