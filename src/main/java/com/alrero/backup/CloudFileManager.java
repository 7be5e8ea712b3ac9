/*
 * Runs maintenance jobs on one backup set's cloud destination: retention by time, by job count or
 * by custom list, old-profile cleanup, integrity check, file search, encrypted scan, and file
 * deletes. Each instance operation builds a new worker from the wrapped index's backup set,
 * destination and shared cloud database. It keeps that worker in a field so the matching cancel or
 * stop method, called from another thread, can reach it. Info events go to one RemoverLogger. Each
 * delete method attaches a GUI listener for the run and, in a finally block, detaches it and runs
 * the scheduler's "delete" tasks. Static helpers give the local retention folder and start a
 * backup-set delete on its own thread.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.cloud.BackupIndex;
import com.ixdaria.afc.bfs.cloud.CbfsFileNotFoundException;
import com.ixdaria.afc.bfs.cloud.CloudFileRemover;
import com.ixdaria.afc.bfs.cloud.CloudFileSearcher;
import com.ixdaria.afc.bfs.cloud.FileSizeCounter;
import com.ixdaria.afc.bfs.cloud.FileSummaryCalculator;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.util.integritycheck.IntegrityCheck;
import com.ixdaria.obc.util.integritycheck.NoOpCounter;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Exposes the index to workers as a BackupIndex; startEncryptedScan passes this instance to
 * DeltaMergeJob.
 */
public final class CloudFileManager implements BackupIndex {
	/**
	 * Source of the backup set, destination, cloud type and cloud database for every operation.
	 */
	private final CloudFileIndex backupSet;
	/**
	 * Cloud database taken once in the constructor; every worker built here gets this same object.
	 */
	private final CorruptFileCleaner fileVerifier;
	private RemoverLogger eventSource;
	private CloudFileSearcher searcher;
	/**
	 * Holds the RetentionManager from the latest retention or scan call. Each such call replaces
	 * it, so cancelScan only reaches the most recent one.
	 */
	private RetentionManager restorer;
	private IntegrityCheck integrityCheck;
	private DeltaMergeJob encryptedScanner;
	/**
	 * Holds the remover from the latest deleteFilePit or deleteFileAll call, for cancelDelete; the
	 * static deleteBackupSet does not set it.
	 */
	private CloudFileRemover deleter;
	private static ObcRes resource = ProjectInfo.getResource();

	/**
	 * Creates a CloudFileManager with a default RemoverLogger.
	 */
	public CloudFileManager(final com.ixdaria.obc.core.bset.file.CloudFileIndex backupSet) {
		// Same as the two-argument constructor, with a new RemoverLogger as the event source.
		this(backupSet, new RemoverLogger());
	}

	public CloudFileManager(final com.ixdaria.obc.core.bset.file.CloudFileIndex backupSet,
	                        final RemoverLogger listener) {
		// A null index is rejected before any field is set, because the cloud database is read
		// from it next.
		if (backupSet == null) {
			throw new RuntimeException("[CfsManager] RemoteBDB.Cloud cannot be null.");
		}
		this.backupSet = backupSet;
		fileVerifier = backupSet.getCloudDb();
		eventSource = listener;
	}

	public final RemoverLogger getEventSource() {
		return eventSource;
	}

	/**
	 * Builds workingDir/backupSetID/typeName@destId/ret. For working dir "/w", set ID "12", type
	 * name "T" and destination ID "9", the result is /w/12/T@9/ret.
	 */
	public static File getRetFile(com.ixdaria.obc.core.profile.BackupSet bset,
	                              com.ixdaria.obx.cxp.cloud.AbstractDestination dest) {
		String destName = dest.getTypeName();
		String mount = destName
			+ '@'
			+ dest.getId();

		File rootPath = new File(bset.getWorkingDir(), bset.getID());
		File mountPath = new File(rootPath, mount);
		return new File(mountPath, "ret");
	}

	/** Local folder where retention keeps copies of a destination's job folders. */
	public static File getLocalFolder(com.ixdaria.obc.core.profile.BackupSet bset,
	                                  com.ixdaria.obx.cxp.cloud.AbstractDestination dest) {
		// Gives the same path as getRetFile.
		return getRetFile(bset, dest);
	}

	public final RetentionResult listPitFiles(final TimeZone tz, final int day,
	                                          final FileSummaryCalculator summary)
		throws CbfsFileNotFoundException {
		com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
		AbstractDestination dest = backupSet.getDestination();
		// A new manager is built on each call from the current backup set and destination, and is
		// stored so cancelScan can stop it while removeJobsByTime runs.
		restorer = new RetentionManager(fileVerifier, backupSet, eventSource, bset, dest);
		return restorer.removeJobsByTime(tz, day, summary);
	}

