package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudEventAdapter;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.bfs.cloud.Dest2Cloud;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileBackupSet;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.ReUploadExpt;
import com.ixdaria.obc.core.bset.file.UploadStatistics;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

class DestinationBackupJob extends BackupSetCmd implements JobDescriptor
{
	protected CloudBackupSetCmd jobControl;
	
	protected CorruptFileCleaner remoteStore;
	
	protected AbstractDestination destination;
	protected CloudFileIndex remoteBdb = null;
	
	/* update after upload */
	protected ReportManager reportManager;
	private SpaceFreeUpManager spaceFreeUpManager;
	
	/**
	 * Create a DestinationBackupJob object for the backup destination
	 * 
	 * @param backupSet
	 *            the BackupSet object to be backed up
	 * @param jobName
	 *            a time stamp job name
	 * @param backupTypeCode
	 *            determine how to send the backup stats to the control server e.g., CDP,
	 *            BACKUP.
	 * @param event
	 *            the BackupSetEvent object to be fired for events
	 * @param destination
	 *            the AbstractDestination object to be backed up
	 * @param jobControl
	 *            the CloudBackupSetCmd object which control the additional backup
	 *            destinations and the status monitor.
	 */
	public DestinationBackupJob(BackupSet backupSet, String jobName, String backupTypeCode, BackupSetEvent event, 
		String tempDirPath, CloudBackupSetCmd jobControl, AbstractDestination destination) throws IOException
	{
		super(backupSet, jobName, backupTypeCode, event, tempDirPath);

		this.jobControl = jobControl;
		this.destination = destination;
		
		this.workingDirPath = backupSet.getRelativeTempFolder(destination, workingDirPath);
		
		/* update after upload */
		this.reportManager = backupSet.getProjectInfo().getReportManager();
	}
	
	protected void prepare() {}
	
	protected boolean isBackupReady()
	{
		boolean jobReady, ready;
		NamePair np = new NamePair();
		
		if (jobReady = checkJobState(np))
		{
			// Do nothing
		}
		else {
			// checkJobState here always returns false, so the previous job status is always saved.
			synchronized (jobControl) {
				jobControl.savePrevJobStatus();
			}
		}
		
		if (!checkLicense()) return false;

		ready = true;
		
		// Only a local destination has its top directory checked for existence and write access; a
		// failure stops the job before the precondition check.
		if (destination instanceof LocalDestination) {
			
			String topDir = destination.getTopDir();
			File top = new File(topDir);
			
			if (!backupSet.isDirExist(top)) {
				String msg = resource.getMessage("DEST_TOP_DIR_ACCESS_DENIED",
					topDir, destination.getName());
				
				event.fireLogErrorEvent(msg);
				ready = false;
			}
			else if (!backupSet.checkWritable(top)) {
				String msg = resource.getMessage("DEST_TOP_DIR_ACCESS_DENIED",
					topDir, destination.getName());
				
				event.fireLogErrorEvent(msg);
				ready = false;
			}
			else {
				// nothing because it is ready
			}
		}
		
		if (!ready) {
			return false;
			// it is cannot access to the top directory
		}
		
		return checkPreconditions(jobReady, np);	
	}
	
	
	/**
	 * check license before backup run
	 */
	private boolean checkLicense()
	{
		// Locks the flag object itself; a passed check puts in a new Boolean, so threads that
		// arrive later lock a different object than the first caller.
		synchronized (jobControl.unusedFlag) {
			if (jobControl.unusedFlag) return true;
		
				if (!ProjectInfo.getConstant().isLicenseCheckEnabled()) {
					String machineUID = LicenseManager2.
							getMachineUID(ProjectInfo.getConstant().getProductCode().toUpperCase(), null);
					// upload machine usage data for FREE 
					info.uploadSurveyInfo(machineUID, "FREE");
				}
				else {
					License license;
					try {
						license = info.getLicenseManager().getLicenseVerified(true, true);
					} catch (ModuleUsageOverflowException e) {
						license = e.getLicense();
					} catch (LicenseException e) {
						String msg = resource.getMessage("LICENSE_IS_INVALID_WITH_REASON_MSG", e.getMessage());
						event.fireLogErrorEvent(msg);
						return false;
					}
					
					// An offline trial license blocks the backup; an over-used module still goes
					// ahead with the license carried by the exception.
					if (license.isOfflineMode() && license.isTrialMode()) return false;
				}
				
			// Set once the license check has passed, so later destination jobs of the backup skip
			// it; after a refusal each destination job asks again and is refused.
			jobControl.unusedFlag = new Boolean(true);
			return true;
		}
	}
	
