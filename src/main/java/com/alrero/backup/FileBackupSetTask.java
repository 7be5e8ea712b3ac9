/*
 * Passes its arguments straight to BackupSetChangeFile2, inserting false as the fifth argument
 * between the event and the request generator, and adds no behavior of its own.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSet;

public final class FileBackupSetTask extends BackupSetChangeFile2 {
    public FileBackupSetTask(ProjectInfo projectInfo, BackupSet bset, RemoteBDB rbdb, BackupSetEvent event, RequestGenerator rg, String tempPath) {
        super(projectInfo, bset, rbdb, event, false, rg, tempPath);
    }
}
