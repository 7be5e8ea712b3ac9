/*
 * Restores virtual machine backups from a cloud destination, either as raw files handed to the
 * parent class under VM-named paths, or back into the hypervisor at the original or an alternate
 * location. In the hypervisor modes, restoreFiles handles one VM at a time, and getRestoreFile
 * walks the download tree to find each VM set. For each VM it asks whether to replace an existing
 * VM, removes a local cluster group, downloads the two config XML files into the working
 * directory, and then restores the VM's data sets between the restorer's startRestore and
 * endRestore. The config file handles, skipVmFiles, serverSetName and restoredNames carry state
 * between these steps, so the calls must keep this order.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.microsoft.MSVMManager$FileDescriptor;
import com.ixdaria.afc.microsoft.MSVMManager$Node;
import com.ixdaria.afc.microsoft.MSVMManager.VMFileNode;
import com.ixdaria.afc.microsoft.MSVMManager$VMNode;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent$Adapter;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.FileLocation;
import com.ixdaria.obc.core.rset.file.HyperVRestoreLocation;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hypervisor-aware restore command; the raw mode only changes set paths, while the original and
 * alternate modes drive a HyperVBackupMgr per VM.
 */
public final class CloudRestoreHyperVCmd extends CloudRestoreCmd {
    /**
     * Forwards restore events fired through event2 to the status listener, both as a log line and
     * as the current status text, always with -1 as the status number.
     */
    private VSSDatabaseEvent.Listener listener = new VSSDatabaseEvent$Adapter() {
        public void doInfo(FiredEvent fe) {
            restoreContext.statusListener.logInfo(fe.toString());
            restoreContext.statusListener.updateStatus(fe.toString(), "", -1);
        }

        public void doWarn(FiredEvent fe) {
            restoreContext.statusListener.logWarn(fe.toString());
            restoreContext.statusListener.updateStatus(fe.toString(), "", -1);
        }

        public void doError(FiredEvent fe) {
            // Error events are turned into text by resource.getMessage, whereas info and warn
            // events log their text unchanged.
            String s = resource.getMessage(fe.toString());
            restoreContext.statusListener.logError(s);
            restoreContext.statusListener.updateStatus(s, "", -1);
        }

        public void doStartRestore(FiredEvent fe) {
            String s = resource.getMessage("HYPERV_START_RESTORE_VM", fe.toString());
            restoreContext.statusListener.logInfo(s);
            restoreContext.statusListener.updateStatus(s, "", -1);
        }

        public void doEndRestore(FiredEvent fe) {
            String s = resource.getMessage("FINISH_RESTORE_VM", fe.toString());
            restoreContext.statusListener.logInfo(s);
            restoreContext.statusListener.updateStatus(s, "", -1);
        }
    };

    /**
     * Created only in the original and alternate modes; in raw mode it stays null, and
     * restoreFiles returns through the parent before reaching it.
     */
    private HyperVBackupMgr restorer = null;
    /**
     * Set by restoreConfigFiles for the current VM and set back to null after each VM, whether the
     * VM succeeds or fails, so the next VM starts with neither file.
     */
    private File componentsFile = null;
    private File writersFile = null;
    /**
     * Keys are the file names of VMs already seen plus the absolute paths of restored config
     * files; the values are unused empty strings.
     */
    private HashMap restoredNames = new HashMap();
    /**
     * Taken from the most recent server or cluster set met in getRestoreFile and passed to
     * startRestore.
     */
    private String serverSetName = "";
    private VSSDatabaseEvent event2 = new VSSDatabaseEvent();
    private File workingDir = null;
    /**
     * Kept across getSetPath calls, so the VM set must be met before its files for their paths to
     * take its name.
     */
    private String vmDisplayName = "";
    /**
     * True only while the duplicate branch of restoreFiles drains a VM's data sets; getRestoreFile
     * drops every data set while it is set.
     */
    private boolean skipVmFiles = false;