	public final RetentionResult listFiles(final int numJobs,
	                                       final FileSummaryCalculator summary)
		throws CbfsFileNotFoundException {
		com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
		AbstractDestination dest = backupSet.getDestination();
		// Same setup as listPitFiles; only the removal rule differs, keeping by number of jobs.
		restorer = new RetentionManager(fileVerifier, backupSet, eventSource, bset, dest);
		return restorer.removeJobsByJob(numJobs, summary);
	}

	public final RetentionResult listFilesFromList(final TimeZone tz, final ArrayList numJobsList,
	                                               final FileSummaryCalculator summary)
		throws IOException {

		com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
		com.ixdaria.obx.cxp.cloud.AbstractDestination dest = backupSet.getDestination();
		// The list is passed through unchecked; its element type is set by
		// removeJobsByCustomSetting.
		restorer = new RetentionManager(fileVerifier, backupSet, eventSource, bset, dest);
		return restorer.removeJobsByCustomSetting(tz, numJobsList, summary);
	}

	public final void scanFiles()
		throws CbfsFileNotFoundException {
		com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
		com.ixdaria.obx.cxp.cloud.AbstractDestination dest = backupSet.getDestination();
		restorer = new RetentionManager(fileVerifier, backupSet, eventSource, bset, dest);
		// Runs synchronously on the calling thread. cancelScan from another thread reaches this
		// manager through the field.
		restorer.deleteOldProfiles();
	}

	public final NoOpCounter runIntegrityCheck(final boolean stopAtFirstError) {
		// A non-null field means a check is still running, so a second call returns a new
		// NoOpCounter at once instead of starting another check.
		if (integrityCheck == null) {
			com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
			CorruptFileCleaner cloud = fileVerifier;
			StringBuffer exclusionPath_ = new StringBuffer();
			exclusionPath_.append(bset.getID()).append("/");
			exclusionPath_.append("files");
			boolean stopFlag = stopAtFirstError;
			// The field is set before runCheck so cancelIntegrityCheck can reach the running
			// check.
			integrityCheck = new IntegrityCheck(cloud, null,
			                                    stopFlag, backupSet, eventSource);
			try {
				// Runs the check on the calling thread; the result comes straight from runCheck.
				NoOpCounter list = integrityCheck.runCheck();
				return list;
			} finally {
				// Cleared even if run() throws, so a later call can start a new check.
				integrityCheck = null;
			}
		} else {
			return new NoOpCounter();
		}
	}

	public final void cancelIntegrityCheck() {
		// When no check is running the field is null, so cancelling is a no-op.
		if (integrityCheck != null) {
			integrityCheck.cancel();
		}
	}

	public final void cancelScan() {
		// A no-op until the first retention or scan call; after that it cancels the last manager
		// built.
		if (restorer != null) {
			restorer.cancel();
		}
	}

	public final boolean startFileSearch(final String filterProject, final String filterFilePath,
	                                     final NameFilter filterSettings,
	                                     final int filterStatus, final String searchRootDir,
	                                     final ArrayList encKeyFingerPrintList,
	                                     final BlockDB devDb, final BlockDB subDevDb,
	                                     final String clientId) {
		com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
		// The new searcher replaces any earlier one, so stopFileSearch only resets the latest
		// search.
		searcher = new CloudFileSearcher(fileVerifier, "",
		                                 bset.getID(), filterProject, filterFilePath, filterSettings,
		                                 filterStatus, searchRootDir, encKeyFingerPrintList, devDb,
		                                 subDevDb, clientId);
		// The search always uses the US locale, whatever the default locale is.
		Locale locale = java.util.Locale.US;
		return searcher.search(locale);
	}

	public final void stopFileSearch() {
		// Requires an earlier startFileSearch; before that the field is null.
		searcher.reset();
	}

	public final FileSizeCounter startEncryptedScan() {
		com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
		com.ixdaria.obx.cxp.cloud.AbstractDestination dest = backupSet.getDestination();
		// The scanner gets the backup set's encryption key and this manager as its index; it is
		// kept so cancelEncryptedScan can reset it.
		encryptedScanner = new DeltaMergeJob(fileVerifier, bset, this,
		                                     backupSet, bset.getEncryptionSettings().getKey(), dest);
		return encryptedScanner.createStats();
	}

