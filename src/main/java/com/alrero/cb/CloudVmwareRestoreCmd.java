/*
 * Restores VMware virtual machines from a cloud destination, choosing a route from the
 * VirtualEntitySet restore location. In raw restores, and in alternate restores of backups that
 * VmUtil does not report as VMware backups, the inherited download runs first. The downloaded VM
 * files are then moved into the folders named in their metadata under the restore root. In
 * original or alternate restores, restoreVms either hands VMware backups to VmwareRestoreCmd or
 * drains the download tree itself. In that case it connects through openHost, prepares each
 * existing VM, streams its files with DeltaRestoreFileSet and queues a PostRestoreVmTask. Local
 * targets built from metadata in the raw route, and datastore targets, are checked with
 * isWithinPath against the restore root.
 */
package com.alrero.cb;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.FileRestoreTask;
import com.ixdaria.obc.core.rset.file.VMwareConfig;
import com.ixdaria.obc.core.rset.file.PostRestoreVmTask;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreOption;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.DeltaRestoreFileSet;
import com.ixdaria.obc.core.rset.file.VirtualEntitySet;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import com.alrero.backup.VmwareRestoreCmd;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VMHostType;
import com.alrero.backup.VmDiskLocator;
import com.alrero.backup.CloudRestoreCmd;
import com.alrero.backup.ConfirmOption;
import com.alrero.backup.VMwareQuotaReporter;
import com.alrero.backup.RestoreOptions;
import com.alrero.backup.EventDispatcher;
import com.alrero.backup.InputResult;
import com.alrero.backup.TypedConfirmHandler;
import com.alrero.backup.VMHostVCenter;
import com.alrero.backup.VmConstants;
import com.alrero.backup.VmUtil;

final public class CloudVmwareRestoreCmd extends CloudRestoreCmd implements RestoreOptions{
	/**
	 * Scanned by index after the inherited download in restoreFiles; null entries are skipped.
	 */
	private List<DownloadFileSet> downloadFileSets = Collections.synchronizedList(new ArrayList<DownloadFileSet>(512));
	private VmwareRestoreCmd vmwareRestore = null;
	private VMwareQuotaReporter quotaReporter = null;
	@SuppressWarnings("unused")
	private TypedConfirmHandler dialogOption = null;
	/** Per host type (by ordinal): whether its VM folders are datastore paths, as on ESX-like hosts. */
	private static final boolean[] useDatastorePath = VmConstants.isEsxiLike;

	/**
	 * The checked exceptions declared here pass through from the CloudRestoreCmd constructor.
	 */
	public CloudVmwareRestoreCmd(RestoreSet rs, String jobName, RestoreLocation rLoc,
			 ControllerOptions ctrlOptions, EventDispatcher commandDispatcher, AbstractDestination cloudDestination, TypedConfirmHandler optionDialog)
			throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch,
			MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary {
		super(rs, jobName, rLoc, ctrlOptions, commandDispatcher, cloudDestination);
		
		// fails early if the restore location is not a VMware one
		getRestoreLocation();
		dialogOption = optionDialog;
	}

	/**
	 * Returns the location only when the context exists and its location is a VirtualEntitySet. A
	 * null context or any other location type throws RuntimeException, so callers never receive
	 * null.
	 */
	public final VirtualEntitySet getRestoreLocation() {
		RestoreLocation loc = null;
		if (restoreContext != null)
			loc = restoreContext.getRestoreLocation();

		if (loc instanceof VirtualEntitySet)
			return (VirtualEntitySet) loc;

		throw new RuntimeException("[CloudRestoreVMwareCmd.getVMwareRestoreLocation] RestoreLocation.VMware is required.");
	}

