/*
 * Runs space free-up jobs that apply the retention policy, and optionally a delta merge, to backup
 * set destinations, and writes a start and an end summary around each run. runSpaceFreeUp and
 * runSpaceFreeUpNoLock handle one backup set and destination through doSpaceFreeUp, while
 * runSpaceFreeUpAll walks every destination of every given backup set. All paths do the
 * per-destination work in freeUpDestination. The hasError and hasWarning flags are shared per run:
 * resetFlags clears them at the start, the SpaceFreeUpListener attached to the run's logger sets
 * them on warning and error events, and printJobEndAll reads them to choose the summary and its
 * level. cancel sets a flag checked between destinations and stops the current tasks.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.CbfsFileNotFoundException;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.util.ArrayList;

public final class SpaceFreeUpManager extends ReportSupport {
    
    private ReportManager reportManager;
    private SpaceFreeUpLog listener;
    /**
     * The retention and delta-merge tasks of the destination being processed are held in fields so
     * cancel can reach them while freeUpDestination runs.
     */
    private RetentionPolicyApplier freeUpTask;
    private DeltaMergeHandler retentionTask;
    /**
     * Built once in the constructor and reused for every run: it is added to each run's logger and
     * removed again when the run ends.
     */
    private SpaceFreeUpListener eventListener;
    /**
     * Summary flags for the current run; resetFlags clears them and printJobEndAll and
     * buildStatusMessage read them.
     */
    private boolean hasError = false;
    private boolean hasWarning = false;
    /**
     * Set by cancel and checked by runSpaceFreeUpAll before each destination; resetFlags clears it
     * when a run starts, so a cancel issued before a run begins does not carry into it.
     */
    private boolean cancelled = false;
    /**
     * Running-status marker for the backup set being processed; isRunning2 on a freshly built
     * marker decides whether the set is skipped.
     */
    private BackupIpcThread runningStatus = null;
    private ReportScheduler jobManager = null;

    /**
     * One message resource shared by all instances; every user-facing message is looked up by key
     * here.
     */
    private static ObcRes resources = ProjectInfo.getResource();

    /**
     * Registers this manager with the scheduler; each run replaces the listener's log target
     * through setListener.
     */
    public SpaceFreeUpManager(ReportManager reportManager,
                                   ReportScheduler jobManager)
    { 
        this.reportManager = reportManager;
        this.jobManager = jobManager;
        eventListener = new SpaceFreeUpListener(this, this.jobManager, listener, "Utilities");
        this.jobManager.addTask(this);
    }

    /**
     * Opens the destination's remote file index first; if that fails, the error is logged and the
     * exception rethrown before any start message is written. Otherwise the index is closed in the
     * finally block whatever doSpaceFreeUp does, and the run is not internal, so the
     * running-status check applies.
     */
    public final void runSpaceFreeUp(ProjectInfo user, BackupSet bset, AbstractDestination dest, boolean deltaMerge, SpaceFreeUpLog listener, LogEventListener l, ProxySettings proxySettings){
        RemoverLogger logger = new RemoverLogger();
        CloudFileIndex remoteBDB = null;
        
        try {
            remoteBDB = getRemoteBDB(user, bset, dest, logger);
        }
        catch (Exception e){
            logger.logError(
                "SpaceFreeUpManager.runSpaceFreeUp",
                resources.getMessage("CFS_GET_REMOTE_BDB_FAILED", bset.getName(), dest.getName(), e.getMessage()));
            throw e;
        }
        
        try {
            doSpaceFreeUp(bset, dest, deltaMerge, listener, logger, l, proxySettings, false, remoteBDB);
        }
        finally
        {
            remoteBDB.close();
        }
    }
    
    /**
     * Works on an index the caller opened, which is not closed here. It uses a fresh logger and
     * always runs as an internal call, so no running-status marker is checked or started and the
     * retention-policy messages are used.
     */
    public final void runSpaceFreeUpNoLock(BackupSet bset, AbstractDestination dest, boolean deltaMerge, SpaceFreeUpLog listener, LogEventListener l, ProxySettings proxySettings, boolean isInternalCall, CloudFileIndex remoteBDB){
        doSpaceFreeUp(bset, dest, deltaMerge, listener, new RemoverLogger(), l, proxySettings, true, remoteBDB);        
    }
    
    /**
     * Listeners, flag reset and start message come before the running-status check. A skipped
     * backup set therefore still gets a start and an end message, because the early return still
     * runs the outer finally. The skip is logged as an error, so its end summary reports an error.
     */
    private void doSpaceFreeUp(BackupSet bset, AbstractDestination dest, boolean deltaMerge, SpaceFreeUpLog listener, RemoverLogger logger, LogEventListener l, ProxySettings proxySettings, boolean isInternalCall, CloudFileIndex remoteBDB){
        ArrayList<BackupSet> bsets = new ArrayList<BackupSet>();
        bsets.add(bset);
        
        try {
            logger.addListener(eventListener);
            logger.addListener(l);
            
            this.listener = listener;
            eventListener.setListener(listener);
            resetFlags();
            printJobStartAll(bsets, dest, isInternalCall, logger);
            
            if (isInternalCall == false)
            {       
                String statusStr = BackupIpcThread.formatBackupSetStatus(bset.getType(), bset.getName(), "SPACE_FREE_UP_RUNNING_STATUS");
                runningStatus = new BackupIpcThread(bset.getIpcDir(), statusStr, null);
                
                if (runningStatus.isRunning2())
                {
                    String errorMessage = runningStatus.getRunningErrorMessage();
                    logger.logError("SpaceFreeUpManager.runSpaceFreeUp", resources.getMessage("CFS_BS_DEST_SKIPPED", bset.getName(), dest.getName(), errorMessage));
                    return;
                }
            }
            
            try
            {
                if (isInternalCall == false)
                {
                    // The marker is started only after the skip check. The inner finally stops it,
                    // so it is cleared even if freeUpDestination throws.
                    runningStatus.start();
                }
                
                freeUpDestination(logger, bset, dest, deltaMerge, remoteBDB);
            }
            finally
            {
                if (isInternalCall == false)
                {
                    runningStatus.stopRunning2();
                }
            }
        } 
        finally 
        {
            // The end summary is written while the event listener is still attached, and cleanup
            // runs only after it.
            printJobEndAll(bsets, dest, isInternalCall, logger);
            cleanup();
            logger.removeListener(eventListener);
            logger.removeListener(l);
        } 
    }
    
    /**
     * Opens and closes a separate remote index for each destination. A set whose marker reports it
     * as running is skipped with an error. A destination whose index cannot be opened is also
     * skipped with an error, and the other destinations and sets carry on. The start and end
     * messages get a null destination, so one set gets the all-destinations messages and several
     * sets get the all-backup-sets ones.
     */
    public final void runSpaceFreeUpAll(ProjectInfo user, ArrayList<BackupSet> bsets, boolean deltaMerge, SpaceFreeUpLog listener, LogEventListener l, ProxySettings proxySettings)
    {
        RemoverLogger logger = new RemoverLogger();
        this.listener = listener;
        
        try
        {
            resetFlags();
            eventListener.setListener(listener);
            logger.addListener(eventListener);
            logger.addListener(l);
            printJobStartAll(bsets, null, false, logger);
            
            try 
            {
                for (BackupSet bset : bsets)
                {   
                    String statusStr = BackupIpcThread.formatBackupSetStatus(bset.getType(), bset.getName(), "SPACE_FREE_UP_RUNNING_STATUS");
                    runningStatus = new BackupIpcThread(bset.getIpcDir(), statusStr, null);
                    
                    if (runningStatus.isRunning2())
                    {
                        String errorMessage = runningStatus.getRunningErrorMessage();
                        logger.logError("SpaceFreeUpManager.runSpaceFreeUpAll", resources.getMessage("SPACE3UP_BS_SKIPPED", bset.getName(), errorMessage));
                        // Skips this backup set and goes on with the remaining ones. The end
                        // message is still printed.
                        continue;
                    }
            
                    try
                    {
                        runningStatus.start();
                        
                        for (AbstractDestination curDest : bset.getDestinationSettings().getDestinations())
                        {
                            if (cancelled)
                            {
                                // Cancellation is signalled by throwing this exception. It leaves
                                // both loops, the inner finally still stops the running marker,
                                // and the catch below logs an interruption warning.
                                throw new CbfsFileNotFoundException("");
                            }
                            
                            CloudFileIndex tmpRemoteBDB;
                            
                            try {
                                tmpRemoteBDB = getRemoteBDB(user, bset, curDest, logger);
                            }
                            catch (Exception e){
                                logger.logError(
                                    "SpaceFreeUpManager.runSpaceFreeUp",
                                    resources.getMessage("CFS_GET_REMOTE_BDB_FAILED", bset.getName(), curDest.getName(), e.getMessage()));
                                // Only this destination is skipped; the loop goes on with the next
                                // destination of the same set.
                                continue;
                            }
                            
                            try {
                                freeUpDestination(logger, bset, curDest, deltaMerge, tmpRemoteBDB);
                            }
                            finally
                            {
                                tmpRemoteBDB.close();
                            }
                        }
                    }
                    finally
                    {
                        runningStatus.stopRunning2();
                    }
                }
            }
            catch (CbfsFileNotFoundException e)
            {
                logger.logWarn("SpaceFreeUpManager.runSpaceFreeUpAll", resources.getMessage("SPACE3UP_INTERRUPTED"));
            }
        }
        finally
        {
            printJobEndAll(bsets, null, false, logger);
            cleanup();
            logger.removeListener(eventListener);
            logger.removeListener(l);
        }
    }
    
    /**
     * Stops the current retention task with cancel and the delta merge with close; the null checks
     * cover a manager that has not yet processed any destination.
     */
    public final void cancel()
    {
        cancelled = true;
        if (freeUpTask != null){
            freeUpTask.cancel();
        }
        if (retentionTask != null){
            retentionTask.close();
        }
    }
    
    public final SpaceFreeUpLog getListener()
    {
        return listener;
    }

    /**
     * Called at the end of every run, after the end summary is written.
     */
    protected final void cleanup()
    {
        jobManager.log("SpaceFreeUp");
    }
    
    /**
     * Does nothing until a run has set the log.
     */
    public final void flush()
    {
        if (listener == null)
        {
            return;
        }
        
        listener.flush();
    }
    
    private void resetFlags()
    {
        cancelled = false;
        hasError = false;
        hasWarning = false;
    }
    
    /**
     * Records the destination's storage size before and after the work. A
     * CbfsFileNotFoundException is logged as an interruption warning, and any other failure as an
     * error that carries the destination ID. Delta-merge failures are only printed to standard
     * error, so they set neither flag and do not stop the second size record. The finished message
     * is logged in every case.
     */
    private void freeUpDestination(RemoverLogger logger, BackupSet bset, AbstractDestination dest, boolean deltaMerge, CloudFileIndex remoteBDB){
        logger.logInfo(resources.getMessage("SPACE3UP_START", bset.getName(), dest.getName()));
        
        try {
            CloudFileManager cloudFileManager = new CloudFileManager(remoteBDB, logger);
            reportManager.addCurrentStorageSize(dest);
            String cloudType = remoteBDB.getCloudType();
            freeUpTask = new RetentionPolicyApplier(reportManager, cloudType );
            freeUpTask.apply(cloudFileManager, bset, dest);
            
            if (deltaMerge)
            {
                try {
                    retentionTask = new DeltaMergeHandler(reportManager, cloudFileManager, cloudType);
                    retentionTask.submitDeltaMerge(bset, dest);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            reportManager.addCurrentStorageSize(dest);
        }
        catch (CbfsFileNotFoundException e)
        {
            logger.logWarn("SpaceFreeUpManager.freeUpSpace", resources.getMessage("SPACE3UP_INTERRUPTED"));
        }
        catch (Exception e){
            logger.logError("SpaceFreeUpManager.freeUpSpace", resources.getMessage("SPACE3UP_FAILED" , dest.getId() , e.getMessage()) );
        }
        finally 
        {  
            logger.logInfo(resources.getMessage("SPACE3UP_FINISHED", bset.getName(), dest.getName()));
        }
    }
    
    /**
     * Chooses the start message from three cases. An internal call uses the retention-policy
     * message for the first set and the given destination, more than one set uses the all-sets
     * message, and a single set uses the one-destination or all-destinations message depending on
     * whether dest is null. Expects a non-empty list because of get(0); a null first set leaves
     * the message empty.
     */
    private static void printJobStartAll(ArrayList<BackupSet> bsets, AbstractDestination dest, boolean retentionPolicy, RemoverLogger logger)
    {
        String log = "";
  
        if (retentionPolicy)
        {
            // Also apply retention policy
            BackupSet bset = bsets.get(0);
            log = resources.getMessage("BS_RETENTION_POLICY_ONE_DEST_START", 
                                        bset.getName(), bset.getID(), 
                                        dest.getName(), dest.getId());
        }
        else if (bsets.size() > 1)
        {
            log = resources.getMessage("SPACE3UP_ALL_BS_START");
        }
        else
        {
            BackupSet bset = bsets.get(0);
            if (bset != null)
            {
                if (dest != null)
                {
                    log = resources.getMessage("SPACE3UP_ONE_DEST_START", 
                                                bset.getName(), bset.getID(), 
                                                dest.getName(), dest.getId());
                }
                else
                {
                    log = resources.getMessage("SPACE3UP_ALL_DEST_START", bset.getName(), bset.getID());
                }
            }
        }

        logger.logStart("SpaceFreeUpManager.printJobStartAll", log);
    }
    
    /**
     * Chooses the summary with the same three cases as printJobStartAll, then logs it at a level
     * taken from the flags with error first. Both flags set gives ERROR, only hasWarning gives
     * WARN, and neither gives INFO. The footer follows without a level argument.
     */
    private void printJobEndAll(ArrayList<BackupSet> bsets, AbstractDestination dest, boolean retentionPolicy, RemoverLogger logger)
    {
        String log = "";
        String logFooter = "";
        
        if (retentionPolicy)
        {
            // Also apply retention policy
            BackupSet bset = bsets.get(0);
            
            log = buildStatusMessage(bset, dest, retentionPolicy);
            logFooter = resources.getMessage("BS_RETENTION_POLICY_ONE_DEST_COMPLETED", bset.getName(), bset.getID(), dest.getName(), dest.getId());
        }
        else if (bsets.size() > 1)
        {
            if (hasError)
            {
                log = resources.getMessage("SPACE3UP_ALL_BS_ERROR");
            }
            else if (hasWarning)
            {
                log = resources.getMessage("SPACE3UP_ALL_BS_WARN");
            }
            else
            {
                log = resources.getMessage("SPACE3UP_ALL_BS_OK");
            }
            
            logFooter = resources.getMessage("SPACE3UP_ALL_BS_COMPLETED");
        }
        else
        {
            BackupSet bset = bsets.get(0);
            if (bset != null)
            {
                if (dest != null)
                {
                    log = buildStatusMessage(bset, dest, retentionPolicy);
                    logFooter = resources.getMessage("SPACE3UP_ONE_DEST_COMPLETED", bset.getName(), bset.getID(), dest.getName(), dest.getId());
                }
                else
                {
                    if (hasError)
                    {
                        log = resources.getMessage("SPACE3UP_ALL_DEST_ERROR", bset.getName(), bset.getID());
                    }
                    else if (hasWarning)
                    {
                        log = resources.getMessage("SPACE3UP_ALL_DEST_WARN", bset.getName(), bset.getID());
                    }
                    else
                    {
                        log = resources.getMessage("SPACE3UP_ALL_DEST_OK", bset.getName(), bset.getID());
                    }

                    logFooter = resources.getMessage("SPACE3UP_ALL_DEST_COMPLETED", bset.getName(), bset.getID());
                }
            }
        }
        
        logger.log("SpaceFreeUpManager.printJobEndAll", log, hasError ? "ERROR" : hasWarning ? "WARN" : "INFO");
        logger.log("SpaceFreeUpManager.printJobEndAll", logFooter);
    }
    
    /**
     * Picks the one-destination message for error, warning or success, in that order of
     * precedence. It uses the retention-policy keys when retentionPolicy is true and the free-up
     * keys otherwise.
     */
    private String buildStatusMessage(BackupSet bset, AbstractDestination dest, boolean retentionPolicy){
        String log;
        if (retentionPolicy)
        {
            // Also apply retention policy
            if (hasError)
            {
                log = resources.getMessage("BS_RETENTION_POLICY_ONE_DEST_ERROR", bset.getName(), bset.getID(), dest.getName(), dest.getId());
            }
            else if (hasWarning)
            {
                log = resources.getMessage("BS_RETENTION_POLICY_ONE_DEST_WARN", bset.getName(), bset.getID(), dest.getName(), dest.getId());
            }
            else
            {
                log = resources.getMessage("BS_RETENTION_POLICY_ONE_DEST_OK", bset.getName(), bset.getID(), dest.getName(), dest.getId());
            }
            
            return log;
        }
        
        if (hasError)
        {
            log = resources.getMessage("SPACE3UP_ONE_DEST_ERROR", bset.getName(), bset.getID(), dest.getName(), dest.getId());
        }
        else if (hasWarning)
        {
            log = resources.getMessage("SPACE3UP_ONE_DEST_WARN", bset.getName(), bset.getID(), dest.getName(), dest.getId());
        }
        else
        {
            log = resources.getMessage("SPACE3UP_ONE_DEST_OK", bset.getName(), bset.getID(), dest.getName(), dest.getId());
        }
        return log;
    }
    
    /**
     * Called by SpaceFreeUpListener on each warning event; repeated warnings leave the flag true,
     * and only resetFlags clears it.
     */
    static boolean markWarning(SpaceFreeUpManager m, boolean warn)
    {
        m.hasWarning = true;
        return true;
    }
    
    /**
     * Called by SpaceFreeUpListener on each error event; like markWarning, it never clears the
     * flag and always returns true.
     */
    static boolean markError(SpaceFreeUpManager m, boolean warn)
    {
        m.hasError = true;
        return true;
    }
}