	public final void cancelEncryptedScan() {
		if (encryptedScanner != null) {
			encryptedScanner.resetState();
		}
	}

	public final void deleteFilePit(final String filterProject,
	                                final FileSummaryCalculator summary, final String filterRemoteKey,
	                                final List includePathSpecList, final List excludePathSpecList,
	                                final NameFilter filterSettings,
	                                final boolean isDeleteCorrupt, final ReportManager auc,
	                                final ReportScheduler scheduler)
		throws CfsException {
		// The listener lives only for this call and is removed in the finally block, so listeners
		// do not pile up on the shared event source.
		LoggingEventListener job2Gui = new LoggingEventListener(scheduler, null, "Utilities");
		eventSource.addListener(job2Gui);
		com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
		AbstractDestination dest = backupSet.getDestination();
		try {
			String exclusionPath = "";
			deleter = new CloudFileRemover(filterProject, exclusionPath, bset.getID(),
			                               filterRemoteKey, includePathSpecList, excludePathSpecList,
			                               filterSettings, fileVerifier, isDeleteCorrupt, eventSource);
			// removeFilesInJob fills these lists; only the skipped list is read afterwards.
			ArrayList deletedFiles = new ArrayList(), skippedFiles = new ArrayList();
			String startMsg = resource.getMessage("DELETE_PIT_START",
			                                      bset.getName(),
			                                      bset.getID(),
			                                      dest.getName(),
			                                      dest.getId());
			eventSource.dispatchInfo("CfsManager.deleteFilePIT", startMsg);
			// Deletes matching files and adds the freed amounts into the caller's summary.
			deleter.removeFilesInJob(summary, deletedFiles, skippedFiles);
			// Usage is recorded before the skipped check, so a partly failed delete still reports
			// the freed size of current and older file versions.
			if (auc != null) {
				// Skipped when no report manager is given; otherwise usage and current storage
				// size are recorded even when some files were skipped.
				auc.addUsage(bset.getID(), bset.getName(), bset.getType(),
				             BackupDateUtil.currentDateTimeString(), dest.getId(), dest.getName(),
				             backupSet.getCloudType(), summary.bytesCopied + summary.filesCopied,
				             0, "DELETE");
				auc.addCurrentStorageSize(dest);
			}
			// Any skipped file turns the run into a CfsException carrying the remover's message;
			// the finally block still sends the end message and runs the delete tasks.
			if (skippedFiles.size() > 0) {
				throw new CfsException(deleter.getErrorMessage());
			}
		} finally {
			// Runs on success and on any exception: end message, listener removal, then the
			// scheduler's "delete" tasks, in that order.
			String endMsg = resource.getMessage("DELETE_END",
			                                    bset.getName(),
			                                    bset.getID(),
			                                    dest.getName(),
			                                    dest.getId());
			eventSource.dispatchInfo("CfsManager.deleteFilePIT", endMsg);
			eventSource.removeListener(job2Gui);
			scheduler.runTasks("delete");
		}
	}

	/**
	 * Same flow as deleteFilePit, but removeFiles works over all jobs instead of removeFilesInJob.
	 */
	public final void deleteFileAll(final String filterProject,
	                                final FileSummaryCalculator summary,
	                                final String filterRemoteKey, final List includePathSpecList,
	                                final List excludePathSpecList,
	                                final NameFilter filterSettings,
	                                final boolean isDeleteCorrupt, final ReportManager auc,
	                                final ReportScheduler scheduler)
		throws CfsException {
		LoggingEventListener job2Gui = new LoggingEventListener(scheduler, null, "Utilities");
		eventSource.addListener(job2Gui);
		com.ixdaria.obc.core.profile.BackupSet bset = backupSet.getBackupSet();
		AbstractDestination dest = backupSet.getDestination();
		try {
			String prefix = "";
			deleter = new CloudFileRemover(filterProject, prefix, bset.getID(), filterRemoteKey,
			                               includePathSpecList, excludePathSpecList, filterSettings,
			                               fileVerifier, isDeleteCorrupt, eventSource);

			ArrayList deletedJobs = new ArrayList(), skippedJobs = new ArrayList();
			String startMsg = resource.getMessage("DELETE_ALL_START",
			                                      bset.getName(),
			                                      bset.getID(),
			                                      dest.getName(),
			                                      dest.getId());
			eventSource.dispatchInfo("CfsManager.deleteFileAll", startMsg);
			deleter.removeFiles(summary, deletedJobs, skippedJobs);
			if (auc != null) {
				auc.addUsage(bset.getID(), bset.getName(), bset.getType(),
				             BackupDateUtil.currentDateTimeString(), dest.getId(), dest.getName(),
				             backupSet.getCloudType(), summary.bytesCopied + summary.filesCopied,
				             0, "DELETE");
				auc.addCurrentStorageSize(dest);
			}
			// Thrown after usage is recorded, so the report still covers the part that was
			// deleted.
			if (skippedJobs.size() > 0) {
				throw new CfsException(deleter.getErrorMessage());
			}
		} finally {
			String endMsg = resource.getMessage("DELETE_END",
			                                    bset.getName(),
			                                    bset.getID(),
			                                    dest.getName(),
			                                    dest.getId());
			eventSource.dispatchInfo("CfsManager.deleteFileAll", endMsg);
			eventSource.removeListener(job2Gui);
			scheduler.runTasks("delete");
		}
	}

