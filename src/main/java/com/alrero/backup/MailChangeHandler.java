/*
 * Specializes the backup-set change comparison for mail data handled through a MAPI message backup
 * manager. isUnchanged compares items by name and last-modified text. shouldSkip applies DAG rules
 * when the manager reports that layout and defers to the superclass otherwise. addToNew and
 * addToDelete first let the inherited change handler record quota items or mailboxes, then pass
 * each file on to that handler.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIConstants;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExchangePSManager$MailboxDatabaseNode;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.MailboxBackupSet;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.AbstractQuota;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.ArrayList;
import java.util.Iterator;

public final class MailChangeHandler extends BackupSetChangeFile2 {
   /**
    * Decides whether the DAG layout applies and supplies the non-active, unknown-status and
    * public-folder lookups used by shouldSkip.
    */
   private MAPIExMessageBackupManager mapiManager;
   /**
    * Its isQuotaFile check gates the extra per-file recording in addToNew and addToDelete.
    */
   private AbstractQuota filter;

   public MailChangeHandler(ProjectInfo info, BackupSet set, RemoteBDB remoteBdb, BackupSetEvent event, RequestGenerator generator, MAPIExMessageBackupManager mapiManager, AbstractQuota filter, String name) {
      super(info, set, remoteBdb, event, true, generator, name);
      this.mapiManager = mapiManager;
      this.filter = filter;
   }

   /**
    * A missing side gives false, and a non-file entry is treated as unchanged. Files match only
    * when the name and last-modified strings are exactly equal.
    */
   protected final boolean isUnchanged(BackupFileLocal local, BackupFileLocal remote) {
      boolean bothPresent = local != null && remote != null;
      if(!bothPresent) {
         return false;
      } else if(!local.isFile()) {
         return true;
      } else {
         String localName = local.getName();
         String remoteName = remote.getName();
         String localLastModified = local.getLastModified();
         String remoteLastModified = remote.getLastModified();
         if(MAPIConstants.DEBUG) {
            System.out.println(new StringBuffer().append("[MAPIMailChangeFile] sLocalName:").append(localName).toString());
            System.out.println(new StringBuffer().append("                    sRemoteName:").append(remoteName).toString());
            System.out.println(new StringBuffer().append("             sLocalLastModified:").append(localLastModified).toString());
            System.out.println(new StringBuffer().append("            sRemoteLastModified:").append(remoteLastModified).toString());
         }

         boolean same = localName.equals(remoteName) && localLastModified.equals(remoteLastModified);
         if(MAPIConstants.DEBUG) {
            System.out.println((new StringBuffer()).append("[MAPIMailChangeFile] is Same:").append(same).toString());
         }

         return same;
      }
   }

   /**
    * Under DAG, DAG and server nodes return set.isSelected. A mailbox database returns it only
    * when listed as non-active or unknown-status, and a public folder only when it is not active;
    * every other case returns false.
    */
   public final boolean shouldSkip(BackupFile file) {
      if(this.mapiManager.isDAGType()) {
         BackupSet set = this.backupSet;
         String fullPath = file.getFullPath();
         // Here matches means the node is neither DAG type nor server type.
         boolean matches = !"DAG_TYPE".equals(file.getExtType()) && !"SERVER_TYPE".equals(file.getExtType());
         if(matches) {
            matches = "MAILBOX_DATABASE_TYPE".equals(file.getExtType());
            if(matches) {
               boolean found = false;
               // Non-active databases are checked first, then unknown-status ones. A match
               // requires the node's upload path to equal the full path exactly.
               Iterator nonActive = this.mapiManager.getNonActiveDatabases().iterator();

               String uploadPath;
               while(nonActive.hasNext()) {
                  MSExchangePSManager$MailboxDatabaseNode node = (MSExchangePSManager$MailboxDatabaseNode)nonActive.next();
                  uploadPath = node.getUploadPath();
                  if(uploadPath.equals(fullPath)) {
                     found = true;
                     break;
                  }
               }

               if(found) {
                  return set.isSelected(fullPath);
               }

               Iterator unknownStatus = this.mapiManager.getUnknownStatusDatabases().iterator();

               while(unknownStatus.hasNext()) {
                  MSExchangePSManager$MailboxDatabaseNode node = (MSExchangePSManager$MailboxDatabaseNode)unknownStatus.next();
                  uploadPath = node.getUploadPath();
                  if(uploadPath.equals(fullPath)) {
                     found = true;
                     break;
                  }
               }

               if(found) {
                  return set.isSelected(fullPath);
               } else {
                  // A mailbox database found in neither list yields false.
                  return false;
               }
            } else {
               // Any other entry counts only when it is a public folder path.
               matches = MAPIExMessageBackupManager.isPublicFolder(fullPath, file.isDir());
               if(matches) {
                  matches = this.mapiManager.isPublicFolderNotActive(fullPath);
                  if(matches) {
                     return set.isSelected(fullPath);
                  } else {
                     return false;
                  }
               } else {
                  return false;
               }
            }
         } else {
            return set.isSelected(fullPath);
         }
      } else {
         // Without DAG, the superclass rules apply unchanged.
         return super.shouldSkip(file);
      }
   }

   /**
    * The extra recording happens only for quota files; addNewFile at the end is reached for every
    * file either way.
    */
   public final void addToNew(BackupFileLocal local, ArrayList<Integer> list) {
      boolean accepted = this.filter.isQuotaFile(local);
      if(accepted) {
         // The handler's type picks the recording call; a handler of neither type records nothing
         // extra.
         if(this.changeHandler instanceof MailRpcClasses) {
            ((MailRpcClasses)this.changeHandler).recordNewFile(local);
         } else if(this.changeHandler instanceof MailboxBackupSet) {
            ((MailboxBackupSet)this.changeHandler).addMailbox(local);
         }
      }

      // Logging is gated by a flag on HotUploadWatcher, not by DebugLog's own setting.
      if(HotUploadWatcher.debug) {
         String kind = local.isFile()?"File":"Directory";
         StringBuffer message = (new StringBuffer("NEW ")).append(kind).append(": ");
         message.append(local.getFullPath());
         String text = message.toString();
         DebugLog.printDebug("MAPIMailChangeFile", "addToNew", text);
      }

      this.changeHandler.addNewFile(local, list);
   }

   /**
    * Mirrors addToNew for deletions and always reports true.
    */
   public final boolean addToDelete(BackupFileLocal local, ArrayList<Integer> list) {
      boolean accepted = this.filter.isQuotaFile(local);
      if(accepted) {
         if(this.changeHandler instanceof MailRpcClasses) {
            ((MailRpcClasses)this.changeHandler).recordDeletedFile(local);
         } else if(this.changeHandler instanceof MailboxBackupSet) {
            ((MailboxBackupSet)this.changeHandler).deleteMailbox(local);
         }
      }

      if(HotUploadWatcher.debug) {
         String kind = local.isFile()?"File":"Directory";
         StringBuffer message = (new StringBuffer("DELETE ")).append(kind).append(": ");
         message.append(local.getFullPath());
         String text = message.toString();
         DebugLog.printDebug("MAPIMailChangeFile", "addToDelete", text);
      }

      this.changeHandler.addDeletedFile(local, list);
      return true;
   }
}