	/**
	 * Logs the start of the backup job and fails it if the latest backup 
	 * statistics time is later than the current job name.
	 */
	@SneakyThrows
	protected void logStartBackup()
	{
		int isInvalidTime = 0;	
		
		if (reportManager != null) {
			
			long lastTime;
			String backupTime;
			
			if ((lastTime = reportManager.getStatisticsValue("BACKUP_STATISTICS", backupSet.getID())) != -1) {
			
				backupTime = LogUtil.formatTime(lastTime, backupSet.getTimeZone());
			}
			else {
				backupTime = reportManager.getBackupStatistics("BACKUP_STATISTICS", backupSet.getID());
			}		
			
				// Compares formatted time text to the job name as strings, so both must share the
				// same sortable time-stamp form.
				if ((backupTime != null) && (!"".equals(backupTime))) { 
					
					/* the latest job time must not be later than the current job name */
					if (backupTime.compareTo(backupSet.getBackupJobName()) > 0) 
						isInvalidTime = 1;
				}
		}
		
		super.logStartBackup();
		getBackupTypeName();
		
		// Thrown only after the start is logged and recorded, so a job with an invalid time still
		// leaves a start record.
		if (isInvalidTime != 0) {
			throw new Exception(resource.getMessage("INVALID_TIME_MSG"));
		}
		return;
	}

	
	/*
	 * Backup job has finish.
	 */
	protected void logFinalStatus()
	{	
		super.logFinalStatus();
		logEndBackupMessage();
	}

	public void startSession()
	{
		synchronized (jobControl) {
			// Only the first destination job starts the shared session; every job still connects
			// its own local network paths.
			if (jobControl.consumeFirstRun()) {
				super.startSession();
			}
			/* connect the network path of each local destination */
			if (destination instanceof PooledDestination) {
				PooledDestination fPool = (PooledDestination)destination;			
			
				AbstractDestination destination;
				for (Iterator it = fPool.getDestinations().iterator(); it.hasNext(); ) {
					destination = (AbstractDestination)it.next();
					
					if (destination instanceof LocalDestination) {
						connectNetworkPath(backupSet, destination.getTopDir());
					}
				}			
			
			}
			else if (destination instanceof LocalDestination) {
				connectNetworkPath(backupSet, destination.getTopDir());
			}
		}
	}
	
	

	protected void runPreCommands()
	{
		synchronized (jobControl) {
			if (jobControl.isRunPreUpload(destination.getId())) super.runPreCommands();
		}
	}
	
	protected void runPostCommands()
	{
		synchronized (jobControl) {
			if (jobControl.isRunPostUpload(destination.getId())) super.runPostCommands();
		}
	}
	

	
	/**
	 * Takes the shadow copy and the snapshot monitor from the job control.
	 */
	protected final void acquireDestinationState()
	{
		/* save instance */
		shadowCopy = jobControl.getShadowCopy();
		
		snapshotMonitor = jobControl.getLtHandle();
	}
	
	/**
	 * Starts the shadow copy and hands it to the job control.
	 */	
	protected final void restoreDestinationState()
	{		
		super.startShadowCopy();
		
		jobControl.setShadowCopy(shadowCopy);
		jobControl.setVssBasic(snapshotMonitor);
	}
	
