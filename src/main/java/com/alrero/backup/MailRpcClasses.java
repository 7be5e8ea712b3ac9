/*
 * Supplies the MAPI mail variants of the per-operation RPC classes to the request generator: new,
 * updated, deleted, copied and moved files, and header updates. Each getter loads its class by
 * name on first use and caches it in a static field, so every instance shares one loaded copy.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.QuotaItem;

import java.util.ArrayList;

public final class MailRpcClasses extends RequestGenerator {
   /**
    * Each cache is null until its getter first runs; being static, the caches outlive any single
    * instance.
    */
   private static Class newFileClass;
   private static Class updatedFileClass;
   private static Class deletedFileClass;
   private static Class copyFileClass;
   private static Class movedFileClass;
   private static Class updateHeaderClass;

   public MailRpcClasses(com.ixdaria.afc.event.BackupSetEvent event, com.ixdaria.obc.core.profile.BackupSet backupSet, String sourcePath, Queue cloudQueue,
         com.ixdaria.obc.core.ProjectInfo projectInfo, String deltaType, com.ixdaria.afc.microsoft.MAPIExMessageBackupManager mapiManager, String workingDir) {
      super(event, backupSet, sourcePath, cloudQueue, projectInfo, deltaType, false, mapiManager, workingDir);
   }

   /**
    * Later calls return the cached class without another lookup; a missing class surfaces as a
    * NoClassDefFoundError from loadClass.
    */
   public final Class getNewFileClass() {
      if(newFileClass == null) {
         newFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.NewFile$MAPIMail");
      }

      return newFileClass;
   }

   public final Class getUpdatedFileClass() {
      if(updatedFileClass == null) {
         updatedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.UpdatedFile$MAPIMail");
      }

      return updatedFileClass;
   }

   public final Class getDeletedFileClass() {
      if(deletedFileClass == null) {
         deletedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.DeletedFile$MAPIMail");
      }

      return deletedFileClass;
   }

   public final Class getCopyFileClass() {
      if(copyFileClass == null) {
         copyFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.CopyFile$MAPIMail");
      }

      return copyFileClass;
   }

   public final Class getMovedFileClass() {
      if(movedFileClass == null) {
         movedFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.MovedFile$MAPIMail");
      }

      return movedFileClass;
   }

   public final Class getUpdateHeaderClass() {
      if(updateHeaderClass == null) {
         updateHeaderClass = loadClass("com.ixdaria.obc.core.bset.rpc.UpdateHeader$MAPIMail");
      }

      return updateHeaderClass;
   }

   public final void recordNewFile(BackupFileLocal local) {
      String name = new String(BackupSetActions.urlDecode(local.getName()));
      QuotaItem item = new QuotaItem(name, local.getDisplayName());
      ArrayList items = null;
      items.add(item);
   }

   public final void recordDeletedFile(BackupFileLocal local) {
      String name = new String(BackupSetActions.urlDecode(local.getName()));
      QuotaItem item = new QuotaItem(name, local.getDisplayName());
      ArrayList items = null;
      items.add(item);
   }

   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
    * getters need no throws clause; the original exception is kept as the cause.
    */
   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
      }
   }
}
