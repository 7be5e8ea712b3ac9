/*
 * Runs a VM backup job against a VM host. The constructor places a spool folder under the backup
 * set's working directory. startMonitors connects to the host and registers a listener for skipped
 * independent disks. uploadBackupFiles either hands the whole job to a VmBackupSpooler or walks
 * the selected VMs itself: it saves each VM's config files into the spool folder, takes a snapshot
 * or powers the VM off, and queues config and disk entries to the file backup object while
 * recording them in a per-parent cache for the upload provider. runPostCommands undoes the
 * snapshots, power-offs and locks tracked in the shared jobControl, and stopMonitors closes the
 * host connection.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.io.FileChainInputStream;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.file.ResumableFileBackupSet;
import com.ixdaria.obc.core.bset.file.UnexpectedExpt;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;

import lombok.SneakyThrows;

/**
  * Runs a VMware backup job: the files of the selected VMs are
  * prepared in a local spool area and then backed up.
  */
final class VMwareBackup extends AbstractVmBackup implements JobDescriptor { 

	/**
	 * Resolves to "<canonical working dir>/<backup set ID>/SpoolArea". Saved config files are
	 * written here as "<uuid>_<name>". cleanSpool deletes it after pre-commands and again after
	 * post-commands.
	 */
	private File spoolDir;

	/**
	 * Set only when VmUtil.isVmwareBackup accepts the set. When it is non-null, uploadBackupFiles
	 * and createBackupFileSource delegate to VmBackupSpooler and skip the per-VM path in this
	 * class. It is also handed to a vCenter session as its handler, and that handler may be null.
	 */
	private VmBackupSpooler spoolWriter = null;

