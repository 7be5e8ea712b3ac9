/*
 * Runs one backup job for a single backup set and reports its progress and outcome through the
 * shared event object. execute() registers the listener, builds the job logger and monitors, then
 * checks whether the job may run. It then prepares the remote file list, request generator and
 * change-file writer, and may take a shadow copy. The request generator runs on its own thread
 * while the sources are walked on the calling thread; post commands, temp-file cleanup, the
 * end-of-session call and the final status log follow. The job state starts as success and is
 * lowered by the anonymous listener, whose stop handlers cancel the remote list and signal
 * stopTask. Subclasses supply prepare() and may override the hook methods to add or skip steps.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.TaggedMessage;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.io.TolerantGzipInputStream;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.EventBroadcaster;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.bset.file.BackupFileTask;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.BackupSrcFile;
import com.ixdaria.obc.core.bset.file.FileException;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;
import com.ixdaria.obc.core.bset.file.UnexpectedExpt;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Backup command executes a backup job for a single backup set.
 */
public abstract class BackupSetCmd extends BackupTask
{
	private static final String		DEBUG_PROPERTY	= System.getProperty("com.ixdaria.obc.backup.debug"); // For debugging purpose, com.ixdaria.obc.backup.debug=true
	/**
	 * Read once when the class loads; when true, execute() prints timestamped trace lines to
	 * standard output and logs the full throwable description instead of just its message.
	 */
	private static boolean			bDebug			= "true".equalsIgnoreCase(DEBUG_PROPERTY);
	/**
	 * True when the platform flag says the process is scheduled or the system property equals
	 * "true" ignoring case. It makes execute() open a session, checkPreconditions() honour forced
	 * impersonation, logStartBackup() send skip notices and onRestore() print the state.
	 */
	public static final boolean		scheduled		= PlatformFlags.isScheduled() || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler"));
	public static final boolean		isScheduled		= scheduled;

	private volatile boolean		impersonationFailed	= false;

	/**
	 * Signalled by every stop handler in the listener after the state has been set to INTERRUPTED.
	 */
	protected SignalGate			stopTask		= new SignalGate();
	/**
	 * Passed unchanged to the RequestGenerator built in createRequestGenerator().
	 */
	protected Queue					resourceLock	= new BlockingQueue(2);
	/**
	 * Null until createRequestGenerator() runs; finishBackup() checks for null before shutting it
	 * down.
	 */
	protected RequestGenerator		requestGenerator	= null;

	protected BackupSet				backupSet;
	/**
	 * Supplies the sequence number that endBackupSession() passes to EndBackup, one value per
	 * call.
	 */
	private SequenceCounter			sequenceCounter;

	protected String				jobName;												// Job name
	/**
	 * Null until execute() calls createJobLogger(); the listener handlers write every logged
	 * message through it.
	 */
	protected BackupLogLoader		jobLogger;												// To track backup event
	/**
	 * Stays null when prepareRemoteFiles() fails before createFileBackup(); uploadFiles() then
	 * does nothing.
	 */
	protected BackupSetChangeFile2	fileBackup;
	protected ShadowCopy			shadowCopy		= null;
	/**
	 * Fixed in the constructor as platform support AND the set's own setting; createMonitors(),
	 * startShadowCopy() and finishShadowCopy() all test this same value, so the snapshot monitor
	 * they use exists exactly when it is true.
	 */
	private boolean					isShadowCopyEnabled;

	protected String				backupType;
	protected String				backupTypeCode;

	/**
	 * The per-job directory under the set's IPC directory, named after the resolved job name;
	 * cleanTempFiles() deletes it, and so does stopByRunning() when it holds an error or warning
	 * file.
	 */
	private File					ipcFile;
	/**
	 * Opened by createRemoteFileList(), reset to null when that fails, closed in finishBackup(),
	 * and cancelled by each stop handler of the listener.
	 */
	protected RemoteBDB				remoteBackup	= null;

	private BackupSrcFile			stateHandler	= null;

	protected Thread				workerThread;

	/**
	 * uploadBackupFiles() adds a LogForwardingListener here only for the duration of the upload.
	 */
	private EventBroadcaster		activeTasks		= new EventBroadcaster();
	/**
	 * Set when logStartBackup() raises StopRequestException; it makes execute() skip
	 * endBackupSession().
	 */
	private boolean					interrupted		= false;

	protected BackupIpcThread		ipcStatus		= null;
	/**
	 * May be null; checkJobState(), startMonitors() and stopMonitors() all treat a null value as
	 * no second monitor.
	 */
	protected BackupSetIpcThread	statusMonitor	= null;

	/**
	 * Only created by createMonitors() when shadow copy is enabled.
	 */
	protected ShadowCopyIpcThread	snapshotMonitor	= null;
	/**
	 * Created in the constructor, started in execute() after the monitors are built and asked to
	 * stop in a finally block, so it stops even when the job throws.
	 */
	private PipeHeartbeatThread		jobMonitor		= null;

	/**
	 * Cleared by uploadBackupFiles() and then handed to LocalFileLister; once false it stays false
	 * for the rest of the job.
	 */
	private boolean					uploadAllowed	= true;

	protected long					startTime;
	protected String				workingDirPath;

	/**
	 * Guards against adding the same listener twice or removing one that was never added.
	 */
	private boolean					listening		= false;

	/**
	 * Only onComplete() writes it, and only while it is still empty, so later errors never replace
	 * the first.
	 */
	protected String				lastErrorMessage	= "";									// First error message of the job

	/**
	 * prepare() runs after backupSet and backupTypeCode are set but before backupType, jobName,
	 * ipcFile, startTime and workingDirPath, so a subclass's prepare() still sees those unset. The
	 * job works on a clone of the given set.
	 */
	protected BackupSetCmd(BackupSet backupSet, String jobName, String backupTypeCode, BackupSetEvent event, String backupType)
							throws IOException
	{
		super(backupSet.getProjectInfo(), event);
		this.backupTypeCode = backupTypeCode;
		this.backupSet = backupSet.clone_3();

		prepare();

		this.backupType = backupType;
		this.sequenceCounter = new SequenceCounter();

		boolean isShadowCopy = PlatformFlags.shadowCopySupported && isShadowCopyEnabled(backupSet);

		info.getProfile().isRestoreAllowed();

		this.isShadowCopyEnabled = isShadowCopy;

		// An empty job name falls back to the set's own job name, which ipcFile below also uses,
		// but startTime still uses the argument as given.
		this.jobName = "".equals(jobName) ? backupSet.getBackupJobName() : jobName;

		this.jobMonitor = new PipeHeartbeatThread(info);

		// IPC directory of this job
		this.ipcFile = new File(backupSet.getIpcDir(), this.jobName);
		RetryingRequestSender.resetRetryTotal();

		// A job name in the yyyy-MM-dd-HH-mm-ss pattern sets startTime from the name itself; when
		// parseDate yields null the current time is used instead.
		Date d = LogUtil.parseDate(jobName, "yyyy-MM-dd-HH-mm-ss");

		startTime = d == null ? System.currentTimeMillis() : d.getTime();

		// The working directory is the set ID under the set's working directory; if its canonical
		// path cannot be resolved, a localized IOException is thrown, so no instance exists with a
		// null workingDirPath.
		File workingDir = new File(backupSet.getWorkingDir(), backupSet.getID());

		try
		{
			workingDirPath = workingDir.getCanonicalPath();
		}
		catch (IOException e)
		{
			String sMsg = resource.getMessage("BS_BSET_DEST_INVALID", workingDir.getAbsolutePath());
			throw new IOException(sMsg, e);
		}

	}

	protected abstract void prepare();

	/**
	 * ipcStatus is always created; snapshotMonitor only when shadow copy is enabled. execute()
	 * calls this before startMonitors(), which expects these objects to exist already.
	 */
	protected void createMonitors()
	{
		ipcStatus = new BackupIpcThread(backupSet.getIpcDir(), getRunningStatusText(), event);

		if (isShadowCopyEnabled)
		{
			String logicalPath = ShadowCopyIpcThread.formatStatus(backupSet.getType(), backupSet.getName());
			snapshotMonitor = new ShadowCopyIpcThread(info, logicalPath, event);
		}
	}

