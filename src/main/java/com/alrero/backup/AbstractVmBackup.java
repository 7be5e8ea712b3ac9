package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.io.FileChainInputStream;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;

/**
 * Common VM snapshot, power and IPC handling for VM backup jobs. A step that
 * the job control assigns to one job stores its result there, and the other
 * jobs pick that result up.
 */
abstract class AbstractVmBackup extends DestinationBackupJob implements VmConstants {
	// Marks a stored step result as finished without error
	private static final Exception noErrorMarker = new Exception();
	/**
	 * Host session shared through the job control; set by openVm and used by every other VM step.
	 */
	protected VMHostBase vmSession;

	protected abstract void prepareVm();

	protected abstract void chmodRecursive(String src);

	protected abstract void logMessage(String aMsg, boolean incLocale);

	protected abstract void handleAbort(String msg);

	protected abstract void isAfter(String reviseTimeStr, String jobRunTimeStr, boolean getAfterStartWindow);

	protected abstract void reportFailure(String msg);

	protected AbstractVmBackup(final BackupSet backupSet,
			final String users,
			final String logPath,
			final BackupSetEvent event,
			final String largeExcFilesList,
			final CloudBackupSetCmd jobControl,
			final AbstractDestination destination) throws IOException {
		super(backupSet, users, logPath, event, largeExcFilesList, jobControl, destination);
	}

	protected final void openVm(final String host,
			final String port,
			final String user,
			final String pwd,
			final String lcPath,
			final BackupSetEvent ev,
			final VMHostType vmType) {
		// The job control lock serializes all jobs of the set, so only one of them creates the
		// host session and the others read the stored one.
		synchronized (jobControl) {
			// A false result means another job already opened the host, so the session stored in
			// the job control is reused instead of a second one being created.
			if (!jobControl.isOpenVMHost(destination.getId())) {
				// Reuse the host session stored in the job control
				vmSession = jobControl.getReportState();
			}
			else {
				vmSession = VMHostBase.createHost(
						host,
						port,
						user,
						pwd,
						lcPath,
						ev,
						vmType);
				if (vmSession instanceof VMHostVCenter) {
					try {
						((VMHostVCenter) vmSession).initVddk();
					}
					catch (final Exception e) {
						// A VDDK init failure is only logged; the session is still stored and
						// used.
						logMessage(e.getMessage(), true);
					}
				}

				if (vmSession.getLabel().startsWith(VMHostType.VM_WORKSTATION.getConfigPath() + " 6.0")) {
					event.fireLogWarnEvent(resource.getMessage("VM_WORKSTATION_VERSION_UPGRADE"));
				}

				// Started only by the job that opens the host, so it runs once per shared session.
				FileChainInputStream.startRunner();

				// Stores the new session so that peer jobs reuse it on the false branch above.
				jobControl.setCurrentJob(vmSession);
			}
		}
	}

	protected final void closeVm() {
		synchronized (jobControl) {
			// Only the job assigned the close step refreshes the shared session; other jobs return
			// without touching it.
			if (!jobControl.isCloseVMHost(destination.getId())) {
				return;
			}

			vmSession.refresh();
		}
	}

	/**
	 * Returns true if a snapshot exists for this VM after the call, whether this job took it or a
	 * peer did. Returns false on a null config, on a recorded non-snapshot error, or on an empty
	 * stored snapshot name.
	 */
	protected final boolean createSnapshot(final VmConfig vmCfg, final boolean isSetTime) {
		if (vmCfg == null) {
			return false;
		}

		Object[] cmd;
		Exception error;

		synchronized (jobControl) {
			String vmXpath = vmCfg.getVmName();
			// Exactly one job per VM gets true here and does the work; the others read the stored
			// state, which must already be set, because cmd is indexed without a null check.
			boolean run = jobControl.isRunTakeSnapshot(destination.getId(), vmXpath);
			try {
				if (run) {
					final String entityName = vmCfg.getEntityId();
					logMessage(resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_STARTED", entityName)),
							true);
					((VMHostVCenter) vmSession).snapshotVm(vmCfg, vmSession.getSnapshotName(), vmSession.createSnapshotDescription(), isSetTime);
					logMessage(resource.getMessage("VMWARE_SNAPSHOT_CREATED") + ' ' + resource.getMessage("VIRTUAL_MACHINE")
							+ " = \"" + entityName + "\"", true);
					// Stored layout: [0] error or noErrorMarker, [1] path, [2] snapshot name, [3]
					// description. Peer jobs read entries 0, 2 and 3.
					cmd = new Object[] {
							noErrorMarker,
							vmCfg.buildPath(),
							vmCfg.getSnapshotName(),
							vmCfg.getSnapshotDescription() };
					jobControl.setTakeSnapshotState(vmXpath, cmd);
					return true;
				}
				// Retrieving snapshot status from peer job
				cmd = jobControl.getTakeSnapshotState(vmXpath);
				// Identity comparison with the marker; any other stored exception is rethrown in
				// this job, so peers fail the same way as the job that ran the step.
				if (noErrorMarker.equals(error = (Exception) cmd[0])) {
					final String vmName = (String) cmd[2];
					vmCfg.setSnapshot(vmName, (String) cmd[3]);
					// A null or empty snapshot name counts as no snapshot, not as a failure.
					return vmName != null && !("".equals(vmName));
				}
				throw error;
			}
			catch (final Exception e) {
				// With isSetTime, or on a snapshot error, the failure is stored for peers and
				// propagated. Other errors are stored as success without a snapshot, and the
				// method returns false.
				if (isSetTime || vmSession.isSnapshotError(e)) {
					jobControl.setTakeSnapshotState(vmXpath, new Object[] {
							e,
							null,
							null,
							null});
					reportFailure(resource.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED") + ' ' + resource.getMessage("ERROR") + " = \"" + e.getMessage()
							+ "\"");
					// rethrow lets checked exceptions pass through without a throws clause.
					throw rethrow(e);
				}
				jobControl.setTakeSnapshotState(vmXpath, new Object[] {
						noErrorMarker,
						null,
						null,
						null});
			}
		}
		return false;
	}