    /**
     * Throws if the restore location is not a HyperVRestoreLocation or has no known restore type.
     */
    public CloudRestoreHyperVCmd(com.ixdaria.obc.core.profile.RestoreSet rset,
                           String virtRootPath,
                           com.ixdaria.obc.core.rset.file.RestoreLocation rl,
                           ControllerOptions jobProfile,
                           EventDispatcher evtDispatcher,
                           AbstractDestination ad) throws VSSDatabaseExpt {
        super(rset, virtRootPath, rl, jobProfile, evtDispatcher, ad);

        com.ixdaria.obc.core.rset.file.RestoreLocation msvmRestoreLocation = getMsvmRestoreLocation();

        // Only these modes need the event listener, the restorer and a working directory for the
        // config XML files.
        if (msvmRestoreLocation.isOriginal() || msvmRestoreLocation.isAlternate()) {
            event2.addListener(listener);
            restorer = new HyperVBackupMgr(rset, event2);
            workingDir = new File(rset.getWorkingDir());

            if (!workingDir.exists()) {
                FileUtil.makeDirectory(workingDir);
            }
        } else if (msvmRestoreLocation.isRaw()) {
            // In raw mode existing files are not skipped.
            restoreContext.skipExisting = false;
        } else {
            throw new RuntimeException("[CloudRestoreHyperVCmd] Unknown restore type.");
        }
    }

    /**
     * Throws when restoreContext is null or holds some other kind of location, so every caller can
     * rely on the cast result.
     */
    private HyperVRestoreLocation getMsvmRestoreLocation() {
        com.ixdaria.obc.core.rset.file.RestoreLocation restoreLocation = restoreContext != null ? restoreContext.getRestoreLocation() : null;

        if (!(restoreLocation instanceof HyperVRestoreLocation)) {
            throw new RuntimeException("[CloudRestoreHyperVCmd.getMSVMRestoreLocation] RestoreLocation.MSVM is required.");
        }

        return ((HyperVRestoreLocation) restoreLocation);
    }