	/**
	 * Connects to the hypervisor described by the set's VMware config, and returns null when there
	 * is no config. If the stored credentials fail, it keeps asking for a user name and password
	 * until a login succeeds. It ends the restore with RestoreInterruptedException when the prompt
	 * returns no values.
	 */
	public final VMHostBase openHost(SetDescriptor desc) throws RestoreInterruptedException {
		VMHostBase host = null;

		VMwareConfig hostInfo = desc.getVMwareConfig();
		if (hostInfo == null)
			return null;

		String hypervisorServer = hostInfo.getHost();
		String port = hostInfo.getPort();
		String sshPort = hostInfo.getSshPort();
		String user = hostInfo.getUsername();
		String password = hostInfo.getPassword();
		String appVersion = desc.getApplicationVersion();
		try {
			// The host type is derived from the application version recorded in the backup set.
			host = VMHostBase.createHost(hypervisorServer, user, password, port, sshPort, event, VMHostType.fromAppVersion(appVersion));
		} catch (HypervisorException exp) {
			// prompt for user input
			while (true) {
				String[] dialogResponse = promptVmwareLogin(restoreContext.resource.getMessage("VMWARE_LOGIN_FAILED_TITLE"));
				// An empty array means there is no dialog or the user cancelled; otherwise index 0
				// is the user name and index 1 the password.
				if (dialogResponse.length == 0) {
					restoreContext.statusListener.logInfo(restoreContext.resource.getMessage("RESTORE_STOP_BY_USER"));
					restoreContext.statusListener.updateProgress(restoreContext.resource.getMessage("RESTORE_STOP_BY_USER"), "", -1);
					throw new RestoreInterruptedException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
				}

				String loginUser = dialogResponse[0];
				String loginPassword = dialogResponse[1];
				// A failed retry falls back into the loop, so the same login prompt is shown
				// again.
				try {
					host = VMHostBase.createHost(hypervisorServer, loginUser, loginPassword, port, sshPort, event, VMHostType.fromAppVersion(appVersion));
					break;
				} catch (HypervisorException exp2) {
					// retry
				}
			}
		}

		return host;
	}

	/**
	 * Returns an empty array when no login dialog is set or the user cancels. Otherwise it returns
	 * the user name and password read back from the dialog after show returns.
	 */
	public final String[] promptVmwareLogin(String dialogTitle) {
		if (restoreContext.VMWARE_LOGIN_DIALOG == null)
			return new String[] {};

		InputResult optionType = restoreContext.VMWARE_LOGIN_DIALOG.show(dialogTitle, restoreContext.resource.getMessage("VMWARE_LOGIN_INFO_REQUEST"),
				restoreContext.resource.getMessage("VMWARE_LOGIN_ABORT_OPTIONS"), restoreContext.resource.getMessage("VMWARE_USERNAME"),
				restoreContext.resource.getMessage("VMWARE_PASSWORD"));
		if (optionType == InputResult.CANCEL)
			return new String[] {};

		return new String[] { restoreContext.VMWARE_LOGIN_DIALOG.getUsername(), restoreContext.VMWARE_LOGIN_DIALOG.getPassword() };
	}

	/**
	 * restoreVms stores the returned choice in restoreContext.vmReplaceOption, so a YES_TO_ALL or
	 * NO_TO_ALL answer is not asked for again.
	 */
	public final ConfirmOption confirmVmReplace(String aVmName) {
		String[] messages = new String[] { restoreContext.resource.getMessage("VMWARE_CONFIRM_VM_EXIST", aVmName), restoreContext.resource.getMessage("VMWARE_REPLACE_VM") };
		return restoreContext.askConfirm(2, messages);
	}