	protected final boolean removeSnapshot(final VmConfig vmCfg, final boolean runBeforeBackup, final boolean forceRun) throws VmErrorN {
		if (vmCfg == null) {
			return false;
		}

		synchronized (jobControl) {
			String vmXpath = null;

			// When forced, the right check is skipped and vmXpath stays null, so a later reset of
			// the snapshot state uses a null key.
			if (!forceRun) {
				// Assert the delete operation right to proceed
				vmXpath = vmCfg.getVmName();
				if (!(runBeforeBackup ? jobControl.isRunRemoveSnapshotBeforeBackup(destination.getId(), vmXpath) :
					jobControl.isRunRemoveSnapshot(destination.getId(), vmXpath))) {
					// Another job owns removal, so this job reports success without acting.
					return true;
				}
			}

			// Returns false without logging when the VM is not ready for cleanup.
			if (!((VMHostVCenter) vmSession).isVmReady(vmCfg, vmSession.getSnapshotName())) {
				return false;
			}

			final String entityName = vmCfg.getEntityId();
			final String rpt = resource.getMessage("VMWARE_REMOVING_SNAPSHOT")
					+ " (" + entityName + ')';
			logMessage(resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", rpt), true);
			try {
				((VMHostVCenter) vmSession).cleanupVm(vmCfg, vmSession.getSnapshotName());
				// A removal before the backup keeps the stored snapshot state; only the removal
				// after the backup clears it.
				if (!runBeforeBackup) {
					jobControl.setTakeSnapshotState(vmXpath, null);
				}
				logMessage(resource.getMessage("VMWARE_SNAPSHOT_REMOVED") +
						' ' + resource.getMessage("VIRTUAL_MACHINE") + " = \"" + entityName + "\"",
						true);
			}
			catch (final VmException vmEx) {
				isAfter(resource.getMessage("VMWARE_SNAPSHOT_REMOVE_FAILED") +
						' ' + resource.getMessage("VIRTUAL_MACHINE") + " = \"" + entityName + "\"",
						vmEx.getMessage(),
						false);
				throw new VmErrorN("REMOVE", vmEx);
			}
			return true;
		}
	}

	/**
	 * Takes a snapshot of the VM disk, or picks up the result stored by the
	 * job that took it.
	 *
	 * @param vmDisk - the VM disk to take a snapshot of.
	 * @return {@code true} if a snapshot was taken, {@code false} otherwise.
	 */
	protected final boolean createVmSnapshot(final VmDiskLocator vmDisk) {
		if (vmDisk == null) {
			return false;
		}
		synchronized (jobControl) {
			String vmXpath = vmDisk.getVmName();
			// Assert the operation right to proceed
			boolean run = jobControl.isRunTakeSnapshot(destination.getId(), vmXpath);
			try {
				Object[] cmd;
				Exception error;
				if (run) {
					String entityName = vmDisk.getVmDirectory();
					logMessage(
							resource.getMessage(
									"BS_GENERAL_MSG_WITH_SYMBOL",
									resource.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_STARTED", entityName)),
							true);
					vmSession.createBackupSnapshot(vmDisk);
					logMessage(resource.getMessage("VMWARE_SNAPSHOT_CREATED"), true);
					jobControl.setTakeSnapshotState(vmXpath, new Object[] {
							noErrorMarker,
							vmXpath});
					return true;
				}
				// Retrieving snapshot status from peer job
				cmd = jobControl.getTakeSnapshotState(vmXpath);
				if (noErrorMarker.equals(error = (Exception) cmd[0])) {
					// A null entry 1 means the taking job ended without a snapshot and without a
					// fatal error.
					return cmd[1] != null;
				}
				throw error;
			}
			catch (VmErrorD vdE) {
				// VmErrorD is always stored and propagated, unlike the other exceptions below;
				// only the job that ran the step logs it.
				jobControl.setTakeSnapshotState(vmXpath, new Object[] {
						vdE,
						null});
				if (run) {
					logMessage(resource.getMessage("VM_FUSION_OPENED", vmDisk.getVmDirectory()), false);
				}
				throw rethrow(vdE);
			}
			catch (Exception e) {
				if (vmSession.isSnapshotError(e)) {
					jobControl.setTakeSnapshotState(vmXpath, new Object[] {
							e,
							null});
					String msg =
							resource.getMessage(
									"VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED")
							+ ' ' + resource.getMessage("ERROR")
							+ " = \"" + e.getMessage() + '\"';
					chmodRecursive(msg);
					reportFailure(msg);
					throw rethrow(e);
				}
				jobControl.setTakeSnapshotState(vmXpath, new Object[] {
						noErrorMarker,
						null});
			}
			return false;
		}
	}

	/**
	 * Removes the snapshot of the VM disk.
	 *
	 * @param vmDisk - the VM disk whose snapshot is removed.
	 * @param isSetTime - checks the right to proceed as before the backup,
	 *        and keeps the stored snapshot state, if true.
	 * @param isForce - skips the check of the right to proceed, if true.
	 * @throws VmErrorN - if the snapshot could not be removed.
	 */
	protected final void removeVmSnapshot(final VmDiskLocator vmDisk, final boolean isSetTime, final boolean isForce)
			throws VmErrorN {
		if (vmDisk == null) {
			return;
		}

		synchronized (jobControl) {
			String vmXpath = null;

			if (!isForce) {
				vmXpath = vmDisk.getVmName();
				if (!(isSetTime ? jobControl.isRunRemoveSnapshotBeforeBackup(destination.getId(), vmXpath) :
					jobControl.isRunRemoveSnapshot(destination.getId(), vmXpath))) {
					return;
				}
			}

			// Without a backup snapshot the log message and the commit are skipped.
			if (!vmSession.hasBackupSnapshot(vmDisk)) {
				return;
			}

			logMessage(
			        resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("VMWARE_REMOVING_SNAPSHOT") +
			        	" (" + vmDisk.getVmDirectory() + ')'),
			        true);

			try {
				vmSession.commitSnapshot(vmDisk);

				if (!isSetTime) {
					jobControl.setTakeSnapshotState(vmXpath, null);
				}

				logMessage(resource.getMessage("VMWARE_SNAPSHOT_REMOVED") +
				        ' ' + resource.getMessage("VIRTUAL_MACHINE") + " = \"" + vmDisk.getVmDirectory() +
				        '\"', true);
			}
			catch (VmException vE) {
				String msg =
				        resource.getMessage("VMWARE_SNAPSHOT_REMOVE_FAILED") +
				        ' ' + resource.getMessage("VIRTUAL_MACHINE") + " = \"" + vmDisk.getVmDirectory() + "\" " +
				        resource.getMessage("ERROR") + " = \"" + vE.getCause().getMessage() + '\"';
				chmodRecursive(msg);
				reportFailure(msg);
				throw new VmErrorN("REMOVE", vE);
			}
		}
	}

	/**
	 * Powers off the VM, or picks up the result stored by the job that did.
	 *
	 * @param vmDisk - the VM disk of the VM to power off.
	 */
	protected final void powerOffVm(final VmDiskLocator vmDisk) {
		if (vmDisk == null) {
			return;
		}

		com.ixdaria.afc.event.BackupLogEvent logEv;
		synchronized (jobControl) {
			String vmXpath = vmDisk.getVmName();
			boolean run = jobControl.isRunPowerOff(destination.getId(), vmXpath);
			if (!run) {
				// Retrieving power off status from peer job
				Object[] cmd = jobControl.getPowerOffState(vmXpath);
				Exception error;
				// Peer jobs take on the result of the job that powered off; a stored failure is
				// rethrown here as well.
				if (noErrorMarker.equals(error = (Exception) cmd[0])) {
					return;
				}
				throw rethrow(error);
			}
			try {
				// Power off the VM
				String msgString =
				        resource.getMessage(
				                "BS_GENERAL_MSG_WITH_SYMBOL",
								resource.getMessage("VM_POWERING_OFF_VM", vmDisk.getVmDirectory()));
				logEv = new com.ixdaria.afc.event.BackupLogEvent();
				logEv.message = msgString;
				logEv.detail = "";
				logEv.code = -1;
				event.fireLogBackupEvent(logEv);
				event.fireLogInfoEvent(msgString);
				// The VM is powered off through this call; the result is stored afterwards, so
				// peers only see success when it returns.
				vmSession.powerOffGuest(vmDisk);
				jobControl.setPowerOffState(vmXpath, new Object[] {
						noErrorMarker,
						vmXpath});
				return;
			}
			catch (Exception e) {
				jobControl.setPowerOffState(vmXpath, new Object[] {
						e,
						null});
				throw rethrow(e);
			}
		}
	}

	/**
	 * Powers on the VM of the {@code vmDisk} backup source.
	 *
	 * @param vmDisk - the VM disk of the VM to power on.
	 * @param forceRun - skips the check of the right to proceed, if true.
	 * @throws VmException - if the VM could not be powered on.
	 */
	protected final void powerOnVm(final VmDiskLocator vmDisk, final boolean forceRun) throws VmException {
		if (vmDisk == null) {
			return;
		}

		com.ixdaria.afc.event.BackupLogEvent logEv;
		synchronized (jobControl) {
			String vmXpath = null;
			if (!forceRun) {
				// Assert the operation right to proceed
				vmXpath = vmDisk.getVmName();
				if (!jobControl.isRunPowerOn(destination.getId(), vmXpath)) {
					return;
				}
			}
			// The VM is only powered on when no backup snapshot is left.
			if (!vmSession.hasBackupSnapshot(vmDisk)) {
				// Power on the VM
				String msgString =
				        resource.getMessage(
				                "BS_GENERAL_MSG_WITH_SYMBOL",
								resource.getMessage("VM_POWERING_ON_VM", vmDisk.getVmDirectory()));
				logEv = new com.ixdaria.afc.event.BackupLogEvent();
				logEv.message = msgString;
				logEv.detail = "";
				logEv.code = -1;
				event.fireLogBackupEvent(logEv);
				event.fireLogInfoEvent(msgString);
				vmSession.powerOnGuest(vmDisk);
				// Clears the stored power-off result; with forceRun, vmXpath is null here.
				jobControl.setPowerOffState(vmXpath, null);
			}
		}
	}

	/**
	 * Starts the IPC thread for the VM unless one is already registered.
	 *
	 * @param vmRun - the VM configuration.
	 * @return {@code true} if an IPC thread is registered for the VM.
	 */
	protected final boolean acquireVmLock(final VmConfig vmRun) {
		if (vmRun == null) {
			return false;
		}

		VMwareIpcThread pidMon = null;
		Object[] killingTuple;

		synchronized (jobControl) {
			String vmId = vmRun.getVmId();

			// A null or empty tuple means no IPC thread is registered yet for this VM id.
			if ((killingTuple = jobControl.getIpcState(vmId)) == null || killingTuple.length <= 0) {
				if (jobControl.isRunStartIpc(destination.getId(), vmId) &&
						(pidMon = VMwareIpcThread.create(info, "backup", event, vmId)) != null) {
					// Stored tuple: [0] the IPC thread, [1] the VM path. releaseVmLock reads entry
					// 0.
					jobControl.setIpcState(vmId, new Object[] {
							pidMon,
							vmRun.buildPath()});
					return true;
				}
				// Always false at this point: either this job was not assigned the start step, or
				// create returned null.
				return pidMon != null;
			}
		}
		return true;
	}

	/**
	 * Stops the given IPC thread, or the one registered for the VM if none is
	 * given.
	 */
	protected final void releaseVmLock(final VmConfig vmRun, VMwareIpcThread pidMon) {
		if (vmRun == null) {
			return;
		}

		Object[] killingTuple;

		synchronized (jobControl) {
			// Without an explicit thread, the registered one is stopped only if this job is
			// assigned the stop step; otherwise nothing happens.
			if (pidMon == null) {
				String vmId = vmRun.getVmId();
				if ((killingTuple = jobControl.getIpcState(vmId)) != null && killingTuple.length > 0) {
					if (jobControl.isRunStopIpc(destination.getId(), vmId)) {
						pidMon = (VMwareIpcThread) killingTuple[0];
					}
				}
			}
			if (pidMon != null) {
				VMwareIpcThread.stop(pidMon);
			}
		}
	}

	// Throws any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
