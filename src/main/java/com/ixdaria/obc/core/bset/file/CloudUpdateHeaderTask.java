/*
 * Pushes a changed display name for one local file or directory to the cloud store without
 * uploading its contents. run reports the property update to the event sink first. It then calls
 * updateDisplayName on the "Current" entry keyed by the full path. Only after that call returns
 * does it raise an EventMarker event and count the file as processed in the stats. Any failure is
 * written to the error log only, and the item is counted neither as processed nor as failed.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

final public class CloudUpdateHeaderTask extends CloudBackupFileTask
{
   //-------------------------------------------------------------------------
   public CloudUpdateHeaderTask(RequestGenerator policy_,
                                BackupFileLocal backupFile_,
                                CloudBackupFileOps cloudStore,
                                MAPIExMessageBackupManager manager_,
                                SequenceCounter sequences_,
                                VMHostBase vmhostbase_)
   {
      super(policy_, backupFile_, cloudStore, manager_, sequences_, vmhostbase_);
   }

   //-------------------------------------------------------------------------
   public void run()
   {
      final String sourcePath = localFile.getFullPath();
      final String sourceName = localFile.getDisplayName();
      // The cloud call takes the directory flag as one letter: "T" for a directory, "F" for
      // anything else.
      final String directoryFlag = localFile.isDir()?"T":"F";
      final String message = resource.getMessage("BS_GENERAL_MSG",
		    			                              resource.getMessage("UPDATE"),
		    			                              resource.getMessage("PROPERTIES"));

      // Built before the try, so the upload log line goes out even when the cloud call fails; the
      // trailing 100 is passed to ErrorDetail as is.
      final ErrorDetail encodeerror = new ErrorDetail("upd", "[" + message + "]", sourcePath, "", 100);

      event.fireUpdateHeaderLocalEvent(localFile);

      event.fireLogUploadEvent(encodeerror);

      try
      {
         // The full path fills both the key and the source arguments, and only the display name
         // carries the new value. A failure here skips the processed count below and goes to the
         // catch.
         cloudFileOps.updateDisplayName("Current", 
                                        sourcePath, 
                                        directoryFlag, 
                                        sourceName,
                                        sourcePath, cloudTransferOptions);
                                        
         final EventMarker processedHeader = new EventMarker();
         event.fireSetLocalProcessEvent(processedHeader);
         stats.countProcessed(localFile);
      }

      catch (Throwable t)
      {
         // Catches Throwable, so runtime exceptions and errors are also logged here instead of
         // propagating out of run.
         final String errorStr = FileException.getTraceString(t);
         final String errorMessage = new StringBuffer(
                              "[UpdateHeaderTask.cloud.run] Unknown IOException. " 
                              + "Error=") .append(errorStr).toString();
                              
         event.fireLogErrorEvent(errorMessage);
      }
   }
}