	/**
	 * Raw restores, and alternate restores of backups not reported as VMware backups, download
	 * files and then relocate the VM files. Original or alternate restores of VMware backups go to
	 * restoreVms, and any other location type throws.
	 */
	protected final void restoreFiles(DownloadFileSetTree machine, String path, Collection col) {
		VirtualEntitySet vmwareRL = getRestoreLocation();

		boolean isVm = vmwareRL.isRaw();
		// Example: a non-VMware backup restored to an alternate location with isRaw false still
		// takes the file route, while a VMware backup in the same case goes to restoreVms.
		if (!VmUtil.isVmwareBackup(restoreContext.getBackupSet()))
			isVm |= vmwareRL.isAlternate();

		if (isVm) {
			super.restoreFiles(machine, path, col);

			List<File> hypervisors = new LinkedList<File>();
			for (int i=0; i<this.downloadFileSets.size(); i++) {
				DownloadFileSet df = this.downloadFileSets.get(i);
				if (df == null) {
					continue;
				}
				String type = df.getExtType();

				// Host and folder entries are not moved; their local copies are only collected so
				// they can be deleted after the files are moved out.
				if ("HYPERVISOR_NODE".equals(type) || "VMFOLDER_NODE".equals(type)) {
					hypervisors.add(RestoreFileSet.resolveFile(df.getCanonicalPath(), vmwareRL.getName(), vmwareRL.getName()));
				} else if ("VMFILE_NODE".equals(type)) {
					// The metadata kept in the file permission field gives the target folder
					// (itemFolderPhysical) and, when present, the original file name, which
					// replaces the downloaded name.
					Map vmAttrs = VmDiskLocator.parseMeta(df.getFilePermission());
					File locWorkerFile = RestoreFileSet.resolveFile(df.getCanonicalPath(), vmwareRL.getName(), vmwareRL.getName());

					String vmLogicalDirPath = (String) vmAttrs.get("itemFolderPhysical");
					String vmFileName = null;
					if (vmAttrs.containsKey("itemFilenameOriginal"))
						vmFileName = (String) vmAttrs.get("itemFilenameOriginal");
					else
						vmFileName = locWorkerFile.getName();
					
					// Example: restore root D:\vm, folder ds1\web and name web.vmx give
					// D:\vm\ds1\web\web.vmx. A folder that resolves outside D:\vm is logged, and
					// the file stays where it was downloaded.
					File vmDir = new File(vmwareRL.getName(), vmLogicalDirPath);
					File vmFile = new File(vmDir, vmFileName);
					if (!isWithinPath(vmwareRL.getName(), vmFile)) {
						restoreContext.statusListener.logError(new StringBuffer("[CloudRestoreVMwareCmd.restoreFiles] Invalid VM file path: ").append(vmFile.getPath()).toString());
						continue;
					}
					
					// restore VM image file here
					FileUtil.makeDirectory(vmDir);
					FileUtil.moveFile(locWorkerFile, vmFile);

				}
			}

			// Entries are deleted in reverse order of collection, so later entries go before
			// earlier ones. File.delete leaves a non-empty directory in place, and its result is
			// not checked.
			Collection deleteList = new LinkedList();
			for (int i = hypervisors.size() - 1; i >= 0; i--) {
				deleteList.add(hypervisors.get(i));
			}
			for (Iterator i = deleteList.iterator(); i.hasNext();) {
				File f = (File) i.next();
				f.delete();
			}
		} else if (vmwareRL.isOriginal() || vmwareRL.isAlternate()) {
			restoreVms(machine);
		} else {
			throw new RuntimeException("[CloudRestoreVMwareCmd] Unknown restore type.");
		}
	}

