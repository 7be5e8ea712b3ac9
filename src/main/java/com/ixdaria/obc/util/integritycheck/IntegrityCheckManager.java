/*
 * Runs data integrity checks either on one destination of one backup set (runCheck) or on every
 * destination of each set in a list (runCheckAll). Both entry points clear the outcome flags and
 * attach the shared listener and a display listener to a new logger. They guard each set with an
 * IPC running-status marker, and in a finally block they print a summary chosen by the flags, run
 * the scheduler's cleanup tasks and detach the listeners. checkDestination downloads the remote
 * index, runs the check and records usage, and after some failures it can ask the user to wipe the
 * set's remote data.
 */
package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.bfs.cloud.BackupSetIndex;
import com.ixdaria.afc.bfs.cloud.CbfsException;
import com.ixdaria.afc.bfs.cloud.CbfsFileNotFoundException;
import com.ixdaria.afc.bfs.cloud.Dest2Cloud;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudInterruptedException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileException;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.backup.BackupDateUtil;
import com.alrero.backup.BackupIpcThread;
import com.alrero.backup.CloudFileManager;
import com.alrero.backup.LogEventListener;
import com.alrero.backup.RemoverLogger;
import com.alrero.backup.ReportManager;
import com.alrero.backup.ReportScheduler;
import com.alrero.backup.ReportSupport;
import com.alrero.backup.YesNoPrompt;

import java.io.File;
import java.util.ArrayList;

public final class IntegrityCheckManager extends ReportSupport
{
	/**
	 * Set through markError and markWarning by the listener and cleared by resetStatus.
	 * printJobEnd reads them to choose the summary, and an error outranks a warning.
	 */
	private boolean                  hadError          = false;
	private boolean                  hadWarning        = false;
	private boolean                  interrupted       = false;
	private BackupIpcThread          runningStatus     = null;
	private ReportScheduler          jobManager        = null;
	private ReportManager      destinationManager;
	private IntegrityCheckListener   listener;
	private IntegrityCheckLog        log;
	/**
	 * Holds the current destination's checker in a field so that interrupt() can cancel it.
	 */
	private CloudFileManager checker;

	/**
	 * Registers the manager with the scheduler as a task. The listener is built while log is still
	 * unset, and each run passes it the run's log through setListener.
	 */
	public IntegrityCheckManager(ReportManager dManager, ReportScheduler jManager)
	{
		destinationManager = dManager;
		listener = new IntegrityCheckListener(this, jManager, log, "Utilities");
		jobManager = jManager;
		jobManager.addTask(this);
	}

	/**
	 * Checks one destination of one set. If the set's running-status marker shows that a check is
	 * already running, the set is skipped with an error. A CbfsFileNotFoundException from
	 * checkDestination is logged as an interruption warning.
	 */
	public void runCheck(ProjectInfo projectInfo, BackupSet backupSet, AbstractDestination dest, boolean extraCheck, LogEventListener displayListener, ArrayList<String> excludedSessions, IntegrityCheckLog l, YesNoPrompt prompt)
	{
		RemoverLogger logger = new RemoverLogger();
		log = l;

		ArrayList<BackupSet> backupSetList = new ArrayList<BackupSet>();
		backupSetList.add(backupSet);

		try
		{
			resetStatus();
			listener.setListener(log);
			logger.addListener(listener);
			logger.addListener(displayListener);

			printJobStart(logger, backupSetList, dest, extraCheck);

			String cmd = BackupIpcThread.formatBackupSetStatus(backupSet.getType(), backupSet.getName(), "DATA_INTEGRITY_CHECK_RUNNING_STATUS");

			runningStatus = new BackupIpcThread(backupSet.getIpcDir(), cmd, null);
			if (runningStatus.isRunning2())
			{
				String message = runningStatus.getRunningErrorMessage();
				String msg = resource.getMessage("INT_CHECK_SKIPPED", backupSet.getName(), message);
				logger.logError("IntegrityCheckManager.runCheck", msg);
			}
			else
			{
				try
				{
					// The marker starts only after the busy test and is stopped in the finally
					// block, so a failed check does not leave the set marked as busy.
					runningStatus.start();
					checkDestination(projectInfo, logger, backupSet, dest, extraCheck, excludedSessions, false, prompt);
				}
				catch (CbfsFileNotFoundException exception)
				{
					String msg = resource.getMessage("INT_CHECK_INTERRUPTED");
					logger.logWarning("IntegrityCheckManager.integrityCheck", msg);
				}
				finally
				{
					runningStatus.stopRunning2();
				}
			}
		}
		finally
		{
			// Runs on every path, including a skipped set or a thrown exception, so the summary
			// and cleanup still happen and the listeners are removed.
			printJobEnd(logger, backupSetList, dest, extraCheck);
			cleanup();
			logger.removeListener(listener);
			logger.removeListener(displayListener);
		}
	}

