/*
 * A BackupFileCollector built with every argument passed through and a null snapshot root, whereas
 * CachedBackupFileCollector takes one.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;

public final class DefaultBackupFileCollector extends BackupFileCollector {

    public DefaultBackupFileCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long workingDriveSpace, boolean isEncrypted, String timestamp) {
        super(res, backupSet, backupSetEvent, workingDriveSpace, isEncrypted, timestamp, null);
    }
}
