/*
 * Queues an attribute update for one local file into the backup block instead of uploading file
 * data. The constructor uses the backup set type and the platform to choose which pair of event
 * names and which property label to use. run reads the file's attributes, logs an info line and an
 * upload line, appends one FieldLengthParamList to backupBlock and then counts the file as
 * processed. Quota exceptions are reported as quota events and interruption is silent. Any other
 * failure counts the file as failed and logs the error event that follows the info event.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.rpc.FieldLengthParamList;
import com.ixdaria.obc.core.bset.rpc.RpcHelper;
import com.ixdaria.obc.core.bset.rpc.RpcOptions;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.Environment;
import com.alrero.backup.SequenceCounter;

final public class LocalAttributeUpdateTask extends BackupFileTask
{
   //-------------------------------------------------------------------------
   private int messageBase = 14;
   /**
    * Resource key for the property label in the upload log line.
    */
   private String propertyKey = "PERMISSION";

   //-------------------------------------------------------------------------
   public LocalAttributeUpdateTask(RequestGenerator policy_,
                                   BackupFileLocal backupFile_,
                                   SequenceCounter sequences_,
                                   BackupSrcFile backupSrcFile_,
                                   MAPIExMessageBackupManager manager_) throws QuotaException
   {
      // The block comes from newBlockWithEmptyArg with RequestGenerator's static update-permission
      // class, not with a class read from the policy instance.
      super(policy_, backupFile_,
            newBlockWithEmptyArg(policy_, RequestGenerator.getUpdatePermissionClass()),
            sequences_, null, manager_, null);

      //-------------------------------------------------------------------------
      //mail sets report mail properties, resource forks take their own messages
      //-------------------------------------------------------------------------
      if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
      {
         // The mail set type is tested first, so a mail set on Mac still uses 30 and 31 rather
         // than 16 and 17.
         messageBase = 30;
         propertyKey = "MAIL_PROPERTY";
      }
      else if (Environment.isMac)
      {
         messageBase = 16;
         propertyKey = "RESOURCE";
      }
   }

   //-------------------------------------------------------------------------
   public void run()
   {
      if (cancelled)
      {
         return;
      }

      final String canPath = localFile.getFullPath();
      try
      {
         // get file attribute
         //-------------------------------------------------------------------
         final String permission = localFile.getFilePermission();
         // Long.parseLong throws NumberFormatException on a null or non-numeric value; that goes
         // to the Throwable catch and counts the file as failed.
         final long lastModified = Long.parseLong(localFile.getLastModified());

         final String fileType = localFile.isDir()?"T":"F";
         
         final String exType = localFile.getExtType();
         final long actualOrgFileSizeInLong = Long.parseLong(localFile.getActualOrgFileSize());

         //find the message
         String message = getDisplayPath(localFile);
         final String sourceName = message;
         final String detailed = resource.getMessage(getEventName(messageBase));

         // The symbol-wrapped text is itself looked up again as a resource key before it is
         // combined with the display path.
         message = resource.getMessage(resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", detailed));

         message = resource.getMessage("BS_GENERAL_MSG", message, sourceName);

         final String uploadMessage = resource.getMessage("BS_GENERAL_MSG",
                                            resource.getMessage("UPDATE"),
                                            resource.getMessage(propertyKey));

         final RpcHelper rpc = new RpcHelper();
         final RpcOptions rpcOps = new RpcOptions("info", message, "upd", false);
         final ProgressLogInfo updeleted = new ProgressLogInfo("upd", "[" + uploadMessage + "]", sourceName, "");

         // The stats counters are read here, so the block records the totals as they stand at this
         // point in the backup.
         final FieldLengthParamList param = new FieldLengthParamList(this.sourcePath,
                                                                     permission, fileType,
                                                                     canPath, lastModified,
                                                                     exType, actualOrgFileSizeInLong,
                                                                     stats.getItemCount(),
                                                                     stats.getItemCountAll(),
                                                                     stats.getTotalBytes(false),
                                                                     stats.getTotalSize());
       
         final EventMarker processedPermission = new EventMarker();

         event.fireLogInfoEvent(message);
         event.fireLogUploadEvent(updeleted);
         // checkInterrupted runs after the block has been added, so an interruption found here
         // skips only countProcessed.
         backupBlock.addFileBlock(param);
         checkInterrupted(); // not to upload files if canceled already due to interruption
         stats.countProcessed(localFile);
      }
      catch (InterruptedExpt ie)
      {
         //interruption is not reported here
      }
      catch (QuotaExceededExpt qe)
      {
         // None of the three quota failures counts the file as failed or logs an error event; each
         // only raises the quota event with the exception's message.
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
         final String errorStr = FileException.getTraceString(t);
         // Uses messageBase + 1, for example 31 for a mail set or 17 on Mac, filled with the full
         // path and the stack trace text.
         final String detailerrmsg = resource.getMessage(getEventName(messageBase + 1), canPath, errorStr);
         event.fireLogErrorEvent(detailerrmsg);
      }

   }
}
