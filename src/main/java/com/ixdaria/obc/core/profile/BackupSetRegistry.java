/*
 * Keeps the backup sets read from a user XML stream, keyed by their type string, and hands them
 * out by type. loadBackupSets fills the map, and getBackupSet reads from it and attaches this
 * registry's project info on each call. The first call for a stored type also resolves the set's
 * paths and, for a Windows system backup that selects "[-allCritical]", turns that marker into
 * partition selections. initializedTypes records the types already handled, so that work runs once
 * per type. A type with no stored set gets a new set with defaults, which is not added to the map.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.UserXmlParser;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.VmConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class BackupSetRegistry implements VmConstants
{
	private HashMap<String, BackupSet> backupSets = null;
	private ProjectInfo projectInfo = null;
	/**
	 * Holds the type strings whose sets have had their paths resolved; a type is added only after
	 * resolving and selecting finish, so an exception before then leaves the type to be tried
	 * again on the next call.
	 */
	private ArrayList initializedTypes = null; // ensures the init code is only run once per type

	public BackupSetRegistry(ProjectInfo projectInfo)
	{
		this.backupSets = new HashMap();
		this.initializedTypes = new ArrayList();
		this.projectInfo = projectInfo;
	}

	public final BackupSet getBackupSet(String backupSetType)
	{
		BackupSet backupSet = null;
		if (backupSets.containsKey(backupSetType))
		{
			backupSet = backupSets.get(backupSetType);
			// The project info is set on every call, not just the first, so the stored set always
			// carries this registry's value.
			backupSet.setProjectInfo(projectInfo);

			if (!initializedTypes.contains(backupSetType))
			{ // run the resolving code once only

				BackupSetPathResolver.resolveBackupSetPaths(backupSet);

				// converts the critical volume selection into a drive selection
				if ("Microsoft Windows System Backup".equals(backupSetType) && backupSet.getSelectedSourceList().contains("[-allCritical]"))
				{
					boolean systemDriverSelected = false;
					// C:\ is picked as the system drive when listed; otherwise the first partition
					// not starting with \\?\ is picked. Partitions starting with \\?\ are always
					// selected. Example: for [D:\, C:\], C:\ is selected at the check below and
					// D:\ is skipped in the loop; for [D:\, E:\], only D:\ is selected.
					ArrayList list = DiskUtil.listPartitions();

					if (list.contains("C:\\"))
					{
						backupSet.doUserSelect("C:\\", null);
						systemDriverSelected = true;
					}

					for (int i = 0; i < list.size(); i++)
					{
						Object o = list.get(i);
						if (o instanceof String)
						{
							String partition = (String) o;
							if (partition.startsWith("\\\\?\\"))
							{
								backupSet.doUserSelect(partition, null);
							}
							else if (!systemDriverSelected)
							{
								backupSet.doUserSelect(partition, null);
								systemDriverSelected = true;
							}
						}
					}
				}

				initializedTypes.add(backupSetType);
			}
		}
		else
		{ // unknown type: create a new backup set
			// The new set is returned but not stored, so each call for an unknown type builds a
			// fresh object and runs the defaults again.
			backupSet = new BackupSet(projectInfo);
			backupSet.setType(backupSetType);
			// with the defaults of a new set (temporary folder, compression), as the server's would carry
			BackupSetActions.initBackupSetDefaults(backupSet, null, null);
		}
		return backupSet;
	}

	public final void loadBackupSets(InputStream input) throws IOException
	{
		ArrayList backupSets = ((UserXmlParser.parse(input)).getBackupSets());
		if (backupSets != null)
		{
			for (Iterator iterBackupSets = backupSets.iterator(); iterBackupSets.hasNext();)
			{
				com.ixdaria.obx.cxp.cloud.BackupSet cloudSet = (com.ixdaria.obx.cxp.cloud.BackupSet) iterBackupSets.next();
				// Sets are keyed by type, so a later set of the same type replaces an earlier one,
				// from this stream or from an earlier load.
				this.backupSets.put(cloudSet.getType(), BackupSet.getInstance(projectInfo, cloudSet));
			}
		}
	}
}
