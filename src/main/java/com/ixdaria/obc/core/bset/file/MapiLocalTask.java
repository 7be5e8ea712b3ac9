/*
 * Delete task that switches on overwrite at construction and, when its generator is a
 * ResumableFileBackupSet, lets that generator decide which paths to skip and record.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

public final class MapiLocalTask extends DeleteLocalFileTask
{
    public MapiLocalTask( RequestGenerator generator, BackupFileLocal backupFile, CloudBackupFileOps fileOps, MAPIExMessageBackupManager mapiExMessageBackupManager, SequenceCounter sequenceCounter, VMHostBase vmHostBase )
    {
        super( generator, backupFile, fileOps, mapiExMessageBackupManager, sequenceCounter, vmHostBase );
        setOverwrite();
    }

    /**
     * With overwrite on and a ResumableFileBackupSet generator that holds its resource,
     * cancellation is ignored; otherwise the base cancel runs.
     */
    public final void cancel()
    {
        if ( 
             overwrite &&
             (
                requestGenerator instanceof ResumableFileBackupSet &&
                ( ( ResumableFileBackupSet ) requestGenerator ).isResourceAcquired()
             )
           )
        {
            return;
        }
        super.cancel();
    }

    /**
     * A path is skipped only with overwrite on and a ResumableFileBackupSet generator, as its
     * loadClass answers; in every other case it returns false.
     */
    protected final boolean shouldSkipPath( String path )
    {
        if (
             overwrite &&
             (
                requestGenerator instanceof ResumableFileBackupSet
             )
           )
        {
            return ( ( ResumableFileBackupSet ) requestGenerator ).loadClass( path );
        }
        return false;
    }

    /**
     * Under the same conditions the skipped path is recorded through markSeen; otherwise nothing
     * happens.
     */
    protected final void onPathSkipped( String path )
    {
        if (
             overwrite &&
             (
                requestGenerator instanceof ResumableFileBackupSet
             )
           )
        {
            ( ( ResumableFileBackupSet ) requestGenerator ).markSeen( path );
        }
    }
}