	/**
	 * Checks every destination of each set in list order. A busy set ends the whole run with
	 * return, so later sets are not checked, although the finally block still prints the summary.
	 */
	public void runCheckAll(ProjectInfo projectInfo, ArrayList<BackupSet> backupSet, boolean checkdata, LogEventListener displayListener, ArrayList<String> excludedSessions, IntegrityCheckLog l, YesNoPrompt prompt)
	{
		RemoverLogger logger = new RemoverLogger();
		log = l;

		try
		{
			resetStatus();
			listener.setListener(log);
			logger.addListener(listener);
			logger.addListener(displayListener);

			// A null destination selects the all-sets or all-destinations start message; for
			// example, a list with one set gives INT_CHECK_ALL_DEST_SRART.
			printJobStart(logger, backupSet, null, checkdata);

			try
			{
				for (BackupSet bSet : backupSet)
				{
					String cmd = BackupIpcThread.formatBackupSetStatus(bSet.getType(), bSet.getName(), "DATA_INTEGRITY_CHECK_RUNNING_STATUS");

					runningStatus = new BackupIpcThread(bSet.getIpcDir(), cmd, null);
					if (runningStatus.isRunning2())
					{
						String message = runningStatus.getRunningErrorMessage();
						String msg = resource.getMessage("INT_CHECK_SKIPPED", bSet.getName(), message);
						logger.logError("IntegrityCheckManager.runCheckAll", msg);
						return;
					}
					try
					{
						runningStatus.start();

						for (AbstractDestination dest : bSet.getDestinationSettings().getDestinations())
						{
							// Tested before each destination, so an interrupt that arrives between
							// checks still stops the run. The thrown exception leaves both loops
							// at once and is handled below as an interruption.
							if (interrupted)
							{
								throw new CbfsFileNotFoundException("");
							}
							checkDestination(projectInfo, logger, bSet, dest, checkdata, excludedSessions, false, prompt);
						}
					}
					finally
					{
						runningStatus.stopRunning2();
					}
				}
			}
			catch (CbfsFileNotFoundException exception)
			{
				String msg = resource.getMessage("INT_CHECK_INTERRUPTED");
				logger.logWarning("IntegrityCheckManager.runCheckAll", msg);
			}
		}
		finally
		{
			printJobEnd(logger, backupSet, null, checkdata);
			cleanup();
			logger.removeListener(listener);
			logger.removeListener(displayListener);
		}
	}