	/**
	 * Uses only its arguments, not instance state, so it can run without a manager. It reports the
	 * set's total size from the cloud manager as deleted usage.
	 */
	public final static void
		deleteBackupSet(com.ixdaria.obc.core.profile.BackupSet bset, AbstractDestination dest,
		                com.ixdaria.afc.cloud.CloudManager mgr,
		                RemoverLogger listener,
		                ReportManager auc, ReportScheduler scheduler)
		throws CloudException {
		listener.addListener(new LoggingEventListener(scheduler, null, "Utilities"));

		try {
			// Built with empty project, prefix and key, null path lists and delete-corrupt off,
			// and scoped only by the backup set ID.
			CloudFileRemover deleter = new CloudFileRemover("", "", bset.getID(), "", null, null,
			                                                new NameFilter(), null, false, listener);
			String startMsg = resource.getMessage("DELETE_BSET_START",
			                                      bset.getName(),
			                                      bset
				                                      .getID(),
			                                      dest.getName(),
			                                      dest.getId());
			listener.dispatchInfo("CfsManager.deleteFileBSet", startMsg);
			// The total size from the cloud manager becomes the usage amount recorded below.
			long size = deleter.getTotalSize(mgr);
			if (auc != null) {
				auc.addUsage(bset.getID(), bset.getName(), bset.getType(),
				             BackupDateUtil.currentDateTimeString(), dest.getId(), dest.getName(),
				             dest.getTypeName(), size, 0, "DELETE");
				auc.addCurrentStorageSize(dest);
			}
		} finally {
			// The end message and delete tasks run even if getTotalSize throws a CloudException.
			String endMsg = resource.getMessage("DELETE_END",
			                                    bset.getName(),
			                                    bset.getID(),
			                                    dest.getName(),
			                                    dest.getId());
			listener.dispatchInfo("CfsManager.deleteFileBSet", endMsg);
			scheduler.runTasks("delete");
		}
	}

	/*
	 * Cancels a running file delete.
	 */
	public final void cancelDelete() {
		// Only the remover from the last instance delete is cancelled.
		if (deleter != null) {
			deleter.cancel();
		}
	}


	/**
	 * Starts deleting a backup set from the given destination in a new thread.
	 */
	public final static CfsBackupSetRemover
		startDeleteBSetJob(com.ixdaria.obc.core.profile.BackupSet bset,
		                   String destId,
		                   ProjectInfo pinfo,
		                   RemoverLogger eventSource,
		                   ReportManager ulUsage, ReportScheduler rs) {
		// Arguments are checked on the caller's thread, so errors surface before any thread
		// starts.
		if (bset == null) {
			throw new RuntimeException("[CfsManager.runDeleteBSetJob] "
				+ "BackupSet cannot be null.");
		}
		if (pinfo == null) {
			throw new RuntimeException("[CfsManager.runDeleteBSetJob] "
				+ "ProjectInfo cannot be null.");
		}
		// The destination is looked up by ID in the set; an unknown ID fails here.
		AbstractDestination dest = bset.getDestination(destId);
		if (dest == null) {
			throw new RuntimeException("[CfsManager.runDeleteBSetJob] "
				+ "Destination not found, ID: " + destId);
		}

		String bsetId = bset.getID();
		CfsBackupSetRemover deleteJob =
			new CfsBackupSetRemover(bset, bsetId, dest, eventSource, pinfo, ulUsage, rs);
		// The job runs on a new thread that is not joined; the returned job is the caller's handle
		// to it.
		Thread t = new Thread(deleteJob);
		t.start();
		return deleteJob;
	}

}
