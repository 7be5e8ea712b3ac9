package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

/**
 * Update task for resumable runs. It skips paths already handled and records each completed path,
 * but only when overwrite is on.
 */
public final class CloudUpdateFileTaskWithState extends UpdateCloudFileTask
{
   //-------------------------------------------------------------------------
   public CloudUpdateFileTaskWithState(RequestGenerator policy_,
                                       BackupFileLocal backupFile_,
                                       String targetPath_,
                                       CloudBackupFileOps cloudStore,
                                       MAPIExMessageBackupManager manager_,
                                       SequenceCounter sequences_,
                                       VMHostBase vmhostbase_)
   {
      super(policy_, backupFile_, targetPath_, cloudStore, manager_, sequences_, vmhostbase_);

      // Overwrite is switched on at construction, so the resume checks below apply whenever the
      // request generator is a ResumableFileBackupSet.
      setOverwrite();
   }

   //-------------------------------------------------------------------------
   //overrides UpdateCloudFileTask
   protected final boolean shouldSkip(final String path)
   {
      // The skip result comes from loadClass(path) on the resumable set. Any other generator, or
      // overwrite being off, never skips.
      return (overwrite && requestGenerator instanceof ResumableFileBackupSet) 
                           ? ((ResumableFileBackupSet)requestGenerator).loadClass(path)
                           : false;
   }

   //-------------------------------------------------------------------------
   //overrides UpdateCloudFileTask
   protected final void markDone(final String path)
   {
      if (overwrite && requestGenerator instanceof ResumableFileBackupSet)
      {
         ((ResumableFileBackupSet)requestGenerator).markSeen(path);
      }
   }
}
