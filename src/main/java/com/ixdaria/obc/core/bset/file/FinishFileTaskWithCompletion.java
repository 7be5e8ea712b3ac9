/*
 * Logs the same "[FIN]" line as FinishFileTask and shares its conflict rule, but extends
 * CloudBackupFileTask and carries a SequenceCounter supplied by the caller.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;

public final class FinishFileTaskWithCompletion
        extends CloudBackupFileTask
{

    public FinishFileTaskWithCompletion(RequestGenerator rg, BackupFileLocal backupFileLocal, SequenceCounter sc)
    {
        super(rg, backupFileLocal, null, sc);
    }

    public final boolean conflictsWith(JobDescriptor jobDescriptor)
    {
        // Reuses FinishFileTask's prefix rule through checkUnderPath, so both finish tasks
        // conflict with the same jobs.
        return FinishFileTask.checkUnderPath(this, jobDescriptor);
    }

    public final void run()
    {
        StringBuffer stringbuffer = new StringBuffer("[FIN] \"");
        stringbuffer.append(localFile.getDisplayName()).append("\"");
        String s = stringbuffer.toString();
        event.fireLogHideInfoEvent(s);
        event.fireLogServerInfoEvent(s);
    }
}