	protected void releaseCoInitialize() {
		super.finishShadowCopy();
	}
	
	protected void startShadowCopy()
	{
		synchronized (jobControl) {
			// Destinations that do not start the shadow copy take the shared one from jobControl
			// and only initialise COM.
			if (!jobControl.isRunStartShadowCopy(destination.getId())) {
				
				acquireDestinationState();
				
				if (windowsUtil != null) windowsUtil.CoInitializeEx(0);
				
				return;
			}
			
			restoreDestinationState();

			/* for a non-CDP file backup with CDP on this computer, create the empty CDP queue file */
			if ("FILE".equals(backupSet.getType()) && backupSet.isRunCdpOnThisComputer()) {
				// A CDP job leaves the empty-queue marker file alone; other file jobs recreate it.
				if ("CDP".equals(backupTypeCode)) {
					return;
				}
				else {
					try {
						File text = new File(backupSet.getIpcDir(), "cdp-empty-queue");
						text.delete();
						text.createNewFile();
					} catch (IOException e) {
						String msg = resource.getMessage("FAILED_CREATE_EMPTY_CDP_QUENE_FILE", e.getMessage());
						event.fireLogErrorEvent(msg);
					}							
				}
			}
		}
		return;
	}
	
	protected void finishShadowCopy()
	{
		synchronized (jobControl) {
			if (!jobControl.isRunEndShadowCopy(destination.getId())) {
				if (windowsUtil != null) windowsUtil.CoUninitialize();
				
				return;
			}
			
			releaseCoInitialize();
		}
	}
	
	

	
	
	protected final void createRemoteFileList(String jobType)
	{
		remoteBdb = info.getRemoteBDB(backupSet, jobName, jobType, event, 
			destination, new CloudEventSource(), workingDirPath);
				
		Dest2Cloud d2c = remoteBdb.getCloudSet();
		
		/* resolve the index path of every cloud manager until there is no more */
		int id = 0;
		try {
			// Walks manager ids from 0 until getCldMgr throws IndexOutOfBoundsException; a folder
			// that fails to prepare does not stop the walk.
			while (true) {
				
				CloudManager cm = d2c.getCldMgr(id);
				
				String indexPath = remoteBdb.getRemoteIndexPath(cm);	
				
				String resolvedPath = cm.resolvePath(indexPath, jobName);
				
				try
				{
					cm.mkdirs(resolvedPath);
				}
				catch(Exception err)
				{
					// ignored
				}
				
				id++;
			}
		}	
		catch (IndexOutOfBoundsException ie) {
			// no more destination
		}
		
		remoteStore = remoteBdb.getCloudDb();
		remoteBackup = remoteBdb; 
	}
	
	protected void createRequestGenerator()
	{
		requestGenerator = new CloudFileBackupSet(event, 
					backupSet, jobName, resourceLock, 
					info, backupType, remoteStore, workingDirPath);
	}
	
	protected void prepareRemoteFiles()
	{
		super.prepareRemoteFiles();
		
		final UploadStatistics stats = requestGenerator.getStatistics();
		remoteBdb.getAccessInfo().addListener(new CloudEventAdapter() {
			public final void onRetry(FiredEvent event)
			{
				// Retry data is taken as an Integer byte count; any other type causes a
				// ClassCastException here.
				stats.addSampleBytes(((Integer)event.getData()).intValue());
			}
		});
	}
	
	/**
	 * Overrides for avoiding master job action generated by DeltaMergeCommand.
	 */
	protected void checkDeltaMergeReply() {;}
	
	/**
	 * Allows this DestinationBackupJob abort
	 */
	public void abort()
	{
		// With a snapshot state the job stops under that state's name; otherwise it stops under an
		// empty name.
		NamePair state = jobControl.getSnapshotState();
		if (state != null) {
			stopByRunning(state.getName());
			// do not stop by the additional destination job itself but by the state
		}
		else {
			stopByRunning("");
			// stop by the DestinationBackupJob
		}
	}