	/**
	 * Handles its own failures and lets only CbfsFileNotFoundException, the interrupt signal,
	 * reach the caller. The start and finished messages surround every outcome, including the
	 * early return.
	 */
	private void checkDestination(ProjectInfo projectInfo, RemoverLogger logger, BackupSet backupSet, AbstractDestination dest, boolean checkdata, ArrayList<String> excludedSessions, boolean checkSession, YesNoPrompt prompt) throws CbfsFileNotFoundException
	{
		String msg = resource.getMessage("INT_CHECK_START", backupSet.getName(), dest.getName());
		logger.logMessage(msg);

		try
		{
			// Storage size is recorded before the check, and again after any check that returns a
			// counter.
			destinationManager.addCurrentStorageSize(dest);

			String backupSetID = backupSet.getID();
			CloudFileIndex remotebdb = null;
			try
			{
				remotebdb = getRemoteBDB(projectInfo, backupSet, dest, logger);
			}
			catch (Exception ex)
			{
				// A failed index download never reaches the check. A CloudException is only
				// logged; any other failure asks the user whether to wipe the set's remote data,
				// and a yes also removes the local index folder.
				boolean isCloudException = (ex instanceof CloudException);

				String msgd = resource.getMessage("INT_CHECK_DOWNLOAD_IDX_FAILED", backupSet.getName(), dest.getName());
				logger.logError("IntegrityCheckManager.integrityCheck", msgd);

				if (!isCloudException)
				{
					// If the exception is not CloudException, ask to remove the backup.
					if (promptAndDeleteBackup(prompt, logger, backupSet, dest, ex, null, projectInfo))
					{
						// Need to delete the cache index folder.
						deleteIndexFolder(backupSet, dest, projectInfo);
					}
				}

				// Returning here still runs the outer finally block, so the finished message is
				// logged.
				return;
			}

			// Decides both the argument passed to shutdown and whether the local index folder is
			// removed afterwards.
			boolean deleteAll = false;

			try
			{
				// lets the handlers below compile: the check throws these without declaring them
				if (false)
				{
					throw (CloudException) null;
				}
				if (false)
				{
					throw (CbfsException) null;
				}
				checker = new CloudFileManager(remotebdb, logger);
				NoOpCounter counter = checker.runIntegrityCheck(checkdata);

				if (counter != null)
				{
					destinationManager.addUsage(backupSetID, backupSet.getName(), backupSet.getType(), BackupDateUtil.currentDateTimeString(), dest.getId(), dest.getName(), remotebdb.getCloudType(), 0L, 0L, "CRC");
					destinationManager.addCurrentStorageSize(dest);
				}
			}
			catch (CloudInterruptedException exception)
			{
				// user interrupted, do not delete index
				throw new CbfsFileNotFoundException("");
			}
			catch (CloudException exception)
			{
				// A cloud failure drops the local index and reaches the outer handler, which logs
				// it as a run-later error.
				deleteAll = true;
				throw exception;
			}
			catch (CbfsFileNotFoundException exception)
			{
				// An interruption that arrives as a missing-file exception also drops the local
				// index, while the CloudInterruptedException case above keeps it.
				deleteAll = true;
				throw exception;
			}
			catch (CbfsException exception)
			{
				// Becomes true only if the user agreed and the remote data was deleted, so a
				// refusal keeps the local index.
				deleteAll = promptAndDeleteBackup(prompt, logger, backupSet, dest, exception, remotebdb, projectInfo);
			}
			finally
			{
				try
				{
					// Passes true when the index is kept and false when it is about to be deleted.
					// remotebdb is non-null here because a failed download already returned.
					remotebdb.shutdown(!deleteAll);
				}
				finally
				{
					if (deleteAll)
					{
						deleteIndexFolder(backupSet, dest, projectInfo);
					}
				}
			}
		}
		catch (CbfsFileNotFoundException exception)
		{
			// Rethrown unchanged so that it is not logged as a failure here; the callers report it
			// as an interruption.
			throw exception;
		}
		catch (CloudException exception)
		{
			// Cloud failures, including those rethrown above, are logged as INT_CHECK_RUN_LATER
			// with the trace, and any other exception is logged as INT_CHECK_FAILED.
			String msgf = resource.getMessage("INT_CHECK_RUN_LATER", dest.getId(), FileException.getTraceString(exception));
			logger.logError("IntegrityCheckManager.integrityCheck", msgf);
		}
		catch (Exception exception)
		{
			String msgf = resource.getMessage("INT_CHECK_FAILED", dest.getId(), FileException.getTraceString(exception));
			logger.logError("IntegrityCheckManager.integrityCheck", msgf);
		}
		finally
		{
			String msgf = resource.getMessage("INT_CHECK_FINISHED", backupSet.getName(), dest.getName());
			logger.logMessage(msgf);
		}
	}

	/**
	 * Removes the index subfolder of the working directory for this set and destination.
	 */
	private static void deleteIndexFolder(BackupSet backupSet, AbstractDestination dest, ProjectInfo projectInfo)
	{
		File indexFolder = new File(projectInfo.getWorkingDir(backupSet, dest), "index");
		FileUtil.delete(indexFolder);
	}

