/*
 * Backs up Hyper-V virtual machines through the VSS database backup flow of its parent class. The
 * constructor hooks a listener onto vssEvent that turns VSS and snapshot events into log and
 * backup events. It also takes the given file index as the Hyper-V helper that most overrides
 * delegate to. uploadBackupFiles builds fileEntries, a tree of entries keyed by parent path: the
 * server root, each VM, its files and folders, its cluster resources, and copies of components.xml
 * and writers.xml. It keeps a copy of that tree in jobControl for a later pass, then hands on to
 * the parent upload. runPostCommands reports selected cluster VMs that were not backed up, and the
 * no-argument runPostCommands removes the listener at the end.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroupResource;
import com.ixdaria.afc.microsoft.MSHyperVMgr;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.microsoft.MSVMManager$VMNode;
import com.ixdaria.afc.microsoft.MSVMManager$Node;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent$Adapter;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class MSVMBackupSet extends AbstractVssDatabaseBackup implements JobDescriptor {
   /**
    * The constructor's file index, used as the Hyper-V helper; VSS options, shadow copy paths,
    * component listing and cluster lookups all go through it.
    */
   private HyperVBackupMgr vmHelper;
   /**
    * Registered on vssEvent in the constructor and removed only in the no-argument
    * runPostCommands, so it stays attached for the whole job.
    */
   private VSSDatabaseEvent.Listener listener5;
   /**
    * IDs of the VMs handled while building the file list in uploadBackupFiles; runPostCommands
    * checks selected active cluster groups against it.
    */
   private ArrayList<String> vmIdList;
   /**
    * Maps a parent path to the entries listed under it: key "" holds the server root, the root
    * path holds the VMs, and so on down the tree. It is null until uploadBackupFiles fills it, and
    * addFileEntry replaces its lists rather than changing them.
    */
   private HashMap<String, ArrayList<BackupFileLocal>> fileEntries;

   public MSVMBackupSet(BackupFileIndex bfi, BackupSet bSet, String type, String version, BackupSetEvent event, String workingDirPath, CloudBackupSetCmd jobStatus, AbstractDestination backupDestination) throws IOException {
      super(bSet, type, version, event, workingDirPath, jobStatus, backupDestination);
      // Each handler builds a BackupLogEvent with an empty detail and code -1. They differ in
      // which other channels they fire: info also goes to the server log, and warn and error go
      // only to the backup log. Snapshot start and finish also go to the local and server info
      // logs, and a retry also goes to the local warning log.
      this.listener5 = new VSSDatabaseEvent$Adapter() {
         public final void doInfo(FiredEvent firedEvent) {
            MSVMBackupSet.this.logInfo(firedEvent.toString());
            BackupLogEvent logEvent = new BackupLogEvent();
            logEvent.message = firedEvent.toString();
            logEvent.detail = "";
            logEvent.code = -1;
            MSVMBackupSet.this.event.fireLogBackupEvent(logEvent);
            MSVMBackupSet.this.event.fireLogServerInfoEvent(firedEvent.toString());
         }

         public final void doWarn(FiredEvent firedEvent) {
            MSVMBackupSet.this.logWarn(firedEvent.toString());
            BackupLogEvent logEvent = new BackupLogEvent();
            logEvent.message = firedEvent.toString();
            logEvent.detail = "";
            logEvent.code = -1;
            MSVMBackupSet.this.event.fireLogBackupEvent(logEvent);
         }

         public final void doError(FiredEvent firedEvent) {
            MSVMBackupSet.this.logError(firedEvent.toString());
            BackupLogEvent logEvent = new BackupLogEvent();
            logEvent.message = firedEvent.toString();
            logEvent.detail = "";
            logEvent.code = -1;
            MSVMBackupSet.this.event.fireLogBackupEvent(logEvent);
         }

         public final void doStartSnapShot(FiredEvent fe) {
            // The start message is the SC_SNAPSHOT_START text wrapped in the
            // BS_GENERAL_MSG_WITH_SYMBOL pattern.
            String message = MSVMBackupSet.this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", MSVMBackupSet.this.resource.getMessage("SC_SNAPSHOT_START"));
            MSVMBackupSet.this.logInfo(message);
            BackupLogEvent logEvent = new BackupLogEvent();
            logEvent.message = message;
            logEvent.detail = "";
            logEvent.code = -1;
            MSVMBackupSet.this.event.fireLogBackupEvent(logEvent);
            MSVMBackupSet.this.event.fireLogLocalInfoEvent(message);
            MSVMBackupSet.this.event.fireLogServerInfoEvent(message);
         }

         public final void doFinishSnapShot(FiredEvent fe) {
            String message = MSVMBackupSet.this.resource.getMessage("SC_SNAPSHOT_CREATED");
            MSVMBackupSet.this.logInfo(message);
            BackupLogEvent logEvent = new BackupLogEvent();
            logEvent.message = message;
            logEvent.detail = "";
            logEvent.code = -1;
            MSVMBackupSet.this.event.fireLogBackupEvent(logEvent);
            MSVMBackupSet.this.event.fireLogLocalInfoEvent(message);
            MSVMBackupSet.this.event.fireLogServerInfoEvent(message);
         }

         public final void doRetrySnapShot(FiredEvent fe) {
            String error = fe.toString();
            // The event's own text is passed into the SC_RETRY_MSG pattern, so the reason for the
            // retry shows in the warning.
            String message = MSVMBackupSet.this.resource.getMessage("SC_RETRY_MSG", error);
            MSVMBackupSet.this.logWarn(message);
            BackupLogEvent logEvent = new BackupLogEvent();
            logEvent.message = message;
            logEvent.detail = "";
            logEvent.code = -1;
            MSVMBackupSet.this.event.fireLogBackupEvent(logEvent);
            MSVMBackupSet.this.event.fireLogLocalWarnEvent(message);
         }
      };
      this.vmIdList = new ArrayList();
      this.fileEntries = null;
      // The listener is added before the helper is handed vssEvent two lines below, so events the
      // helper fires through it are already routed to the logs.
      this.vssEvent.addListener(this.listener5);
      // Throws ClassCastException unless bfi is a HyperVBackupMgr.
      this.vmHelper = (HyperVBackupMgr)bfi;
      this.vmHelper.setEvent(this.vssEvent);
   }

   protected final void prepare() {
   }

   protected final IVSSBasic.BackupOption getBackupOption() {
      return this.vmHelper.getBackupOption();
   }

   /**
    * Permission changes are not applied for this backup type; the call only goes to
    * HyperVBackupMgr.noOp.
    */
   protected final void chmodRecursive(String backupPath) {
      HyperVBackupMgr.noOp();
   }

   /**
    * Returns an empty list; this class builds its file list from the helper's VSS components in
    * uploadBackupFiles instead.
    */
   protected final ArrayList getSourcePaths(BackupSet backupSet) {
      return new ArrayList(1);
   }

   protected final void createFileBackup(boolean isUpgradeFile) {
      // The filter is given the Hyper-V helper along with the working directory and request
      // generator.
      this.fileBackup = new SystemBackupFileFilter(this.info, this.backupSet, this.remoteBackup, this.event, this.requestGenerator, this.vmHelper, this.workingDirPath);
   }

   protected final void startShadowCopy() {
      synchronized(this.jobControl) {
         // A new list is built, so adding the extra path below leaves the list returned by the
         // backup set unchanged.
         ArrayList selectedPaths = new ArrayList(this.backupSet.getSelectedSourceList());
         // Appends one more path, built by the helper from a double-backslash prefix, to the paths
         // handed to the helper.
         selectedPaths.add(this.vmHelper.buildBackupPath((new StringBuffer("\\\\")).append(HyperVBackupMgr.normalizeComponent("")).toString(), true));
         this.vmHelper.setSelectedPaths(selectedPaths);
         // The helper gets its paths before the parent starts the shadow copy. The jobControl lock
         // keeps this pair from interleaving with uploadBackupFiles, which locks the same object.
         super.startShadowCopy();
      }
   }

   protected final UploadProvider createBackupFileSource() {
      // The collector is given the fileEntries map from uploadBackupFiles as its preloaded files;
      // that map is null if the method has not filled it.
      SimpleFileCollector fc = new SimpleFileCollector(this.resource, this.backupSet, this.event, this.startTime, true, this.workingDirPath);
      fc.setPreloadedFiles(this.fileEntries);
      return fc;
   }

   protected final void uploadBackupFiles() {
      synchronized(this.jobControl) {
         // A stopped job skips building the list but still reaches the parent upload at the end.
         if (!this.isStopState()) {
            MSVMManager$Node serverNode = this.vmHelper.getServerNode();
            // The server node's ID is the root path, and every VM path is built under it.
            String rootFullPath = serverNode.getID();
            HashMap bkupVssComponents = null;

            try {
               // When consumeFirstCheck returns true, the tree is built from the helper's
               // components and saved in jobControl; otherwise it is rebuilt from the saved copy.
               if (!this.jobControl.consumeFirstCheck()) {
                  // Reuse the file map kept by the job control
                  this.fileEntries = new HashMap();
                  // Each saved list and entry is cloned, so changes made to fileEntries in this
                  // pass do not reach the saved map.
                  Iterator iter = this.jobControl.getFileMap().entrySet().iterator();

                  while(iter.hasNext()) {
                     Map.Entry entry = (Map.Entry)iter.next();
                     String key = (String)entry.getKey();
                     ArrayList fileList = (ArrayList)entry.getValue();
                     ArrayList fileEntryList = new ArrayList(fileList.size());
                     Iterator iter2 = fileList.iterator();

                     while(iter2.hasNext()) {
                        BackupFileLocal bfc = (BackupFileLocal)iter2.next();
                        BackupFileLocal cloneObj = (BackupFileLocal)bfc.clone();
                        fileEntryList.add(cloneObj);
                     }

                     this.fileEntries.put(key, fileEntryList);
                  }

                  // The node map saved with the file map decides, in finally, whether the XML
                  // metadata is written again.
                  bkupVssComponents = this.jobControl.getVssNodeMap();
               } else {
                  // An empty component map leaves fileEntries untouched and skips the metadata
                  // step in finally.
                  bkupVssComponents = this.vmHelper.getBackupComponents();
                  if (!bkupVssComponents.isEmpty()) {
                     this.fileEntries = new HashMap();
                     String fullPath = "";
                     String cfsp = "";
                     // Root entry for the server node, stored under key "" as the top of the tree.
                     BackupFileLocal backupFile = new BackupFileLocal("T", "", rootFullPath, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", "", "", "", "", "", "", "", serverNode.getType(), Long.toString(0L), "", "", rootFullPath, "");
                     backupFile.setFileSystemObjectType((byte)0);
                     backupFile.setFileSystemObjectTargetPath(fullPath);
                     backupFile.setFileSystemObjectTargetCanonicalPath(cfsp);
                     backupFile.setFileSystemObjectTargetType((byte)1);
                     addFileEntry(this.fileEntries, "", backupFile);
                     Iterator iter = bkupVssComponents.entrySet().iterator();

                     while(iter.hasNext()) {
                        Map.Entry entry = (Map.Entry)iter.next();
                        MSVMManager$VMNode vmNode = (MSVMManager$VMNode)entry.getValue();
                        String vmId = vmNode.getID();
                        String vmName = vmNode.getName();
                        fullPath = "";
                        cfsp = "";
                        String displayName = vmName;
                        // By default a VM's folder is named by its ID under the root, not by its
                        // name.
                        String vmFullPath = HyperVBackupMgr.buildPath(rootFullPath, vmId);
                        MSClusterManager$ClusterGroup cg = vmHelper.getClusterGroup(vmId);
                        // The escaped cluster group is set before generateXML so that it becomes
                        // part of the header; a VM with no cluster group gets an empty group.
                        vmNode.setGroup(cg == null ? "" : LineCommandUtil.escapeLine(cg.write()));
                        String vmHeader = vmNode.generateXML();

                        // In a cluster backup set, the default config component is placed under
                        // the path from getConfigComponentPath instead of its ID, and that path
                        // also becomes its shown name. Its files are still listed by ID.
                        if (MSVMManager.isDefaultConfigComponent(vmName) && vmHelper.isClusterBackupSet()) {
                           vmName = vmHelper.getConfigComponentPath(vmName);
                           vmFullPath = HyperVBackupMgr.buildPath(rootFullPath, vmName);
                           displayName = vmName;
                        }

                        // The ID is recorded before the file listing, so a VM whose listing fails
                        // below still counts as handled in runPostCommands.
                        vmIdList.add(vmId);

                        String message = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_BACKUP_VM"), new StringBuffer("\"").append(displayName).append("\"").toString());
                        event.fireInfoEvent(message);

                        try {
                           // Files are listed under the separator plus the VM ID. Any exception up
                           // to the completion message only logs a warning, and the loop goes on
                           // with the cluster resources and the remaining VMs.
                           Collection readeridlist = vmHelper.listBackupFiles((new StringBuffer()).append(File.separator).append(vmId).toString());
                           // VM entry carrying the header XML and VM_TYPE, placed under the root
                           // path.
                           BackupFileLocal backupFile2 = new BackupFileLocal("T", "", vmFullPath, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", vmName, "", "", "", "", "", vmHeader, "VM_TYPE", Long.toString(0L), "", displayName, vmFullPath, "");
                           backupFile2.setFileSystemObjectType((byte)2);
                           backupFile2.setFileSystemObjectTargetPath(fullPath);
                           backupFile2.setFileSystemObjectTargetCanonicalPath(cfsp);
                           backupFile2.setFileSystemObjectTargetType((byte)1);
                           addFileEntry(this.fileEntries, rootFullPath, backupFile2);
                           Iterator iter2 = readeridlist.iterator();
                           while(iter2.hasNext()) {
                              BackupFileLocal backupFile3 = (BackupFileLocal)iter2.next();
                              // The listed entry is cloned, so the renaming below does not alter
                              // the object the helper returned.
                              BackupFileLocal backupFile4 = (BackupFileLocal)backupFile3.clone();
                              String fullPath2 = backupFile4.getFullPath();

                              // A file the helper reports as a duplicate gets "_" plus md5Hex of
                              // its target path appended to its full path. For example, a.vhdx
                              // becomes a.vhdx_ followed by that hash, so the new path depends on
                              // where the file points.
                              if (backupFile3.isFile() && vmHelper.isDuplicate(backupFile4)) {
                                 String mTempTargetPath = backupFile3.getFileSystemObjectTargetPath();
                                 fullPath2 = (new StringBuffer()).append(fullPath2).append("_").append(HyperVBackupMgr.md5Hex(mTempTargetPath)).toString();
                                 backupFile4.setFullPath(fullPath2);
                              }

                              String parentPath = FileUtil.getParentPath(fullPath2);
                              // Every folder between the VM folder and the file gets its own entry
                              // before the file is listed under its parent.
                              uploadParentDirs(FileUtil.getParentPath(fullPath2), vmFullPath);
                              addFileEntry(this.fileEntries, parentPath, backupFile4);
                           }
                           event.fireInfoEvent(resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message,  resource.getMessage("BS_COMPLETE")));
                        } catch(Exception ex)  {
                           event.fireLogWarnEvent(ex.getMessage());
                        }

                        // Resources are requested with the fixed prefix joined to the VM path; a
                        // null or empty result adds no Resource folder.
                        Collection crglist = vmHelper.getClusterVMResources((new StringBuffer("Microsoft Windows Virtualization")).append(File.separator).append(vmFullPath).toString());
                        if (crglist != null && crglist.size() > 0) {
                           // A Resource folder under the VM holds one entry per cluster resource,
                           // each carrying the resource's type and its escaped written form.
                           String mClusFullPath = (new StringBuffer()).append(vmFullPath).append(File.separator).append("Resource").toString();
                           BackupFileLocal backupFile2 = new BackupFileLocal("T", "", mClusFullPath, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", "", "", "", "", "", "", "", "VM_RESOURCE_TYPE", Long.toString(0L), "", "", mClusFullPath, "");
                           backupFile2.setFileSystemObjectType((byte)0);
                           backupFile2.setFileSystemObjectTargetPath("");
                           backupFile2.setFileSystemObjectTargetCanonicalPath("");
                           backupFile2.setFileSystemObjectTargetType((byte)1);
                           addFileEntry(this.fileEntries, vmFullPath, backupFile2);
                           Iterator iter2 = crglist.iterator();

                           while(iter2.hasNext()) {
                              MSClusterManager$ClusterGroupResource crg = (MSClusterManager$ClusterGroupResource)iter2.next();
                              String rType = crg.getType();
                              // A Physical Disk resource without a dwSignature private property is
                              // skipped with a warning; other resource types are added without
                              // this check.
                              if ("Physical Disk".equals(rType)) {
                                 String sector = (String)crg.getDisplayPrivateProperties().get("dwSignature");
                                 if (sector == null) {
                                    event.fireLogWarnEvent(resource.getMessage("CLUSTER_DISK_NOT_FOUND", crg.getName()));
                                    continue;
                                 }
                              }

                              String path = (new StringBuffer()).append(mClusFullPath).append(File.separator).append(crg.getPathName()).toString();
                              backupFile2 = new BackupFileLocal("T", "", path, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", vmName, "", "", "", "", "", LineCommandUtil.escapeLine(crg.write()), rType, Long.toString(0L), "", "", path, "");
                              backupFile2.setFileSystemObjectType((byte)0);
                              backupFile2.setFileSystemObjectTargetPath(fullPath);
                              backupFile2.setFileSystemObjectTargetCanonicalPath(cfsp);
                              backupFile2.setFileSystemObjectTargetType((byte)1);
                              addFileEntry(this.fileEntries, mClusFullPath, backupFile2);
                           }
                        }
                     }

                     // HashMap.clone is shallow, so the saved map shares the lists. addFileEntry
                     // always puts a new list instead of changing one, so the metadata entries
                     // added in finally stay out of the saved copy and are added afresh on a
                     // reused pass.
                     HashMap cloneMap = (HashMap)this.fileEntries.clone();
                     this.jobControl.setFileMap(cloneMap);
                     HashMap cloneVssMap = (HashMap)bkupVssComponents.clone();
                     this.jobControl.setVssNodeMap(cloneVssMap);
                  }
               }
            } finally {
               // Runs even if building the list throws, as long as a non-empty component map was
               // obtained; old XML files are deleted before the helper saves new ones.
               if (bkupVssComponents != null && !bkupVssComponents.isEmpty()) {
                  java.io.File componentsFile = new java.io.File(this.workingDirPath, "components.xml");
                  java.io.File writersFile = new java.io.File(this.workingDirPath, "writers.xml");
                  if (componentsFile.exists()) {
                     componentsFile.delete();
                  }

                  if (writersFile.exists()) {
                     writersFile.delete();
                  }

                  this.vmHelper.saveComponentXml(componentsFile.getAbsolutePath());
                  this.vmHelper.saveWriterXml(writersFile.getAbsolutePath());
                  // Each entry under the root path, that is each VM, then gets both files inside
                  // its folder.
                  this.writeMetadataFiles(rootFullPath, componentsFile, writersFile);
               }

            }
         }
      }

      // Called after the lock is released, and also for a stopped job.
      super.uploadBackupFiles();
   }

   /**
    * Adds components.xml and writers.xml entries inside the folder of every entry listed under
    * dpath, and does nothing if dpath has no list. fileEntries must be non-null. The list is read
    * once, and addFileEntry puts new lists rather than changing it, so the loop walks a fixed
    * list.
    */
   private void writeMetadataFiles(String dpath, java.io.File componentsFile, java.io.File writersFile) {
      ArrayList fileList = (ArrayList)this.fileEntries.get(dpath);
      if (fileList != null) {
         for(int i = 0; i < fileList.size(); ++i) {
            BackupFileLocal bfc = (BackupFileLocal)fileList.get(i);
            // For a VM at path V, the entry is named buildPath(V, "components.xml") and is stored
            // under V.
            BackupFileLocal bf = this.createBackupFile(componentsFile, HyperVBackupMgr.buildPath(bfc.getFullPath(), "components.xml"));
            addFileEntry(this.fileEntries, bfc.getFullPath(), bf);
            BackupFileLocal bf2 = this.createBackupFile(writersFile, HyperVBackupMgr.buildPath(bfc.getFullPath(), "writers.xml"));
            addFileEntry(this.fileEntries, bfc.getFullPath(), bf2);
         }

      }
   }

   protected final void runPostCommands(ArrayList srcList) {
      // Selected cluster VMs in groups listed by getNonActiveClusterGroups are reported only as
      // info, naming the local host.
      Collection clustervmlist = this.vmHelper.getNonActiveClusterGroups();
      Iterator iter = clustervmlist.iterator();

      while(iter.hasNext()) {
         MSClusterManager$ClusterGroup cg = (MSClusterManager$ClusterGroup)iter.next();
         MSVMManager$Node vmNode = this.vmHelper.convertClusterGroup(cg);
         if (this.backupSet.isSelected(vmNode.getSelectionPath())) {
            String message = this.resource.getMessage("CLUSTER_VM_NOT_OWN", vmNode.getName(), SystemInfo.getLocalHostName());
            this.vssEvent.fireInfoEvent(message);
         }
      }

      clustervmlist = this.vmHelper.getActiveClusterGroups();
      iter = clustervmlist.iterator();

      while(iter.hasNext()) {
         MSClusterManager$ClusterGroup activeGroup = (MSClusterManager$ClusterGroup)iter.next();
         MSVMManager$Node vmNode = this.vmHelper.convertClusterGroup(activeGroup);
         // Matching is by ID, so a default config component placed under another path still
         // matches, because its ID was recorded.
         if (this.backupSet.isSelected(vmNode.getSelectionPath()) && !this.vmIdList.contains(vmNode.getID())) {
            String message = this.resource.getMessage("VM_NOT_EXIST", vmNode.getName());
            this.vssEvent.fireWarnEvent(message);
         }
      }

      super.runPostCommands(srcList);
   }

   /**
    * Removing the listener in finally detaches it even when the parent's post commands throw.
    */
   protected final synchronized void runPostCommands() {
      try {
         super.runPostCommands();
      } finally {
         this.vssEvent.removeListener(this.listener5);
      }
   }

   protected final void beforeExecute() {
      // Writes "type - version" of the backup set to the backup, local, general and server logs.
      String msg = (new StringBuffer()).append(this.backupSet.getType()).append(" - ").append(this.backupSet.getApplicationVersion()).toString();
      BackupLogEvent logEvent = new BackupLogEvent();
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      this.event.fireLogBackupEvent(logEvent);
      this.event.fireLogLocalInfoEvent(msg);
      this.event.fireLogInfoEvent(msg);
      this.event.fireLogServerInfoEvent(msg);
   }

   // Adds a directory entry for parentPath and each of its ancestors below vmFullPath
   private void uploadParentDirs(String parentPath, String vmFullPath) {
      DebugLog.debugFiltered("UploadMSVMCmd", "Upload Parent", parentPath);
      // Recursion stops at the VM folder or at a null parent, and each ancestor is added before
      // parentPath. For example, with VM folder V and parent V/Snapshots/S, the calls reach V and
      // stop. Then V/Snapshots is added under V as VM_SNAPSHOT_DIR_TYPE, and V/Snapshots/S is
      // added under V/Snapshots with no type set here.
      if (parentPath != null && !vmFullPath.equals(parentPath)) {
         String newParentPath = FileUtil.getParentPath(parentPath);
         this.uploadParentDirs(newParentPath, vmFullPath);
         BackupFileLocal backupFile = new BackupFileLocal("T", "", parentPath, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", "", "", "", "", "", "", "", "", Long.toString(0L), "", "", parentPath, "");
         backupFile.setFileSystemObjectType((byte)0);
         backupFile.setFileSystemObjectTargetPath("");
         backupFile.setFileSystemObjectTargetCanonicalPath("");
         backupFile.setFileSystemObjectTargetType((byte)1);
         // The extra type comes only from how the folder's path ends; other folders get none from
         // this method.
         if (backupFile.getFullPath().endsWith("Snapshots")) {
            backupFile.setExtType("VM_SNAPSHOT_DIR_TYPE");
         } else if (backupFile.getFullPath().endsWith("Virtual Machines")) {
            backupFile.setExtType("VM_DIR_TYPE");
         } else if (backupFile.getFullPath().endsWith("Virtual Hard Disks")) {
            backupFile.setExtType("VIRTUAL_HARD_DISK_DIR_TYPE");
         }

         // Files in the same folder add the same folders again; the equality check in addFileEntry
         // is what keeps them from being listed twice.
         addFileEntry(this.fileEntries, newParentPath, backupFile);
      }
   }

   // Stores a copy of backupFile under parentFilePath unless it is already listed there
   private static void addFileEntry(HashMap allFileEntries, String parentFilePath, BackupFileLocal backupFile) {
      BackupFileLocal bf = (BackupFileLocal)backupFile.clone();
      if (allFileEntries.containsKey(parentFilePath)) {
         // The list is copied and put back rather than changed, so another map holding the old
         // list, such as the shallow copy in jobControl, does not see the new entry.
         ArrayList oldFileEntries = new ArrayList((ArrayList)allFileEntries.get(parentFilePath));
         // The check compares the original entry, not the clone, using BackupFileLocal equality.
         if (oldFileEntries.contains(backupFile)) {
            return;
         }

         oldFileEntries.add(bf);
         allFileEntries.put(parentFilePath, oldFileEntries);
      } else {
         ArrayList newFileEntriese = new ArrayList();
         newFileEntriese.add(bf);
         allFileEntries.put(parentFilePath, newFileEntriese);
      }

   }

   protected final void setVssBasic(IVSSBasic vssMgr) {
      // Throws ClassCastException unless the VSS manager is an MSHyperVMgr, which is then stored
      // in the helper.
      MSHyperVMgr hypervMgr = (MSHyperVMgr)vssMgr;
      this.vmHelper.setHyperVMgr(hypervMgr);
   }

   protected final IVSSBasic getBackupTypeName() {
      // Returns the helper's Hyper-V manager as the IVSSBasic.
      return this.vmHelper.getHyperVMgr();
   }
}
