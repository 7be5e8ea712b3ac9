/*
 * Runs one backup set against each of its configured destinations: it builds a type-specific job
 * per destination, hands them all to a bounded thread pool, then waits until the pool drains
 * before logging the end. Destination jobs call back into this object to coordinate once-per-run
 * steps such as pre-upload work, shadow copies, VM power, snapshots, IPC and the overall init/end
 * job. Most steps pair a start query with a stop query and a clear call, backed by a RunTracker
 * created lazily over the shared list of job ids. Every job id is recorded while the jobs are
 * built, before any job is submitted to the pool. Most coordination methods synchronize on this
 * instance; the init/end pair uses a separate lock.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.FreeUserProfile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class CloudBackupSetCmd implements JobDescriptor, Runnable
{
	/**
	 * Shared by all instances and handed to each command's ConcurrencyManager.
	 */
	private final static ThreadGroup threadGroup = new ThreadGroup("CloudBackupSetCmd");

	/**
	 * Attached to each destination's event in run() and detached in its finally block, so
	 * interruption notices reach the destinations only while a run is in progress.
	 */
	private EventListener eventListener = new CmdEventListener(this);

	/**
	 * Read and cleared by consumeFirstRun: true only until its first call.
	 */
	private volatile boolean firstRun = true;
	/**
	 * Ids of destinations whose jobs were built; passed to every RunTracker and shrunk by
	 * terminateRun.
	 */
	private volatile ArrayList<String> jobIds = new ArrayList<String>();
	/**
	 * Ids of destinations whose jobs were submitted to the pool; among the trackers only the IPC
	 * ones receive it, and terminateRun also removes from it.
	 */
	private volatile ArrayList<String> endedJobIds = new ArrayList<String>();

	/**
	 * Lazily created trackers, one per step; each stays null until the first start query for its
	 * step, which is why the stop queries return false while it is null.
	 */
	private volatile RunTracker preUploadFlags = null;
	private volatile RunTracker shadowCopyFlags = null;
	private volatile RunTracker backupFlags = null;

	/**
	 * Tracker for the init/end job pair, guarded by initLock rather than this instance's monitor.
	 */
	private volatile RunTracker initJobFlags = null;
	/** Lock used by isRunInitJob and isRunEndJob */
	private Object initLock = new Object();

	/**
	 * Tracker for opening and closing the VM host; also cleared by clearOpenVMHost.
	 */
	private volatile RunTracker vmHostFlags = null;
	/**
	 * Per-VM-host trackers keyed by host id, created by the first start query or state write for
	 * that host; the stop and clear methods never create entries.
	 */
	private volatile HashMap<String, RunTracker> powerOffFlags = new HashMap<String, RunTracker>();
	private volatile HashMap<String, RunTracker> removeSnapshotFlags = new HashMap<String, RunTracker>();
	private volatile HashMap<String, RunTracker> takeSnapshotFlags = new HashMap<String, RunTracker>();
	private volatile HashMap<String, RunTracker> ipcFlags = new HashMap<String, RunTracker>();

	/**
	 * Disk set data cached per VM host id and shared between destination jobs through
	 * getCachedValue and setCachedValue.
	 */
	private volatile HashMap<String, DiskSetBundle> cachedValues = new HashMap<String, DiskSetBundle>();

	private volatile boolean firstCheck = true;
	/**
	 * Set to true by the first markStarted call; nothing in this class resets it.
	 */
	private volatile boolean started = false;

	private volatile VMHostBase reportState;

	private volatile ShadowCopy shadowCopy;
	private volatile ShadowCopyIpcThread ltHandle;
	private volatile BackupIpcThread ipcProcess;
	private volatile BackupSetIpcThread cdpProcess;

	private volatile Object vssBasic;
	private volatile HashMap<String, ArrayList<BackupFileLocal>> fileMap;
	private volatile HashMap<String, IVSSBasic$Node> vssNodeMap;

	/**
	 * Pool size: the destination settings' concurrency level when the product supports concurrent
	 * backup, otherwise 1; isSingleThread tests for exactly 1.
	 */
	private int maxThreads;
	protected ArrayList<DestinationEvent> destinations;
	private ArrayList<BackupSetEvent> eventList;
	/**
	 * Created with threadGroup and maxThreads; hasPendingThreads polls its task count.
	 */
	private ConcurrencyManager threadPool;

	private BackupSet backupSet;
	private String jobName, backupMode, jobOption;
	private TypedConfirmHandler dialogOption;
	private boolean enabled = true, foreground;
	/**
	 * Time limit passed only to the CDP job; the constructor that takes a confirm handler sets it
	 * to Long.MIN_VALUE.
	 */
	private long timeoutMillis;
	private ObcRes resources = ProjectInfo.getResource();

	/**
	 * Slot shared by the destination jobs through getCurrentJob/setCurrentJob and their
	 * getSharedState/setSharedState aliases.
	 */
	private volatile Object currentJob = null;
	private volatile NamePair snapshotState = null;

	private BackupLogLoader jobLogger;
	private Object logLock = new Object();

	private ReportManager reportManager;
	private BackupFileIndex backupFileIndex = null;
	private String prevJobId;
	private ArrayList<String> prevJobInfo;

	Boolean unusedFlag = new Boolean(false);

	/**
	 * Builds one BackupSetEvent per configured destination and leaves the confirm handler null.
	 */
	public CloudBackupSetCmd(BackupFileIndex backupFileIndex, BackupSet bset,
							 String jobName,
							 String backupMode,
							 String jobOption,
							 boolean isForeground,
							 long maximumBackupTimeInMillisec)
	{
		this(backupFileIndex, bset,jobName, backupMode, createBackupSetEvents(bset), jobOption,
				isForeground, maximumBackupTimeInMillisec, null);
	}

	/**
	 * Uses caller-supplied events and a confirm handler, with Long.MIN_VALUE as the time limit.
	 */
	public CloudBackupSetCmd(BackupFileIndex backupFileIndex, BackupSet bset,
							 String jobName,
							 String backupMode,
							 ArrayList<BackupSetEvent> events,
							 String jobOption,
							 boolean isForeground,
							 TypedConfirmHandler dialogOption)
	{
		this(backupFileIndex, bset,
				jobName, backupMode, events, jobOption, isForeground,
				Long.MIN_VALUE, dialogOption);
	}

	/**
	 * Pairs each event with the destination whose id it carries, sizes and creates the pool, and
	 * captures the report manager, all before any job exists.
	 */
	private CloudBackupSetCmd(BackupFileIndex backupFileIndex, BackupSet bset,
							  String jobName,
							  String backupMode,
							  ArrayList<BackupSetEvent> events,
							  String jobOption,
							  boolean isForeground,
							  long maximumBackupTimeInMillisec,
							  TypedConfirmHandler dialogOption)
	{
		backupSet = bset;
		this.backupFileIndex = backupFileIndex;
		DestinationSettings cfg = bset.getDestinationSettings();
		AbstractDestination destination;

		// Without concurrency support only one destination is processed at a time
		maxThreads = (ProjectInfo.getConstant().isConcurrentBackupSupported() ?
				cfg.getConcurrencyLevel() : 1);

		this.eventList = events;
		this.destinations = new ArrayList<DestinationEvent>();
		Iterator<BackupSetEvent> evts;
		// A null or empty list leaves destinations empty, which makes run() stop at its first
		// check.
		if ((events != null) && !events.isEmpty())
			evts = events.iterator();
		else
			evts = null;
		while (evts != null && evts.hasNext())
		{
			BackupSetEvent e = evts.next();

			// Events whose destination id is not found in the settings are dropped without notice;
			// e.g. events for ids A and X with only A configured yield one DestinationEvent.
			if ((destination = cfg.findDestinationById(e.getDestinationID())) != null)
				this.destinations.add(new DestinationEvent(destination, e));
		}

		threadPool = new ConcurrencyManager(threadGroup, maxThreads);

		this.jobName = jobName;
		this.backupMode = backupMode;
		this.jobOption = jobOption;
		this.dialogOption = dialogOption;
		this.foreground = isForeground;
		this.timeoutMillis = maximumBackupTimeInMillisec;
		this.reportManager = bset.getProjectInfo().getReportManager();
	}

	/**
	 * Creates the logger on first use under logLock so concurrent callers share one instance.
	 */
	public final BackupLogLoader getJobLogger()
	{
		synchronized (logLock)
		{
			if (jobLogger == null)
				jobLogger = BackupSetCmd.getBackupJobLogger(backupSet, jobName);
			return jobLogger;
		}
	}

	/**
	 * Builds a job for every destination first, submits them in that order, then blocks until the
	 * pool is empty. Any failure is printed to standard error rather than thrown, since
	 * Runnable.run cannot throw checked exceptions.
	 */
	public final void run()
	{
		try
		{
			CloudBackupSetCmd bsetCmd = this;
			// With no destinations nothing is logged or built; the exception goes straight to the
			// outer catch.
			if ((bsetCmd.destinations == null) || (bsetCmd.destinations.size() == 0))
				throw new Exception(String.valueOf(bsetCmd.resources.getMessage("NO_DESTINATIONS_FOUND")));

			// Must run before the jobs are built because it may switch backupMode to DATABASE, and
			// each job receives backupMode when it is constructed.
			bsetCmd.validateDatabaseBackup();

			UserProfile up = bsetCmd.backupSet.getProjectInfo().getProfile();
			// Only a FreeUserProfile is sent the LogBackup update; other profiles skip it.
			if (up instanceof FreeUserProfile)
				((FreeUserProfile)up).sendUpdate("LogBackup");

			String trace;
			String module;
			// CDP and scheduled runs log under Services, manual runs under Backup; the finally
			// block repeats the same three-way choice for the end message.
			if ("CDP".equals(bsetCmd.backupMode))
			{
				trace = ProjectInfo.getResource().getMessage(
						"BACKUP_START_CDP_BSET", bsetCmd.backupSet.getName(), bsetCmd.backupSet.getID());
				module = "Services";
			}
			else if (BackupSetCmd.scheduled)
			{
				trace = ProjectInfo.getResource().getMessage(
						"BACKUP_START_SCHEDULE_BSET", bsetCmd.backupSet.getName(), bsetCmd.backupSet.getID());
				module = "Services";
			}
			else
			{
				trace = ProjectInfo.getResource().getMessage(
						"BACKUP_START_MANUAL_BSET", bsetCmd.backupSet.getName(), bsetCmd.backupSet.getID());
				module = "Backup";
			}
			bsetCmd.backupSet.getProjectInfo().getSystemLogger().logInfo("CloudBackupSetCmd.logStartBackupMsg", module, trace);

			try
			{
				DestinationEvent dest;
				AbstractDestination dst;
				BackupSetEvent e;
				// Insertion order keeps the submit order equal to the destination order.
				final Map<Object, String[]> jobsMap = new LinkedHashMap<Object, String[]>();
				for (Iterator<DestinationEvent> it = bsetCmd.destinations.iterator(); it.hasNext(); )
				{
					dest = it.next();
					dst = dest.getDestination();
					e = dest.getEvent();
					// The listener is added even if building the job fails below, and the finally
					// block removes it from every destination either way.
					e.addListener(bsetCmd.eventListener);

					String key;
					String dType = dst.getTypeName();
					String bType = bsetCmd.backupSet.getType();
					String bsetName = bsetCmd.backupSet.getName();
					String bsetId = bsetCmd.backupSet.getID();

					try
					{
						// Task name for the pool, e.g. set "Docs", id "42", type "Local" and hash
						// 1234 give "Docs-42-Local@1234"; the destination's hash code follows the
						// type.
						key = new StringBuffer().append(bsetName).append("-").append(bsetId)
								.append("-").append(dType).append("@").append(dst.hashCode()).toString();
						Object job;
						// FILE sets choose between the CDP job and a regular destination job by
						// backupMode; every other known type maps to one job class, and an unknown
						// type raises an error that is reported for this destination only.
						if ("FILE".equals(bType))
						{
							if ("CDP".equals(bsetCmd.backupMode))
							{
								job = new CdpBackupJob(bsetCmd.backupSet, bsetCmd.jobName, bsetCmd.backupMode,
										e, bsetCmd.jobOption, bsetCmd, dst, bsetCmd.timeoutMillis);
							}
							else
							{
								// Stop a running CDP job before a regular backup
								try
								{
									// A FileNotFoundException from this check is ignored, so the
									// regular backup proceeds without stopping anything.
									BackupIpcThread ipc = new BackupIpcThread(bsetCmd.backupSet.getIpcDir(), "", null);
									String cdpStat = BackupIpcThread.formatBackupSetStatus(
											bsetCmd.backupSet.getType(), bsetCmd.backupSet.getName(), "BACKUP_CDP_RUNNING_STATUS");
									String stat = ipc.getRunningStatus();
									// The CDP job is stopped only when the reported status equals
									// the CDP-running status for this set.
									if (cdpStat.equals(stat))
										bsetCmd.backupSet.stopCdpJob(ipc);
								}
								catch (FileNotFoundException ffe)
								{
								}

								job = new DestinationBackupJob(bsetCmd.backupSet,
										bsetCmd.jobName, bsetCmd.backupMode,
										e, bsetCmd.jobOption, bsetCmd, dst);
							}
						}
						else if ("Microsoft Exchange Server".equals(bType))
						{
							job = new ExchangeDatabaseBackup(bsetCmd.backupFileIndex, bsetCmd.backupSet,
																bsetCmd.jobName, bsetCmd.backupMode, e,
																bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("Microsoft Exchange Mail (MAPI)".equals(bType))
						{
							// Requires the index passed to the constructor to be a
							// MAPIMailBackupFileHandler; otherwise the ClassCastException is
							// caught below and reported as a pre-backup error for this
							// destination.
							MAPIMailBackupFileHandler migratedIdx = (MAPIMailBackupFileHandler)bsetCmd.backupFileIndex;
							MAPIExMessageBackupManager manager = migratedIdx.getManager();
							job = new BackupMapiCmd(bsetCmd.backupSet, bsetCmd.jobName,
													e,
													bsetCmd.jobOption, bsetCmd, dst, manager);
						}
						else if ("Microsoft SQL Server".equals(bType))
						{
							job = new DatabaseBackupCmd(bsetCmd.backupFileIndex, bsetCmd.backupSet,
														bsetCmd.jobName, bsetCmd.backupMode, e,
														bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("MySQL".equals(bType))
						{
							job = new MySQLBackupCommand(bsetCmd.backupFileIndex, bsetCmd.backupSet,
														 bsetCmd.jobName, bsetCmd.backupMode, e,
														 bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("Microsoft Windows Virtualization".equals(bType))
						{
							job = new MSVMBackupSet(bsetCmd.backupFileIndex, bsetCmd.backupSet,
													 bsetCmd.jobName, bsetCmd.backupMode, e,
													 bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("VMware Virtualization".equals(bType))
						{
							job = new VMwareBackup(bsetCmd.backupSet,
													bsetCmd.jobName, bsetCmd.backupMode, e,
													bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("Oracle Database Server".equals(bType))
						{
							job = new OracleBackupCommand(bsetCmd.backupSet,
														  bsetCmd.jobName, bsetCmd.backupMode, e,
														  bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("Lotus Domino".equals(bType))
						{
							job = new BackupLotusDominoCmd(bsetCmd.backupFileIndex, bsetCmd.backupSet,
															bsetCmd.jobName, bsetCmd.backupMode, e,
															bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("Lotus Notes".equals(bType))
						{
							job = new BackupLotusNotesCmd(bsetCmd.backupFileIndex, bsetCmd.backupSet,
														  bsetCmd.jobName, bsetCmd.backupMode, e,
														  bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("System State".equals(bType))
						{
							job = new BackupJobRunner(bsetCmd.backupFileIndex, bsetCmd.backupSet,
									bsetCmd.jobName, bsetCmd.backupMode, e,
									bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("ShadowProtect Bare Metal".equals(bType))
						{
							job = new ShadowProtectBackupCmd(bsetCmd.backupSet,
									bsetCmd.jobName, bsetCmd.backupMode, e,
									bsetCmd.jobOption, bsetCmd, dst);
						}
						else if ("Microsoft Windows System Backup".equals(bType))
						{
							job = new BackupJobRunner(bsetCmd.backupFileIndex, bsetCmd.backupSet,
													  bsetCmd.jobName, bsetCmd.backupMode, e,
													  bsetCmd.jobOption, bsetCmd, dst);
						}
						else
						{
							trace = String.valueOf(bsetCmd.resources.getMessage("BACKUP_TYPE_NOT_YET_IMPLEMENTED",
									bType, bsetName, bsetId));
							throw new Exception(trace);
						}

						// Only jobs that are BackupSetCmd instances register a listener here.
						if (job instanceof BackupSetCmd)
						{
							((BackupSetCmd)job).registerListener();
						}

						// Fired before the job joins the map, so a destination whose job could not
						// be built never gets this event.
						e.fireStartBackupReadyEvent("");

						String destId = dst.getId();
						// The pool task name and the destination id travel together so the submit
						// loop can record the id after submitting.
						jobsMap.put(job, new String[]{key, destId});
						// Recorded while building, so jobIds holds every buildable destination
						// before the first job is submitted.
						bsetCmd.addJobId(destId);
					}
					catch (Exception ee)
					{
						// A failure affects only this destination: it gets a pre-backup error and
						// no job, and the loop goes on to the next one.
						e.firePreBackupError(ee.getMessage());
					}
				}
				for (Iterator<Map.Entry<Object, String[]>> it = jobsMap.entrySet().iterator(); it.hasNext(); )
				{
					Map.Entry<Object, String[]> entry = it.next();
					try
					{
						String[] temp = (String[])entry.getValue();

						// Submitted under the task name built above; the destination id is then
						// added to endedJobIds, which is skipped if submit throws.
						bsetCmd.threadPool.submit((JobDescriptor)entry.getKey(), (String)temp[0]);
						bsetCmd.addEndedJobId(temp[1]);
					}
					catch (Exception ee)
					{
						// A submit failure is printed, and the remaining jobs are still submitted.
						ee.printStackTrace();
					}
				}
			}
			finally
			{
				// Polls with a 1000 ms wait until the pool's task count reaches zero, so the end
				// message is logged only after the pool reports no tasks.
				while (bsetCmd.hasPendingThreads())
					new com.ixdaria.afc.util.SignalGate().await(1000L);

				if ("CDP".equals(bsetCmd.backupMode))
				{
					trace = ProjectInfo.getResource().getMessage(
							"BACKUP_END_CDP_BSET", bsetCmd.backupSet.getName(), bsetCmd.backupSet.getID());
					module = "Services";
				}
				else if (BackupSetCmd.scheduled)
				{
					trace = ProjectInfo.getResource().getMessage(
							"BACKUP_END_SCHEDULE_BSET", bsetCmd.backupSet.getName(), bsetCmd.backupSet.getID());
					module = "Services";
				}
				else
				{
					trace = ProjectInfo.getResource().getMessage(
							"BACKUP_END_MANUAL_BSET", bsetCmd.backupSet.getName(), bsetCmd.backupSet.getID());
					module = "Backup";
				}
				bsetCmd.backupSet.getProjectInfo().getSystemLogger().logInfo("CloudBackupSetCmd.logEndBackupMsg", module, trace);

				// Removes the listener from every destination, including those whose job failed to
				// build.
				for (Iterator<DestinationEvent> it = bsetCmd.destinations.iterator(); it.hasNext(); )
					it.next().getEvent().removeListener(bsetCmd.eventListener);
			}
		}
		catch (Throwable t)
		{
			// Any Throwable, including one from the finally block, is printed here and not
			// rethrown.
			t.printStackTrace(System.err);
		}
	}

	/**
	 * Creates the pre-upload tracker on the first query and asks it whether this destination
	 * should run the pre-upload step.
	 */
	public final synchronized boolean isRunPreUpload(String destId)
	{
		if (preUploadFlags == null)
			preUploadFlags = new RunTracker(jobIds, (byte) 0);

		return preUploadFlags.runStart(destId, "isRunPreUpload");
	}

	/**
	 * Returns false when no pre-upload query has happened yet, since there is no tracker to
	 * consult.
	 */
	public final synchronized boolean isRunPostUpload(String destId)
	{
		if (preUploadFlags != null)
			return RunTracker.callRunStop(preUploadFlags, destId, "isRunPostUpload");

		return false;
	}

	public final synchronized void clearPreRunUpload(String destId)
	{
		if (preUploadFlags != null)
			preUploadFlags.clearRun(destId, "clearPreRunUpload");
	}

	/**
	 * Returns true only on the first call; later calls return false because started stays true.
	 */
	public final synchronized boolean markStarted()
	{
		boolean isStarted = started;
		started = true;
		return !isStarted;
	}

	/**
	 * One tracker per VM host, so power-off decisions for different hosts are tracked separately.
	 */
	public final synchronized boolean isRunPowerOff(String destId, String vmHostId)
	{
		RunTracker flags = powerOffFlags.get(vmHostId);
		if (flags == null)
		{
			flags = new RunTracker(jobIds, (byte) 0);
			powerOffFlags.put(vmHostId, flags);
		}
		return flags.runStart(destId, "isRunPowerOff : " + vmHostId);
	}

	/**
	 * Looks up the same per-host tracker as isRunPowerOff; a host never queried for power-off
	 * yields false.
	 */
	public final synchronized boolean isRunPowerOn(String destId, String vmHostId)
	{
		RunTracker flags = powerOffFlags.get(vmHostId);
		if (flags != null)
			return RunTracker.callRunStop(flags, destId, "isRunPowerOn : " + vmHostId);

		return false;
	}

	/**
	 * Clears this destination in every host's tracker, not just one host.
	 */
	public final synchronized void clearRunPowerOff(String destId)
	{
		for (Iterator<Map.Entry<String, RunTracker>> it = powerOffFlags.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, RunTracker> entry = it.next();
			entry.getValue().clearRun(destId, "clearRunPowerOff");
		}
	}

	/**
	 * Returns null when the host has no tracker.
	 */
	public final synchronized Object[] getPowerOffState(String vmHostId)
	{
		return getStateArray(powerOffFlags, vmHostId);
	}

	public final synchronized void setPowerOffState(String vmHostId, Object newState[])
	{
		putStateArray(powerOffFlags, vmHostId, newState);
	}

	public final synchronized ArrayList<Object[]> getPowerOffStates()
	{
		return listStates(powerOffFlags);
	}

	/**
	 * Returns null for a null key, a null or empty map, or an unknown key; otherwise the tracker's
	 * stored state array.
	 */
	private synchronized Object[] getStateArray(HashMap<String, RunTracker> runMap, String key)
	{
		if ((key != null) && (runMap != null))
		{
			if (runMap.size() > 0)
			{
				RunTracker tracker = runMap.get(key);
				if (tracker != null)
				{
					return RunTracker.getStateOf(tracker);
				}
			}
		}
		return null;
	}

	/**
	 * Creates a tracker over jobIds when the key is new, so setting state alone registers the
	 * host; a null key or map is ignored.
	 */
	private synchronized void putStateArray(HashMap<String, RunTracker> runMap, String key, Object newState[])
	{
		if ((key != null) && (runMap != null))
		{
			RunTracker tracker = runMap.get(key);
			if (tracker == null)
			{
				tracker = new RunTracker(jobIds, (byte) 0);
				runMap.put(key, tracker);
			}
			RunTracker.setStateOf(tracker, newState);
		}
	}

	/**
	 * Collects each tracker's state, skipping null and zero-length arrays; a null or empty map
	 * gives an empty list, never null.
	 */
	private synchronized ArrayList<Object[]> listStates(HashMap<String, RunTracker> runMap)
	{
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		if ((runMap != null) && (runMap.size() > 0))
		{
			for (Iterator<Map.Entry<String, RunTracker>> it = runMap.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry<String, RunTracker> entry = it.next();
				Object[] temp = RunTracker.getStateOf(entry.getValue());
				if ((temp != null) && (temp.length > 0))
					result.add(temp);
			}
		}
		return result;
	}

	/**
	 * Uses its own per-host map, separate from the take-snapshot map, and has no matching stop
	 * query.
	 */
	public final synchronized boolean isRunRemoveSnapshotBeforeBackup(String destId, String vmHostId)
	{
		RunTracker flags = removeSnapshotFlags.get(vmHostId);
		if (flags == null)
		{
			flags = new RunTracker(jobIds, (byte) 0);
			removeSnapshotFlags.put(vmHostId, flags);
		}
		return flags.runStart(destId, "isRunRemoveSnapshotBeforeBackup : " + vmHostId);
	}

	public final synchronized void clearRemoveSnapshotBeforeBackup(String destId)
	{
		for (Iterator<Map.Entry<String, RunTracker>> it = removeSnapshotFlags.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, RunTracker> entry = it.next();
			entry.getValue().clearRun(destId, "clearRemoveSnapshotBeforeBackup");
		}
	}

	/**
	 * Creates the per-host tracker that isRunRemoveSnapshot later consults.
	 */
	public final synchronized boolean isRunTakeSnapshot(String destId, String vmHostId)
	{
		RunTracker flags = takeSnapshotFlags.get(vmHostId);
		if (flags == null)
		{
			flags = new RunTracker(jobIds, (byte) 0);
			takeSnapshotFlags.put(vmHostId, flags);
		}
		return flags.runStart(destId, "isRunTakeSnapshot : " + vmHostId);
	}

	/**
	 * Answers from the host's take-snapshot tracker; false when no take-snapshot query was made
	 * for that host.
	 */
	public final synchronized boolean isRunRemoveSnapshot(String destId, String vmHostId)
	{
		RunTracker flags = takeSnapshotFlags.get(vmHostId);
		if (flags != null)
		{
			if (RunTracker.callRunStop(flags, destId, "isRunRemoveSnapshot : " + vmHostId))
			{
				return true;
			}
		}
		return false;
	}

	public final synchronized void clearRunTakeSnapshot(String destId)
	{
		for (Iterator<Map.Entry<String, RunTracker>> it = takeSnapshotFlags.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, RunTracker> entry = it.next();
			entry.getValue().clearRun(destId, "clearRunTakeSnapshot");
		}
	}

	public final synchronized Object[] getTakeSnapshotState(String vmHostId)
	{
		return getStateArray(takeSnapshotFlags, vmHostId);
	}

	public final synchronized void setTakeSnapshotState(String vmHostId, Object newState[])
	{
		putStateArray(takeSnapshotFlags, vmHostId, newState);
	}

	public final synchronized ArrayList<Object[]> listTakeSnapshotStates()
	{
		return listStates(takeSnapshotFlags);
	}

	/**
	 * Unlike the other steps, the IPC tracker also receives endedJobIds, the ids recorded as
	 * submitted.
	 */
	public final synchronized boolean isRunStartIpc(String destId, String vmHostId)
	{
		RunTracker flags = ipcFlags.get(vmHostId);
		if (flags == null)
		{
			flags = new RotatingRunTracker(jobIds, endedJobIds, (byte) 0);
			ipcFlags.put(vmHostId, flags);
		}
		return flags.runStart(destId, "isRunStartIpc : " + vmHostId);
	}

	public final synchronized boolean isRunStopIpc(String destId, String vmHostId)
	{
		RunTracker flags = ipcFlags.get(vmHostId);
		if (flags != null)
			return RunTracker.callRunStop(flags, destId, "isRunStopIpc : " + vmHostId);

		return false;
	}

	/**
	 * Clears the destination in every host's IPC tracker.
	 */
	public final synchronized void clearRunIpc(String destId)
	{
		for (Iterator<Map.Entry<String, RunTracker>> it = ipcFlags.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, RunTracker> entry = it.next();
			entry.getValue().clearRun(destId, "clearRunIpc");
		}
	}

	public final synchronized void setIpcState(String vmHostId, Object newState[])
	{
		putStateArray(ipcFlags, vmHostId, newState);
	}

	public final synchronized Object[] getIpcState(String vmHostId)
	{
		return getStateArray(ipcFlags, vmHostId);
	}

	public final synchronized ArrayList<Object[]> listIpcStates()
	{
		return listStates(ipcFlags);
	}

	/**
	 * Returns null for a host with nothing cached.
	 */
	public final synchronized DiskSetBundle getCachedValue(String vmHostId)
	{
		return cachedValues.get(vmHostId);
	}

	public final DiskSetBundle getCachedDiskSet(String vmHostId)
	{
		return getCachedValue(vmHostId);
	}

	public final synchronized void setCachedValue(String vmHostId, DiskSetBundle value)
	{
		cachedValues.put(vmHostId, value);
	}

	/**
	 * Guarded by initLock instead of this instance, so it does not wait on callers holding the
	 * instance monitor.
	 */
	public final boolean isRunInitJob(String destId)
	{
		synchronized (initLock)
		{
			if (initJobFlags == null)
				initJobFlags = new RunTracker(jobIds, (byte) 0);

			return initJobFlags.runStart(destId, "isRunInitJob");
		}
	}

	/**
	 * False until isRunInitJob has created the tracker.
	 */
	public final boolean isRunEndJob(String destId)
	{
		synchronized (initLock)
		{
			if (initJobFlags != null)
				return RunTracker.callRunStop(initJobFlags, destId, "isRunEndJob");

			return false;
		}
	}

	/**
	 * Tracker for the shadow copy step, created on the first start query.
	 */
	public final synchronized boolean isRunStartShadowCopy(String destId)
	{
		if (shadowCopyFlags == null)
			shadowCopyFlags = new RunTracker(jobIds, (byte) 0);

		return shadowCopyFlags.runStart(destId, "isRunStartShadowCopy");
	}

	public final synchronized boolean isRunEndShadowCopy(String destId)
	{
		if (shadowCopyFlags != null)
			return RunTracker.callRunStop(shadowCopyFlags, destId, "isRunEndShadowCopy");

		return false;
	}

	public final synchronized void clearRunShadowCopy(String destId)
	{
		if (shadowCopyFlags != null)
			shadowCopyFlags.clearRun(destId, "clearRunShadowCopy");
	}

	/**
	 * Drops the destination from both id lists, then wakes any thread waiting on this object's
	 * monitor.
	 */
	public final synchronized void terminateRun(String destId)
	{
		RunTracker.removeEntry(jobIds, destId, "runTerminate");
		RunTracker.removeEntry(endedJobIds, destId, "runTerminate");
		this.notifyAll();
	}

	/**
	 * True when the tracker approves this destination, and otherwise still true whenever the pool
	 * size is not 1. E.g. with maxThreads 3 every call returns true; with maxThreads 1 the result
	 * is the tracker's answer.
	 */
	public final synchronized boolean isOpenVMHost(String destId)
	{
		if (vmHostFlags == null)
			vmHostFlags = new RunTracker(jobIds, (byte) 0);

		if (vmHostFlags.runStart(destId, "isOpenVMHost"))
		{
			return true;
		}
		else
		{
			return (!isSingleThread());
		}
	}

	/**
	 * Same rule as isOpenVMHost, except that before any open query it returns false whatever the
	 * pool size.
	 */
	public final synchronized boolean isCloseVMHost(String destId)
	{
		if (vmHostFlags != null)
		{
			if (RunTracker.callRunStop(vmHostFlags, destId, "isCloseVMHost"))
			{
				return true;
			}
			else
			{
				return (!isSingleThread());
			}
		}
		return false;
	}

	public final void clearOpenVMHost(String destId)
	{
		if (vmHostFlags != null)
			vmHostFlags.clearRun(destId, "clearOpenVMHost");
	}

	/**
	 * Returns the current value and sets it to false in finally, so the first call returns true
	 * and every later call false.
	 */
	public final synchronized boolean consumeFirstRun()
	{
		try
		{
			return firstRun;
		}
		finally
		{
			firstRun = false;
		}
	}

	/**
	 * Same pattern as consumeFirstRun, applied to firstCheck.
	 */
	public final synchronized boolean consumeFirstCheck()
	{
		try
		{
			return firstCheck;
		}
		finally
		{
			firstCheck = false;
		}
	}

	public final TypedConfirmHandler getDialogOption()
	{
		return dialogOption;
	}

	public final TypedConfirmHandler getConfirmHandler()
	{
		return getDialogOption();
	}

	public final void shutdownThreadPool()
	{
		threadPool.shutdown(true);
	}

	public final ShadowCopyIpcThread getLtHandle()
	{
		return ltHandle;
	}

	public final void setLtHandle(ShadowCopyIpcThread ltHandle)
	{
		this.ltHandle = ltHandle;
	}

	public final ShadowCopy getShadowCopy()
	{
		return shadowCopy;
	}

	public final void setShadowCopy(ShadowCopy shadowCopy)
	{
		this.shadowCopy = shadowCopy;
	}

	public final BackupIpcThread getIpcProcess()
	{
		return ipcProcess;
	}

	public final void setIpcProcess(BackupIpcThread ipcProcess)
	{
		this.ipcProcess = ipcProcess;
	}

	public final BackupSetIpcThread getCdpProcess()
	{
		return cdpProcess;
	}

	public final void setCdpProcess(BackupSetIpcThread cdpProcess)
	{
		this.cdpProcess = cdpProcess;
	}

	/**
	 * Starts whichever of the two IPC threads has been set; null ones are skipped.
	 */
	protected final void startProcesses()
	{
		if (ipcProcess != null)
			ipcProcess.start();
		if (cdpProcess != null)
			cdpProcess.start();
	}

	/**
	 * Stops whichever of the two IPC threads has been set; null ones are skipped.
	 */
	protected final void stopProcesses()
	{
		if (ipcProcess != null)
			ipcProcess.stopRunning2();
		if (cdpProcess != null)
			cdpProcess.stopRunning2();
	}

	public final VMHostBase getReportState()
	{
		return reportState;
	}

	public final void setReportState(VMHostBase reportState)
	{
		this.reportState = reportState;
	}

	public final Object getVssBasic()
	{
		return vssBasic;
	}

	public final void setVssBasic(Object vssBasic)
	{
		this.vssBasic = vssBasic;
	}

	public final HashMap<String, ArrayList<BackupFileLocal>> getFileMap()
	{
		return fileMap;
	}

	public final void setFileMap(HashMap<String, ArrayList<BackupFileLocal>> fileMap)
	{
		this.fileMap = fileMap;
	}

	public final HashMap<String, IVSSBasic$Node> getVssNodeMap()
	{
		return vssNodeMap;
	}

	public final void setVssNodeMap(HashMap<String, IVSSBasic$Node> vssNodeMap)
	{
		this.vssNodeMap = vssNodeMap;
	}

	public final NamePair getSnapshotState()
	{
		return snapshotState;
	}

	public final void setSnapshotState(NamePair snapshotState)
	{
		this.snapshotState = snapshotState;
	}

	public final boolean isForeground()
	{
		return foreground;
	}

	public final boolean isSingleGroup()
	{
		Map<String, ArrayList<AbstractDestination>> groups = new TreeMap<String, ArrayList<AbstractDestination>>();
		for (Iterator<DestinationEvent> files = destinations.iterator(); files.hasNext(); )
		{
			DestinationEvent f = files.next();

			String key = "";
			ArrayList<AbstractDestination> group = groups.get(key);
			if (group == null)
			{
				group = new ArrayList<AbstractDestination>();
				groups.put(key, group);
			}
			group.add(f.getDestination());
		}
		return (groups.size() <= 1);
	}

	/**
	 * True only when the pool was sized to 1, either because concurrency is unsupported or because
	 * the configured level is 1.
	 */
	private boolean isSingleThread()
	{
		return (maxThreads == 1);
	}

	/**
	 * Drives the wait loop at the end of run().
	 */
	public final boolean hasPendingThreads()
	{
		return (threadPool.getTaskCount() > 0);
	}

	/**
	 * @return An ArrayList of the BackupSetEvent objects
	 */

	public final ArrayList<BackupSetEvent> getEventList()
	{
		return eventList;
	}

	/**
	 * @return An ArrayList of the DestinationEvent objects
	 */
	public final synchronized ArrayList<DestinationEvent> getDestinations()
	{
		return destinations;
	}

	public final ArrayList<DestinationEvent> getDestinationEvents()
	{
		return getDestinations();
	}

	/** Whether the run may go on; false once the command is disabled. */
	static boolean isEnabled(CloudBackupSetCmd cmd)
	{
		return cmd.enabled;
	}

	public final synchronized Object getCurrentJob()
	{
		return currentJob;
	}

	public final synchronized void setCurrentJob(Object job)
	{
		currentJob = job;
	}

	/** The state the destination jobs of one type share: the current job slot. */
	public final synchronized Object getSharedState()
	{
		return getCurrentJob();
	}

	public final synchronized void setSharedState(Object state)
	{
		setCurrentJob(state);
	}

	/**
	 * Tracker for the backup step itself, created on the first isRunBackup call.
	 */
	public final synchronized boolean isRunBackup(String destId)
	{
		if (backupFlags == null)
			backupFlags = new RunTracker(jobIds, (byte) 0);

		return backupFlags.runStart(destId, "isRunBackup");
	}

	public final synchronized boolean isEndBackup(String destId)
	{
		if (backupFlags != null)
			return RunTracker.callRunStop(backupFlags, destId, "isEndBackup");

		return false;
	}

	public final synchronized void clearEndBackup(String destId)
	{
		if (backupFlags != null)
			backupFlags.clearRun(destId, "clearEndBackup");
	}

	/**
	 * One event per configured destination, in settings order, each carrying that destination's id
	 * so the constructor can match it back.
	 */
	private final static ArrayList<BackupSetEvent> createBackupSetEvents(BackupSet bset)
	{
		ArrayList<AbstractDestination> destList = bset.getDestinationSettings().getDestinations();
		ArrayList<BackupSetEvent> events = new ArrayList<BackupSetEvent>(destList.size());
		for (Iterator<AbstractDestination> it = destList.iterator(); it.hasNext(); )
		{
			AbstractDestination dst = it.next();

			events.add(new BackupSetEvent(dst.getId()));
		}
		return events;
	}

	/**
	 * Synchronized on this instance, like the tracker methods that are handed jobIds.
	 */
	private synchronized void addJobId(String jobId)
	{
		jobIds.add(jobId);
	}

	private synchronized void addEndedJobId(String jobId)
	{
		endedJobIds.add(jobId);
	}

	/**
	 * Fetches the previous job id and its backup set list from the report manager; on failure it
	 * logs an error, and a field set before the failure keeps its value.
	 */
	public final void loadPrevJobInfo()
	{
		try
		{
			prevJobId = reportManager.getBackupStatistics("BACKUP_STATISTICS", backupSet.getID());
			prevJobInfo = reportManager.listBackupSets(backupSet.getID(), prevJobId);
		}
		catch (Exception e)
		{
			String errMsg = resources.getMessage("FAILED_TO_GET_PREVIOUS_BACKUP_JOB", e.getMessage());
			backupSet.getProjectInfo().getSystemLogger().logError("CloudBackupSetCmd.getPrevJobInfo", "Report", errMsg);
		}
	}

	/**
	 * Resends the previous job's logs only when both values from loadPrevJobInfo are present and
	 * non-empty, so loadPrevJobInfo must run first.
	 */
	public final void savePrevJobStatus()
	{
		if ((prevJobId != null) &&
				(prevJobId.length() > 0) &&
				(prevJobInfo != null) &&
				(prevJobInfo.size() > 0))
		{
			try
			{
				reportManager.resendBackupLogs(backupSet.getID(), prevJobId, prevJobInfo);
			}
			catch (IOException e)
			{
				String errMsg = resources.getMessage("FAILED_TO_SET_PREVIOUS_BACKUP_JOB_STATUS", e.getMessage());
				backupSet.getProjectInfo().getSystemLogger().logError("CloudBackupSetCmd.setPrevJobEndStatus", "Report", errMsg);
			}
		}
	}

	/**
	 * Switches to a full database backup when a destination has no previous job
	 * or its last job differs from the first destination's.
	 */
	private void validateDatabaseBackup()
	{
		// Nothing to check when the run is already a DATABASE backup.
		if ("DATABASE".equals(backupMode))
		{
			return;
		}

		String type = backupSet.getType();

		// Only Exchange Server, SQL Server, Windows Virtualization, Oracle and Lotus Domino sets
		// are checked; every other type keeps its mode.
		if (!"Microsoft Exchange Server".equals(type) &&
				!"Microsoft SQL Server".equals(type) &&
				!"Microsoft Windows Virtualization".equals(type) &&
				!"Oracle Database Server".equals(type) &&
				!"Lotus Domino".equals(type))
		{
			return;
		}

		String bset = backupSet.getID();
		String first = null, firstName = null, rep, dest, destName;
		DestinationEvent de;
		AbstractDestination ad;
		for (Iterator<DestinationEvent> it = destinations.iterator(); it.hasNext(); )
		{
			de = it.next();
			ad = de.getDestination();
			dest = ad.getId();
			destName = ad.getName();
			try
			{
				// Last-job statistics per destination; the first destination's value becomes the
				// reference for the rest.
				rep = reportManager.getStatisticsReport("BACKUP_STATISTICS", bset, dest);
				if (first == null)
					first = rep;
				if (firstName == null)
					firstName = destName;

				// An empty value for any destination forces DATABASE mode and stops the scan. E.g.
				// with values "J1", "J1", "J2" for three destinations, the third differs from the
				// first, so the mode switches and the warning names both.
				if ("".equals(rep))
				{
					String schedule = resources.getMessage(
							"RUN_DATABASE_BACKUP_NEW_DESTINATION", destName, backupMode, "DATABASE");
					getJobLogger().logWarn("[-] " + schedule);

					backupMode = "DATABASE";
					break;
				}
				else if (!first.equals(rep))
				{
					String schedule = resources.getMessage("RUN_DATABASE_BACKUP_LAST_JOB_MISMATCH",
							destName, rep, firstName, first, backupMode, "DATABASE");
					getJobLogger().logWarn("[-] " + schedule);

					backupMode = "DATABASE";
					break;
				}
			}
			catch (IOException ie)
			{
				// A read failure only logs a warning and ends the scan, keeping the current mode.
				String schedule = resources.getMessage("FAILED_TO_GET_LAST_BACKUP_JOB", destName, backupMode);
				getJobLogger().logWarn("[-] " + schedule);

				break;
			}
		}
	}
}