	/**
	 * Asks the user to confirm wiping the set's files and blocks trees and returns whether that
	 * was done; a no logs a skip and returns false. With an open index, the deletion goes through
	 * the index's own cloud managers. Without one, a manager is opened for each member of a pooled
	 * destination, or one for a plain destination, and each is shut down after use.
	 */
	private boolean promptAndDeleteBackup(YesNoPrompt prompt, RemoverLogger logger, BackupSet backupSet, AbstractDestination dest, Exception exception, CloudFileIndex db, ProjectInfo projectInfo)
	{
		String excepMsg = FileException.getTraceString(exception);
		String msg = resource.getMessage("INT_CHECK_CONFIRM_REMOVE", dest.getName(), backupSet.getName(), excepMsg);
		prompt.showMessage(2, msg, true);

		if (!prompt.isYes())
		{
			String msgd = resource.getMessage("INT_CHECK_DELETE_SKIPPED", backupSet.getID(), dest.getId());
			logger.logMessage(msgd);
			return false;
		}

		if (db != null)
		{
			int i = 0;
			// The loop never asks how many managers there are: it walks indices 0, 1, 2 and so on
			// until getCldMgr throws IndexOutOfBoundsException. With two managers, index 2 throws
			// after both have been wiped.
			while (true)
			{
				Dest2Cloud cloudSet = db.getCloudSet();
				CloudManager oc = null;
				try
				{
					oc = cloudSet.getCldMgr(i);
				}
				catch (IndexOutOfBoundsException msgd)
				{
					break;
				}
				String msgd = resource.getMessage("INT_CHECK_DELETING_ALL", backupSet.getID(), dest.getId());
				logger.logMessage(msgd);
				logger.printDetail(msgd);

				String bsId = backupSet.getID();
				oc.deleteTreeDefault(BackupSetIndex.filesPathOf(bsId));
				oc.deleteTreeDefault(BackupSetIndex.blocksPathOf(bsId));
				msgd = resource.getMessage("INT_CHECK_DELETED_ALL", backupSet.getID(), dest.getId());
				logger.logMessage(msgd);
				logger.printDetail(msgd);
				i++;
			}
		}
		else if (dest instanceof PooledDestination)
		{
			PooledDestination d = (PooledDestination) dest;
			for (AbstractDestination destl : d.getDestinations())
			{
				CloudManager oc = getCloudManager(projectInfo, backupSet, destl, logger);
				try
				{
					String msgd = resource.getMessage("INT_CHECK_DELETING_ALL", backupSet.getID(), dest.getId());
					logger.logMessage(msgd);
					logger.printDetail(msgd);
					String bsId = backupSet.getID();
					oc.deleteTreeDefault(BackupSetIndex.filesPathOf(bsId));
					oc.deleteTreeDefault(BackupSetIndex.blocksPathOf(bsId));
					msgd = resource.getMessage("INT_CHECK_DELETED_ALL", backupSet.getID(), dest.getId());
					logger.logMessage(msgd);
					logger.printDetail(msgd);
				}
				finally
				{
					oc.shutdown2();
				}
			}
		}
		else
		{
			CloudManager oc = getCloudManager(projectInfo, backupSet, dest, logger);

			try
			{
				String msgd = resource.getMessage("INT_CHECK_DELETING_ALL", backupSet.getID(), dest.getId());
				logger.logMessage(msgd);
				logger.printDetail(msgd);
				String bsId = backupSet.getID();
				oc.deleteTreeDefault(BackupSetIndex.filesPathOf(bsId));
				oc.deleteTreeDefault(BackupSetIndex.blocksPathOf(bsId));
				msgd = resource.getMessage("INT_CHECK_DELETED_ALL", backupSet.getID(), dest.getId());
				logger.logMessage(msgd);
				logger.printDetail(msgd);
			}
			finally
			{
				oc.shutdown2();
			}
		}
		return true;
	}

	/**
	 * Sets the flag first, so runCheckAll stops before its next destination even if no checker
	 * exists yet. If a checker exists, it also cancels the check and notifies the checker's event
	 * source with INT_CHECK_USER_INTERRUPTED.
	 */
	public void interrupt()
	{
		interrupted = true;
		if (checker == null)
		{
			return;
		}
		checker.cancelIntegrityCheck();
		String msg = resource.getMessage("INT_CHECK_USER_INTERRUPTED");
		checker.getEventSource().notifyInterrupted(msg);
	}

	public IntegrityCheckLog getLog()
	{
		return log;
	}

	@Override
	protected void cleanup()
	{
		// Runs the scheduler's tasks named IntegrityCheck; both entry points call this at the end
		// of every run.
		jobManager.runTasks("IntegrityCheck");
	}

	public void flush()
	{
		if (log == null)
		{
			return;
		}
		log.flush();
	}

	/**
	 * Called at the start of each run so that flags left from an earlier run do not affect the new
	 * summary.
	 */
	private void resetStatus()
	{
		hadError = false;
		hadWarning = false;
		interrupted = false;
	}

