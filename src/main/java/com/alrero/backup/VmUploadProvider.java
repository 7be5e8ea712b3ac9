package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;

/**
 * Upload source of a VMware backup that is not spooled: it lists the VM files the backup job
 * preloaded (setPreloadedFiles) instead of reading a local directory.
 */
final class VmUploadProvider extends BackupFileCollector
{
	VmUploadProvider(ObcRes res, BackupSet backupSet, BackupSetEvent event, long modifiedSince, boolean selectAll, String backupTo)
	{
		super(res, backupSet, event, modifiedSince, selectAll, backupTo, null);
	}
}