	/**
	 * Runs the original or alternate VM restore; any failure is rethrown unchanged through
	 * sneakyThrow. File overwrite is set to yes-to-all, while replacing an existing VM is asked
	 * separately below.
	 */
	private void restoreVms(DownloadFileSetTree machine) {
		try {
			VirtualEntitySet vmwareRL = getRestoreLocation();
			restoreContext.overwriteType = YES_TO_ALL_OPTIONTYPE;

			if (restoreContext.isStopRequested())
				throw new RestoreInterruptedException(restoreContext.resource.getMessage("USER_INTERRUPTED"));

			// Tree paths use '/', and the restore set's temp working directory becomes the
			// location's working path before either route starts.
			machine.setPathSeparator('/');
			vmwareRL.setWorkingPath(restoreContext.restoreSet.getTempWorkingDir().getAbsolutePath());
			// VMware backups are handed entirely to VmwareRestoreCmd, which gets this command as
			// its parent.
			if (VmUtil.isVmwareBackup(restoreContext.getBackupSet())) {
				vmwareRestore = new VmwareRestoreCmd(this);
				vmwareRestore.restore(machine);
				return;
			}

			VMHostBase host = openHost(getSetDescriptor());
			try {
				DownloadFileSet prevVm = null;
				boolean isVmNodeFailed = false;
				// Polls until the tree is finished and empty and the task queue has no tasks left,
				// or until a stop is requested; an empty poll sleeps 500 ms. A folder node is
				// taken as the start of a VM, the file nodes after it as its files, and a folder
				// node with the same name as the end of them.
				while ( ! (machine.isFinished() && machine.isEmpty() && restoreContext.taskQueue.getTaskCount() <= 0) && ! restoreContext.isStopRequested()) {
					DownloadFileSet df = machine.removeFirst();
					if (df == null) {
						new SignalGate().sleep(500);
						continue;
					}
					String dfType = df.getExtType();

					if ("VMFOLDER_NODE".equals(dfType)) {
						// At the end of a non-failed VM, a PostRestoreVmTask is queued with the
						// VM's vmFolderPhysical metadata and an empty group list.
						if (prevVm != null && prevVm.getName().equals(df.getName())) {
							// this vm node has been restored before, no need to restore it again
							if (isVmNodeFailed) {
								// vm failed, don't need to post restore
								continue;
							}
							
							// previous subfile successful, post restore now
							ArrayList restoreGroups = new ArrayList();
							final DownloadFileSet topFile = prevVm;
							final VMHostBase vmFx = host;
							DownloadFileSet prevVm2 = prevVm;
							try {
								// On a stop request the task is not queued, and the loop condition
								// then ends the loop.
								if (restoreContext.isStopRequested()) {
									continue;
								}
								Map topAttrs = VmDiskLocator.parseMeta(topFile.getFilePermission());
								final String vmLogicalDirPath = (String) topAttrs.get("vmFolderPhysical");
								final PostRestoreVmTask postRestoreTask = new PostRestoreVmTask(restoreContext, topFile, restoreGroups, vmLogicalDirPath, vmFx);
								restoreContext.taskQueue.submit(postRestoreTask, new StringBuffer("[PostRestoreVMwareTask] ").append(prevVm2.getName()).toString());
							} catch (Throwable thr) {
								String msg = restoreContext.resource.getMessage("VMWARE_UNEXPECTED_ERROR", thr.getMessage());
								IOException ioExp = new IOException(new StringBuffer("[RestoreVMwareCmd.registerVM] ").append(msg).toString());
								ioExp.initCause(thr);
								throw ioExp;
							}
							
						} else {
							// For a new VM, a clone of its folder node becomes prevVm so later
							// file nodes can be matched by name prefix, and the failed flag is
							// reset.
							prevVm = ((DownloadFileSet) df.clone());
							isVmNodeFailed = false;

							Map vmAttrs = VmDiskLocator.parseMeta(df.getFilePermission());
							
							try {
								// Each metadata key starting with "datastore" must name a path
								// that exists on the host. A missing path is logged and ends the
								// whole restore, not just this VM.
								checkDatastores(vmAttrs, host);
							} catch (HypervisorException hvExp) {
								// failed to connect to hypervisor, fail vm now
								String msg = restoreContext.resource.getMessage(restoreContext.errorKey, restoreContext.getBackupSet().getName(), 
										new StringBuffer("Hypervisor error: ").append(host.getHost()).append(" : ").append(hvExp.getMessage()).toString());
								restoreContext.statusListener.logError(msg);
								restoreContext.statusListener.updateProgress(msg, "", -1);
								return;
							}
							
							String vmDisplayName = (String)vmAttrs.get("vmName");
							final String vmUuid = (String)vmAttrs.get("uuid");
							final String msg1 = restoreContext.resource.getMessage(restoreContext.restoreFileKey, vmDisplayName, new Integer(-1));

							restoreContext.statusListener.logInfo(msg1);
							restoreContext.statusListener.updateProgress(restoreContext.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", restoreContext.resource.getMessage("RESTORE_MGR_DOWNLOADING_STATUS")), vmDisplayName, -1);
			
							if (restoreContext.isStopRequested()) {
								return;
							}
			
							// An existing VM with the same uuid must be ready and is replaced only
							// if the user agrees; with no match, the files are written directly.
							VmDiskLocator vm = host.findVm(vmUuid);
							if (vm != null) {
								try {
									host.checkVmReady(vm);
								} catch (Exception exp) {
									String errorMsg = new StringBuffer().append(restoreContext.resource.getMessage("VMWARE_VM_NOT_READY", vm.getVmName())).append(" ")
											.append(restoreContext.resource.getMessage("REASON")).append(" = \"").append(exp.getMessage()).append("\"").toString();
									restoreContext.statusListener.logError(errorMsg);
									restoreContext.statusListener.updateProgress(errorMsg, "", -1);
									isVmNodeFailed = true;
									continue;
								}

								// prompt user that the VM is exist
								if (restoreContext.vmReplaceOption == ConfirmOption.NO_TO_ALL || restoreContext.vmReplaceOption == ConfirmOption.YES_TO_ALL) {
									// user has selected to apply to all previously
								} else {
									restoreContext.vmReplaceOption = confirmVmReplace(vmDisplayName);
								}

								// NO and NO_TO_ALL mark the VM failed so its files are skipped,
								// and UNKNOWN is rejected. YES and YES_TO_ALL power off a running
								// guest and then unregister the VM.
								if (restoreContext.vmReplaceOption == ConfirmOption.NO || restoreContext.vmReplaceOption == ConfirmOption.NO_TO_ALL) {
									isVmNodeFailed = true;
									restoreContext.statusListener.updateProgress(restoreContext.generalMessage, vmDisplayName, -1);
								} else if (ConfirmOption.UNKNOWN == restoreContext.vmReplaceOption) {
									throw new RuntimeException("[CloudRestoreVMwareCmd.restoreFiles] User option cannot be unknown.");
								} else {
									// yes or all option
									boolean isPowerOn = host.isPoweredOn(vm);
			
									if (isPowerOn) {
										try {
											String shutdownMsg = restoreContext.resource.getMessage("VM_POWERING_OFF_VM", vmDisplayName);
											shutdownMsg = restoreContext.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", shutdownMsg);
			
											restoreContext.statusListener.logInfo(shutdownMsg);
											restoreContext.statusListener.updateProgress(shutdownMsg, "", -1);
			
											host.powerOffGuest(vm);
										} catch (Exception exp) {
											String errMsg1 = restoreContext.resource.getMessage("VMWARE_VM_AUTO_SHUTDOWN_GUEST_FAILED", vmDisplayName);
											errMsg1 = restoreContext.resource.getMessage("MSG_WITH_REASON", errMsg1, exp.getMessage());
											restoreContext.statusListener.logError(errMsg1);
											restoreContext.statusListener.updateProgress(errMsg1, "", -1);
											// if failed to shutdown guest, stop process this vm
											errMsg1 = restoreContext.resource.getMessage("BS_GENERAL_MSG", restoreContext.generalMessage, vmDisplayName);
											restoreContext.statusListener.logWarning(errMsg1);
											restoreContext.statusListener.updateProgress(restoreContext.generalMessage, vmDisplayName, -1);
			
											isVmNodeFailed = true;
			
											// don't fail the whole vm restore job, just fail this vm
											continue;
										}
									}
			
									try {
										// Unregistering happens only on host types that support
										// remote operation, and a hypervisor error here ends the
										// whole restore.
										if (host.getType().isRemoteSupported()) {
											String unregisterVmMsg = restoreContext.resource.getMessage("VM_REMOVE_FROM_INVENTORY", vmDisplayName);
											restoreContext.statusListener.logInfo(unregisterVmMsg);
											restoreContext.statusListener.updateProgress(unregisterVmMsg, "", -1);
											host.unregisterVm(vm);
										}
									} catch (HypervisorException hvExp) {
										String errMsg2 = restoreContext.resource.getMessage(restoreContext.errorKey, vmDisplayName, 
												new StringBuffer("(error: ").append(hvExp.getMessage()).append(")").toString());
										restoreContext.statusListener.logError(errMsg2);
										errMsg2 = restoreContext.resource.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR_FAILED");
										restoreContext.statusListener.updateProgress(errMsg2, "", -1);
										return;
									}
								}
							}
						}
					} else {
						// following are the vm files
						
						if (prevVm == null || isVmNodeFailed || !df.getName().startsWith(prevVm.getName())) {
							continue;
						}

						if (restoreContext.isStopRequested()) {
							return;
						}
			
						Map nodeAttrs = VmDiskLocator.parseMeta(df.getFilePermission());
			
						String basePhysicalPath = (String)nodeAttrs.get("itemFolderPhysical");
						String pathSeparator = FileUtil.getSeparatorString(basePhysicalPath);
						// The target folder is created on the host before the file is streamed.
						host.mkdirs(basePhysicalPath);
						File locRestoreFile = new File(df.getCanonicalPath());
						String finalFileName = null;
						if (nodeAttrs.containsKey("itemFilenameOriginal"))
							finalFileName = (String)nodeAttrs.get("itemFilenameOriginal");
						else
							finalFileName = locRestoreFile.getName();
			
						File restoreDest = null;
						// On hosts that use datastore paths, the target goes through
						// resolveTarget, which throws if it leaves the restore root. Other hosts
						// use the physical folder as given.
						if (useDatastorePath[host.getType().ordinal()]) {
							String dsPath = FileUtil.toDatastorePath(basePhysicalPath);
							restoreDest = resolveTarget(dsPath, finalFileName);
						} else {
							restoreDest = new File(basePhysicalPath, finalFileName);
						}
			
						// Example: folder /vmfs/volumes/ds1/web with separator "/" and file
						// web-flat.vmdk gives job name /vmfs/volumes/ds1/web/web-flat.vmdk. A
						// folder already ending in the separator does not get a second one.
						if (!basePhysicalPath.endsWith(pathSeparator))
							basePhysicalPath = new StringBuffer().append(basePhysicalPath).append(pathSeparator).toString();
			
						// The snapshot timestamp passed on is the file's last-modified time in
						// milliseconds.
						RestoreFileSet restoreJob = newRestoreJob(df, restoreDest, 
								new StringBuffer().append(basePhysicalPath).append(finalFileName).toString(), df
								.getLastModified().getTime(), host);
			
						restoreJob.restore();
					}
				}
			} finally {
				// The host is disconnected on every exit from the loop, including the early
				// returns.
				host.disconnect();
			}
		} catch (Throwable thr) {
			throw sneakyThrow(thr);
		}
	}

	/**
	 * For VMware backups, the display path comes from a VMwareQuotaReporter created on first use;
	 * other backups use the inherited path.
	 */
	protected final String getSetPath(DownloadFileSet file) {
		if (VmUtil.isVmwareBackup(restoreContext.getBackupSet())) {
			if (quotaReporter == null) {
				quotaReporter = new VMwareQuotaReporter();
			}
			return quotaReporter.resolveDisplayPath(file);
		} else {
			return super.getSetPath(file);
		}
	}
	
	/**
	 * The restore context itself serves as the option object.
	 */
	public final RestoreOption getRestoreOption() {
		return restoreContext;
	}

	/**
	 * A new descriptor is built on each call from the current backup set, with null as its second
	 * argument.
	 */
	public final SetDescriptor getSetDescriptor() {
		BackupSet bs = restoreContext.getBackupSet();
		return new SetDescriptor(bs, null);
	}

	/**
	 * Throws on the first datastore key whose path the host reports as missing. Keys are checked
	 * in map iteration order, and keys without the prefix are ignored.
	 */
	private void checkDatastores(Map vmAttrs, VMHostBase host) throws HypervisorException {
		Iterator i = vmAttrs.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			if (!key.startsWith("datastore"))
				continue;

			String datastorePhysicalPath = (String) vmAttrs.get(key);
			if (!host.fileExists(datastorePhysicalPath)) {
				String msg = restoreContext.resource.getMessage("VMWARE_DATASTORE_PHYSICAL_PATH_NOT_EXIST", datastorePhysicalPath);
				throw new HypervisorException(msg);
			}
		}
	}