    /**
     * Returns when getRestoreFile finds no further VM set or a stop is requested. Each pass
     * restores one VM and fetches the next VM set as a side effect of restoring the current one's
     * data.
     */
    @SneakyThrows
    protected void restoreFiles(DownloadFileSetTree dset, String remote, Collection errfiles) {
        if (getMsvmRestoreLocation().isRaw()) {
            super.restoreFiles(dset, remote, errfiles);
            return;
        }

        // Replacing existing files is forced here; the per-VM question below is what decides
        // replacement.
        restoreContext.overwriteType = YES_TO_ALL_OPTIONTYPE;

        if (restoreContext.isStopRequested()) {
            throw new RestoreException(resource.getMessage("USER_INTERRUPTED"));
        }

        // Lists the VMs already on this server once, before the loop, to detect which backed-up
        // VMs exist.
        ArrayList vmlist = this.restorer.listNodes(this.restorer.getServerNode().getSelectionPath());
        DownloadFileSet dSet = getRestoreFile(dset, null, null);

        // Every "continue" below that does not fetch a new set reruns the loop with the same dSet.
        // Its name is already in restoredNames by then, so the duplicate branch skips all of that
        // VM's data sets.
        while (!restoreContext.isStopRequested() && null != dSet) {
            String downloadVMName = FileUtil.getFileName(dSet.getName());

            // skip downloaded setlist if duplicate restore name selected
            if (this.restoredNames.containsKey(downloadVMName)) {
                // With skipVmFiles set, getRestoreFile discards data sets until it returns the
                // next VM set or null, and the flag is cleared right after.
                this.skipVmFiles = true;
                dSet = getRestoreFile(dset, null, null);
                this.skipVmFiles = false;
                continue;
            } else {
                this.restoredNames.put(downloadVMName, "");
            }

            // Uses the display name when one is set and falls back to the mail ID when it is
            // empty.
            String displayName = dSet.getMailID();
            displayName = "".equals(dSet.getDisplayName()) ? displayName : dSet.getDisplayName();
            HyperVRestoreLocation msvmRestoreLocation = getMsvmRestoreLocation();

            // At the original location the restore locations are loaded from the set's own
            // descriptors.
            if (msvmRestoreLocation.isOriginal()) {
                IVSSBasic$ComponentNode componentNode = new IVSSBasic$ComponentNode(dSet.getExtType(), dSet.getName(), displayName, dSet.getFilePermission());
                msvmRestoreLocation.load(displayName, componentNode.getDescriptors(), null);
            }

            String message = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("RS_RESTORE_VM"), new StringBuffer("\"").append(displayName).append("\"").toString());
            restoreContext.statusListener.logInfo(message);
            restoreContext.statusListener.updateStatus(message, "", 0);

            // Matches by ID, the VM's file name within the set path, not by display name.
            MSVMManager$Node vmNode = findNodeById(vmlist, downloadVMName);

            if (vmNode != null) {
                // The question is asked only until the user answers "to all"; after that the
                // stored answer applies to every later VM without asking.
                if (ConfirmOption.NO_TO_ALL != restoreContext.vmReplaceOption &&
                        ConfirmOption.YES_TO_ALL != restoreContext.vmReplaceOption) {
                    restoreContext.vmReplaceOption = askVmReplaceOption(vmNode.getName());
                }

                // NO or NO_TO_ALL skips this VM, UNKNOWN aborts the restore, and YES or YES_TO_ALL
                // goes on to replace it.
                if ((ConfirmOption.NO == restoreContext.vmReplaceOption) || (ConfirmOption.NO_TO_ALL == restoreContext.vmReplaceOption)) {
                    restoreContext.statusListener.logInfo(resource.getMessage("BS_GENERAL_MSG", restoreContext.generalMessage, vmNode.getName()));
                    restoreContext.statusListener.updateStatus(restoreContext.generalMessage, vmNode.getName(), -1);
                    continue;
                } else if (ConfirmOption.UNKNOWN == restoreContext.vmReplaceOption) {
                    throw new RuntimeException("[CloudRestoreHyperVCmd.restoreFiles] User option cannot be unknown.");
                } else {
                    message = resource.getMessage("VM_REMOVE_FROM_INVENTORY", new StringBuffer("\"").append(vmNode.getName()).append("\"").toString());
                    restoreContext.statusListener.logInfo(message);
                    restoreContext.statusListener.updateStatus(message, "", 0);
                }
            }

            // A non-zero handle means the local host is in a cluster; zero skips all cluster
            // handling.
            long hCluster = this.restorer.openCluster(SystemInfo.getLocalHostName());

            if (0 != hCluster) {
                com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup clusterGroup = this.restorer.getClusterGroup(downloadVMName);

                if (clusterGroup != null) {
                    // a VM owned by another cluster node is not restored here
                    if (!clusterGroup.getCurrentOwner().equals(PlatformFlags.getComputerName())) {
                        message = resource.getMessage("SKIP_RESTORE_VM_IN_DIFFERENT_NODE", clusterGroup.getName(), clusterGroup.getCurrentOwner());
                        restoreContext.statusListener.logWarn(message);
                        restoreContext.statusListener.updateStatus(message, "", 0);
                        continue;
                    } else if (null == vmNode) {
                        if (ConfirmOption.NO_TO_ALL != restoreContext.vmReplaceOption &&
                                ConfirmOption.YES_TO_ALL != restoreContext.vmReplaceOption) {
                            restoreContext.vmReplaceOption = askVmReplaceOption(clusterGroup.getName());
                        }

                        if ((ConfirmOption.NO == restoreContext.vmReplaceOption) || (ConfirmOption.NO_TO_ALL == restoreContext.vmReplaceOption)) {
                            restoreContext.statusListener.logInfo(resource.getMessage("BS_GENERAL_MSG", restoreContext.generalMessage, clusterGroup.getName()));
                            restoreContext.statusListener.updateStatus(restoreContext.generalMessage, clusterGroup.getName(), -1);
                            continue;
                        } else if (ConfirmOption.UNKNOWN == restoreContext.vmReplaceOption) {
                            throw new RuntimeException("[CloudRestoreHyperVCmd.restoreFiles] User option cannot be unknown.");
                        } else {
                            restoreContext.statusListener.logInfo(resource.getMessage("DESTROY_CLUSTER_GROUP", clusterGroup.getName()));
                            restoreContext.statusListener.updateStatus(resource.getMessage("DESTROY_CLUSTER_GROUP", clusterGroup.getName()), "", 0);
                        }
                    }

                    // Reached only when this node owns the group, either already confirmed through
                    // vmNode or confirmed just above.
                    this.restorer.destroyClusterGroup(hCluster, clusterGroup);
                }
            }

            message = new StringBuffer().append(resource.getMessage("RS_GET_CONFIG_XML")).append(" [").append(msvmRestoreLocation.getName()).append("]").toString();
            restoreContext.statusListener.logInfo(message);
            restoreContext.statusListener.updateStatus(message, "", 0);

            // Lists the files under this VM's set so that its config XML files can be downloaded
            // before the restorer starts.
            CloudRestoreListUtil cloudRestoreListUtil = restoreContext.restoreSet.getCloudRestoreListUtil();
            Collection files = cloudRestoreListUtil.listFiles(restoreContext.restoreSet, dSet.getName(), "", "", "");
            restoreConfigFiles(files);

            // Both files are needed by startRestore. If either is missing, whatever was downloaded
            // is removed and the VM is skipped through the duplicate branch.
            if (!FileUtil.exists(this.componentsFile) || !FileUtil.exists(this.writersFile)) {
                restoreContext.statusListener.logError(resource.getMessage("CONFIG_FILES_NOT_EXIST"));
                if (null != this.componentsFile) {
                    FileUtil.delete(this.componentsFile);
                }
                if (null != this.writersFile) {
                    FileUtil.delete(this.writersFile);
                }
                this.componentsFile = null;
                this.writersFile = null;
                continue;
            }

            message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, resource.getMessage("BS_COMPLETE"));
            restoreContext.statusListener.logInfo(message);
            restoreContext.statusListener.updateStatus(message, "", 0);