	/**
	 * A destination backup job does not check the job state.
	 */
	protected boolean checkJobState(NamePair np) {

		return false;
	}
	
	protected final boolean isSupportedType(String backupSetType)
	{
		return false;
	}


	/**
	 * Starts the monitors through the job control for the destination that 
	 * runs the backup; other destinations take the IPC and status monitors 
	 * from the job control.
	 */
	protected void startMonitors()
	{
		synchronized (jobControl) {
			// Only the destination running the backup starts the shared monitors; the others reuse
			// them from jobControl or stop if a snapshot state exists.
			if (!jobControl.isRunBackup(destination.getId())) {
				
				NamePair state = jobControl.getSnapshotState();
				if (state != null) {
					stopByRunning(state.getName());
					// do not stop by the additional destination job itself but by the state
					return ;
				}
				
				ipcStatus = jobControl.getIpcProcess();
				statusMonitor = jobControl.getCdpProcess(); // possibly it is null
				return;
			}
			
			/* check line status before post poning the backup job */
			NamePair pool = new NamePair();
			// Pending work on either monitor stops this job and records the pool as the current
			// job in jobControl.
			if (hasPendingWork(pool)) {
				stopByRunning(pool.getName());
				jobControl.setCurrentJob(pool);
				return;
			}
			
			/* post pond the backup process, at the same time the monitor will be set */
			jobControl.setIpcProcess(ipcStatus);
			jobControl.setCdpProcess(statusMonitor);
			jobControl.startProcesses();
		}
	}

	/**
	 * Stops the processes of the job control unless there is a snapshot state.
	 */
	protected void stopMonitors()
	{
		synchronized (jobControl) {
			if (!jobControl.isEndBackup(destination.getId())) {
				return ;
			}
			
			NamePair state = jobControl.getSnapshotState();
			if (state == null) jobControl.stopProcesses();
		}
	}
	
	protected boolean hasPendingWork(NamePair pool)
	{
		boolean connected = deleteAndVerify(ipcStatus, pool),
			state = statusMonitor == null ? false : deleteAndVerify(statusMonitor, pool);
		
		return connected || state; // or operator
	}
	
	protected void endBackupSession() {
	}


	/**
	 * look up the latest <b>remote</b> backup job from the log folder<br>
	 * @param backupSet the BackupSet object to be backed up
	 * @return always null
	 *		
	 * @throws ReUploadExpt if the log folder cannot be read
	 */
	protected final String getLatestRemoteBackupJob(ProjectInfo info, BackupSet backupSet) 
		throws ReUploadExpt
	{		
		try {
			// get the log folder
			File logF = BackupLogLoader.getLogDir(backupSet.getID(), info);
			FolderIterator fi = FolderIterator.create(logF.getPath());
			
			// get the latest job
			String latestJob = null;
		
			// Keeps the greatest log name by string order; with an empty folder it stays null.
			for (String fi2; fi.hasNext();) {
				fi2 = StringUtil.trimSuffix((String)fi.next(), ".log");
				if (latestJob == null || latestJob.compareTo(fi2) <= 0) 
					latestJob = fi2;
			}
			// the latest job found is not returned
			return null;
		} catch (Exception ex) {
			String msg = resource.getMessage("FAILED_GET_LATEST_REMOTE_JOB");
			throw new ReUploadExpt(msg, ex);
		}
	}

	protected final BackupLogLoader createJobLogger() 
	{		
		return jobControl.getJobLogger();
	}
	
	protected void notifyStart()
	{
		synchronized (jobControl) {
			if (!jobControl.isRunInitJob(destination.getId())) {
				return;
			}
			
			super.notifyStart();
			
			// Reentrant lock on jobControl, which is already held by the outer block.
			synchronized (jobControl) {
				jobControl.loadPrevJobInfo();
			}
		}
	}
	
