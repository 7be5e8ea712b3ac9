/*
 * Sends an updated local file, link, directory or mail item to the server, through uploadDelta for
 * a delta and through uploadFile otherwise, followed by its checksum file. run gathers the file's
 * metadata up front. It then picks an update label, an event-name index and a restore type
 * according to the kind of item. The upload itself sits inside a try whose finally deletes any
 * checksum file. A missing file is logged as information for file and mail sets and as an error
 * for other sets. Quota exceptions become quota events, interruption is silent, and other failures
 * count the file as failed.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

import java.io.File;
import java.io.FileNotFoundException;

final public class UpdateLocalFileTask extends BackupFileTask
{
   //-------------------------------------------------------------------------
   public UpdateLocalFileTask(RequestGenerator policy_,
                              BackupFileLocal backupFile_,
                              SequenceCounter sequences_,
                              String alternatePath_,
                              BackupSrcFile backupSrcFile_,
                              MAPIExMessageBackupManager manager_,
                              VMHostBase vmhostbase_)
   {
      // The block class comes from the policy's getUpdatedFileClass through newBlock, not through
      // the empty-argument form the property tasks use.
      super(policy_, backupFile_,
            newBlock(policy_, policy_.getUpdatedFileClass()),
            sequences_, null, manager_, vmhostbase_);
   }

   //-------------------------------------------------------------------------
   public void run()
   {
      // A cancelled task returns before the try, so its checksum file is not deleted by this
      // method.
      if (cancelled)
      {
         return;
      }

      // obtain backup file information for transfer to the server
      String restore = (0 == localFile.getFileSystemObjectType())?"T":"F";
      final String fullPath = localFile.getFullPath();
      final String filePermission = localFile.getFilePermission();
      final String filePath = localFile.getFilePath();
      
      //---------------------------------------------------------------------------
      String exMailId = localFile.getExMailId();
      String exMailFrom = localFile.getExMailFrom();
      String exMailTo = localFile.getExMailTo();
      String exMailRecieveDate = localFile.getExMailRecievedDate();
      String exMailSentDate = localFile.getExMailSentDate();
      String exMailSubject = localFile.getExMailSubject();
      String exType = localFile.getExtType();
      long filesize = localFile.getFileSize();
      // The stored original size is a decimal string. It is parsed inside the try block, so a
      // null or non-numeric value is reported as an error and the checksum file is deleted.
      long actualOrgFileSizeInLong;
      File chksFile = localFile.getChecksumFile();
      byte fileType = localFile.getFileSystemObjectType();
      String targetPath =  localFile.getFileSystemObjectTargetPath();
      
      String targetFullPath = localFile.getFileSystemObjectTargetCanonicalPath();
      byte targetType   =     localFile.getFileSystemObjectTargetType();
      
      //---------------------------------------------------------------------------

      String rangesStr = localFile.getRanges();
      //-------------------------------------------------------------------------
      //prepare the data for event logging and text
      //-------------------------------------------------------------------------
      int eventMarker = 2;
      final String UPDATE = resource.getMessage("UPDATE");
      String msg, sourceName = getDisplayPath(localFile);
      String orgPath = localFile.getDisplayName();
          
      // Links are tested first: an entry whose file-system-object type is not -1 and that is a
      // file system object is sent as a link, even if it is also a directory.
      if((-1 != localFile.getFileSystemObjectType()) && localFile.isFileSystemObject())
      {
      	msg = resource.getMessage("BS_GENERAL_MSG", UPDATE,
	    			resource.getMessage("LINK"));
         
         // Event indices come in pairs: 2 and 3 for files and directories, 20 and 21 for links, 26
         // and 27 for mail; errors always use eventMarker + 1.
         eventMarker = 20;
         
         //links are sent with the "L" type
      	restore = "L";
   	}
	   else if (localFile.isDir())
      {
         msg = resource.getMessage("BS_GENERAL_MSG", UPDATE,
	         resource.getMessage("DIRECTORY"));
      }
      else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
			{
      	msg = resource.getMessage("BS_GENERAL_MSG", UPDATE,
	    		resource.getMessage("MAIL"));
      	// A mail item is shown by a display path built from its subject, the application version
      	// and the manager, and that name is used in every later log line.
      	sourceName = MAPINodes.getDisplayPath(sourceName, localFile.getExMailSubject(),
      			                                backupSet.getApplicationVersion(), mapiManager);
      	eventMarker = 26;
			}
      else
      {
         msg = resource.getMessage("BS_GENERAL_MSG", UPDATE, resource.getMessage("FILE"));
      }

      //-------------------------------------------------------------------------
      //processing of update file or directory
      //-------------------------------------------------------------------------
      try
      {
         final BackupSet currentSet = backupSet;

         final BackupSetEvent currentSink = event;

         actualOrgFileSizeInLong = Long.parseLong(localFile.getActualOrgFileSize());

         this.ensureHome();

         // For a delta, the data sent is the file at filePath, with that file's own length and
         // modified time rather than the recorded file size.
         if (localFile.isDeltaFile())
         {
            //we have delta changes
            final File dfile = new File(filePath);
            final String fullbackupjob = localFile.getFullBackupJob();

            //we send the delta file
            uploadDelta(dfile.getAbsolutePath(),
                        fullPath,
                        dfile.length(),
                        Long.parseLong(localFile.getLastModified()),
                        localFile.getType(),
                        exMailId, exMailFrom, exMailTo, exMailRecieveDate, exMailSentDate, exMailSubject, fullbackupjob, filePermission, exType, actualOrgFileSizeInLong,
                        fileType, targetPath, targetFullPath, targetType, sourceName, orgPath, rangesStr);

            final String checksum = resource.getMessage("CHECKSUM");
            // The checksum follows the delta with the "DeltaChk" type; this branch reads the
            // checksum file's path and length directly, so it expects a checksum file to exist.
            final ProgressLogInfo cupdateevent = new ProgressLogInfo("upd", "["+checksum+"]", sourceName, "");

            //we send the checksum file
            uploadChecksum(chksFile.getPath(),
                           fullPath,
                           chksFile.length(),
                           chksFile.lastModified(),
                           "DeltaChk", cupdateevent, sourceName, "upd", orgPath, rangesStr);

            // Only the delta file is removed here; the checksum file is removed in the finally
            // block.
            FileUtil.delete(new File(filePath));
         }
         else
         {
            // For the virtualization set type, the EFS flag is replaced by whether the entry is a
            // local file.
            boolean isEFS = BackupFileLocal.isEFSFile(localFile.getFileSystemObjectType());
            
            //cater for vmware EFS consideration
            if("VMware Virtualization".equals(backupSet.getType()))
            	isEFS = localFile.isLocalFile();
            
            final ProgressLogInfo wrapper = new ProgressLogInfo("upd", "[" + msg + "]", sourceName, "");

            // The upload carries whether a checksum exists, the restore type and the recorded file
            // size; the full-backup job is empty because this is not a delta.
            uploadFile(filePath,
         		fullPath,
         		getEventName(eventMarker),
		    		chksFile != null,
					chksFile,
					restore,
					filesize,
					Long.parseLong(localFile.getLastModified()),
					exMailId, exMailFrom, exMailTo, exMailRecieveDate, exMailSentDate,
					exMailSubject, "", filePermission, exType, actualOrgFileSizeInLong,
			 		fileType, targetPath, targetFullPath, targetType,
			 		wrapper, sourceName,
			 		"upd",
					isEFS,
					orgPath, rangesStr);
            
            //we send the file checksum file
            if (chksFile != null)
            {
               final String checksum = resource.getMessage("CHECKSUM");
               final ProgressLogInfo updateevent = new ProgressLogInfo("upd", "["+checksum+"]", sourceName, "");

         		// Unlike the delta case, the checksum goes up with an empty type string.
         		uploadChecksum(chksFile.getPath(),
		                fullPath, chksFile.length(), chksFile.lastModified(),
                     "", updateevent, sourceName, "upd",
						   orgPath, rangesStr);
         	}
         }

         new EventMarker();
      }
      catch (FileNotFoundException fnfe)
      {
         // The file counts as failed in all three branches. A file set logs the full path and a
         // mail set logs the display name, both as information; any other set logs an error
         // through eventMarker + 1.
         stats.countFile(localFile, false);
         //the file might have been removed after the backup started
         if ("FILE".equals(backupSet.getType()))
         {
             final String message = resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", fullPath);
             event.fireLogInfoEvent(message);
             event.fireLogServerInfoEvent(message);
         }
         else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
         {
             final String message = resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", sourceName);
             event.fireLogInfoEvent(message);
             event.fireLogServerInfoEvent(message);
         }
         else
         {
            String errorStr = FileException.getTraceString(fnfe);
         
            logError(resource.getMessage(getEventName(eventMarker+1), fullPath,
                        errorStr));
         }
      }
      catch (InterruptedExpt ie)
      {
         //interruption is not reported here
      }
      catch (QuotaExceededExpt qe)
      {
         // None of the three quota failures counts the file as failed; each raises the quota event
         // with the exception's message.
         event.fireQuotaExceededEvent(qe.getMessage());
      }
      catch (GroupQuotaExceededException gqe)
      {
         event.fireQuotaExceededEvent(gqe.getMessage());
      }
      catch (GroupTotalQuotaExceededException gtqe)
      {
         event.fireQuotaExceededEvent(gtqe.getMessage());
      }
      catch (Throwable t)
      {
         stats.countFile(localFile, false);
         String errorStr = FileException.getTraceString(t);

         logError(resource.getMessage(getEventName(eventMarker+1), fullPath,
                     errorStr));
      }
      finally
      {
         // Runs after every outcome of the try, so the temporary checksum file does not outlive
         // the task.
         if (chksFile != null)
         {
            FileUtil.delete(chksFile);
         }
      }
   }
   
}
