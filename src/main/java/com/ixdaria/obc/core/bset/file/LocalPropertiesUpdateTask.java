/*
 * Queues an update of one local file's header properties into the backup block and, like the
 * attribute task, sends no file data. run reads the modified time, directory flag, extension type
 * and original size. It logs an info line and an upload line, appends a FieldLengthParamList that
 * carries the display name as its edn value, and counts the file as processed. Event names 32 and
 * 33 supply the info and error messages. Quota exceptions become quota events, interruption is
 * ignored, and any other failure counts the file as failed.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.rpc.FieldLengthParamList;
import com.ixdaria.obc.core.bset.rpc.RpcHelper;
import com.ixdaria.obc.core.bset.rpc.RpcOptions;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;

final public class LocalPropertiesUpdateTask extends BackupFileTask
{
   //-------------------------------------------------------------------------
   public LocalPropertiesUpdateTask(RequestGenerator policy_,
                                    BackupFileLocal backupFile_,
                                    SequenceCounter sequences_,
                                    BackupSrcFile backupSrcFile_,
                                    MAPIExMessageBackupManager manager_) throws QuotaException
   {
      // Unlike the attribute task, the block class comes from the policy instance's
      // getUpdateHeaderClass.
      super(policy_, backupFile_,
            newBlockWithEmptyArg(policy_, policy_.getUpdateHeaderClass()),
            sequences_, null, manager_, null);
   }

   //-------------------------------------------------------------------------
   public void run()
   {
      // A cancelled task adds nothing to the block and leaves the stats unchanged.
      if (cancelled)
      {
         return;
      }

      final String canPath = localFile.getFullPath();
      try
      {
         //-------------------------------------------------------------------
         //collect the file modified time stamp and file attributes
         //-------------------------------------------------------------------

         final String sourceName = localFile.getDisplayName();
         // Either parse throws NumberFormatException on a null or non-numeric string, which sends
         // control to the Throwable catch.
         final long lastModified = Long.parseLong(localFile.getLastModified());
         final String fileType = localFile.isDir()?"T":"F";
          
         //-----------------------------------------------------------------------
         final String exType = localFile.getExtType();
         final long actualOrgFileSizeInLong = Long.parseLong(localFile.getActualOrgFileSize());
         //-----------------------------------------------------------------------

         String message = resource.getMessage(getEventName(32));
         message = resource.getMessage(resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message));

         // The info line shows getDisplayPath, while the upload log line below shows the full
         // canonical path.
         message = resource.getMessage("BS_GENERAL_MSG", message, getDisplayPath(localFile));
         final String detailed = resource.getMessage("BS_GENERAL_MSG",
                                    resource.getMessage("UPDATE"),
                                    resource.getMessage("PROPERTIES"));
         final RpcHelper rpc = new RpcHelper();
         final RpcOptions rpcOps = new RpcOptions("info", message, "upd", false);

         final ProgressLogInfo encodeerror = new ProgressLogInfo("upd","[" + detailed + "]", canPath, "");

         // No permission value is passed here, unlike in the attribute update, and the stats
         // counters are read at this moment.
         final FieldLengthParamList param =
              new FieldLengthParamList(this.sourcePath, fileType, canPath,
                                       lastModified, exType, actualOrgFileSizeInLong,
                                       stats.getItemCount(),
                                       stats.getItemCountAll(),
                                       stats.getTotalBytes(false),
                                       stats.getTotalSize());

         // The display name is set separately through setEdn rather than through the constructor.
         param.setEdn(sourceName);

         final EventMarker processedHeader = new EventMarker();
                     
         event.fireLogInfoEvent(message);
                     
         event.fireLogUploadEvent(encodeerror);
                     
         backupBlock.addFileBlock(param);

         // If an interruption is detected here, the block has already been added but the file is
         // not counted as processed.
         checkInterrupted();
         stats.countProcessed(localFile);
      }
      catch (InterruptedExpt ie)
      {
         //interruption is not reported here
      }
      catch (QuotaExceededExpt qe)
      {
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

	  	   // Event 33 pairs with info event 32 and is filled with the full path and the trace
	  	   // text.
	  	   String detailerrmsg = resource.getMessage(getEventName(33), canPath, errorStr);

      	event.fireLogErrorEvent(detailerrmsg);
      }

   }
}
