/*
 * Sends an updated local file, or the delta computed for it, to cloud storage together with its
 * checksum file. run first brings the stored cloud entry forward: for every type except
 * incremental delta, and unless shouldSkip says otherwise, it retains the existing copy. For a
 * differential delta it also links the full backup entry and the first listed entry. It then
 * uploads either the delta plus a "CD" checksum or the whole file plus a "C" checksum, firing an
 * update-local event after each piece. The shouldSkip and markDone hooks do nothing here;
 * CloudUpdateFileTaskWithState overrides them to resume through a ResumableFileBackupSet.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.bfs.cloud.BackupIndex;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.bfs.cloud.FileSizeCounter;
import com.ixdaria.afc.bfs.cloud.ListPosition;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateCloudFileTask extends CloudBackupFileTask implements BackupIndex
{
   //-------------------------------------------------------------------------
   private String targetPath; // passed on to the delta upload

   //-------------------------------------------------------------------------
   public UpdateCloudFileTask(RequestGenerator policy_,
                              BackupFileLocal backupFile_,
                              String targetPath_,
                              CloudBackupFileOps cloudStore,
                              MAPIExMessageBackupManager manager_,
                              SequenceCounter sequences_,
                              VMHostBase vmhostbase_)
   {
      super(policy_, backupFile_, cloudStore, manager_, sequences_, vmhostbase_);
      targetPath = targetPath_;
   }

   //-------------------------------------------------------------------------
   public void run()
   {
      // A cancelled task returns before ensureHome, so the cloud store and the stats are left
      // untouched.
      if (cancelled)
      {
         return;
      }

      final String fullPath = localFile.getFullPath();
      final String sourceName = getDisplayPath(localFile);
      try
      {
         final BackupSet currentSet = backupSet;

         final BackupSetEvent currentSink = event;

         this.ensureHome();

         final String targetPath = localFile.getFile().getAbsolutePath();
         final String type = localFile.getType();
         final File chksFile = localFile.getChecksumFile();

         String message = resource.getMessage("UPDATE");
         final BackupFileType backupFileType = BackupFileType.fromCode(type);
         // Only an incremental delta skips the retain step; a differential delta still goes
         // through it and also gets its links.
         final boolean isDelta =
              (backupFileType == BackupFileType.DELTA_INC) ? true : false;

         final String sourceBackupJob =
              localFile.getFullBackupJob();

         // shouldSkip gates only this retain-and-link step; the upload further down still runs for
         // a skipped path.
         if (!isDelta && !shouldSkip(fullPath))
         {
            String headerDeltaSourceBackupJob = "";
            if (localFile.isDeltaFile())
            {
               // For a delta file, an empty full-backup job name is replaced by sourcePath; for a
               // non-delta file the job argument stays empty.
               headerDeltaSourceBackupJob = "".equals(sourceBackupJob) ? sourcePath
                                                                       : sourceBackupJob;
            }

            cloudFileOps.retainFile(localFile, cloudTransferOptions,
                                          sourcePath, headerDeltaSourceBackupJob);
            
            // markDone runs only after retainFile returns, so a path whose retain threw is not
            // recorded as done.
            markDone(fullPath);

            //for a differential backup, update the delta chain
            if(backupFileType == BackupFileType.DELTA_DIFF)
            {
               // Both lookups work on the "Current" listing keyed by the full path, and a null
               // result simply skips that link.
               BackupFile tempBackupFile = cloudFileOps.
                    findFullBackupFile("Current", fullPath);

               if(tempBackupFile != null)
               {
                  // The link is made to the clone carrying the fixed exist-after value, while the
                  // found entry is passed alongside it as the original.
                  final BackupFile updatedBackupFile = (BackupFile)tempBackupFile.clone();
                  updatedBackupFile.setExistAfter("9999-01-01-00-00-00");
                  cloudFileOps.
                       createLink(sourcePath, fullPath,
                                        tempBackupFile, sourcePath,
                                        new FileSizeCounter(),
                                        updatedBackupFile);
               }

               // The second link, for the entry returned by ListPosition.FIRST, is attempted
               // whether or not the first lookup found anything.
               tempBackupFile = cloudFileOps.findFileByMode(
                   "Current", fullPath, ListPosition.FIRST, null);

               if(tempBackupFile != null)
               {
                  final BackupFile updatedBackupFile = (BackupFile)tempBackupFile.clone();
                  updatedBackupFile.setExistAfter("9999-01-01-00-00-00");
                  cloudFileOps.
                        createLink(sourcePath, fullPath,
                                         tempBackupFile, sourcePath,
                                         new FileSizeCounter(),
                                         updatedBackupFile);
               }
            }
         }

         localFile.setBlockSeq(Integer.MAX_VALUE);
         try
         {
            //for Mac file backups, the original size is the data fork size
            //and the file size is the sum of the data fork and the resource fork
            MacDiskUtil macUtil;

         	if (MacDiskUtil.enabled && "FILE".equals(backupSet.getType()) && (macUtil = ProjectInfo.getMacUtil()) != null)
         	{
           		final long dataStreamLength = macUtil.getDataSize(fullPath); 

           		final long resourceForkSize = macUtil.getResourceSize(fullPath);
	
           		// Example: a 1000-byte data fork and a 200-byte resource fork give an original
           		// size of "1000" and a file size of 1200.
           		final long realityFileSize = dataStreamLength + resourceForkSize;

              	localFile.setActualOrgFileSize(Long.toString(dataStreamLength)); 

              	localFile.setFileSize(realityFileSize); 
         	}

            //-------------------------------------------------------------------
            //  Case delta file
            //-------------------------------------------------------------------

            if (localFile.isDeltaFile())
            {
               // The delta is read from the local file's absolute path and sent with
               // this.targetPath and the checksum file.
               uploadDelta(new File(targetPath), this.targetPath, chksFile);

            	event.fireUpdateLocalEvent(localFile);

               //----------------------------------------------------------------------------
               //send the checksum data
               //----------------------------------------------------------------------------
               final String canPath = localFile.getFullPath();
               message = resource.getMessage("CHECKSUM");

               final ErrorDetail cdetail =
                    new ErrorDetail("upd", "[" + message + "]", sourceName, "", 0);

               uploadFile(canPath,
          	          	   chksFile,
     	                   "CD", cdetail, "upd", sourcePath);

     	         // After the checksum upload, the local record describes the checksum, with its
     	         // length and the "CD" type, so the event that follows reports the checksum rather
     	         // than the delta.
     	         localFile.setActualOrgFileSize(Long.toString(chksFile.length()));
     	         localFile.setType("CD");
     	         
          	   //-----------------------------------------------------------------------
               //fire local storage information
         	   //-----------------------------------------------------------------------
          	   event.fireUpdateLocalEvent(localFile);

         	   // Both the delta and its checksum are deleted here; the finally block deletes the
         	   // checksum again, which also covers the failure paths.
         	   FileUtil.delete(new File(targetPath));
         	   FileUtil.delete(chksFile);
         }

            //-------------------------------------------------------------------
            //  Case new file
            //-------------------------------------------------------------------
            else
            {
         	   // The label is the update text followed by directory, mail or file, with the mail
         	   // set type tested only after the directory check.
         	   if (localFile.isDir())
               {
                  message = resource.getMessage("BS_GENERAL_MSG", message,
                                resource.getMessage("DIRECTORY"));
               }
               else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
               {
                  DebugLog.debug("BackupToLocal", "seedBackupMAPIMail");
                  if (!localFile.isDir())
                  {
                     message = resource.getMessage("BS_GENERAL_MSG", message,
                                resource.getMessage("MAIL"));
                  }
               }
               else
               {
                  message = resource.getMessage("BS_GENERAL_MSG", message,
                                resource.getMessage("FILE"));
               }
               if(DebugLog.debugEnabled)
                    DebugLog.printDebug("BackupToLocal","doNewFiles backupFile", localFile.getFile().getAbsolutePath());

         	   // For the virtualization set type, the EFS flag is replaced by whether the entry is
         	   // a local file.
         	   boolean isEFS =
        	            BackupFileLocal.isEFSFile(localFile.getFileSystemObjectType());

               //cater for vmware EFS consideration
               if ("VMware Virtualization".equals(backupSet.getType()))
                  isEFS = localFile.isLocalFile();

         	   final ErrorDetail detail2 =
               new ErrorDetail("upd", "[" + message + "]", sourceName, "", 0);

       	      // The file itself goes through localFile(...), which receives the checksum file, the
       	      // progress detail and the EFS flag.
       	      localFile(chksFile, detail2, isEFS);

         	   event.fireUpdateLocalEvent(localFile);

								//send the file checksum file
         	   if (chksFile != null)
         	   {
         		   // Skipped when there is no checksum file; the event below then repeats the
         		   // file's own record.
         		   message = resource.getMessage("CHECKSUM");

         		   final ErrorDetail detail = new ErrorDetail("upd", "[" + message + "]", sourceName, "", 0);

         		   uploadFile(fullPath,
          	          	   chksFile,
     	                   "C", detail, "upd", sourcePath);

         		   localFile.setActualOrgFileSize(Long.toString(chksFile.length()));
         		   localFile.setType("C");
         		   
     	         	FileUtil.delete(chksFile);
         	   }

               //-----------------------------------------------------------------------
         	      //fire local storage information
          	   //-----------------------------------------------------------------------
          	   event.fireUpdateLocalEvent(localFile);
            }
         }
         finally
         {
            // Runs on every exit from the inner try, so a checksum file left behind by a failure
            // is still removed.
            if (chksFile != null)
            {
               FileUtil.delete(chksFile);
            }
         }
      }
      catch (QuotaExceededException qe)
      {
        // Quota exhaustion raises an interruption event and a quota event carrying the fixed reply
        // text, and the file is not counted as failed.
        final String message = resource.getMessage("CLOUD_STORAGE_QUOTA_EXCEEDED");

        event.fireInterruptedByQuotaEvent(message);
        event.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
      }
      catch (FileNotFoundException fnfe)
      {
         // A file that vanished counts as failed, but it is logged as information in four places
         // rather than as an error.
         stats.countFile(localFile, false);

   	   //the file might have been removed after the backup started
         final String message = resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", sourceName);

         final String infomsg = message;
         final String logmsg = message;
         final String servermsg = message;

         final BackupLogEvent details = new BackupLogEvent();
         details.message = logmsg;
         details.detail = "";
         details.status = -1;
         event.fireLogBackupEvent(details);
         event.fireLogLocalInfoEvent(infomsg);
         event.fireLogInfoEvent(infomsg);
         event.fireLogServerInfoEvent(servermsg);
      }
      catch (InterruptedExpt ie)
      {
         //interruption is not reported here
      }
      catch (Throwable t)
      {
         stats.countFile(localFile, false);

         final String errorStr = FileException.getTraceString(t);
         
         // Mail sets use their own message key; in both cases the display path and trace text fill
         // the message and the file counts as failed.
         String msg = resource.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", sourceName, errorStr);
         if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
         {
        	 msg = resource.getMessage("BS_PROCESS_UPDATED_MAIL_ERROR", sourceName, errorStr);
         }

         final String logmsg = msg;

         logError(msg);
      }
   }

   //-------------------------------------------------------------------------
   //overridden in CloudUpdateFileTaskWithState
   protected boolean shouldSkip(final String path)
   {
      // Default: never skip, so each non-incremental file has its cloud copy retained on every
      // run.
      return false;
   }

   //-------------------------------------------------------------------------
   //overridden in CloudUpdateFileTaskWithState
   protected void markDone(final String path)
   {
      // do nothing
   }
}
