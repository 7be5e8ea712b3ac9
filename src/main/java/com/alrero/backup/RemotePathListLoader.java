package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.rset.file.PathEntry2;
import com.ixdaria.obc.core.rset.file.PathList3;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Lists the backup jobs stored for a backup set on all its destinations, newest first (job names
 * are yyyy-MM-dd-HH-mm-ss, so name order is time order).
 */
public final class RemotePathListLoader
{
	private RemotePathListLoader()
	{
	}

	public static PathList3 load(ProjectInfo info, String bsetId) throws Exception
	{
		BackupSet bset = info.getProfile().getBackupSetById(bsetId);
		if (bset == null)
		{
			throw new Exception("[RemotePathListLoader.load] Backup set not found. ID: " + bsetId);
		}

		TreeSet<String> names = new TreeSet<String>(Collections.reverseOrder());
		ArrayList<AbstractDestination> destinations = bset.getDestinationSettings().getDestinations();
		for (AbstractDestination dest : destinations)
		{
			CloudFileIndex remote = info.getRemoteBDB(bset, dest, new CloudEventSource());
			try
			{
				for (Iterator it = remote.getCloudDb().listBackupJobs().iterator(); it.hasNext();)
				{
					names.add((String) it.next());
				}
			}
			finally
			{
				remote.close();
			}
		}

		PathList3 list = new PathList3(10, 100);
		for (String name : names)
		{
			list.add(new PathEntry2(name));
		}
		return list;
	}
}
