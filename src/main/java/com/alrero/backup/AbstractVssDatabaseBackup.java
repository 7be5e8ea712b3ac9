package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;

/**
 * Common MS-VSS shadow copy handling for database backup jobs.
 * <p>
 * Subclasses should implement the following methods:
 * <ul>
 * <li>{@link #getBackupTypeName()}
 * <li>{@link #setVssBasic(IVSSBasic)}
 * <li>{@link #getBackupOption()}
 * </ul>
 */
abstract class AbstractVssDatabaseBackup<VB extends IVSSBasic> extends DestinationBackupJob {
	protected VSSDatabaseEvent vssEvent = new VSSDatabaseEvent();

	/** The VSS handler of this job. */
	protected abstract VB getBackupTypeName();

	/** Sets the VSS handler taken from the job control. */
	protected abstract void setVssBasic(VB vss);

	/** The backup option passed to {@link IVSSBasic#startShadowCopy}. */
	protected abstract IVSSBasic.BackupOption getBackupOption();

	protected abstract void chmodRecursive(String src);

	protected AbstractVssDatabaseBackup(final BackupSet backupSet,
			final String users,
			final String logPath,
			final BackupSetEvent ev,
			final String excLists,
			final CloudBackupSetCmd jobControl,
			final AbstractDestination destination) throws IOException {
		super(backupSet, users, logPath, ev, excLists, jobControl, destination);
	}

	@Override
	protected final void runPreCommands() {
		synchronized (jobControl) {
			if (isStopState()) {
				return;
			}

			// "DATABASE" is the code for a full backup here; any other code is treated as
			// non-full.
			final boolean isFullbackup = "DATABASE".equals(backupTypeCode);

			// Switch to a full database backup
			if (!isFullbackup && !jobControl.isSingleGroup()) {
				backupTypeCode = "DATABASE";
				String rpt = resource.getMessage("CHANGE_BACKUP_TYPE_TO_FULL");
				vssEvent.fireInfoEvent(rpt);
			}
			// Runs inside the lock, so the type change is seen before the parent's pre-commands
			// run.
			super.runPreCommands();
		}
	}

	/**
	 * Start MS-VSS for a specific backup type.
	 */
	protected void startShadowCopy() {
		synchronized (jobControl) {
			// Assert the operation right to proceed
			if (jobControl.isRunStartShadowCopy(destination.getId())) {
				VB vb = getBackupTypeName();
				chmodRecursive(backupTypeCode);
				// COM is initialized even when the job is stopped, so finishShadowCopy always has
				// a matching uninitialize.
				windowsUtil.CoInitializeEx(0);
				if (!isStopState()) {
					try {
						vb.startShadowCopy(getBackupOption(), vssEvent);
					}
					catch (VSSDatabaseExpt.NoPreviousJobExpt noExp) {
						// No previous full backup job, so run a full database backup
						logInfo(resource.getMessage("NO_FULL_BJOB_FOUND_WILL_RUN_IN_FULL"));
						backupTypeCode = "DATABASE";
						chmodRecursive(backupTypeCode);
						// The retry runs outside the catch below, so a second failure propagates
						// without the CANNOT_START_VSS log.
						vb.startShadowCopy(getBackupOption(), vssEvent);
					}
					catch (Exception e) {
						logError(resource.getMessage("CANNOT_START_VSS", e.getMessage()));
						throw e;
					}
					vb.setBackupSuccess(true);
				}
				// Published even when the job was stopped and no shadow copy was started.
				jobControl.setVssBasic(vb);
				return;
			}

			// Use the VSS handler stored in the job control
			setVssBasic((VB) jobControl.getVssBasic());
			windowsUtil.CoInitializeEx(0);
		}
	}

	/**
	 * Commits/Finalize the VSS shadow copy.
	 */
	protected final void finishShadowCopy() {
		synchronized (jobControl) {
			// Assert the operation right to proceed
			if (jobControl.isRunEndShadowCopy(destination.getId())) {
				releaseCoInitialize();
				return;
			}
			windowsUtil.CoUninitialize();
		}
	}

	protected void releaseCoInitialize() {
		VB vb = getBackupTypeName();
		try {
			vb.endShadowCopy(vb.getBackupSuccess(), vssEvent);
		}
		finally {
			// COM is uninitialized even if ending the shadow copy throws.
			windowsUtil.CoUninitialize();
		}
	}
}