	/**
	 * The list must hold at least one set, because get(0) is read whenever it holds no more than
	 * one. A null first set leaves the message empty.
	 */
	private void printJobStart(RemoverLogger logger, ArrayList<BackupSet> backupSets, AbstractDestination dest, boolean checkdata)
	{
		String msg = "";
		if (backupSets.size() > 1)
		{ // all
			msg = resource.getMessage("INT_CHECK_ALL_BS_START", crcStatusText(checkdata));
		}
		else
		{
			BackupSet bSet = backupSets.get(0);
			if (bSet != null)
			{
				if (dest != null)
				{
					msg = resource.getMessage("INT_CHECK_ONE_DEST_START", bSet.getName(), bSet.getID(), dest.getName(), dest.getId(), crcStatusText(checkdata));
				}
				else
				{
					msg = resource.getMessage("INT_CHECK_ALL_DEST_SRART", bSet.getName(), bSet.getID(), crcStatusText(checkdata));
				}
			}
		}
		logger.logJobStart("IntegrityCheckManager.printJobStart", msg);
	}

	/**
	 * Chooses messages the same way as printJobStart and picks each one by outcome: error first,
	 * then warning, then OK. With both flags set, the ERROR message is logged at level ERROR,
	 * followed by the completed line at INFO.
	 */
	private void printJobEnd(RemoverLogger logger, ArrayList<BackupSet> backupSets, AbstractDestination dest, boolean checkdata)
	{
		String msg = "";
		String msg2 = "";

		if (backupSets.size() > 1)
		{ // all
			msg = this.hadError ? resource.getMessage("INT_CHECK_ALL_BS_ERROR", crcStatusText(checkdata))
				: this.hadWarning ? resource.getMessage("INT_CHECK_ALL_BS_WARN", crcStatusText(checkdata)) : resource.getMessage("INT_CHECK_ALL_BS_OK", crcStatusText(checkdata));

			msg2 = resource.getMessage("INT_CHECK_ALL_BS_COMPLETED", crcStatusText(checkdata));
		}
		else
		{
			BackupSet bSet = backupSets.get(0);
			if (bSet != null)
			{
				if (dest != null)
				{
					msg = this.hadError ? resource.getMessage("INT_CHECK_ONE_DEST_ERROR", bSet.getName(), bSet.getID(), dest.getName(), dest.getId(), crcStatusText(checkdata))
						: this.hadWarning ? resource.getMessage("INT_CHECK_ONE_DEST_WARN", bSet.getName(), bSet.getID(), dest.getName(), dest.getId(), crcStatusText(checkdata))
							: resource.getMessage("INT_CHECK_ONE_DEST_OK", bSet.getName(), bSet.getID(), dest.getName(), dest.getId(), crcStatusText(checkdata));

					msg2 = resource.getMessage("INT_CHECK_ONE_DEST_COMPLETED", backupSets.get(0).getName(), backupSets.get(0).getID(), dest.getName(), dest.getId(), crcStatusText(checkdata));

				}
				else
				{
					msg = this.hadError ? resource.getMessage("INT_CHECK_ALL_DEST_ERROR", bSet.getName(), bSet.getID(), crcStatusText(checkdata))
						: this.hadWarning ? resource.getMessage("INT_CHECK_ALL_DEST_WARN", bSet.getName(), bSet.getID(), crcStatusText(checkdata)) : resource.getMessage("INT_CHECK_ALL_DEST_OK", bSet.getName(), bSet.getID(), crcStatusText(checkdata));

					msg2 = resource.getMessage("INT_CHECK_ALL_DEST_COMPLETED", backupSets.get(0).getName(), backupSets.get(0).getID(), crcStatusText(checkdata));
				}
			}
		}

		logger.log("IntegrityCheckManager.printJobEnd", msg, this.hadError ? "ERROR" : this.hadWarning ? "WARN" : "INFO");
		logger.logInfo("IntegrityCheckManager.printJobEnd", msg2);
	}

	private static String crcStatusText(boolean enableCrc)
	{
		if (enableCrc)
		{
			return resource.getMessage("INT_CHECK_CRC_ENABLED");
		}
		else
		{
			return resource.getMessage("INT_CHECK_CRC_DISABLED");
		}
	}

	/**
	 * Hook for the listener; the flag stays set until resetStatus runs at the start of the next
	 * run.
	 */
	static boolean markWarning(IntegrityCheckManager manager, boolean warning)
	{
		manager.hadWarning = true;
		return true;
	}

	static boolean markError(IntegrityCheckManager manager, boolean error)
	{
		manager.hadError = true;
		return true;
	}
}