	protected void notifyFinish()
	{
		try {
			synchronized (jobControl) {
				if (!jobControl.isRunEndJob(destination.getId())) {
					return ;
				}
				super.notifyFinish();
			}
		} finally {
			// Fires the completed event even for destinations that skip the shared finish step.
			event.fireCompletedEvent(state);
		}
	}
	
	/**
	 * Writes the backup job start message to the system log and adds the 
	 * backup record to the report.
	 */
	private synchronized void getBackupTypeName() 
	{
		try
		{
			boolean isDbBackupSet = "Lotus Domino".equals(backupSet.getType()) 
					|| "Microsoft Exchange Server".equals(backupSet.getType())
					|| "Microsoft SQL Server".equals(backupSet.getType())
					|| "Oracle Database Server".equals(backupSet.getType());
			
			String msgEN;
			String logKeyType;
			// CDP jobs always use the CDP message, even when scheduled.
			if (scheduled && !(this instanceof CdpBackupJob)) {
				if (isDbBackupSet)
					msgEN = resource.getMessage("BACKUP_START_SCHEDULE_DB_DEST", backupSet.getName(), backupSet.getID(), 
																	destination.getName(), destination.getId(), backupTypeCode);
				else
					msgEN = resource.getMessage("BACKUP_START_SCHEDULE_FILE_DEST", backupSet.getName(), backupSet.getID(), 
																	destination.getName(), destination.getId());
				
				logKeyType = "Services";
			}
			else {
				if (this instanceof CdpBackupJob) {
					if (isDbBackupSet)
						msgEN = resource.getMessage("BACKUP_START_CDP_DB_DEST", 
									backupSet.getName(),
									backupSet.getID(), 
									destination.getName(), 
									destination.getId(), 
									backupTypeCode);
					else
						msgEN = resource.getMessage("BACKUP_START_CDP_FILE_DEST", 
									backupSet.getName(),
									backupSet.getID(), 
									destination.getName(), 
									destination.getId());					
					
					logKeyType = "Services";
				}
				else {
					if (isDbBackupSet)
						msgEN = resource.getMessage("BACKUP_START_MANUAL_DB_DEST", 
									backupSet.getName(),
									backupSet.getID(), 
									destination.getName(), 
									destination.getId(),
									backupType,
									StatusText.toEnabledText(jobControl.isForeground()),
									backupTypeCode);
					else
						msgEN = resource.getMessage("BACKUP_START_MANUAL_FILE_DEST", 
									backupSet.getName(),
									backupSet.getID(), 
									destination.getName(), 
									destination.getId(),
									backupType,
									StatusText.toEnabledText(jobControl.isForeground()));
					
					logKeyType = "Backup";
				}
			}
			
			/* save the log */
			info.getSystemLogger().info("BackupFileCmd.logStartBackupMsg", logKeyType, msgEN);
			
			/* keep the job information in the report manager */
			
			String backupSetID = backupSet.getID();
			String backupSetName = backupSet.getName();
			// This local shadows the backupType field, which the messages above use.
			String backupType = backupSet.getType();
			
			String destinationID = destination.getId();
			String destinationName = destination.getName();
			String destinationTypeName = destination.getTypeName();
			
			BackupRecord record = reportManager.addBackupRecord(
						backupSetID, backupSetName, backupType, jobName, 
						destinationID, destinationName, destinationTypeName);	
			
			/* add storage for displaying the storage report */
			Date date = new Date(record.getStartTime());
			reportManager.addStorageSize(BackupDateUtil.formatDate(date), destination);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Generates the backup job end message to the client log.
	 */
	private synchronized void logEndBackupMessage()
	{
		try {
			String backupSetID = backupSet.getID();
			String backupSetName = backupSet.getName();
			String backupType = backupSet.getType();
			
			String destinationID = destination.getId();
			String destinationName = destination.getName();
			String destinationTypeName = destination.getTypeName();
			
			Date date = new Date();
			JobStatus jobStatus;
			// Reads jobStatus under the state lock because another thread may write it.
			synchronized (state) {
				jobStatus = state.status;
			}
			
			reportManager.logBackupEvent(
					backupSetID, backupSetName, backupType, jobName, date.getTime(), 
					jobStatus, destinationID, destinationName, destinationTypeName);
			
			reportManager.addStorageSize(BackupDateUtil.formatDate(date), destination);
			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			String logMsg;
			String logKeyType;
			
			JobStatus jobStatus;
			synchronized (state) {
				jobStatus = state.status;
			}
			
			if (JobStatus.COMPLETED == jobStatus) {
				
				if (scheduled && !(this instanceof CdpBackupJob)) {
					logMsg = resource.getMessage("BACKUP_END_SCHEDULE_DEST_SUCCESSFUL", backupSet.getName(),
							backupSet.getID(), 
							destination.getName(), 
							destination.getId());
					logKeyType = "Services";
				}
				else {
					if (this instanceof CdpBackupJob) {
					
						logMsg = resource.getMessage("BACKUP_END_CDP_DEST_SUCCESSFUL", backupSet.getName(),
													backupSet.getID(), 
													destination.getName(), 
													destination.getId());
						logKeyType = "Services";
					}
					else {
						logMsg = resource.getMessage("BACKUP_END_MANUAL_DEST_SUCCESSFUL", backupSet.getName(),
													backupSet.getID(), 
													destination.getName(), 
													destination.getId(),
													backupType,
													StatusText.toEnabledText(jobControl.isForeground()));
					logKeyType = "Backup";
					}
				}
				/* save the log */
				info.getSystemLogger().info("BackupFileCmd.logEndBackupMsg", logKeyType, logMsg);
			}
			else if (JobStatus.COMPLETED_WITH_ERROR == jobStatus) {
				
				
				if (scheduled && !(this instanceof CdpBackupJob)) {
					logMsg = resource.getMessage("BACKUP_END_SCHEDULE_DEST_WITH_ERROR", backupSet.getName(),
							backupSet.getID(), 
							destination.getName(), 
							destination.getId(),
							lastErrorMessage);
					logKeyType = "Services";
				}
				else {
					if (this instanceof CdpBackupJob) {
					
						logMsg = resource.getMessage("BACKUP_END_CDP_DEST_WITH_ERROR", backupSet.getName(),
													backupSet.getID(), 
													destination.getName(), 
													destination.getId(),
													lastErrorMessage);
						logKeyType = "Services";
					}
					else {
						logMsg = resource.getMessage("BACKUP_END_MANUAL_DEST_WITH_ERROR", backupSet.getName(),
													backupSet.getID(), 
													destination.getName(), 
													destination.getId(),
													backupType,
													StatusText.toEnabledText(jobControl.isForeground()),
													lastErrorMessage);
					logKeyType = "Backup";
					}
				}
				/* save the log */
				info.getSystemLogger().error("BackupFileCmd.logEndBackupMsg", logKeyType, logMsg);
			}
			else {
				if (scheduled && !(this instanceof CdpBackupJob)) {
					logMsg = resource.getMessage("BACKUP_END_SCHEDULE_DEST_WITH_WARNING", backupSet.getName(),
							backupSet.getID(), 
							destination.getName(), 
							destination.getId());
					logKeyType = "Services";
				}
				else {
					if (this instanceof CdpBackupJob) {
					
						logMsg = resource.getMessage("BACKUP_END_CDP_DEST_WITH_WARNING", backupSet.getName(),
													backupSet.getID(), 
													destination.getName(), 
													destination.getId());
						logKeyType = "Services";
					}
					else {
						logMsg = resource.getMessage("BACKUP_END_MANUAL_DEST_WITH_WARNING", backupSet.getName(),
													backupSet.getID(), 
													destination.getName(), 
													destination.getId(),
													backupType,
													StatusText.toEnabledText(jobControl.isForeground()));
					logKeyType = "Backup";
					}
				}
				/* save the log */
				info.getSystemLogger().warn("BackupFileCmd.logEndBackupMsg", logKeyType, logMsg);		
			}
		}/*finally end */
	}
	
	protected final ReportManager getRemoteResult()
	{
		return reportManager;
	}
	
	/**
	 * Runs the retention policy for this destination after the upload.
	 */
	protected final void onUploadDone()
	{
		if (info == null) { // if it cannot project info then return quickly
			return;
		}
		
		// Retention runs only for a foreground job; background jobs return here.
		if (jobControl.isForeground()) {
			
			/* fire the cloud backup log */
			if (event != null) {
				String msg = resource.getMessage("BS_START_RETENTION_POLICY");
				BackupLogEvent logMessage = new BackupLogEvent();
				logMessage.message = msg;
				logMessage.detail = "";
				logMessage.code = -1;
				event.fireLogBackupEvent(logMessage);
			}
			
			spaceFreeUpManager = info.getSpaceFreeUpManager();
			
			boolean isInfinite = backupSet.isEnableDeltaMerge();
			
			SpaceFreeUpLog log = new SpaceFreeUpLog(info.getSettingHome()); 

			ProxySettings ps = info.getProfile().getProxySettings();
			
			spaceFreeUpManager.runSpaceFreeUpNoLock(
				backupSet, destination, isInfinite, log, backupEventListener, ps, true, 
				remoteBdb);
			
			if (event != null) {
				String msg = resource.getMessage("BS_END_RETENTION_POLICY");
				BackupLogEvent logMessage = new BackupLogEvent();
				logMessage.message = msg;
				logMessage.detail = "";
				logMessage.code = -1;
				event.fireLogBackupEvent(logMessage);
			}

		}
		
	}
	
	private LogEventListener backupEventListener = new DestinationLogListener(this);
	
	protected final void logInfo(Object info)
	{
		event.fireLogAllDestinationInfoEvent(info);
	}
	
	protected final void logWarn(Object warn)
	{
		event.fireLogAllDestinationWarnEvent(warn);
	}
	
	protected final void logError(Object err)
	{
		event.fireLogAllDestinationErrorEvent(err);
	}
	
	/**
	 * Runs the job and releases the destination state afterwards.
	 */
	public void execute() 
	{
		try {
			super.execute();
		} finally {
			// Clears this destination's run flags in jobControl even when the job throws.
			releaseDestinationState();
		}
	}
	
	protected void releaseDestinationState()
	{
		synchronized (jobControl) {
			String id = destination.getId();
			
			jobControl.terminateRun(id);
			
			jobControl.clearRunShadowCopy(id);
			jobControl.clearPreRunUpload(id);
			jobControl.clearEndBackup(id);
		}
	}
	
	/**
	 * Resolves the short cut folder/file to real file(s) and adds them to 
	 * the selected backup source.
	 */
	protected final void beforeBackup()
	{
		if (PlatformFlags.isWindows) {
			if ("FILE".equals(backupSet.getType())) {
				try {
					ArrayList resolvedShortCutList = backupSet.getBackupSrcShortCutPath();
					ArrayList srcPathList = backupSet.getSelectedSourceList();
					// Adds resolved shortcut targets to the live selected source list; a failure
					// is only logged and the backup goes on.
					srcPathList.addAll(resolvedShortCutList);
				} catch (Exception e) {
					String msg = resource.getMessage("FAILED_TO_RESOLVE_BACKUP_SOURCE_SHORTCUT_PATH", e.getMessage());
					event.fireLogErrorEvent(msg);
				}
			}
		}
	}

}