	/**
	 * execute() calls this only for scheduled jobs; it connects the network paths of the job's
	 * set.
	 */
	@Override
	public void startSession()
	{
		connectNetworkPaths(this.backupSet);
	}

	/*
	 * Registers the event listener once. It is also invoked by execute().
	 */
	public final void registerListener()
	{
		// The listening flag makes this idempotent, so execute() can call it even if a caller
		// already registered the listener.
		if (!listening)
		{
			event.addListener(listener);
			listening = true;
		}
	}

	/**
	 * Called from execute()'s outermost finally, so the listener is removed however the job ends.
	 */
	private void unregisterListener()
	{
		if (listening)
		{
			event.removeListener(listener);
			listening = false;
		}
	}

	/**
	 * Finally blocks are nested so cleanup runs innermost first: post commands and temp files,
	 * then monitors, then the session end and final status, then the heartbeat monitor, then
	 * notifyFinish(), then listener removal. Each step runs even if an inner one throws.
	 */
	public void execute()
	{
		if (bDebug)
		{
			System.out.println(new StringBuffer().append(LogUtil.timestamp()).append(DebugLog.getThreadTag()).append("[BackupSetCmd.execute] Start").toString());
		}

		// The job starts out as a success; listener handlers lower the state as warnings, errors
		// or stop events arrive, and logFinalStatus() reports whatever state is left.
		setState(JobStatus.COMPLETED, "BS_STOP_SUCCESS");
		registerListener();

		try
		{
			this.jobLogger = createJobLogger();
			// Starts the logger thread, so it must come after createJobLogger() succeeds.
			notifyStart();

			try
			{
				createMonitors();
				jobMonitor.start();

				try
				{
					try
					{
						DebugLog.debug("BackupSetCmd", "Execute...");

						if (bDebug)
						{
							System.out.println(new StringBuffer().append(LogUtil.timestamp()).append(DebugLog.getThreadTag()).append("[BackupSetCmd.executeJob] Start").toString());
						}

						BackupFileTask.init();

						if (windowsUtil != null)
						{
							// 0x4000: below-normal priority class
							windowsUtil.setPriority(16384);
						}

						// Runs before any session is opened or the job state is checked.
						onJobStart();

						if (scheduled)
						{
							startSession();
						}

						// Set when a StopRequestException ends logStartBackup(); the rest of the
						// job body is then skipped, and interrupted keeps endBackupSession() from
						// running.
						boolean superseded = false;

						try
						{
							logStartBackup();
						}
						catch (StopRequestException se)
						{
							interrupted = true;
							event.fireStopByJobInterruptedEvent(resource.getMessage("HISTORICAL_BACKUP_JOB") + ": " + jobName);
							superseded = true;
						}

						// isBackupReady() checks for another running job and the preconditions;
						// the upload phase runs only when both pass.
						if (!superseded && isBackupReady())
						{
							startMonitors();

							try
							{
								beforeExecute();

								// A stop raised during beforeExecute() skips the commands, upload
								// and cleanup block entirely, though the monitors are still
								// stopped.
								if (!isStopState())
								{
									try
									{
										// Pre commands run before onSetup() and the remote
										// preparation; post commands sit in a finally block, so
										// they run even when the upload throws.
										runPreCommands();
										onSetup();

										// Interrupted I/O is logged and
										// the backup carries on to finishBackup. Any other
										// exception is rethrown to the outer Throwable handler
										// after the cleanup below has run.
										try
										{
											prepareRemoteFiles();
											uploadBackupFiles();
										}
										catch (Exception e)
										{
											if (e instanceof InterruptedIOException)
											{
												event.fireLogErrorEvent(e.getMessage());
											}
											else
											{
												throw e;
											}
										}
										finally
										{
											// finishBackup() runs after a normal upload, an
											// interrupted one, or one that failed with any other
											// exception.
											finishBackup();
										}
									}
									finally
									{
										try
										{
											runPostCommands();
										}
										finally
										{
											// On non-Windows systems chmodRecursive() sets the
											// parent of the IPC directory to mode 755. An
											// IOException or interrupt from it propagates out of
											// this block before cleanTempFiles() runs.
											String BSetIpcFullPath = this.backupSet.getIpcDir().getParentFile().getAbsolutePath();
											chmodRecursive(BSetIpcFullPath);
											cleanTempFiles();
											impersonationFailed = true;
										}
									}
								}
							}
							finally
							{
								stopMonitors();
							}
						}

						// A stopped job returns here and skips the delta-merge check, but the
						// finally blocks below still end the session and log the final status.
						if (isStopState())
						{
							return;
						}

						checkDeltaMergeReply();

						if (bDebug)
						{
							System.out.println(new StringBuffer().append(LogUtil.timestamp()).append(DebugLog.getThreadTag()).append("[BackupSetCmd.execute] End").toString());
						}
					}
					catch (Throwable t)
					{
						if (bDebug)
						{
							System.out.println(new StringBuffer().append(LogUtil.timestamp()).append(DebugLog.getThreadTag()).append("[BackupSetCmd.execute] Error: ").append(t.getMessage()).toString());
							t.printStackTrace(System.err);
						}

						event.fireLogErrorEvent(bDebug ? describeThrowable(t, true) : t.getMessage());
					}
					finally
					{
						// Skipped only when logStartBackup() stopped the job, so no end-of-session
						// request is sent for that job.
						if (!interrupted)
						{
							endBackupSession();
						}

						logFinalStatus();
					}
				}
				finally
				{
					jobMonitor.requestStop();
				}
			}
			finally
			{
				// jobLogger is null if createJobLogger threw, so notifyFinish must tolerate a null
				// logger too. notifyFinish stops the logger, which the destination jobs of one run
				// share: only the last of them to finish stops it.
				notifyFinish();
			}
		}
		finally
		{
			unregisterListener();
		}
	}

	/*
	 * Wrapper for execute() that prints any throwable.
	 */
	public void run()
	{
		// Catches every throwable from execute() and only prints it, so a thread running this
		// command never terminates with an uncaught exception.
		try
		{
			execute();
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
		}
		finally
		{
		}
	}

	// --------------------------------------------------------------------

	/**
	 * Informs that a backup was started for a backup set whose job is currently running.
	 */
	protected final void stopByRunning(String locale)
	{
		// The locale argument comes from reason.getName() in checkPreconditions(). The finally
		// block deletes the job's IPC directory when it contains an error or warning file, even if
		// formatting the message threw; in that case the exception propagates and no interrupted
		// event fires.
		String desc;

		try
		{
			desc = BackupIpcThread.formatInterruptMessage(locale, backupSet.getType(), backupSet.getName());
		}
		finally
		{
			File ipcErr = new File(ipcFile, "error");
			File ipcWarn = new File(ipcFile, "warning");

			if (ipcWarn.exists() || ipcErr.exists())
			{
				if (ipcFile.exists())
				{
					FileUtil.deleteDir(ipcFile);
				}
			}
		}

		event.fireInterruptedByRunning(desc);
	}