	/**
	 * restoreVms restores every VM file through a DeltaRestoreFileSet bound to the given host.
	 */
	protected final RestoreFileSet newRestoreJob(DownloadFileSet file, File destination, String jobName, long snapshotTimestamp, VMHostBase host) {
		return new DeltaRestoreFileSet(restoreContext, file, destination, jobName, snapshotTimestamp, host);
	}

	/**
	 * Without a host the file is downloaded to the local destination; with one it is streamed to
	 * the given path on the host.
	 */
	public final RestoreFileSet createRestoreFileSet(DownloadFileSet file, File destination, String path, Long timestamp, VMHostVCenter host) {
		// timestamp is unboxed only in the host branch, so it must be non-null whenever a host is
		// given.
		if (host == null)
			return createFileRestorer(file, destination, path, null, null);
		return new DeltaRestoreFileSet(restoreContext, file, destination, path, timestamp.longValue(), host);
	}

	/**
	 * Joins the datastore path and file name under the restore root, and rejects any result that
	 * resolves outside it with IllegalArgumentException.
	 */
	final public File resolveTarget(String dsPath, String fileName) {
		String basePath = getRestoreLocation().getName();
		File d = new File(basePath, dsPath);
		File f = new File(d, fileName);
		if (!isWithinPath(basePath, f))
			throw new IllegalArgumentException("[CloudRestoreVMwareCmd.resolveVmFile] Invalid VM file path: " + f.getPath());
		return f;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The separator-ended
	 * prefix stops a sibling such as /r2 from matching base /r, while the base itself matches. An
	 * IOException counts as outside.
	 */
	private static boolean isWithinPath(String basePath, File file) {
		try {
			String base = new File(basePath, "").getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable leaves unchanged whether checked or
		// not. The RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
