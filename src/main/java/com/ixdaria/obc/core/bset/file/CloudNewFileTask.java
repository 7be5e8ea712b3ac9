/*
 * Adds no behaviour of its own: it is a final NewFileTask whose only constructor passes the
 * request generator, local backup file, cloud file operations, sequence counter, RemoteBDB and
 * CdpQueue straight to the NewFileTask constructor, so all work is done there.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;

public final class CloudNewFileTask extends NewFileTask
{
   //-------------------------------------------------------------------------
   public CloudNewFileTask(RequestGenerator policy_,
                           BackupFileLocal backupFile_,
                           CloudBackupFileOps cloudStore,
                           SequenceCounter sequences_,
                           RemoteBDB rbdb,
                           CdpQueue cdpQueue_)
   {
      super(policy_, backupFile_, cloudStore, sequences_, rbdb, cdpQueue_);
   }
}