	/**
	 * Looks up backupTypeCode among the set's backup types by pair name and returns that pair's
	 * value. A missing or empty list, no match, or any exception (including a null code) yields
	 * "", which logStartMessages() treats as no type label.
	 */
	private String getBackupTypeName()
	{
		try
		{
			NamePair[] typeList = backupSet.getBackupTypes();

			if (typeList == null || typeList.length <= 0)
			{
				return "";
			}

			for (int i = 0; i < typeList.length; i++)
			{
				if (backupTypeCode.equals(typeList[i].getName()))
				{
					return typeList[i].getValue();
				}
			}

			return "";
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * The same NamePair is filled by checkJobState() and then read by checkPreconditions().
	 */
	protected boolean isBackupReady()
	{
		NamePair reason = new NamePair();
		boolean isRunning = checkJobState(reason);

		return checkPreconditions(isRunning, reason);
	}

	// --------------------------------------------------------------------

	/**
	 * Returns true if a job of this backup set is already running.
	 * 
	 * @param reason
	 *            receives the details of the check
	 */
	protected boolean checkJobState(NamePair reason)
	{
		// b1 is the IPC status check, kept only if the type placed in reason is supported; b2
		// comes from statusMonitor, or false when there is none. For example, a true IPC check
		// with type "CDP" and no statusMonitor gives false.
		boolean b1 = deleteAndVerify(ipcStatus, reason);

		// check if it's supported backup type
		b1 = b1 && isSupportedType(reason.getName());

		// if statusMonitor is not set, then don't need to check
		boolean b2 = (statusMonitor == null) ? false : deleteAndVerify(statusMonitor, reason);

		// Equivalent to returning b1 || b2.
		if (b1 == false && b2 == false)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Checks run in a fixed order: forced impersonation for scheduled jobs, an empty source
	 * selection, an already running job, then the working directory. The first failure logs its
	 * message and returns false; start messages are logged only when every check passes.
	 */
	protected final boolean checkPreconditions(boolean isRunning, NamePair reason)
	{
		// With forced impersonation on a scheduled job, impersonate first
		if (scheduled && info.isForceImpersonation())
		{
			// Impersonation happens before any filesystem check, so the later checks of sources
			// and the working directory run as the impersonated user.
			boolean success = BackupFileTask.enableImpersonateUser(backupSet, event);
			if (!success)
			{
				String sMsg = resource.getMessage("IMPERSONATION_FAILED_AND_BACKUP_IS_STOPPED");
				event.fireLogErrorEvent(sMsg);
				impersonationFailed = true;
				return false;
			}
		}

		info.getProfile().isSyncAllowed();

		// Check if there is no file or directory selected
		if (backupSet.isNoBackupSourceSelected())
		{
			String sMsg = resource.getMessage("NO_FILE_SELECTED_BACKUP");
			event.fireLogWarnEvent(sMsg);
			return false;
		}

		// A job of this backup set is already running
		if (isRunning)
		{
			// reason.getName() is passed on as the locale for the interrupt message.
			stopByRunning(reason.getName());
			return false;
		}

		boolean isValid = true;

		// Check working directory
		String workingDir = backupSet.getWorkingDir();

		// Existence is checked first; writability is tested only for a directory that exists, so
		// one missing directory produces a single error.
		if (!backupSet.isDirExist(new File(workingDir)))
		{
			String s = resource.getMessage("TEMP_DIR_NOT_EXIST") + " " + resource.getMessage("TEMP_DIR") + " = \"" + workingDir + "\"";
			event.fireLogErrorEvent(s);
			isValid = false;
		}
		else if (!backupSet.checkWritable(new File(workingDir)))
		{
			String s = resource.getMessage("TEMP_DIR_ACCESS_DENIED") + " " + resource.getMessage("TEMP_DIR") + " = \"" + workingDir + "\"";
			event.fireLogErrorEvent(s);
			isValid = false;
		}

		if (isValid == false)
		{
			return false;
		}

		logStartMessages();
		return true;
	}

	protected void logStartMessages()
	{
		// Log an informative message
		String backupTypeName = "...";

		// The label starts as "..." and gains the type and delta parts only when they are
		// non-empty. For example, backupType "I" with a matching type name gives "..." plus the
		// type label and the incremental label.
		String typeName = null;
		if ((typeName = getBackupTypeName()) != null && !"".equals(typeName))
		{
			backupTypeName += " " + resource.getMessage("BS_BACKUP_TYPE", typeName);
		}

		// Only the codes "F", "D" and "I" map to the full, differential and incremental labels;
		// any other value adds no delta part.
		String deltaTypeName = "F".equals(backupType) ? resource.getMessage("UI_V_BACKUP_DB_FULL_BACKUP")
				: "D".equals(backupType) ? resource.getMessage("UI_V_BACKUP_DB_DIFFERENTIAL_BACKUP")
				: "I".equals(backupType) ? resource.getMessage("UI_V_BACKUP_DB_INCREMENTAL_BACKUP") : "";
		if (deltaTypeName != null && !"".equals(deltaTypeName))
		{
			backupTypeName += " " + resource.getMessage("BS_DELTA_TYPE", deltaTypeName);
		}
		
		String nMsg = resource.getMessage("BS_START_BACKUP", backupTypeName);

		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = nMsg;
		logEvent.source = "";
		logEvent.progress = -1;

		// Every start message goes to the backup log event and to the local, server and general
		// info channels.
		event.fireLogBackupEvent(logEvent);
		event.fireLogLocalInfoEvent(nMsg);
		event.fireLogServerInfoEvent(nMsg);
		event.fireLogInfoEvent(nMsg);
		
		nMsg = resource.getMessage("BS_USING_WORKING_DIR");

		// This event carries the working directory as its source, while the text channels below
		// get message and path merged into one string.
		BackupLogEvent workDirEvent = new BackupLogEvent();
		workDirEvent.message = nMsg;
		workDirEvent.source = workingDirPath;
		workDirEvent.progress = -1;
		event.fireLogBackupEvent(workDirEvent);

		nMsg = resource.getMessage("BS_GENERAL_MSG", nMsg, workingDirPath);
		event.fireLogLocalInfoEvent(nMsg);
		event.fireLogServerInfoEvent(nMsg);
		event.fireLogInfoEvent(nMsg);
	}

	// --------------------------------------------------------------------

	protected void prepareRemoteFiles()
	{
		// Read before the stop check and later passed to createFileBackup(), which takes it as
		// isUploadAllow.
		boolean isUploadAllow = backupSet.isUploadPermission();

		if (!isStopState())
		{
			try
			{
				DebugLog.debug("BackupSetCmd", "getRemoteFileList");
				// prepare remote table
				String sMsg = resource.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
				// The wrapped message is also passed to RemoteBDB and is reused to build the
				// completion message below.
				sMsg = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", sMsg);

				if (!isStopState())
				{
					// Clean up the temporary directory of this backup set
					File BDB_TmpDir = new File(info.getTmpDir(), backupSet.getID());

					if (FileUtil.exists(BDB_TmpDir))
						FileUtil.delete(BDB_TmpDir);

					try
					{
						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.message = sMsg;
						logEvent.source = "";
						logEvent.progress = -1;
						event.fireLogBackupEvent(logEvent);
						event.fireLogInfoEvent(sMsg);
						// remoteBackup is assigned inside createRemoteFileList() before open(), so
						// both catch blocks below can reset it to null after a failed open.
						createRemoteFileList(sMsg);
					}
					catch (CloudException t)
					{
						remoteBackup = null;
						String emsg = FileException.getTraceString(t);
						event.fireLogErrorEvent(emsg);
						event.fireInterruptedByErrorEvent(emsg);
					}
					catch (Throwable t)
					{
						if (!isStopState())
						{
							String emsg = FileException.getTraceString(t);
							event.fireLogErrorEvent(emsg);
							remoteBackup = null;
							String errMsg = resource.getMessage("GET_REMOTE_LIST_ERROR");
							errMsg = errMsg + " (" + emsg + ")";
							event.fireInterruptedByErrorEvent(errMsg);
						}
					}

					if (!isStopState())
					{
						String doneMsg = resource.getMessage("BS_GENERAL_MSG", sMsg, resource.getMessage("BS_COMPLETE"));

						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.message = doneMsg;
						logEvent.source = "";
						logEvent.progress = -1;

						event.fireLogBackupEvent(logEvent);
						event.fireLogInfoEvent(doneMsg);
					}
				}

				// Create the request generator
				DebugLog.debug("BackupSetCmd", "createRequestGenerator");
				// Runs even after the remote list failed, in which case the generator and the
				// change file are built with remoteBackup set to null.
				createRequestGenerator();

				DebugLog.debug("BackupSetCmd", "createBDB");
				// Requires createRequestGenerator() first; a throw here or in createFileBackup()
				// leaves fileBackup unset, which makes uploadFiles() do nothing.
				requestGenerator.saveChangeTable();

				// Create the BackupSetChangeFile
				DebugLog.debug("BackupSetCmd", "createBackupSetChangeFile");
				createFileBackup(isUploadAllow);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				String sMsg1 = resource.getMessage("UNABLE_TO_DO_BACKUP", t.getMessage());
				event.fireLogErrorEvent(sMsg1);
			}
		} //end if not isStopState()

		// Runs even when the job is already stopping, so shadowCopy is always assigned by
		// startShadowCopy() unless a subclass returns false here.
		if (needsSnapshot())
		{
			startShadowCopy();
		}
	}

	/**
	 * Each cleanup step sits in a finally block of the one before, so a throw from finishing the
	 * shadow copy, closing the remote list or shutting down the generator still lets the later
	 * steps run.
	 */
	protected void finishBackup()
	{
		try
		{
			if (needsBackupFinish())
				finishShadowCopy();
		}
		finally
		{
			try
			{
				if (remoteBackup != null)
					remoteBackup.close();
			}
			finally
			{
				try
				{
					if (requestGenerator != null)
						requestGenerator.shutdown();
				}
				finally
				{
					if (fileBackup != null)
						fileBackup.onAbort();
				}
			}
		}
	}

	// -------------------------------------------------------------------

	// Initialize a new RemoteFiles instance
	protected void createRemoteFileList(String nMsg) throws Throwable
	{
		// The field is set before open() so that a failing open leaves the object for the caller
		// to reset.
		remoteBackup = new RemoteBDB(backupSet, workingDirPath, event, jobName, nMsg);
		remoteBackup.open();
	}

	// -------------------------------------------------------------------

	protected boolean isShadowCopyEnabled(BackupSet backupSet)
	{
		// Overridable, and called from the BackupSetCmd constructor, so an override runs before
		// the subclass's own field initializers have run.
		return backupSet.isShadowCopyEnabled();
	}

	// -------------------------------------------------------------------

	protected void uploadBackupFiles()
	{
		// The loop only reports sources that are missing, checking the shadow path when a snapshot
		// exists, and evaluates uploadAllowed. The whole sorted list is then passed unchanged to
		// uploadFiles(). shadowCopy is read without a null check, so startShadowCopy() must
		// already have assigned it.
		if (isStopState())
		{
			return;
		}

		LogForwardingListener listener = new LogForwardingListener(this);
		activeTasks.addListener(listener);

		try
		{
			ArrayList sourceList = getSourcePaths(backupSet);
			// Sorted in natural String order before checking and uploading.
			Collections.sort(sourceList);

			for (int i = 0; i < sourceList.size() && !isStopState(); i++)
			{
				String s = (String) sourceList.get(i);
				String validPath = s;
				File f = new File(validPath);
				boolean validPathExists = false;

				if (shadowCopy.IsSnapShotCreated())
				{
					validPath = shadowCopy.VolumeToShadowPath(validPath);
					File shadowFile = null;

					// A drive root such as C:\ is given a "\" child so the shadow path keeps its
					// root form; other paths are used as mapped.
					if (s.endsWith(":\\"))
					{
						shadowFile = new File(validPath, "\\");
					}
					else
					{ // validPath doesn't end with "\\" for possible special paths.
						shadowFile = new File(validPath);
					}

					// The bare "\\" prefix and host-only UNC paths count as present without a
					// filesystem check.
					validPathExists = validPath.equals("\\\\") || FileUtil.isUncHostOnly(validPath) || FileUtil.exists(shadowFile);

					if (!validPathExists)
					{
						String srcPath = s;
						// When the live source exists but its shadow copy does not, the warning
						// shows both paths joined by " -> ".
						if (FileUtil.exists(f) && !s.equals(shadowFile.getPath()))
						{
							srcPath = s + " -> " + shadowFile.getPath();
						}
						String sMsg = resource.getMessage("BS_FILE_DOES_NOT_EXIST", srcPath);
						event.fireLogWarnEvent(sMsg);
						continue;
					}
				}
				else
				{
					validPath = s;
					File file = new File(validPath);
					validPathExists = validPath.equals("\\\\") || FileUtil.isUncHostOnly(validPath) || FileUtil.exists(file);

					if (!validPathExists)
					{
						String sMsg = resource.getMessage("BS_FILE_DOES_NOT_EXIST", file.getPath());
						event.fireLogWarnEvent(sMsg);
						continue;
					}
				}

				// Does not depend on the current path; it is reached only for sources that passed
				// the existence check.
				if (!PlatformFlags.uploadPermissionSupported && !backupSet.isUploadPermission())
				{
					uploadAllowed = false;
				}
			}

			// Built after the loop, so LocalFileLister receives the final value of uploadAllowed.
			uploadFiles(createBackupFileSource(), sourceList);

			// Advise GC to run collection on many objects on Heap
			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();
		}
		catch (Exception e)
		{
			// Failures are reported with the exception class name and trace, not rethrown, so
			// execute() carries on to finishBackup().
			String exMsg = "[BackupSetCmd.uploadBackupFiles][" + e.getClass().getName() + "] Error=" + FileException.getTraceString(e);
			event.fireErrorEvent(exMsg);
			e.printStackTrace();
		}
		finally
		{
			activeTasks.removeListener(listener);

			// Checked after the upload, so a snapshot that vanished while files were read is
			// reported as an error on both the general and local channels.
			if (shadowCopy != null && shadowCopy.IsSnapShotCreated())
			{
				// Report a shadow copy that has gone missing
				boolean isShadowExist = shadowCopy.isSnapShotExist(event);

				if (!isShadowExist)
				{
					String sMsg2 = resource.getMessage("SC_MISSING");
					event.fireLogErrorEvent(sMsg2);
					event.fireLogLocalErrorEvent(sMsg2);
				}
			}
		}
	}

	protected UploadProvider createBackupFileSource()
	{
		return new LocalFileLister(shadowCopy, resource, backupSet, event, uploadAllowed, workingDirPath);
	}

	// -------------------------------------------------------------------

	protected void endBackupSession()
	{
		// The state is copied under its own lock because listener handlers may still change it;
		// EndBackup sends that copy with the next sequence number. Failures are only logged, so
		// logFinalStatus() still runs afterwards.
		String loginName = info.getProfile().getLoginName();
		String encryptedPassword = info.getProfile().getPassword();
		String bsetID = backupSet.getID();
		BackupState backupState = null;

		try
		{
			synchronized (state)
			{
				backupState = state.copy();
			}

			EndBackup endTask = new EndBackup(loginName, encryptedPassword, bsetID, jobName, sequenceCounter.next(), backupState, info);

			endTask.log(event);
		}
		catch (Exception t)
		{
			event.fireLogErrorEvent(t.getMessage());
		}
	}

	// -------------------------------------------------------------------

	protected void onSetup()
	{
	}

	/**
	 * The generator shares resourceLock, backupType and workingDirPath with this job.
	 */
	protected void createRequestGenerator()
	{
		requestGenerator = new RequestGenerator(event, backupSet, jobName, resourceLock, info, backupType, workingDirPath);
	}

	// Initialize a new BackupSetChangeFile instance
	protected void createFileBackup(boolean isUploadAllow)
	{
		// Wired to the current remoteBackup, which may be null after a failed remote list, and to
		// the request generator created just before.
		this.fileBackup = new BackupSetChangeFile2(info, backupSet, remoteBackup, event, isUploadAllow, requestGenerator, workingDirPath);
	}

	/**
	 * Only the exact string "CDP" is rejected; any other value, null included, is treated as
	 * supported.
	 */
	protected boolean isSupportedType(String type)
	{
		if ("CDP".equals(type))
		{
			return false;
		}

		return true;
	}

	/**
	 * This hook and needsSnapshot(), shouldRunPostCommands() and needsBackupFinish() all return
	 * true by default; subclasses override them to skip the matching step.
	 */
	protected boolean shouldRunPreCommands()
	{
		return true;
	}

	protected boolean needsSnapshot()
	{
		return true;
	}

	protected void runPreCommands()
	{
		try
		{
			if (shouldRunPreCommands())
			{
				runPreCommands(backupSet.getPreCommandList());
			}
		}
		finally
		{
		}
	}

	protected boolean shouldRunPostCommands()
	{
		return true;
	}

	protected boolean needsBackupFinish()
	{
		return true;
	}

	protected void runPostCommands()
	{
		try
		{
			if (shouldRunPostCommands())
			{
				runPostCommands(backupSet.getPostCommandList());
			}
		}
		finally
		{
		}
	}

	/**
	 * Lowers the priority of the calling thread for the rest of its life, then logs the start
	 * banner. When isNewerThanLatest() returns true, scheduled jobs send a skip notice and a
	 * StopRequestException ends the job. Otherwise the start event fires only if no stop has been
	 * requested yet.
	 */
	protected void logStartBackup() throws Exception
	{
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String nMsg = startBanner();

		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = nMsg;
		logEvent.source = "";
		logEvent.progress = -1;
		event.fireLogBackupEvent(logEvent);

		event.fireLogInfoEvent(nMsg);

		if (isNewerThanLatest(info, this.backupSet, jobName))
		{
			if (scheduled)
			{
				SkipBackupTask notifier = new SkipBackupTask(info, this.backupSet);
				notifier.sendSkip();
			}

			throw new StopRequestException();
		}

		if (bDebug)
		{
			System.out.println(new StringBuffer().append(LogUtil.timestamp()).append(DebugLog.getThreadTag()).append("[BackupSetCmd.logStartBackup] Start").toString());
		}

		if (isStopState())
		{
			if (bDebug)
			{
				System.out.println(
						new StringBuffer().append(LogUtil.timestamp()).append(DebugLog.getThreadTag()).append("[BackupSetCmd.logStartBackup] Interrupted").toString());
			}
		}
		else
		{
			event.fireStartBackupEvent("");
		}
	} //end logStartBackup

	protected void beforeExecute()
	{
	}

	/**
	 * Runs only when delta merge is enabled. It sends the login, password, set ID and encryption
	 * key, then reads one line of the reply. Exactly "<Reply><OK/></Reply>" counts as success; any
	 * other line, including null from an empty reply, is logged as a server error. An exception
	 * from send() propagates to execute().
	 */
	protected void checkDeltaMergeReply() throws Exception
	{
		if (!backupSet.isEnableDeltaMerge())
		{
			return;
		}

		info.getProfile().isNewSetAllowed();

		CryptoConfig config = this.backupSet.getCrypto();

		MergeDeltaFileStub task = new MergeDeltaFileStub(info, info.getProfile().getLoginName(), info.getProfile().getPassword(), this.backupSet.getID(),
				config.getKey());

		InputStream in = task.send();

		// in is reassigned to the gzip wrapper, so the outer finally closes the wrapper when it
		// was built and the raw stream when its constructor threw.
		try
		{
			in = new TolerantGzipInputStream(in);
			BufferedReader buf = new BufferedReader(new InputStreamReader(in));

			try
			{
				String s = buf.readLine();

				if ("<Reply><OK/></Reply>".equals(s))
				{
					return;
				}

				// Log an error message received
				event.fireLogErrorEvent(resource.getMessage("BS_LOG_SERVER_ERROR", s));
			}
			catch (Exception t)
			{
				event.fireLogErrorEvent(t.getMessage());
			}
			finally
			{
				buf.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	// -------------------------------------------------------------------

	protected Collection getRootSources()
	{
		// Passes whether the platform is Windows, so the set can shape its roots for that
		// platform.
		return backupSet.getRootSources(PlatformFlags.windowsPlatform);
	}

	// Collects the existing selected sources and the top directories of include filters
	protected ArrayList getSourcePaths(BackupSet backupSet)
	{
		// Rejects the bare "\\" prefix and host-only UNC paths, then any path that does not exist.
		// On Windows, selected sources are made canonical, keeping the original path if that
		// fails. Include and only filters contribute their top directory, or every drive letter
		// when the top directory is empty. Duplicates are removed at the end.
		ArrayList itemList = new ArrayList(128);

		// Source Paths
		ArrayList sourceList = backupSet.getSelectedSourceList();
		Iterator iterator = sourceList.iterator();

		while (iterator.hasNext())
		{
			String originalPath, originalPathBackup;
			originalPath = originalPathBackup = (String) iterator.next();

			// A UNC path such as \\host is rejected because its parent is "\\"; a share path like
			// \\host\share has a longer parent and passes on to the existence check.
			if (originalPath.startsWith("\\\\"))
			{
				if ("\\\\".equals(originalPath))
				{
					String nMsg = resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", originalPathBackup);
					event.fireLogWarnEvent(nMsg);
					continue;
				}
				else if ("\\\\".equals((new File(originalPath)).getParent()))
				{
					String nMsg = resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", originalPathBackup);
					event.fireLogWarnEvent(nMsg);
					continue;
				}
			}

			if (!FileUtil.exists(new File(originalPath)))
			{
				String nMsg = resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", originalPathBackup);
				event.fireLogWarnEvent(nMsg);
				continue;
			}

			if (PlatformFlags.windowsPlatform)
			{
				try
				{
					File file = new File(originalPath);
					originalPath = file.getCanonicalPath();
				}
				catch (IOException e)
				{
					System.out.println(e.getMessage());
				}
			}

			itemList.add(originalPath);
		}

		// Filter Paths
		ArrayList filterList = backupSet.getEffectiveFilterList();
		for (int i = 0; i < filterList.size(); i++)
		{
			Filter filter = (Filter) filterList.get(i);

			if (filter.getInclude() || filter.getOnly())
			{
				String orgPath = filter.getTopDir();

				ArrayList orgPathList;

				// An empty top directory stands for all drives
				if ("".equals(orgPath))
				{
					orgPathList = DiskUtil.getDriveLetters();
				}
				else
				{
					orgPathList = new ArrayList();
					orgPathList.add(orgPath);
				}

				for (Iterator i2 = orgPathList.iterator(); i2.hasNext();)
				{
					orgPath = (String) i2.next();
					File parentFile = new File(orgPath).getParentFile();

					// Only paths with a parent lose a trailing separator. For example, "/data/"
					// becomes "/data", while "/" has no parent and keeps it.
					if (parentFile != null)
					{
						if (orgPath.endsWith(File.separator))
						{
							orgPath = orgPath.substring(0, orgPath.length() - 1);
						}
					}

					if (orgPath.startsWith("\\\\"))
					{
						if ("\\\\".equals(orgPath))
						{
							String nMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", orgPath);
							event.fireLogWarnEvent(nMsg);
							continue;
						}
						else if ("\\\\".equals((new File(orgPath)).getParent()))
						{
							String nMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", orgPath);
							event.fireLogWarnEvent(nMsg);
							continue;
						}
					}

					File orgFile = new File(orgPath);

					if (!FileUtil.exists(orgFile))
					{
						String nMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", orgPath);
						event.fireLogWarnEvent(nMsg);
						continue;
					}

					// Filter paths are made canonical on Windows and macOS, falling back to the
					// absolute path, and then checked again because the canonical path may differ
					// from the one tested above.
					if (PlatformFlags.windowsPlatform || PlatformFlags.macPlatform)
					{
						try
						{
							orgPath = orgFile.getCanonicalPath();
						}
						catch (Exception e)
						{
							orgPath = orgFile.getAbsolutePath();
						}
					}

					File dest = new File(orgPath);

					if (FileUtil.exists(dest))
					{
						itemList.add(orgPath);
					}
					else
					{
						String nMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", orgPath);
						event.fireLogWarnEvent(nMsg);
					}
				} //end for orgPathList i2
			} //end if
		} //end for filterList filter

		boolean isWindows = PlatformFlags.windowsPlatform;
		// Runs after both source and filter paths have been added, so a filter top directory equal
		// to a selected source is dropped here.
		backupSet.removeDuplicate(itemList, isWindows);

		return itemList;
	} //end getSourcePaths

	/**
	 * The job's IPC directory is deleted in full, but in the working directory only the direct
	 * entries are deleted. File.delete() fails on a non-empty subdirectory, so such directories
	 * remain. listFiles() returns null for a missing directory, and the loop then does nothing.
	 */
	protected void cleanTempFiles()
	{
		// Delete temp file
		String nMsg = resource.getMessage("BS_DELETE_TEMP_FILE");

		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = nMsg;
		logEvent.source = workingDirPath;
		logEvent.progress = -1;
		event.fireLogBackupEvent(logEvent);

		nMsg = resource.getMessage("BS_GENERAL_MSG", nMsg, workingDirPath);
		event.fireLogLocalInfoEvent(nMsg);
		event.fireLogInfoEvent(nMsg);
		event.fireLogServerInfoEvent(nMsg);
		FileUtil.deleteDir(ipcFile);

		File directory = new File(workingDirPath);
		File[] files = directory.listFiles();

		for (int i = 0; files != null && i < files.length; i++)
		{
			files[i].delete();
		}
	}

	// -------------------------------------------------------------------

	protected String getRunningStatusText()
	{
		return BackupIpcThread.formatBackupSetStatus(backupSet.getType(), backupSet.getName(), "BACKUP_JOB_RUNNING_STATUS");
	}

	/**
	 * Both monitors are optional here; ipcStatus is null if createMonitors() has not run.
	 */
	protected void startMonitors()
	{
		if (ipcStatus != null)
		{
			ipcStatus.start();
		}

		if (statusMonitor != null)
		{
			statusMonitor.start();
		}
	}

	protected void stopMonitors()
	{
		if (ipcStatus != null)
		{
			ipcStatus.stopRunning2();
		}

		if (statusMonitor != null)
		{
			statusMonitor.stopRunning2();
		}
	}

	// -------------------------------------------------------------------

	protected final BackupFileLocal createBackupFile(File file, String path)
	{
		// Delegates with empty metadata.
		return convertFileToBackupFile(file, path, "");
	}

	// For createBackupFile()
	protected static BackupFileLocal convertFileToBackupFile(File file, String path, String metaData)
	{
		// Directories get type "T" and object type 0, all other entries "F" and 2. lastModified()
		// and length() return 0 for a missing file, so such a file gets date and size "0". The
		// size is passed in two places and again as a string, and the target type is always 1.
		String sType = file.isDirectory() ? "T" : "F";
		DebugLog.debug("convertFileToBackupFile sType ", sType);

		long date = file.lastModified();

		long size = file.length();
		String versionID = "";
		long fileSize = file.length();
		String idxDirName = "";

		byte fileSystemObjectType = (byte) (file.isDirectory() ? 0 : 2);
		String fileSystemObjectTargetPath = "";
		String fileSystemObjectTargetCanonicalPath = "";

		BackupFileLocal backupFile = new BackupFileLocal(sType, "", path, Long.toString(date), -1, "", false, "", size, size, "", -1, -1, "", "", "", "", "", "", "",
				versionID, "", Long.toString(fileSize), idxDirName, metaData, file.getAbsolutePath(), "");

		backupFile.setFileSystemObjectType(fileSystemObjectType);
		backupFile.setFileSystemObjectTargetPath(fileSystemObjectTargetPath);
		backupFile.setFileSystemObjectTargetCanonicalPath(fileSystemObjectTargetCanonicalPath);
		backupFile.setFileSystemObjectTargetType((byte) 1);

		DebugLog.debug("convertFileToBackupFile ", backupFile.toString());

		return backupFile;
	}

	// -------------------------------------------------------------------

	protected ReportManager getRemoteResult()
	{
		// The default null is handed straight to requestGenerator.reportStatistics() in
		// uploadFiles().
		return null;
	}

	// Runs the request generator while the sources are walked
	protected void uploadFiles(UploadProvider src, ArrayList sourceList) throws UnexpectedExpt, FileNotFoundException, InterruptedException
	{
		// The request generator runs on its own thread while HotUploadWatcher walks the sources on
		// this one. On an exception the generator is shut down and the exception rethrown, so
		// join() and the statistics are reached only on success. fileBackup.onFinished() runs in
		// every case before the join.
		if (isStopState())
		{
			return;
		}
		if (fileBackup != null)
		{
			Thread proThread = null;

			try
			{
				proThread = new Thread(requestGenerator, "RequestGenerator@" + hashCode());
				proThread.start();

				// Wait for requestGenerator to start before generating any request
				while (proThread.getState() == Thread.State.NEW)
				{
					Thread.sleep(100);
				}

				if (!isStopState())
				{
					HotUploadWatcher walker = new HotUploadWatcher(fileBackup, src, event);
					walker.backup(backupSet, sourceList);
				}
			}
			catch (Exception e)
			{
				requestGenerator.shutdown();
				throw e;
			}
			finally
			{
				fileBackup.onFinished();
			}

			// Waits with no timeout for the generator thread to end before statistics are
			// reported.
			proThread.join();
			ReportManager reportResult = getRemoteResult();

			requestGenerator.reportStatistics(reportResult);
			onUploadDone();
		} //end if fileBackup != null
	} //end uploadFiles

	protected void onUploadDone()
	{
	}

	// -------------------------------------------------------------------

	public static BackupLogLoader getBackupJobLogger(BackupSet backupSet, String jobName)
	{
		// A null set or a null or blank job name throws IllegalArgumentException; the name is
		// trimmed first, so " job " opens the logger for "job".
		if (backupSet == null)
		{
			String msg = resource.getMessage("BSET_NULL");
			throw new IllegalArgumentException("[BackupSetCmd.getBackupJobLogger] " + msg);
		}

		String trimmedName;

		if (jobName == null || "".equals(trimmedName = jobName.trim()))
		{
			throw new IllegalArgumentException("[BackupSetCmd.getBackupJobLogger] Invalid backup job: " + jobName);
		}

		// Old logs kept at the root of the set are moved to its Backup folder before the new logger
		// is built.
		BackupLogLoader.moveLogsToBackup(backupSet.getID(), backupSet.getProjectInfo());
		return new BackupLogLoader(backupSet.getID(), trimmedName, backupSet.getProjectInfo());
	}

	/**
	 * Overridable; execute() relies on it returning a logger, because notifyStart() calls
	 * startThread() on the result.
	 */
	protected BackupLogLoader createJobLogger()
	{
		return getBackupJobLogger(backupSet, jobName);
	}

	// -------------------------------------------------------------------

	protected void notifyStart()
	{
		// The logger thread is started before the pipe message; an IOException from resolving the
		// application home is printed and does not stop the job.
		jobLogger.startThread();

		try
		{
			if (windowsUtil != null)
			{
				String pipeName = windowsUtil.getMessagePipeSlotPath() + File.separator + info.getAppHome().getCanonicalFile().getName();
				String sMsg = resource.getMessage("BS_START_BACKUP", backupSet.getName());
				windowsUtil.sendPipe(pipeName, sMsg);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only IOException is caught, but the finally block stops the logger and fires the completed
	 * event with the current state whatever happens to the pipe message.
	 */
	protected void notifyFinish()
	{
		try
		{
			if (windowsUtil != null)
			{
				String pipeName = windowsUtil.getMessagePipeSlotPath() + File.separator + info.getAppHome().getCanonicalFile().getName();
				String sMsg = resource.getMessage("BS_FINISH_BACKUP", backupSet.getName());
				windowsUtil.sendPipe(pipeName, sMsg);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (jobLogger != null)
			{
				jobLogger.stop();
			}
			event.fireCompletedEvent(state);
		}
	}

	// -------------------------------------------------------------------

	protected void startShadowCopy()
	{
		// shadowCopy is assigned on every call, so later code can query it even when no snapshot
		// is taken. Roots are matched to logical drives, each matching drive is recorded once with
		// its drive type, and only fixed drives are snapshotted by their first two characters.
		// With none, it returns before the snapshot monitor starts.
		if (windowsUtil != null)
		{
			// Paired with CoUninitialize() in finishShadowCopy(), which also runs after the early
			// return below.
			windowsUtil.CoInitializeEx(0);
		}

		shadowCopy = new ShadowCopy(event);

		if (isShadowCopyEnabled)
		{
			if (ShadowCopy.enabled)
			{
				Collection roots = getRootSources();
				ArrayList roots_final = new ArrayList();

				Iterator iterator = roots.iterator();
				HashMap uniqueRoots = new HashMap();

				String[] uncSystemDrives = DiskUtil.listLogicalDrives();

				while (iterator.hasNext())
				{
					String root = (String) iterator.next();

					for (int i = 0; i < uncSystemDrives.length; i++)
					{
						String sysDrive = DiskUtil.getUncPath(uncSystemDrives[i]);

						// Matches in both directions, a root inside a drive or a drive inside a
						// root, and stops at the first matching drive for that root.
						if (root.startsWith(sysDrive) || sysDrive.startsWith(root))
						{
							uniqueRoots.put(sysDrive, new Integer(DiskUtil.getDriveType(sysDrive)));
							break;
						}
					}
				}

				Iterator i = uniqueRoots.entrySet().iterator();

				while (i.hasNext())
				{
					Map.Entry entry = (Map.Entry) i.next();
					String path = (String) entry.getKey();
					int type = ((Integer) entry.getValue()).intValue();

					// 3: fixed drive
					if (type == 3)
					{
						roots_final.add(path.substring(0, 2));
					}
				}

				if (roots_final.size() == 0)
				{
					return;
				}

				snapshotMonitor.start();

				event.fireStartSnapShotEvent("");

				try
				{
					shadowCopy.getVolumeShadowName(roots_final, DebugLog.debugEnabled, event);
				}
				catch (ShadowExpt se)
				{
					// A null message or the literal "<Unknown error code>" gets the generic VSS
					// text; any other message is mapped by Case_Error(). The job then continues
					// without a snapshot, as the SC_NORMAL_RUN message says.
					String message = se.getMessage();
					String msgLocale = null;
					if (message != null)
					{
						if (!"<Unknown error code>".equals(message))
						{
							message = shadowCopy.Case_Error(message);
						}
						else
						{
							message = resource.getMessage("VSS_UNKNOWN_ERROR");
						}
					}
					else
					{
						message = resource.getMessage("VSS_UNKNOWN_ERROR");
					}

					logInfo(message);
					event.fireLogServerInfoEvent(message);

					msgLocale = resource.getMessage("SC_NORMAL_RUN");

					logInfo(msgLocale);
					event.fireLogServerInfoEvent(msgLocale);
				}
			}
		}
	}

	/**
	 * Does nothing on Windows; elsewhere it runs /bin/chmod -R 755 on the directory and waits for
	 * it, ignoring the exit code.
	 */
	private static void chmodRecursive(String sDirectory) throws IOException, InterruptedException
	{
		if (false == PlatformFlags.windowsPlatform)
		{
			String[] cmd = new String[4];
			cmd[0] = "/bin/chmod";
			cmd[1] = "-R";
			cmd[2] = "755";
			cmd[3] = sDirectory;
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		}
	}

	/**
	 * The snapshot is marked finished only if one was created; the monitor is stopped whenever
	 * shadow copy is enabled, since createMonitors() built it under the same flag.
	 */
	protected void finishShadowCopy()
	{
		try
		{
			if (shadowCopy != null && shadowCopy.IsSnapShotCreated())
			{
				shadowCopy.SetBackupfinish(event, true);
			}

			if (isShadowCopyEnabled)
			{
				snapshotMonitor.stopRunning2();
			}
		}
		finally
		{
			if (windowsUtil != null)
			{
				windowsUtil.CoUninitialize();
			}
		}
	}

	// -------------------------------------------------------------------

	protected void logFinalStatus()
	{
		// The banner and log level are chosen under the state lock. COMPLETED logs as info and
		// COMPLETED_WITH_ERROR as error. A CDP job stopped by the user also logs as info; every
		// other state, warnings and interruptions included, logs as a warning. The final event
		// with progress 100 fires outside the lock.
		String bannerText = null;

		synchronized (state)
		{
			bannerText = state.describe();

			if (state.status == JobStatus.COMPLETED)
			{
				event.fireLogInfoEvent(bannerText);
			}
			else if (state.status == JobStatus.COMPLETED_WITH_ERROR)
			{
				event.fireLogErrorEvent(bannerText);
			}
			else if (this instanceof CdpBackupJob && "BS_STOP_BY_USER".equals(state.message))
			{
				event.fireLogInfoEvent(bannerText);
			}
			else
			{
				event.fireLogWarnEvent(bannerText);
			}
		}

		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = bannerText;
		logEvent.source = "";
		logEvent.progress = 100;

		event.fireLogBackupEvent(logEvent);
	}

	protected Collection getRootSourcesForShadowCopy()
	{
		return getRootSources();
	}

	// Hook invoked at the start of the job
	protected void onJobStart()
	{
	}

	// -------------------------------------------------------------------

	private EventListener listener = new EventAdapter()
	{
		// The adapter's synchronized handlers lock the adapter instance, so they never run
		// concurrently with each other. onDebug and onSystemInfo forward to onLog, and
		// onSystemError to onComplete, which marks the job as failed.
		public final void onDebug(FiredEvent event)
		{
			onLog(event);
		}

		public final void onSystemInfo(FiredEvent event)
		{
			onLog(event);
		}

		public final void onSystemError(FiredEvent event)
		{
			onComplete(event);
		}

		// The text comes from a TaggedMessage or else the event's string form; a non-empty
		// destination ID is prefixed, so ID "d1" and text "x" give "[d1] x".
		public final synchronized void onLog(FiredEvent e)
		{
			Object d = e.getData();
			String m = d instanceof TaggedMessage ? ( (TaggedMessage) d).getText() : e.toString();
			String tag = d instanceof TaggedMessage ? ( (TaggedMessage) d).getSource() : null;
			String s = BackupSetCmd.this.event.getDestinationID();
			boolean b = "".equals(s);
			if (!b)
				m = new StringBuffer().append("[").append(s).append("] ").append(m).toString();
			jobLogger.logInfo(m, tag);
		}

		// Logged as a warning, and the job state becomes COMPLETED_WITH_WARNING.
		public final synchronized void onSkip(FiredEvent e)
		{
			Object d = e.getData();
			String m = d instanceof TaggedMessage ? ( (TaggedMessage) d).getText() : e.toString();
			String tag = d instanceof TaggedMessage ? ( (TaggedMessage) d).getSource() : null;
			String s = BackupSetCmd.this.event.getDestinationID();
			boolean b = "".equals(s);
			if (!b)
				m = new StringBuffer().append("[").append(s).append("] ").append(m).toString();
			jobLogger.logWarn(m, tag);

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = m;
			logEvent.source = "";
			logEvent.progress = -1;
			BackupSetCmd.this.event.fireLogBackupEvent(logEvent);

			setState(JobStatus.COMPLETED_WITH_WARNING, "BS_STOP_SUCCESS_WITH_WARNING");
		}

		// For an Exception payload the exception message is logged. The state becomes
		// COMPLETED_WITH_ERROR, and the first such message is kept in lastErrorMessage.
		public final synchronized void onComplete(FiredEvent e)
		{
			Object d = e.getData();
			String m = d instanceof TaggedMessage ? ( (TaggedMessage) d).getText() : (d instanceof Exception ? ( (Exception) d).getMessage() : e.toString());
			String tag = d instanceof TaggedMessage ? ( (TaggedMessage) d).getSource() : null;
			String s = BackupSetCmd.this.event.getDestinationID();
			boolean b = "".equals(s);
			if (!b)
				m = new StringBuffer().append("[").append(s).append("] ").append(m).toString();
			jobLogger.logError(m, tag);

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = m;
			logEvent.source = "";
			logEvent.progress = -1;
			BackupSetCmd.this.event.fireLogBackupEvent(logEvent);

			setState(JobStatus.COMPLETED_WITH_ERROR, "BS_STOP_SUCCESS_WITH_ERROR");

			// Keep the first error message
			if ("".equals(lastErrorMessage))
			{
				lastErrorMessage = m;
			}
		}

		// Each stop handler follows one pattern: cancel the remote list, set INTERRUPTED with its
		// own reason key, log only when setState returns true, then signal stopTask. Here the
		// reason is a system error.
		public final synchronized void onPause(FiredEvent e)
		{
			String nMsg = e.toString();

			if (remoteBackup != null)
				remoteBackup.cancel();
			if (setState(JobStatus.INTERRUPTED, "BS_STOP_BY_SYSTEM_ERROR"))
			{
				event.fireLogErrorEvent(nMsg);
			}
			stopTask.signal();
		}

		// The reason is a stop by the user; nothing extra is logged.
		public final synchronized void onFinished()
		{
			if (remoteBackup != null)
				remoteBackup.cancel();
			setState(JobStatus.INTERRUPTED, "BS_STOP_BY_USER");
			stopTask.signal();
		}

		public final synchronized void onResume(FiredEvent e)
		{
			if (remoteBackup != null)
				remoteBackup.cancel();
			// The reason is exceeded quota; the event data's string form is the logged text.
			if (setState(JobStatus.INTERRUPTED, "BS_STOP_BY_QUOTA_EXCEEDED"))
			{
				event.fireLogErrorEvent(e.getData().toString());
			}
			stopTask.signal();
		}

		public final synchronized void onReset()
		{
			if (remoteBackup != null)
				remoteBackup.cancel();
			// The reason is a stop by the scheduler.
			setState(JobStatus.INTERRUPTED, "BS_STOP_BY_SCHEDULER");
			stopTask.signal();
		}

		public final synchronized void onRetry(FiredEvent e)
		{
			String nMsg = e.toString();

			if (remoteBackup != null)
				remoteBackup.cancel();
			// The reason is a job still running, logged as info rather than as an error.
			if (setState(JobStatus.INTERRUPTED, "BS_STILL_RUNNING"))
			{
				event.fireLogInfoEvent(nMsg);
			}
			stopTask.signal();
		}

		public final synchronized void onBegin()
		{
			try
			{
				{
					// Logs the start of snapshot creation to the backup log and the info log.
					String sMsg = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("SC_SNAPSHOT_START"));

					BackupLogEvent logEvent = new BackupLogEvent();
					logEvent.message = sMsg;
					logEvent.source = "";
					logEvent.progress = -1;

					event.fireLogBackupEvent(logEvent);
					logInfo(sMsg);
				}
			}
			finally
			{
			}
		}

		public final synchronized void onIdle()
		{
			String sMsg = resource.getMessage("SC_SNAPSHOT_CREATED");

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = sMsg;
			logEvent.source = "";
			logEvent.progress = -1;

			event.fireLogBackupEvent(logEvent);

			logInfo(sMsg);
		}

		public final synchronized void onWarning(FiredEvent e)
		{
			String s = e.toString();
			// Needs shadowCopy to map the event's ID to a volume; a trailing separator is added
			// before the deletion message is built.
			s = shadowCopy.getIDToVolume(s);

			if (!s.endsWith(File.separator))
			{
				s += File.separator;
			}

			String nMsg = resource.getMessage("SC_SNAPSHOT_DELETE", s);

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = nMsg;
			logEvent.source = "";
			logEvent.progress = -1;

			event.fireLogBackupEvent(logEvent);

			logInfo(nMsg);
		}

		public final synchronized void onFileSkipped(FiredEvent e)
		{
			// This handler and onFileDone log the same volume-invalid warning.
			String nMsg = resource.getMessage("SC_VOL_INVALID", e.toString());
			logWarn(nMsg);
		}

		public final synchronized void onFileDone(FiredEvent e)
		{
			String nMsg = resource.getMessage("SC_VOL_INVALID", e.toString());
			logWarn(nMsg);
		}

		// The retry message goes to the backup log and to the general and server info channels.
		public final synchronized void onFileError(FiredEvent e)
		{
			String nMsg = resource.getMessage("SC_RETRY_MSG", e.toString());

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = nMsg;
			logEvent.source = "";
			logEvent.progress = -1;

			event.fireLogBackupEvent(logEvent);
			event.fireLogInfoEvent(nMsg);
			event.fireLogServerInfoEvent(nMsg);
		}

		public final synchronized void onMove(FiredEvent e)
		{
			if (remoteBackup != null)
				remoteBackup.cancel();

			// The reason is an error, and the event itself is passed to the error log.
			if (setState(JobStatus.INTERRUPTED, "BS_STOP_BY_ERROR"))
			{
				event.fireLogErrorEvent(e);
			}
			stopTask.signal();
		}

		public final synchronized void onPrepare()
		{
			if (remoteBackup != null)
				remoteBackup.cancel();
			// The reason is a locked user.
			setState(JobStatus.INTERRUPTED, "USER_LOCKED");
			stopTask.signal();
		}

		// Same formatting as onLog, but not synchronized.
		public final void onStart(FiredEvent event)
		{
			Object obj = event.getData();
			String msg = obj instanceof TaggedMessage ? ( (TaggedMessage) obj).getText() : event.toString();
			String source = obj instanceof TaggedMessage ? ( (TaggedMessage) obj).getSource() : null;
			String id = BackupSetCmd.this.event.getDestinationID();
			boolean empty = "".equals(id);
			if (!empty)
				msg = new StringBuffer().append("[").append(id).append("] ").append(msg).toString();
			jobLogger.logInfo(msg, source);
		}

		public final synchronized void onRestore(FiredEvent e)
		{
			if (remoteBackup != null)
				remoteBackup.cancel();

			// The reason is a skipped backup; scheduled jobs also print the state description to
			// standard output under the state lock.
			if (setState(JobStatus.INTERRUPTED, "BACKUP_SKIPPED"))
			{
				event.fireLogInfoEvent(e.toString());
			}
			stopTask.signal();
			if (scheduled)
			{
				synchronized (state)
				{
					System.out.println(state.describe());
				}
			}
		}

		// The "[-] " prefix is always added in place of the destination ID.
		public final synchronized void onDownload(FiredEvent e)
		{
			Object d = e.getData();
			String m = d instanceof TaggedMessage ? ( (TaggedMessage) d).getText() : e.toString();
			String tag = d instanceof TaggedMessage ? ( (TaggedMessage) d).getSource() : null;
			m = new StringBuffer().append("[-] ").append(m).toString();
			jobLogger.logInfo(m, tag);
		}

		// Like onSkip but with the fixed "[-] " prefix; the state becomes COMPLETED_WITH_WARNING.
		public final synchronized void onSync(FiredEvent e)
		{
			Object d = e.getData();
			String m = d instanceof TaggedMessage ? ( (TaggedMessage) d).getText() : e.toString();
			String tag = d instanceof TaggedMessage ? ( (TaggedMessage) d).getSource() : null;
			m = new StringBuffer().append("[-] ").append(m).toString();
			jobLogger.logWarn(m, tag);

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = m;
			logEvent.source = "";
			logEvent.progress = -1;

			BackupSetCmd.this.event.fireLogBackupEvent(logEvent);
			setState(JobStatus.COMPLETED_WITH_WARNING, "BS_STOP_SUCCESS_WITH_WARNING");
		}

		// Like onComplete but with the "[-] " prefix, and lastErrorMessage is left unchanged.
		public final synchronized void onLock(FiredEvent e)
		{
			Object d = e.getData();
			String m = d instanceof TaggedMessage ? ( (TaggedMessage) d).getText() : (d instanceof Exception ? ( (Exception) d).getMessage() : e.toString());
			String tag = d instanceof TaggedMessage ? ( (TaggedMessage) d).getSource() : null;
			m = new StringBuffer().append("[-] ").append(m).toString();
			jobLogger.logError(m, tag);

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = m;
			logEvent.source = "";
			logEvent.progress = -1;

			BackupSetCmd.this.event.fireLogBackupEvent(logEvent);

			setState(JobStatus.COMPLETED_WITH_ERROR, "BS_STOP_SUCCESS_WITH_ERROR");
		}

		// Only ErrorDetail payloads are logged, always as info, and the job state is not changed.
		// A non-empty detail selects the local-copy format; otherwise a code other than -1 selects
		// the process format, so code 5 with an empty detail shows the code. In any other case
		// only the category and message are logged.
		public final synchronized void onCheck(FiredEvent e)
		{
			Object d = e.getData();
			if (d instanceof ErrorDetail)
			{
				ErrorDetail ed = (ErrorDetail) d;
				String category = resource.getMessage(ed.getCategory());
				int code = ed.getCode();
				String errmsg = ed.getMessage();
				String detail = ed.getDetail();

				String m;

				if ("".equals(detail) == false)
				{
					String t = resource.getMessage("BS_GENERAL_LOCAL_COPY", errmsg, detail);
					m = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", category, t);
				}
				else if (code != -1)
				{
					m = resource.getMessage("BS_GENERAL_PROCESS_SMSG", category, new Integer(code), errmsg);
				}
				else
				{
					m = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", category, errmsg);
				}

				BackupSetCmd.this.event.fireLogInfoEvent(m);
			}
		}
	};
}
