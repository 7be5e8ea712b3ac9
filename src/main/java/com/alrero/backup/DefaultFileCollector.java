/*
 * Collector with no backup root; it inherits all behaviour unchanged. Because the root is null,
 * the inherited loadRoot2 only works after setPreloadedFiles has supplied a map.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;

public final class DefaultFileCollector extends BackupFileCollector
{
	public DefaultFileCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long modifiedSince, boolean mSelectAll, String backupTo)
	{
		super(res, backupSet, backupSetEvent, modifiedSince, mSelectAll, backupTo, null);
	}
}