	/**
	 * Registered in startMonitors and removed in endBackupSession. Each onUpload event's string
	 * form is taken as the disk name. The same message is shown as info and written to the backup
	 * log with an empty job name and truncatedErrorCount -1. The method is synchronized, so
	 * concurrent events are reported one at a time.
	 */
	private EventListener diskSkipListener = new EventAdapter() {

		public final synchronized void onUpload(FiredEvent e) {
			String disk = e.toString();
			String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
				resource.getMessage("VMWARE_INDEP_DISK_SKIPPED", disk));
			event.fireInfoEvent(message);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = message;
			logEvent.jobName = "";
			logEvent.truncatedErrorCount = -1;
			event.fireLogBackupEvent(logEvent);
		}
	};

	// File pool that stores the file information of guest VM, existing on destination.
	private HashMap<String, ArrayList<BackupFileLocal>> backupFileCache
		= new HashMap<String, ArrayList<BackupFileLocal>>();

	/**
	 * Epoch milliseconds parsed from the job date string in yyyy-MM-dd-HH-mm-ss form, or the
	 * current time when parsing yields null. It is passed to VmUploadProvider.
	 */
	private long backupTimestamp;


	//	------------------------
	//	  Constructor
	//	------------------------ 
	public VMwareBackup(BackupSet bs, String d, String levels, BackupSetEvent event, String fs, CloudBackupSetCmd backupCmd, AbstractDestination destinationOption)
	throws IOException {
		super(bs, d, levels, event, fs, backupCmd, destinationOption);

		String path;
        // Uses the canonical form of the working directory when it can be computed. If
        // canonicalization throws, the raw working-dir string is used instead.
        try {
            File dir = new File(bs.getWorkingDir());
            path = dir.getCanonicalPath();
        } catch (Exception e) {
            path = bs.getWorkingDir();
        }
		// For example, working dir "/data/work" and ID "7" give the spool folder
		// "/data/work/7/SpoolArea".
		File workDir = new File(path, bs.getID());
		spoolDir = new File(workDir, "SpoolArea");

		// check if vmware backup
		if (VmUtil.isVmwareBackup(bs)) 	
			spoolWriter = new VmBackupSpooler(this);

		Date date = LogUtil.parseDate(d, "yyyy-MM-dd-HH-mm-ss");
		backupTimestamp = date==null? System.currentTimeMillis() : date.getTime();
	}

	//	------------------------
	//	  Operations
	//	------------------------ 
	/**
	  * Check if the backup type is valid.
	  */
	protected final void prepare() {
        // The check applies only to host types that report no remote support: an empty or null
        // type becomes POWEROFF, and any type other than POWEROFF or SKIP throws. Remote-capable
        // types accept any code unchanged.
        VMHostType type = VMHostType.fromAppVersion(backupSet.getApplicationVersion());
		boolean remote = type.isRemoteSupported();

		if (!remote) {
			if (backupTypeCode == null || "".equals(backupTypeCode))
				backupTypeCode = "POWEROFF";

			if (!"POWEROFF".equals(backupTypeCode) && !"SKIP".equals(backupTypeCode)) {
				throw new RuntimeException("[BackupVMWareCmd.checkBackupType] Invalid backup type: " + backupTypeCode);
			}
		}
	}

	/**
	 * Performs the same backup type check as prepare and nothing more.
	 */
	protected final void prepareVm() {
		prepare();
	}

	/**
	  * Return source paths of backup set.
	  */
	protected final ArrayList getSourcePaths(BackupSet bs) { 
		// Always returns an empty list. VM sources come from the backup set's selected source list
		// in backupSelectedVMs instead.
		return new ArrayList(1);
	}

	/**
	  * Instantiate file backup object of VMWareBackupSet
	  */
	protected final void createFileBackup(boolean deltaBasedOnExistingPerm) { 
		// The flag is ignored. The file set is built from fields set earlier, so requestGenerator
		// and remoteBdb must already hold their values when this runs.
		fileBackup = new VmFileSet(info, backupSet, remoteBdb, event, requestGenerator, workingDirPath);
	}
	
	/**
	 * Stops the FileChainInputStream runner and unregisters the disk-skip listener added in
	 * startMonitors.
	 */
	protected final void endBackupSession() {
		FileChainInputStream.stopRunner();
		event.removeListener(diskSkipListener);
	}

	/**
	  * Prepare the upload source objects
	  */
	protected final UploadProvider createBackupFileSource() {
		// backupSelectedVMs casts this result to VmUploadProvider. That cast only holds for the
		// non-spool branch, which is the only branch uploadBackupFiles reaches before calling it.
		if (spoolWriter != null)
			return VmBackupSpooler.getSpoolTask(spoolWriter);
		else
			return new VmUploadProvider(this.resource, backupSet, event, this.backupTimestamp, true, workingDirPath);
	}

	/**
	  * Upload all virtual machine 
	  * that is defined in backup set to the destination.
	  */
	@SneakyThrows
	protected final void uploadBackupFiles() {
		// A stopped job queues nothing and skips the final statistics.
		if (isStopState())
			return;

		// Spool mode hands the whole upload to the spooler and returns before any per-VM work
		// here.
		if (spoolWriter != null) {
			VmBackupSpooler.runSpooling(spoolWriter);
			return;
		}

		
		UploadProvider resources = createBackupFileSource();

		// The request generator runs on its own thread, and the method pauses 500 ms after
		// starting it before feeding VMs.
		if (fileBackup != null) {
			workerThread = new Thread(requestGenerator);
			workerThread.start();
			Thread.sleep(500L);		
		}
		
		// Failures are printed and rethrown unchanged; @SneakyThrows lets checked ones pass
		// without a throws clause. The finally block calls onFinished on the file set even when a
		// VM pass throws.
		try {
			backupSelectedVMs(resources);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (fileBackup != null)
				fileBackup.onFinished();
		}

		// Waits for the generator thread to end before its statistics are read.
		if (workerThread != null)
			workerThread.join();			

		// Results are reported only when a file set exists.
		if (fileBackup != null) {
			ReportManager reportMgr = getRemoteResult(); 	
			requestGenerator.reportStatistics(reportMgr);
			onUploadDone();
		}

		System.gc();
		System.runFinalization();
	}

	/**
	 * The spool folder is cleared in finally, so it is deleted whether or not the pre-commands
	 * throw.
	 */
	protected final void runPreCommands(ArrayList cmds) {
		try {
			super.runPreCommands(cmds);
		} finally {
			cleanSpool();
		}
	}

	/**
	 * Three passes run over jobControl state lists while holding its lock: snapshot removal,
	 * power-on and lock release. Each entry is an Object[] whose index 1 holds the VM uuid; null,
	 * short or uuid-less entries are skipped. Errors in the first two passes are reported and the
	 * loop goes on. A lock-release error leaves the loop and skips cleanSpool, but
	 * super.runPostCommands still runs.
	 */
	protected final void runPostCommands(ArrayList cmds) {
		String vmUuid;

		try {
			synchronized (jobControl) {
				// remove the snapshots before the VMs are powered on
				for (Iterator iter = jobControl.listTakeSnapshotStates().iterator(); iter.hasNext();) {
					Object[] disabled = (Object[]) iter.next();
					try {
						// On vCenter the VM config is loaded by uuid and removeSnapshot is used;
						// continue skips the locator path. Other hosts look up a locator and call
						// removeVmSnapshot.
						if (disabled != null && disabled.length > 1 && disabled[1] != null) {
							vmUuid = (String) disabled[1];
							if (vmSession instanceof VMHostVCenter) {
								VmConfig vmInfo = ((VMHostVCenter) vmSession).loadVm(vmUuid);
								removeSnapshot(vmInfo, false, true);
								continue;
							}
							VmDiskLocator vmInfo = vmSession.getSnapshotByName(vmUuid);
							removeVmSnapshot(vmInfo, false, true);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						reportFailure(ex.getMessage());
					}
				}

				// power on vm
				for (Iterator iter = jobControl.getPowerOffStates().iterator(); iter.hasNext();) {
					Object[] disabled = (Object[]) iter.next();
					try {
						// Power-on is done only for non-vCenter sessions.
						if (disabled != null && disabled.length > 1 && disabled[1] != null
						 && !(vmSession instanceof VMHostVCenter)) {
							vmUuid = (String) disabled[1];
							VmDiskLocator vmInfo = vmSession.getSnapshotByName(vmUuid);

							powerOnVm(vmInfo, true);
						}
					} catch (Exception ex) {
		                ex.printStackTrace();
						reportFailure(ex.getMessage());
					}
				}
			
				// release lock vm
				for (Iterator iter = jobControl.listIpcStates().iterator(); iter.hasNext();) {
					Object[] disabled = (Object[]) iter.next();
					if (disabled != null && disabled.length > 1 && disabled[1] != null
					 && vmSession instanceof VMHostVCenter) {
						vmUuid = (String) disabled[1];
						VmConfig vmInfo = ((VMHostVCenter) vmSession).loadVm(vmUuid);

						releaseVmLock(vmInfo, (VMwareIpcThread) disabled[0]);
					}
				}
			}
		    cleanSpool();
		} finally {
		    super.runPostCommands(cmds);
		}
	}		

	/**
	 * Runs super.startMonitors first, then connects with the backup set's host, credentials and
	 * ports. The listener is added only after the connection succeeds. Any Throwable is wrapped in
	 * a RuntimeException carrying the VMHOST_FAILED_TO_PRODUCE text, with the original as its
	 * cause.
	 */
	protected final void startMonitors() {
		super.startMonitors();

		try {
			// Connect to the VM host.
			openVm(backupSet.getVMwareHost(), backupSet.getVMwareUsername(),
				backupSet.getVMwarePassword(), backupSet.getVMwarePort(), backupSet.getVMwareSSHPort(),
				event, VMHostType.fromAppVersion(backupSet.getApplicationVersion()));
			if (vmSession instanceof VMHostVCenter)
				((VMHostVCenter)vmSession).setHandler(spoolWriter);
			event.addListener(diskSkipListener);
		} catch (Throwable t) {
			String error = resource.getMessage("VMHOST_FAILED_TO_PRODUCE");
			RuntimeException rt = new RuntimeException(error);
			rt.initCause(t);
			throw rt;
		}
	}

	/**
	 * closeVm runs exactly once on each path. If super.stopMonitors throws, the host is still
	 * closed. A close failure then replaces the earlier error with a wrapped
	 * VMHOST_FAILED_TO_LOGOUT error; otherwise the earlier error is rethrown and the second close
	 * is never reached.
	 */
	protected final void stopMonitors() {
		try {
			super.stopMonitors();
		} catch (Throwable t) {
			try {
	            closeVm();
			} catch (Throwable t1) {
				String error = resource.getMessage("VMHOST_FAILED_TO_LOGOUT");
				RuntimeException rt = new RuntimeException(error);
				rt.initCause(t1);
				throw rt;
			}
			throw t;
		}

		try {
            closeVm();
		} catch (Throwable t) {
			String error = resource.getMessage("VMHOST_FAILED_TO_LOGOUT");
			RuntimeException rt = new RuntimeException(error);
			rt.initCause(t);
			throw rt;
		}
	}
	
	/**
	  * Create the request generator for resumable backup set
	  */
	protected final void createRequestGenerator() { 
		// Passes the current vmSession, so the generator sees whatever session exists when this is
		// called.
		requestGenerator = new ResumableFileBackupSet(event, backupSet, jobName, resourceLock, info, backupType,
			remoteStore, vmSession, workingDirPath);
	}

	protected final void beforeExecute() {
        // itemMode true sends the host label to the server log as well as the local logs.
        logMessage(vmSession.getLabel(), true);
	}
	
	//	------------------------
	//	  Helper methods
	//	------------------------ 
	private void backupSelectedVMs(UploadProvider resources) throws UnexpectedExpt, FileNotFoundException {
		// workingDirPath is refreshed from the backup set before any VM is processed.
		workingDirPath = backupSet.getWorkingDir();
		if (isStopState())
			return;

		if (!spoolDir.exists())
			spoolDir.mkdirs();
	
		// gather VMs in backupSet
		ArrayList vmNames = backupSet.getSelectedSourceList();  	
		ArrayList vmUuids = new ArrayList();

		// Reduces the selected names to distinct, non-empty uuid segments, so two selections of
		// the same VM yield one uuid.
		for (int i = 0, size = vmNames.size(); i < size; i++) {
			String vmName = (String)vmNames.get(i);
			String uuid = VmDiskLocator.findUuidSegment(vmName);
			if (!"".equals(uuid) && !vmUuids.contains(uuid))
				vmUuids.add(uuid);
		}

		ArrayList machines = new ArrayList(32);
		// For each uuid, the host's snapshot list is fetched again and the first locator whose
		// getVmName equals the uuid is kept; continue m2 moves on to the next uuid. A uuid with no
		// match only logs a warning through handleAbort, and the job carries on.
		m2:
		for (int i = 0, n = vmUuids.size(); i < n; i++) {
			String vmUuid = (String)vmUuids.get(i);
			ArrayList mchns = vmSession.getSnapshots();
			for (int j = 0, m = mchns.size(); j < m; j++) {
				VmDiskLocator vmInfo = (VmDiskLocator) mchns.get(j);
				
				if (vmUuid.equals(vmInfo.getVmName())) {
					if (machines.contains(vmInfo) == false)
						machines.add(vmInfo);
					continue m2;
				}
			}
			handleAbort(resource.getMessage("VM_MISSING_VM") + " (" + vmUuid + ")");
		}
		
		// backup VMs
		String hvNodeName = null;
        // Picks the first directory at the remote root whose path contains "@" and whose ext type
        // is HYPERVISOR_NODE. Its path becomes the parent for every VM entry. The value stays null
        // without remoteBdb or a match, and VM entries are then placed at the top level.
        if (remoteBdb != null) {
            Iterator fileIterator = remoteBdb.iterateFiles("");
            BackupFile nodeParent = null;
            while (fileIterator.hasNext()) {
                BackupFile backupFile = (BackupFile) fileIterator.next();
                if (backupFile.isDir() && backupFile.getFullPath().indexOf("@") >= 0
                		&& "HYPERVISOR_NODE".equals(backupFile.getExtType())) {
                    nodeParent = backupFile;
                    hvNodeName = nodeParent.getFullPath();
                    break;
                }
            }
        }

		for (int i = 0, size = machines.size(); i < size; i++) {
			VmDiskLocator vmInfo = (VmDiskLocator) machines.get(i);
			String uuidTable = null;
			try {
				// A non-empty result from findOtherHost, or an exception, reports the VM as failed
				// and skips it.
				uuidTable = vmSession.findOtherHost(vmInfo.getVmName(), vmInfo.getVmxPath());
				if (uuidTable != null && !"".equals(uuidTable)) {
					String logText = resource.getMessage("VMWARE_ERROR_VM_UUID");
					logText += " " + resource.getMessage("VIRTUAL_MACHINE")
						+ " = \"" + vmInfo.getName() + "\" , \"" + uuidTable + "\"";
					reportFailure(logText);
					continue;
				}
			} catch (Exception ex) {
				String logText = resource.getMessage("VMWARE_ACCESS_FAILED", vmInfo.getName());
				logText += " " + resource.getMessage("VIRTUAL_MACHINE") + " UUID";
				reportFailure(logText);
				continue;
			}

			// if fail, skip to next VM
			try {
				// A VM that fails checkVmReady is reported with the exception text and skipped.
				vmSession.checkVmReady(vmInfo);
			} catch (Exception ex) {
    	    	String logText = resource.getMessage("VMWARE_VM_NOT_READY", vmInfo.getName());
    	   		logText += " " + resource.getMessage("REASON") + " = \"" + ex.getMessage() + "\"";
    	   		reportFailure(logText);
    	   		continue;
			}

			try {
				// A failure in one VM goes to the backup log and the error log; the loop continues
				// with the next VM.
				backupVM(vmInfo, hvNodeName);
			} catch (Exception ex) {
				String error = ex.getMessage();
				chmodRecursive(error);
				reportFailure(error);
			}
		}

		// Runs only after every VM has been queued. The provider receives the entry cache, the
		// watcher runs with an empty list, and the method blocks until the generator completes or
		// the job stops.
		if (requestGenerator != null) {
			((VmUploadProvider) resources).setPreloadedFiles(this.backupFileCache);

	        HotUploadWatcher backupWatcher = new HotUploadWatcher(fileBackup, resources, event);

            fileBackup.onBegin();

            backupWatcher.backupFiles(backupSet, new ArrayList(), true);
			
			waitForTask(requestGenerator);
		}
	}		
	
	/**
	 * Writes the message only to the backup log, using the same event shape as the disk-skip
	 * listener.
	 */
	protected final void chmodRecursive(String errorMsg) {
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = errorMsg;
		logEvent.jobName = "";
		logEvent.truncatedErrorCount = -1;
		event.fireLogBackupEvent(logEvent);
	}

	/**
	 * Sends the message to the backup log and the info and local info logs. itemMode adds the
	 * server log.
	 */
	protected final void logMessage(String s, boolean itemMode) {
        chmodRecursive(s);
		event.fireLogInfoEvent(s);
		event.fireLogLocalInfoEvent(s);
		if (itemMode)
			event.fireLogServerInfoEvent(s);
	}

	/**
	 * Only logs a warning; it does not stop the job.
	 */
	protected final void handleAbort(String err) {
		event.fireLogWarnEvent(err);
	}

	/**
	 * Appends the message in quotes when it is non-empty: code "X" and message "m" become X, then
	 * the ERROR text, then = "m". The result is logged as a warning.
	 */
	protected final void isAfter(String errorCode, String errorMsg, boolean printError) {
		if (errorMsg != null && errorMsg.length() > 0)
			errorCode += " " + resource.getMessage("ERROR") + " = \"" + errorMsg + "\"";

        handleAbort(errorCode);
	}

	/**
	 * Logs the text as an error; the caller decides whether to continue.
	 */
	protected final void reportFailure(String s) {
		event.fireLogErrorEvent(s);
	}

	/**
	 * A blocked VM throws before the try block, so backupSelectedVMs logs it. Inside the try,
	 * power-on failures become warnings, skips re-register existing destination entries, and other
	 * VmExceptions become errors. The finally block removes any snapshot taken here and always
	 * logs completion.
	 */
	private void backupVM(VmDiskLocator vmInfo, String parentNodePath) throws VmException, IOException {
		if (isStopState())
			return;

		if (!vmInfo.isBackupAllowed()) {
			throw new VmException(vmInfo.getBackupBlockReason());
		}

		String vmNameStr = vmInfo.getName();
		String vmLogText = resource.getMessage("VMWARE_UPLOAD_VM", vmNameStr);

		logMessage(vmLogText, false);

		boolean linkedCloneSnapExists = false;

		// Remote-capable host types first remove an existing snapshot. The same flag later allows
		// a new one to be taken.
		boolean deleteSnapshot = false;
		try {
			VMHostType versionType = vmSession.getType();
		    deleteSnapshot = versionType.isRemoteSupported();
	    
			if (deleteSnapshot) {						
				removeVmSnapshot(vmInfo, true, false);
			}	

			ArrayList independentDisks = vmInfo.getIndependentDisks(); 

			if (vmSession.isPoweredOn(vmInfo)) {
				StringBuffer logBuffer = new StringBuffer();
				for (Iterator it = independentDisks.iterator(); it.hasNext();) {
					String vmdkName = (String) it.next();

					logBuffer.setLength(0);
					logBuffer.append(resource.getMessage("VMWARE_INDEP_DISK_SKIPPED", vmdkName));
					logMessage(resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", logBuffer.toString()), true);

					logBuffer.setLength(0);
					logBuffer.append(vmInfo.getEscapedName()).append("/").append(FileUtil.getFileName(vmdkName));
					String path = logBuffer.toString();
					logBuffer.append(".").append(hashHex(vmdkName));
					String filterPath = logBuffer.toString();

					addVMFiles(remoteBdb, path);
					addVMFiles(remoteBdb, filterPath);
				}
				// Powered-on VMs pass their independent disk list; other VMs pass an empty list.
				vmInfo.loadVmFilePaths(independentDisks);
			} else
				vmInfo.loadVmFilePaths(new ArrayList(1));
	
			String uuid = vmInfo.getVmName();
			HashMap memMap;
			SortedSet secondary;

			// The cached DiskSetBundle for this uuid is read and written only under the jobControl
			// lock. The job works on the result of copy() rather than the cached bundle itself.
			synchronized (jobControl) {
				DiskSetBundle diskSetCopy = jobControl.getCachedValue(uuid);
				if (diskSetCopy != null)
					diskSetCopy = diskSetCopy.copy();

				SortedSet primary;
				if (diskSetCopy != null)
					primary = diskSetCopy.getPrimary();
				else
					primary = vmInfo.getDiskFiles();
				memMap = new HashMap();
				// Each primary entry is saved into the spool folder and mapped from its
				// destination path to the local copy. Uuid "u1" and name "vm.vmx" give
				// "<spool>/u1_vm.vmx".
				for (Iterator files = primary.iterator(); files.hasNext();) {
					FileEntry configFile = (FileEntry) files.next();
					String pathOnDest = configFile.getPath();
					String cpPath = configFile.getName();
					File entryLocalFile = new File(this.spoolDir, vmInfo.getVmName() + "_" + cpPath);
					vmInfo.saveConfigFile(pathOnDest, entryLocalFile);
					memMap.put(pathOnDest, entryLocalFile);
				}

				// A snapshot is tried only on remote-capable hosts for VMs without a raw disk. A
				// failure becomes VmSkipException("CREATE") and is handled as a skip.
				if (deleteSnapshot && !vmInfo.hasRawDisk()) {
					try {
						linkedCloneSnapExists = createVmSnapshot(vmInfo);
					} catch (Exception ex) {
						throw new VmSkipException("CREATE");
					}
				}

				// Without a snapshot, a powered-on VM is skipped under the SKIP type and powered
				// off otherwise. The reminder is logged in both cases.
				if (!linkedCloneSnapExists) {
					if (vmSession.isPoweredOn(vmInfo)) {
						if ("SKIP".equals(backupTypeCode)) {
							String info = resource.getMessage("VM_SKIP_BACKUP_POWERED_ON_VM", vmInfo.getName());
							logMessage(info, false);
							throw new VmSkipException("SKIP");
						}
	
						powerOffVm(vmInfo);
					}
					String logText = resource.getMessage("VM_REMIND_NOT_POWER_ON_VM", vmInfo.getName());
					logMessage(logText, false);				
				}

				// When no bundle was cached, this run stores both primary and secondary sets under
				// the uuid for later runs.
				if (diskSetCopy != null)
					secondary = diskSetCopy.getSecondary();
				else
					secondary = vmInfo.getDiskFiles();

				if (diskSetCopy == null) {
					DiskSetBundle diskSets = new DiskSetBundle(primary, secondary, null);
					diskSetCopy = diskSets.copy();

					jobControl.setCachedValue(uuid, diskSetCopy);
				}
			}

			// call method to upload all disks						
			addVMItems(vmInfo, parentNodePath, memMap, secondary);

			// Waits for the queued files before the VM is powered back on. Power-on happens only
			// on the path that may have powered it off.
			waitForTask(requestGenerator);

			if (!linkedCloneSnapExists) {
				powerOnVm(vmInfo, false);
			}

			return;
		} catch (VmPowerOnException ex) {
			// A power-on failure is logged as a warning, not an error, and ends this VM's pass.
			String logText = resource.getMessage("VMWARE_VM_POWER_ON_FAILED");
			logText += " " + resource.getMessage("VIRTUAL_MACHINE") + " = \"" + vmNameStr + "\"";

			chmodRecursive(logText);
			handleAbort(logText);
			return;	
		} catch (VmSkipException ex) {
			// A skipped VM's existing destination entries under its uuid are copied into the cache
			// handed to the upload provider.
			String parentNode = vmInfo.getVmName();
			addVMFiles(remoteBdb, parentNode);
			return;
		} catch (VmException ex) {
			String error = ex.getMessage();
			chmodRecursive(error);
			reportFailure(error);
			return;
		} finally {
			if (linkedCloneSnapExists)
				removeVmSnapshot(vmInfo, false, false);			
			logMessage(resource.getMessage("BS_GENERAL_MSG", vmLogText, resource.getMessage("BS_COMPLETE")), false);
		}
	}

	/**
	 * Searches the remote root for the first entry whose permission text contains "uuid=<vmPath>".
	 * The first HYPERVISOR_NODE is searched through its children only, and the search stops after
	 * it whether or not a match was found. Every remote file under the matching prefix is then
	 * cached by its parent path. Without remoteBdb or a match, nothing is added.
	 */
	private void addVMFiles(RemoteBDB remoteBdb, String vmPath) {
		ArrayList remoteFiles = null;

		if (remoteBdb != null) {
			String key = "uuid=" + vmPath;
	        String hvNodeName = null;
	        
            // find the node whose permission entry holds the uuid key;
            // only the first hypervisor node is searched
            Iterator fileIterator = remoteBdb.iterateFiles("");

            particularHyperVisorNodeLoop:
            while (fileIterator.hasNext()) {
                BackupFile backupFile = (BackupFile) fileIterator.next();
                if ("HYPERVISOR_NODE".equals(backupFile.getExtType())) {
                    Iterator iterator = remoteBdb.iterateFiles(backupFile.getFullPath());
                    while (iterator.hasNext()) {
                    	BackupFile bakFile = (BackupFile) iterator.next();
                    	String metaData = bakFile.getFilePermission();
                        if (metaData.indexOf(key) >= 0) {
                            hvNodeName = bakFile.getFullPath();
                            break particularHyperVisorNodeLoop;
                        }
                    }
                    break particularHyperVisorNodeLoop;
                } else {
                	String metaData = backupFile.getFilePermission();
	                if (metaData != null && metaData.indexOf(key) >= 0) {
	                    hvNodeName = backupFile.getFullPath();
	                    break particularHyperVisorNodeLoop;
	                }
				}
            }
            
            // hvNodeName is null when no matching node exists in the remoteBdb.
            if (hvNodeName != null)
            	remoteFiles = remoteBdb.listFilesByPrefix(hvNodeName);
		}
			
        ArrayList list = remoteFiles;
		if (remoteFiles != null && list.size() > 0) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				BackupFile backupFile = (BackupFile) it.next();
				String parent = FileUtil.getParentPath(backupFile.getFullPath());
				addLocalFile(parent, new BackupFileLocal(backupFile));
			}
		}
	}


	/**
	 * position is an index path passed to processFile. It starts as [0], and each file appends the
	 * next counter value and removes it afterwards. The first config file therefore gets [0,1],
	 * the second [0,2], and disks keep counting from there. Node entries and file entries are
	 * created only when fileBackup is non-null.
	 */
	private void addVMItems(VmDiskLocator vmInfo, String vmPath, HashMap<String, File> memMap, SortedSet<FileEntry> fileSet) throws IOException {
		// upload config file first

		FileEntry configEntry = vmInfo.getVmFile();

		String configFile = configEntry.getPath();
		String configFolder = vmSession.resolveFilePath(configFile);
		String parentFolder = FileUtil.getParentPath(configFolder);
	   
	    // get descriptor of VM
		int pos = 0;
	    ArrayList<Integer> position = new ArrayList<Integer>();
	    pos++;
	    position.add(new Integer(0));

		String uuid = vmInfo.getVmName();
		String folderName = vmInfo.getEscapedName();
		// With a hypervisor path, a zero-size HYPERVISOR_NODE entry is queued first and cached
		// under "". The VM folder entry goes to "<vmPath>/<escaped name>", or to the escaped name
		// alone. Its permission text is built from uuid, vmName, vmFolderPhysical and the session
		// properties, and addVMFiles later searches that text for "uuid=".
		if (fileBackup != null) {
			Map vmProperties = new LinkedHashMap();
			vmProperties.put("uuid", uuid);
			vmProperties.put("vmName", vmInfo.getName());
			vmProperties.put("vmFolderPhysical", parentFolder);
			String nodeParent = "";
			if (vmPath != null) {
				BackupFileLocal hvEntry = createBackupFile(spoolDir, vmPath);
				hvEntry.setType("");
				hvEntry.setFileSize(0L);
				hvEntry.setOriginalFileSize(0L);
				hvEntry.setActualOrgFileSize(Long.toString(0L));
				hvEntry.setFilePermission("");
				hvEntry.setExtType("HYPERVISOR_NODE");
				hvEntry.setFileSystemObjectType((byte) 2);
				fileBackup.processFile(hvEntry, position);
				addLocalFile(nodeParent, hvEntry);
			}
			String vmNodePath = folderName;
			if (vmPath != null) {
				nodeParent = vmPath;
				vmNodePath = vmPath + "/" + vmNodePath;
			}
			BackupFileLocal vmEntry = createBackupFile(new File(parentFolder), vmNodePath);
			vmEntry.setType("");
			vmEntry.setFileSize(0L);
			vmEntry.setOriginalFileSize(0L);
			vmEntry.setActualOrgFileSize(Long.toString(0L));
			vmProperties.putAll(vmSession.getProperties());
			vmEntry.setFilePermission(VmDiskLocator.buildMeta(vmProperties));
			vmEntry.setExtType("VMFOLDER_NODE");
			vmEntry.setExMailId(vmSession.resolveFilePath(configFile));
			vmEntry.setFileSystemObjectType((byte) 2);
			fileBackup.processFile(vmEntry, position);
			addLocalFile(nodeParent, vmEntry);
		}

		// upload remaining config files
		for (Iterator pairs = memMap.entrySet().iterator(); pairs.hasNext(); ) {
			position.add(new Integer(pos++));
			Map.Entry kvPair = (Map.Entry) pairs.next();
			String source = (String) kvPair.getKey();
			File shadowfile = (File) kvPair.getValue();
			
			long lastChange = shadowfile.lastModified();
			long fileSize = shadowfile.length();
			String fileParentPath = FileUtil.getParentPath(source);
			String fileName = FileUtil.getFileName(source);

			String filePath = FileUtil.getParentPath(vmSession.resolveFilePath(source));
			String itemPath = vmInfo.getEscapedName() + "/" + fileName;
			String parentPath = itemPath;
			if (vmPath != null)
				parentPath = vmPath + "/" + itemPath;
		
			addVmFileEntry(vmInfo, shadowfile, parentPath, lastChange, fileSize, 
				filePath, fileName, fileParentPath, shadowfile.getPath(), position);
			position.remove(position.size() - 1);
		}

		// upload hard disks
		for (Iterator diskIterator = fileSet.iterator(); diskIterator.hasNext();) {
			// A stop request returns partway through, leaving the remaining disks unqueued.
			if (isStopState())
				return;

			FileEntry diskEntry = (FileEntry) diskIterator.next();
			position.add(new Integer(pos++));
			String sourcePath = diskEntry.getPath();
			String source = diskEntry.getPhysicalPath();

			// Log files are included only when the session accepts them.
			if ((!source.endsWith(".log") || vmSession.isLogIncluded(source))
				&& (!source.endsWith("") || backupSet.isSelected(diskEntry.getSelectionPath()))) {
				String path = diskEntry.getName();
				String suffixName = "";
				// Disks flagged as duplicates get "." plus the hash of their physical path, so
				// their destination names differ.
				if (vmInfo.isDuplicateDisk(sourcePath) == true)
					suffixName = new StringBuffer(".").append(hashHex(source)).toString();
									
				String parentPath = vmInfo.getEscapedName() + "/" + path + suffixName;
				
				if (vmPath != null)
					parentPath = vmPath + "/" + parentPath;
				
				String filePath = FileUtil.getParentPath(source);
				String fileParentPath = FileUtil.getParentPath(sourcePath);

				// Disk time and size come from the host session, not from a local file.
				long lastChange = vmSession.getLastModified(source);
				long fileSize = vmSession.getFileSize(source);

				addVmFileEntry(vmInfo, null, parentPath, lastChange, fileSize, 
					filePath, path, fileParentPath, source, position);
			}
			position.remove(position.size() - 1);
		}	
	}

	/**
	  * Delete spool dir, ignoring any failure.
	  */
	protected final void cleanSpool() {
		try {
			FileUtil.deleteDir(spoolDir); 
		} catch (Exception ex) {
			// ignore
		}
	}

	/* 
	 * Hex digest of a string; falls back to a simple checksum
	 * when the digest algorithm is not available.
	 */
	private static String hashHex(String str) {
		// The fallback first fills the 32 bytes with 0..31. It then XORs each char's high byte and
		// then its low byte into successive positions. "A" (0x0041) leaves byte 0 as 0 and makes
		// byte 1 equal to 1^0x41 = 0x40.
		byte[] checkSum = new byte[32];
		try {
			MessageDigest md = MessageDigest.getInstance("");
			md.update(str.getBytes("UTF-8"), 0, str.length());
			checkSum = md.digest();
		} catch (Exception ex) {
			// manual generating pseudo checksum
			for (int i = 0; i < checkSum.length; i++) {
				checkSum[i] = (byte)i;
			}
			
			int offset = -1;
			final int length = checkSum.length;
			for (int i = 0, n = str.length(); i < n; i++) {
				char ch = str.charAt(i);
				byte c0 = (byte) (ch >> 8);
				byte c1 = (byte) ch;

				// At the last index, offset resets to -1, so the next ++ writes position 0 again.
				offset = (offset == length - 1)? -1 : offset;
				checkSum[++offset] ^= c0;

				offset = (offset == length - 1)? -1 : offset;
				checkSum[++offset] ^= c1;
			}
		}

		// Each byte becomes two hex digits. Negative bytes sign-extend in toHexString, so
		// (byte)0xF0 gives "fffffff0", trimmed to "f0". A single digit such as "5" is padded to
		// "05".
		StringBuffer sb = new StringBuffer(checkSum.length << 1);
		for (int i = 0; i < checkSum.length; i++) {
			int b = checkSum[i];
			String hex = Integer.toHexString(b);
			if (hex.length() < 2)
				sb.append("0");
			else if (hex.length() > 2)
				hex = hex.substring(hex.length() - 2);
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * A null generator returns at once. Otherwise the method waits 2 s, then polls once a second
	 * until the job stops or the generator reports completion; interrupts are swallowed.
	 */
	private void waitForTask(RequestGenerator threadPool) {
		if (threadPool == null)
			return;

		// give time to add files			
		try { Thread.sleep(2000L); } catch (InterruptedException ex) { }

		do {
			try { Thread.sleep(1000L); } catch (InterruptedException ex) { }
		} while (!isStopState() && !threadPool.isComplete());
	}

	/**
	 * Disk entries pass no local file, so an empty temp file stands in for createBackupFile and
	 * the entry is marked non-local. The metadata records the physical folder and original file
	 * name. The entry is queued with its position and then cached under the parent of its
	 * destination path.
	 */
	private void addVmFileEntry(VmDiskLocator vmInfo, File shadowfile, 
		String parentPath, long lastmod, long size, String itemFolderPhysical, 
		String itemFilenameOriginal, String fileParent, String filePath, ArrayList<Integer> position)
	throws IOException {
		if (this.fileBackup == null)
			return;

		boolean isTempFile = false;
		File fileToUpload = shadowfile;

		if (fileToUpload == null) {
			fileToUpload = File.createTempFile("prefix", "dummy");
			isTempFile = true;
		}

		StringBuffer buffer = new StringBuffer();
		Map macdo = new LinkedHashMap();
		macdo.put("itemFolderPhysical", itemFolderPhysical);
		macdo.put("itemFilenameOriginal", itemFilenameOriginal);								
		String permEntry = VmDiskLocator.buildMeta(macdo);

		BackupFileLocal lEntry = createBackupFile(fileToUpload, parentPath);
		lEntry.setType("");

		lEntry.setLastModified(buffer.append(lastmod).toString());
		lEntry.setFileSize(size);
		lEntry.setOriginalFileSize(size);
		buffer.setLength(0);
		lEntry.setActualOrgFileSize(buffer.append(size).toString());
		lEntry.setFilePermission(permEntry);
		lEntry.setExtType("VMFILE_NODE");

		// set uuid collision
		if (!fileParent.endsWith(vmSession.getUuidSuffix(vmInfo)))
			fileParent += vmSession.getUuidSuffix(vmInfo);

		lEntry.setExMailId(vmSession.resolveFilePath(fileParent + itemFilenameOriginal));
	
		lEntry.setFileSystemObjectType((byte) 2);
		lEntry.setLocalFile(!isTempFile);

		// Callers pass the spool copy's path for config files and the physical source path for
		// disks.
		if (filePath != null)
			lEntry.setFilePath(filePath);

		this.fileBackup.processFile(lEntry, position);
	
		addLocalFile(FileUtil.getParentPath(parentPath), lEntry);
	}

	/**
	 * Stores a clone of the entry. An entry already equal to one in the parent's list is ignored.
	 * Each addition replaces the map value with a new list rather than changing the stored one.
	 */
	private void addLocalFile(String parent, BackupFileLocal local) {
		BackupFileLocal copy = (BackupFileLocal) local.clone();
		if (backupFileCache.containsKey(parent)) {
			ArrayList<BackupFileLocal> list = new ArrayList<BackupFileLocal>(backupFileCache.get(parent));
			if (list.contains(copy))
				return;
			list.add(copy);
			backupFileCache.put(parent, list);
			return;
		}
		ArrayList<BackupFileLocal> list = new ArrayList<BackupFileLocal>();
		list.add(copy);
		backupFileCache.put(parent, list);
	}
	
	/**
	 * Clears five per-destination job states keyed by the destination ID, under the same lock the
	 * job's other state updates use.
	 */
	protected final void releaseDestinationState() {
		super.releaseDestinationState();
        
		synchronized (jobControl) {
			String uuid = destination.getId();
			jobControl.clearRunPowerOff(uuid);
			jobControl.clearRunIpc(uuid);
			jobControl.clearRunTakeSnapshot(uuid);
			jobControl.clearRemoveSnapshotBeforeBackup(uuid);
			jobControl.clearOpenVMHost(uuid);
		}
	}

	/**
	 * Returns the spool folder's absolute path alone when no config is given. Otherwise a
	 * separator is appended, then the file name for a ConfigFile or the resolved name for any
	 * other config: "/w/7/SpoolArea" plus "vm.vmx" gives "/w/7/SpoolArea/vm.vmx".
	 */
	static String getSpoolPath(VMwareBackup n, ManagedEntityConfig config) {
		ManagedEntityConfig info = config;
		String path = n.spoolDir.getAbsolutePath();
		if (info != null) {
			StringBuffer buffer = new StringBuffer(path);
			path = buffer.append(File.separator).toString();

			if (info instanceof ConfigFile) {
				ConfigFile configFile = (ConfigFile) info;
				path = buffer.append(configFile.getFileName()).toString();
			} else {
				path = buffer.append(info.getResolvedName()).toString();
			}
		}
		return path;
	}
}