            ArrayList vecXMLDownloaded = new ArrayList();
            // COM is initialised before the restorer starts and released in the finally block,
            // which runs even when restoring fails.
            windowsUtil.CoInitializeEx(0);
            this.restorer.startRestore(this.serverSetName, this.componentsFile.getAbsolutePath(), this.writersFile.getAbsolutePath(), downloadVMName, restoreContext, "");

            try {
                // remove the files of the existing VM before restoring over it
                if (null != vmNode) {
                    ArrayList fds = ((MSVMManager$VMNode) vmNode).getDescriptors();
                    Iterator iter = fds.iterator();

                    while (iter.hasNext()) {
                        MSVMManager$FileDescriptor fd = (MSVMManager$FileDescriptor) iter.next();
                        String path = fd.getPath();
                        String fileSpec = fd.getFileSpec();
                        File file = new File(path);

                        // A plain file path is deleted directly, a "*" spec removes the whole
                        // directory, and any other spec deletes that one file inside the path.
                        if (file.isFile()) {
                            file.delete();
                            continue;
                        } else if ("*".equals(fileSpec)) {
                            FileUtil.deleteDir(path);
                        } else {
                            File targetFile = new File(file, fileSpec);
                            targetFile.delete();
                        }
                    }
                }

                // Restores this VM's data sets and stops at the next VM set, which becomes the
                // loop's next dSet. It also collects restored ".xml" paths into vecXMLDownloaded.
                dSet = getRestoreFile(dset, new HashMap(), vecXMLDownloaded);

                // wait until the pending restore tasks are done
                while (!restoreContext.isStopRequested() && restoreContext.taskQueue.size() > 0) {
                    SignalGate _sg = new SignalGate();
                    _sg.await(500);
                }
            } finally {
                // Runs after each VM, so the restorer is ended and the config files are removed
                // before the next VM starts.
                this.restorer.endRestore();
                windowsUtil.CoUninitialize();
                FileUtil.delete(this.componentsFile);
                FileUtil.delete(this.writersFile);
                this.componentsFile = null;
                this.writersFile = null;
            }
        }
    }

    /**
     * Downloads the components and writers XML files into fixed names in workingDir, so each VM's
     * files replace the ones before them.
     */
    private void restoreConfigFiles(Collection files) {
        Iterator iter = files.iterator();

        while (iter.hasNext()) {
            RestoreFile df = (RestoreFile) iter.next();
            com.ixdaria.obc.core.rset.file.RestoreFileSet fileSetManager = null;

            // Matching is by name ending; a later file with the same ending would overwrite the
            // same local file.
            if (df.getName().endsWith("components.xml")) {
                DownloadFileSet dSet = new DownloadFileSet();
                dSet.set(df);
                dSet.addFile(df);
                this.componentsFile = new File(this.workingDir, "components.xml");
                fileSetManager = createFileRestorer(dSet, this.componentsFile, "", null, null);
                fileSetManager.restore();
                this.restoredNames.put(this.componentsFile.getAbsolutePath(), "");
            } else if (df.getName().endsWith("writers.xml")) {
                DownloadFileSet dSet = new DownloadFileSet();
                dSet.set(df);
                dSet.addFile(df);
                this.writersFile = new File(this.workingDir, "writers.xml");
                fileSetManager = createFileRestorer(dSet, this.writersFile, "", null, null);
                fileSetManager.restore();
                this.restoredNames.put(this.writersFile.getAbsolutePath(), "");
            }

            // Stops scanning once both files are known, relying on both fields being null when the
            // method starts.
            if (null != this.componentsFile && null != this.writersFile) {
                break;
            }
        }

        // Waits, checking every 500 ms, until the queued download tasks finish so that the
        // existence check in restoreFiles sees complete files.
        while (!restoreContext.isStopRequested() && restoreContext.taskQueue.size() > 0) {
            SignalGate _sg = new SignalGate();
            _sg.await(500);
        }
    }

    /**
     * Returns the next VM set, or null once the tree is finished and empty. On the way it records
     * server names and cluster sets, and restores any data set that finds a target path.
     */
    private DownloadFileSet getRestoreFile(DownloadFileSetTree dSetTree, HashMap vmClusterGroups, ArrayList filterList) {
        // Keeps going while more sets may still arrive; an empty removeFirst just waits 500 ms and
        // tries again.
        while (!dSetTree.isFinished() || !dSetTree.isEmpty()) {
            DownloadFileSet dSet = dSetTree.removeFirst();

            if (dSet == null) {
                SignalGate _sg = new SignalGate();
                _sg.await(500);
                continue;
            }

            // Order of checks: server or cluster name, cluster resource, VM set, skipped directory
            // types; all other types fall through to restoring, and debug only adds a print.
            if ("SERVER_TYPE".equals(dSet.getExtType()) || "CLUSTER_TYPE".equals(dSet.getExtType())) {
                this.serverSetName = dSet.getName();
                continue;
            } else if (MSClusterManager.isClusterResource(dSet.getExtType())) {
                // The first set seen for a cluster resource name wins; later sets with the same
                // name are ignored. Callers passing a null map do not collect them.
                if (null != vmClusterGroups && !vmClusterGroups.containsKey(dSet.getName())) {
                    vmClusterGroups.put(dSet.getName(), dSet);
                }
                continue;
            } else if ("VM_TYPE".equals(dSet.getExtType())) {
                return dSet;
            } else if ("VIRTUAL_HARD_DISK_DIR_TYPE".equals(dSet.getExtType()) ||
                    "VM_SNAPSHOT_DIR_TYPE".equals(dSet.getExtType()) ||
                    "RESOURCE_TYPES_TYPE".equals(dSet.getExtType()) ||
                    "VM_DIR_TYPE".equals(dSet.getExtType())) {
                continue;
            } else if (MSVMManager.debug) {
                System.out.println(new StringBuffer("[RestoreMSVMCmd] getRestoreFile dSet=").append(dSet.getName()).toString());
            }

            // Config XML files are restored separately by restoreConfigFiles, so they are not
            // restored again here.
            if (dSet.getName().endsWith("components.xml") || dSet.getName().endsWith("writers.xml")) {
                continue;
            }

            // The data sets of a VM that is not restored are dropped without restoring them.
            if (this.skipVmFiles) {
                continue;
            }

            String restoreFilePath = "";
            // A matching restore location wins; otherwise the set's own target path is used, and
            // an empty target path restores nothing.
            RestoreMatch match = matchRestoreFile(dSet);

            if (match != null) {
                restoreFilePath = match.getPath();

                if (MSVMManager.debug) {
                    System.out.println(new StringBuffer("[RestoreMSVMCmd] getRestoreFile return=").append(restoreFilePath).toString());
                }

                com.ixdaria.obc.core.rset.file.RestoreFileSet fsManager = createFileRestorer(dSet, new File(restoreFilePath), match.getName(), null, null);
                fsManager.restore();
            } else {
                restoreFilePath = dSet.getFileSystemObjectTargetPath();

                if (!"".equals(restoreFilePath)) {
                    if (MSVMManager.debug) {
                        System.out.println(new StringBuffer("[RestoreMSVMCmd] getRestoreFile return=").append(restoreFilePath).toString());
                    }

                    com.ixdaria.obc.core.rset.file.RestoreFileSet fsManager = createFileRestorer(dSet, new File(restoreFilePath), dSet.getName(), null, null);
                    fsManager.restore();
                }
            }

            // Only restored paths ending in ".xml" are collected; a set that was not restored
            // leaves an empty path and is never added.
            if (filterList != null) {
                if (restoreFilePath.endsWith(".xml")) {
                    filterList.add(restoreFilePath);
                }
            }
        }

        return null;
    }

    /**
     * Linear search that returns the first node whose ID equals id, or null for a null list or no
     * match.
     */
    private static MSVMManager$Node findNodeById(Collection nodeList, String id) {
        if (null == nodeList) {
            return null;
        }

        Iterator iter = nodeList.iterator();

        while (iter.hasNext()) {
            MSVMManager$Node node = (MSVMManager$Node) iter.next();

            if (node.getID().equals(id)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Shows the VM exists message and the replace question together; the flag value 2 is passed to
     * askConfirm unchanged.
     */
    private ConfirmOption askVmReplaceOption(String name) {
        String message[] = new String[2];
        int optionFlag = 2;
        message[0] = restoreContext.resource.getMessage("VMWARE_CONFIRM_VM_EXIST", name);
        message[1] = restoreContext.resource.getMessage("VMWARE_REPLACE_VM");
        return restoreContext.askConfirm(optionFlag, message);
    }

    /**
     * Returns the first location in the map that accepts the set, or null. Because the locations
     * come from a HashMap, the order in which they are tried is not fixed.
     */
    private RestoreMatch matchRestoreFile(DownloadFileSet dSet) {
        String targetPath = dSet.getFileSystemObjectTargetPath();
        String sServerPath = dSet.getName();
        String sDownloadFileSetName = FileUtil.getFileName(dSet.getName());
        boolean isFile = dSet.isFile();

        HashMap rlocations = getMsvmRestoreLocation().getLocations();
        Iterator iter = rlocations.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            FileLocation file = (FileLocation) entry.getValue();
            String sRestoreFilePath = file.getLocation();
            String sRestoreResolvedPath = file.getResolvedPath();
            String sBackupFileName = file.getFileSpec();

            // With a target path, the location must equal it or one of its parents, for example
            // "D:\VMs" accepts "D:\VMs\a\b.vhdx". Without one, the server path must start with the
            // location's selection path.
            if (!"".equals(targetPath)) {
                // the target path must be the location or lie under it
                boolean matchTarget = false;
                File defaultFile = new File(sRestoreFilePath);
                File targetFile = new File(targetPath);

                while (null != targetFile) {
                    if (targetFile.getAbsolutePath().equals(defaultFile.getAbsolutePath())) {
                        matchTarget = true;
                        break;
                    } else {
                        targetFile = targetFile.getParentFile();
                    }
                }

                if (!matchTarget) {
                    continue;
                }
            } else if (!sServerPath.startsWith(VMFileNode.getSelectionPath(sRestoreFilePath))) {
                continue;
            }

            if (MSVMManager.debug) {
                System.out.println(new StringBuffer("[RestoreMSVMCmd] getRestoreFile sServerPath=").append(sServerPath).
                    append(", sRestoreFilePath=").append(sRestoreResolvedPath).
                    append(", sDownloadFileSetName =").append(sDownloadFileSetName).
                    append(", sName=").append(sBackupFileName).toString());
            }

            // When the target path is the location itself, the resolved path is returned
            // unchanged; otherwise the file spec must match and the file name is appended.
            if (!targetPath.equals(sRestoreFilePath)) {
                if (sBackupFileName.startsWith("*")) {
                    if (isFile) {
                        // a "*" file spec matches files by extension
                        int index = sBackupFileName.indexOf(".");

                        // The extension runs from the first dot, so "*.vhdx" gives ".vhdx". A "*"
                        // spec with no dot, or any set that is not a file, is accepted without
                        // this check.
                        if (index >= 0) {
                            String sExt = sBackupFileName.substring(index);

                            if (MSVMManager.debug) {
                                System.out.println(new StringBuffer("[RestoreMSVMCmd] getRestoreFile sExtension=").append(sExt).toString());
                            }

                            if (!dSet.getName().endsWith(sExt)) {
                                continue;
                            }
                        }
                    }
                } else if (!sBackupFileName.equalsIgnoreCase(sDownloadFileSetName)) {
                    continue;
                }

                // "D:\VMs" becomes "D:\VMs\" and then "D:\VMs\disk.vhdx" for a set named
                // disk.vhdx.
                if (!sRestoreResolvedPath.endsWith("\\")) {
                    sRestoreResolvedPath = new StringBuffer().append(sRestoreResolvedPath).append(File.separator).toString();
                }

                sRestoreResolvedPath = new StringBuffer().append(sRestoreResolvedPath).append(sDownloadFileSetName).toString();

                if (MSVMManager.debug) {
                    System.out.println(new StringBuffer("[RestoreMSVMCmd] getRestoreFile sServerPath=").append(sServerPath).
                        append(", sRestoreFilePath=").append(sRestoreResolvedPath).toString());
                }
            }

            // The match keeps the server path as its name and the resolved path as where the file
            // is restored.
            RestoreMatch rlt = new RestoreMatch(sServerPath, sRestoreResolvedPath, isFile);
            return (rlt);
        }

        return null;
    }

    /**
     * Removes the event listener once the job is over, after the parent has done its own finishing
     * work.
     */
    protected void finishJob() {
        super.finishJob();
        event2.removeListener(listener);
    }

    /**
     * In raw mode the VM level of each path is replaced with the VM's display name; in every other
     * case the parent's path is used.
     */
    protected String getSetPath(DownloadFileSet flist) {
        if (getMsvmRestoreLocation().isRaw()) {
            // The name is made a valid file name because it becomes a directory name in the path.
            if ("VM_TYPE".equals(flist.getExtType())) {
                vmDisplayName = "".equals(flist.getDisplayName()) ? flist.getMailID(): flist.getDisplayName();
                vmDisplayName = FileUtil.toValidFileName(vmDisplayName);
            }

            String path = flist.getCanonicalPath();

            // replace the VM level of the path with the VM's display name
            if (!"".equals(vmDisplayName)) {
                // For example, with level 2, "a\b\c\d" becomes "a\b\Name\d"; paths shorter than
                // level + 1 parts fall back to the parent's path.
                int clientLevel = MSVMManager.getUploadedDirTypeLevel("VM_TYPE");
                String components[] = StringUtil.split(path, "\\");

                if (components.length >= clientLevel + 1) {
                    components[clientLevel] = vmDisplayName;
                    return StringUtil.join(components, "\\");
                }
            }
        }

        return super.getSetPath(flist);
    }
}
