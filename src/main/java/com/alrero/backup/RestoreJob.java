/*
 * Runs one restore of a restore set from start to finish and reports how it went. The constructor
 * builds a RestoreOption context from its arguments and controller options, then calls initJob to
 * start the status logger and add report records. It also prepares an IPC status thread and, for
 * one mail type, a MAPI manager. run() registers a listener that turns fired file events into
 * changes of the shared job state, logs a start message chosen by set type and location kind,
 * calls executeJob, then reports the final state and calls finishJob. executeJob runs its checks,
 * then lets the task queue fill a DownloadFileSetTree while restoreFiles drains it, building one
 * restorer per entry; the restore set's selected source list is replaced during the job and put
 * back when executeJob leaves.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager$MailboxDatabaseNode;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.obc.core.ConfigLoader;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileException;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.FreeUserProfile;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.FileLocation;
import com.ixdaria.obc.core.rset.file.GenericRestoreLocation;
import com.ixdaria.obc.core.rset.file.HyperVRestoreLocation;
import com.ixdaria.obc.core.rset.file.MapiFileRestoreTask;
import com.ixdaria.obc.core.rset.file.MySqlRestoreLocation;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;
import com.ixdaria.obc.core.rset.file.RestoreFileConstants;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreOption;
import com.ixdaria.obc.core.rset.file.TarRestoreFile;
import com.ixdaria.obc.core.rset.file.VirtualEntitySet;
import com.ixdaria.obc.core.rset.file.ComponentFileMap;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Runs a restore job for a restore set.
 */
public class RestoreJob extends BackupTask implements RestoreFileConstants {

    /**
     * Read once when the class loads: true only when the system property equals "true" in any
     * letter case, false when it is absent or holds anything else. It gates the console output in
     * trace and restoreFiles.
     */
    private static final boolean verbose = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.RestoreFilesCmd.verbose"));

    /**
     * Context shared by every restorer, the download tree and the listener below. It carries the
     * restore set, status listener, counter and option flags. executeJob runs it on its own
     * thread; executeJob's finally and finishJob both stop it.
     */
    protected RestoreOption restoreContext;

    /**
     * Created and started in initJob and stopped in finishJob. The listener writes every file
     * event to it, so initJob must run before any event is fired.
     */
    protected RestoreJobLogger statusLogger;

    /**
     * Maps a directory's target path, as File.getPath(), to the BlockDB table built when that
     * directory's start entry is pre-scanned in a dry run. Entries inside that directory find the
     * table by their parent path. deleteBlockDbs empties it.
     */
    private HashMap blockDbs;

    /**
     * Name of the entry handled by the previous resolveFileForJob call. It starts empty and is
     * read and written only inside that synchronized method.
     */
    private String lastFileName;

    /**
     * Writes this job's running status under the settings home. executeJob checks it through
     * deleteAndVerify, starts it only after every early-return check has passed, and stops it in
     * its finally.
     */
    private BackupIpcThread backupIpcThread;

    /**
     * Non-null only when the set type is the MAPI mail type. run() brackets the whole job with its
     * COM thread init and term calls, which need the same thread.
     */
    protected MAPIExMessageBackupManager mapiManager;

    /**
     * Set type captured in the constructor; createFileRestorer picks the restorer class by it.
     */
    private String backupType;

    /**
     * Names of entries whose restore failed with a mailbox, database or public folder error.
     * restoreFiles drops later tree entries at or under these names through isSkippedName.
     */
    private ArrayList<String> skippedNames;

    private volatile int runState;

    /**
     * Taken from info in initJob. finishJob writes end-of-job counts only when it is non-null.
     */
    private ReportManager reportManager;
    /**
     * Key and list of earlier restore runs, fetched in initJob. executeJob resends those logs only
     * when the key is non-empty and the list has at least one item; a failed fetch leaves both
     * null and the resend is skipped.
     */
    private String statisticsKey;
    private ArrayList<String> previousStatistics;
    /**
     * Message of the first reported failure, used in the end-of-job error log. It starts as "" so
     * that the first failure can fill it.
     */
    protected String lastErrorMessage;

    /**
     * Listener added to the status listener for the length of run(). Each callback logs the event
     * and moves the shared job state through setState, which also sets the message key that
     * describe() later reports.
     */
    private EventListener eventListener = new EventAdapter() {
        // Logs the event text at info level to the debug log, when enabled, and to the status
        // logger. It leaves the job state unchanged.
        public final void onFileStarted(FiredEvent event) {
            String data = event.toString();

            if (DebugLog.debugEnabled) {
                DebugLog.debug("Info", data);
            }

            statusLogger.logInfo(data);
        }

        // Logs the event as a warning and moves the job to COMPLETED_WITH_WARNING with the
        // success-with-warning message key.
        public final void onFileDone(FiredEvent event) {
            String data = event.toString();

            if (DebugLog.debugEnabled) {
                DebugLog.debug("Warn", data);
            }

            statusLogger.logWarn(data);
            setState(JobStatus.COMPLETED_WITH_WARNING, restoreContext.stopSuccessWarningKey);
        }

        // Uses the exception's message when the event data is an Exception, and the event text
        // otherwise. It logs the message as an error and moves the job to COMPLETED_WITH_ERROR.
        public final void onFileFailed(FiredEvent event) {
            Object data = event.getData();
            String msg = data instanceof Exception ? ((Exception) data).getMessage() : event.toString();

            if (DebugLog.debugEnabled) {
                DebugLog.debug("Error", msg);
            }

            statusLogger.logError(msg);
            setState(JobStatus.COMPLETED_WITH_ERROR, restoreContext.stopSuccessErrorKey);

            // Replaced only while it still holds the initial empty string, so the end log names
            // the first failure. A later failure can take its place only if the first message was
            // itself empty.
            if ("".equals(lastErrorMessage)) {
                lastErrorMessage = msg;
            }
        }

        // Moves the job to INTERRUPTED with the stop-error key. Only when setState returns true
        // and an event was given is the event fired again as a file failure. The counter's current
        // file is cleared in every case.
        public final void onCancelled(FiredEvent event) {
            if (RestoreJob.this.setState(JobStatus.INTERRUPTED, restoreContext.stopErrorKey)) {
                if (event != null) {
                    restoreContext.statusListener.fireFileFailed(event);
                }
            }

            restoreContext.counter.setCurrentFile("");
        }

        // Moves the job to INTERRUPTED with the stop-user key and clears the counter's current
        // file. It does not look at setState's result.
        public final void onCompleted() {
            RestoreJob.this.setState(JobStatus.INTERRUPTED, restoreContext.stopUserKey);

            restoreContext.counter.setCurrentFile("");
        }

        // Moves the job to INTERRUPTED with the stop-restore key. Only when setState returns true
        // and an event was given is the event fired again as file-started; the current file is
        // cleared in every case.
        public final void onFileWarned(FiredEvent event) {
            if (RestoreJob.this.setState(JobStatus.INTERRUPTED, restoreContext.stopRestoreKey)) {
                if (event != null) {
                    restoreContext.statusListener.fireFileStarted(event);
                }
            }

            restoreContext.counter.setCurrentFile("");
        }
    };

    static {
        new StringBuffer("ipc").append(File.separator).append("BackupSet");
    }

    /**
     * Builds the context, copies the confirm choices and profile onto it, then runs initJob,
     * prepares the IPC status thread and, for the MAPI mail type, the MAPI manager. The declared
     * exceptions come from these setup calls.
     */
    public RestoreJob(RestoreSet restoreSet, String bSetPath, RestoreLocation restoreLoc, SimpleUserProfile profile,
                      boolean cancelSet, ConfirmOption overwriteType, ConfirmOption syncDelSelectedType, ConfirmOption syncDelNotSelectedType, ControllerOptions controllerOptions, EventDispatcher statusListener) throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary {
        super(restoreSet.getProjectInfo());
        blockDbs = new HashMap(4096);
        lastFileName = "";
        new HashMap();
        backupIpcThread = null;
        skippedNames = new ArrayList<String>();
        runState = 0;
        lastErrorMessage = "";

        // The inherited job state object is handed to the context, so the context and this job
        // read and change one shared state.
        restoreContext = new RestoreOption(restoreSet, bSetPath, restoreLoc, restoreSet.isRestorePermission(), controllerOptions.getEncryptingKeyRequestController(), controllerOptions.getAdvancedConfirmController(), controllerOptions.getVmwareLoginDialogCtrl(), controllerOptions.getVmwareManualShutdownDialogCtrl(), statusListener, state, controllerOptions.isOwnerFlag());
        // The context flags take controller options whose names differ: finished comes from
        // isFollowLink, canRestore from isMarshalTargetPath and dryRun from isDeleteForSync. Code
        // below reads the context names, so a change here changes dry-run pre-scans and the flags
        // printed in the start message.
        restoreContext.finished = controllerOptions.isFollowLink();
        restoreContext.canRestore = controllerOptions.isMarshalTargetPath();
        restoreContext.dryRun = controllerOptions.isDeleteForSync();
        restoreContext.cancelled = cancelSet;
        restoreContext.overwriteType = overwriteType;
        restoreContext.syncDeleteSelectedType = syncDelSelectedType;
        restoreContext.syncDeleteNotSelectedType = syncDelNotSelectedType;
        restoreContext.profile = profile;
        // The job starts with the success message key; the listener's setState calls replace it as
        // events arrive.
        state.message = restoreContext.stopSuccessKey;

        // Must come after the context is built, because initJob reads its backupSetInfo and
        // optionName, and before any event is fired, because it creates statusLogger.
        initJob();
        RetryingRequestSender.resetRetryTotal();

        backupType = restoreContext.restoreSet.getType();
        String key = "RESTORE_JOB_RUNNING_STATUS";
        String status = BackupIpcThread.formatBackupSetStatus(backupType, restoreContext.restoreSet.getName(), key);
        // The status file is settingHome/ipc/BackupSet/<backupSetID>, and its text is built from
        // the set type, set name and the running-status key. The thread is only created here;
        // executeJob starts it.
        backupIpcThread = new BackupIpcThread("[Thread][BackupIpcThread]", new File(new File(new File(restoreContext.getProjectInfo().getSettingHome(), "ipc"), "BackupSet"), restoreContext.restoreSet.getBackupSetID()), status, null);

        mapiManager = null;
        // The same type literal is compared in restoreFiles and createFileRestorer, so all of
        // these places must agree for MAPI restores to use this manager.
        if ("Microsoft Exchange Mail (MAPI)".equals(backupType)) {
            mapiManager = MAPIMailBackupFileHandler.createMapiManager(restoreContext.getProjectInfo(), restoreContext.restoreSet.getVersion(), restoreContext.statusListener, true, null);
        }
    }

    /**
     * Start Restore Files Job
     */
    public void run() {
        // The listener is added before anything else so that failures during prepareRestore or
        // while building the start message still update the job state. It is removed as the last
        // step of the finally block.
        restoreContext.statusListener.addListener(eventListener);

        // init MAPI manager
        if (mapiManager != null) {
            // COM is set up on the thread that runs run(); termThreadCOM in the finally block
            // undoes it on that same thread.
            mapiManager.initThreadCOM();
        }

        try {
            String msg = null;

            // Empty hook here. Subclasses can override it to run setup before the start message is
            // built.
            prepareRestore();

            UserProfile profile = info.getProfile();
            if (profile instanceof FreeUserProfile) {
                ((FreeUserProfile) profile).sendUpdate("LogRestore");
            }

            final String key = "Restore";

            String backupSetID = restoreContext.restoreSet.getBackupSetID();
            String backupSetDisplayName = restoreContext.restoreSet.getName();
            String backupSetType = restoreContext.restoreSet.getType();
            String desID = restoreContext.restoreSet.getDestinationID();
            // A missing backup set or destination makes these calls throw, and the Throwable
            // handler below reports that as a failure before executeJob ever runs.
            BackupSet backupSet = info.getProfile().getBackupSetById(backupSetID);
            AbstractDestination des = backupSet.getDestinationSettings().findDestinationById(desID);
            String desDisplayName = des.getName();

            // Picks the start message by set type, then by location kind, always testing raw, then
            // alternate, then original, so the first true flag wins. A location of the wrong
            // class, or one with none of the three flags, throws RuntimeException; the Throwable
            // handler reports it and executeJob is skipped.
            if ("Lotus Domino".equals(backupSetType)) {
                RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
                if (restoreLocation instanceof GenericRestoreLocation) {
                    GenericRestoreLocation restoreLoc = (GenericRestoreLocation) restoreLocation;
                    if (restoreLoc.isRaw()) {
                        msg = ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getName());
                    } else if (restoreLoc.isAlternate()) {
                        // The options map is printed value first, for example {"k":"v"} becomes
                        // "v: k", after each part goes through FileUtil.escapePath.
                        msg = ProjectInfo.getResource().getMessage("RESTORE_START_DOMINO_ALT_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, StatusText.toEnabledText(restoreLoc.isSkipExisting()), restoreLoc.getLabel(), formatMapValueFirst(restoreLoc.getOptions()));
                    } else if (restoreLoc.isOriginal()) {
                        msg = ProjectInfo.getResource().getMessage("RESTORE_START_DOMINO_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, StatusText.toEnabledText(restoreLoc.isEnabled()), StatusText.toEnabledText(restoreLoc.isSkipExisting()));
                    } else {
                        throw new RuntimeException("[RestoreFilesCmd.getLotusDominoRestoreStartMsg] Unknown restore type.");
                    }
                } else {
                    throw new RuntimeException("[RestoreFilesCmd.getLotusDominoRestoreStartMsg] RestoreLocation.Lotus is required.");
                }
            } else if ("Lotus Notes".equals(backupSetType)) {
                RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
                if (restoreLocation instanceof GenericRestoreLocation) {
                    GenericRestoreLocation restoreLoc = (GenericRestoreLocation) restoreLocation;
                    if (restoreLoc.isRaw()) {
                        // raw mode
                        msg = ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getName());
                    } else if (restoreLoc.isAlternate()) {
                        // alt db mode
                        msg = ProjectInfo.getResource().getMessage("RESTORE_START_NOTES_ALT_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getLabel(), formatMapValueFirst(restoreLoc.getOptions()));
                    } else if (restoreLoc.isOriginal()) {
                        // ori db mode
                        msg = ProjectInfo.getResource().getMessage("RESTORE_START_NOTES_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, StatusText.toEnabledText(restoreLoc.isEnabled()));
                    } else {
                        throw new RuntimeException("[RestoreFilesCmd.getLotusNotesRestoreStartMsg] Unknown restore type.");
                    }
                } else {
                    throw new RuntimeException("[RestoreFilesCmd.getLotusNotesRestoreStartMsg] RestoreLocation.Lotus is required.");
                }
            } else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetType)) {
                RestoreLocation loc = restoreContext.getRestoreLocation();
                // Raw and alternate share one message whose path comes from
                // MAPINodes.getDisplayPath using the manager's set version, so mapiManager must be
                // non-null for this type.
                if (loc.isAlternate() || loc.isRaw()) { // alt location or raw
                    msg = ProjectInfo.getResource().getMessage("RESTORE_START_MSEX_MAIL_ALT_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, MAPINodes.getDisplayPath(loc.getName(), mapiManager.getBSetVersion(), mapiManager));
                } else if (loc.isOriginal()) {
                    msg = ProjectInfo.getResource().getMessage("RESTORE_START_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID);
                } else {
                    throw new RuntimeException("[RestoreFilesCmd.getMSExMailRestoreStartMsg] Unknown restore type.");
                }
            } else if ("Microsoft Exchange Server".equals(backupSetType)) {
                msg = buildExchangeServerStartMessage(backupSetDisplayName, backupSetID, desDisplayName, desID);
            } else if ("Microsoft Windows Virtualization".equals(backupSetType)) {
                msg = buildHyperVStartMessage(backupSetDisplayName, backupSetID, desDisplayName, desID);
            } else if ("Microsoft SQL Server".equals(backupSetType)) {
                msg = buildSqlStartMessage(backupSetDisplayName, backupSetID, desDisplayName, desID);
            } else if ("Microsoft Windows System Backup".equals(backupSetType)) {
                RestoreLocation loc = restoreContext.getRestoreLocation();
                msg = ProjectInfo.getResource().getMessage("RESTORE_START_MS_WIN_SYS", backupSetDisplayName, backupSetID, desDisplayName, desID, loc.getName());
            } else if ("System State".equals(backupSetType)) {
                RestoreLocation loc = restoreContext.getRestoreLocation();
                msg = ProjectInfo.getResource().getMessage("RESTORE_START_MS_WIN_SYS_STATE", backupSetDisplayName, backupSetID, desDisplayName, desID, loc.getName());
            } else {
                // The remaining types are tested inside this else; the final branch covers every
                // type not named above, which is the plain file case.
                if ("MySQL".equals(backupSetType)) {
                    RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
                    if (restoreLocation instanceof MySqlRestoreLocation) {
                        MySqlRestoreLocation restoreLoc = (MySqlRestoreLocation) restoreLocation;
                        if (restoreLoc.isRaw()) {
                            msg = ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getName());
                        } else if (restoreLoc.isAlternate()) {
                            msg = ProjectInfo.getResource().getMessage("RESTORE_START_MYSQL_ALT_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getUser(), restoreLoc.getHost(), restoreLoc.getPort(), restoreLoc.getPassword(), "*****");
                        } else if (restoreLoc.isOriginal()) {
                            msg = ProjectInfo.getResource().getMessage("RESTORE_START_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID);
                        } else {
                            throw new RuntimeException("[RestoreFilesCmd.getMySQLRestoreStartMsg] Unknown restore type.");
                        }
                    } else {
                        throw new RuntimeException("[RestoreFilesCmd.getMySQLRestoreStartMsg] RestoreLocation.MySQL is required.");
                    }
                } else if ("Oracle Database Server".equals(backupSetType)) {
                    RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
                    if (restoreLocation instanceof OracleDbRestoreOption) {
                        OracleDbRestoreOption restoreLoc = (OracleDbRestoreOption) restoreLocation;
                        if (restoreLoc.isRaw()) {
                            msg = ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getName());
                        } else if (restoreLoc.isAlternate()) {
                            DbConfig volInfo = restoreLoc.getAlternateConnection();
                            // This message takes a String array because it has many arguments. The
                            // data file, archive log and control file maps are printed key first,
                            // and a fixed mask stands in for the connection password.
                            msg = ProjectInfo.getResource().getMessage("RESTORE_START_ORACLE_ALT_DB", new String[]{backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getOracleHome(), volInfo.getType(), volInfo.getDir(), volInfo.getBaseName(), "*****", restoreLoc.getPrimaryTarget().getTarget(), formatMapKeyFirst(restoreLoc.getDataFiles(false)), formatMapKeyFirst(restoreLoc.getArchiveLogs(false)), formatMapKeyFirst(restoreLoc.getControlFiles(false)), restoreLoc.getSecondaryTarget().getTarget()});
                        } else if (restoreLoc.isOriginal()) {
                            msg = ProjectInfo.getResource().getMessage("RESTORE_START_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID);
                        } else {
                            throw new RuntimeException("[RestoreFilesCmd.getOracleRestoreStartMsg] Unknown restore type.");
                        }
                    } else {
                        throw new RuntimeException("[RestoreFilesCmd.getOracleRestoreStartMsg] RestoreLocation.MySQL is required.");
                    }
                } else if ("VMware Virtualization".equals(backupSetType)) {
                    // VmUtil.isVmwareBackup decides between the detailed VirtualEntitySet message
                    // and the plain raw-or-original message used for other virtual machine sets of
                    // this type.
                    if (VmUtil.isVmwareBackup(backupSet)) {
                        RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
                        if (restoreLocation instanceof VirtualEntitySet) {
                            VirtualEntitySet restoreLoc = (VirtualEntitySet) restoreLocation;
                            if (restoreLoc.isRaw()) {
                                msg = ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getName());
                            } else if (restoreLocation.isAlternate()) {
                                msg = ProjectInfo.getResource().getMessage("RESTORE_START_VMWARE_ALT_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getEntityName(), restoreLoc.getRootLocator().getName(), restoreLoc.getHostLocator().getName(), restoreLoc.getNetworkLocator().getName(), restoreLoc.getFolderLocator().getName());
                            } else if (restoreLocation.isOriginal()) {
                                msg = ProjectInfo.getResource().getMessage("RESTORE_START_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID);
                            } else {
                                throw new RuntimeException("[RestoreFilesCmd.getVMwareVSphereRestoreStartMsg] Unknown restore type.");
                            }
                        } else {
                            throw new RuntimeException("[RestoreFilesCmd.getVMwareVSphereRestoreStartMsg] RestoreLocation.VMware is required.");
                        }
                    } else {
                        RestoreLocation loc = restoreContext.getRestoreLocation();
                        if (loc.isAlternate() || loc.isRaw()) { // alt location or raw
                            msg = ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, loc.getName());
                        } else if (loc.isOriginal()) {
                            msg = ProjectInfo.getResource().getMessage("RESTORE_START_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID);
                        } else {
                            throw new RuntimeException("[RestoreFilesCmd.getVMwareRestoreStartMsg] Unknown restore type.");
                        }
                    }
                } else {
                    RestoreLocation loc = restoreContext.getRestoreLocation();
                    if (loc.isAlternate() || loc.isRaw()) { // alt location or raw
                        // The four flags printed are skipExisting, dryRun, finished and
                        // canRestore, the last three as mapped from controller options in the
                        // constructor.
                        msg = ProjectInfo.getResource().getMessage("RESTORE_START_ALT_LOCATION", backupSetDisplayName, backupSetID, desDisplayName, desID, loc.getName(), StatusText.toEnabledText(restoreContext.skipExisting), StatusText.toEnabledText(restoreContext.dryRun), StatusText.toEnabledText(restoreContext.finished), StatusText.toEnabledText(restoreContext.canRestore));
                    } else if (loc.isOriginal()) {
                        msg = ProjectInfo.getResource().getMessage("RESTORE_START_ORI_LOCATION", backupSetDisplayName, backupSetID, desDisplayName, desID, StatusText.toEnabledText(restoreContext.skipExisting), StatusText.toEnabledText(restoreContext.dryRun), StatusText.toEnabledText(restoreContext.finished), StatusText.toEnabledText(restoreContext.canRestore));
                    } else {
                        throw new RuntimeException("[RestoreFilesCmd.getFileRestoreStartMsg] Unknown restore type.");
                    }
                }
            }
            // The start message is logged only after every branch above has produced one without
            // throwing.
            info.getSystemLogger().info("RestoreFilesCmd.logStartRestoreMsg", key, msg);

            executeJob();
        } catch (RestoreException ex) {
            restoreContext.statusListener.fireFileDone(ex.getMessage());
            restoreContext.statusListener.fireMessage(ex.getMessage(), "", -1);
        } catch (Throwable ex) {
            String errMsg = FileException.getTraceString(ex);

            restoreContext.statusListener.fireFileFailed(errMsg);
            restoreContext.statusListener.fireMessage(errMsg, "", -1);
        } finally {
            String statusText;

            // The state is read and the final event fired while holding the state lock, so
            // listener updates cannot change the status between describe() and the branch.
            // COMPLETED is fired as file-started, COMPLETED_WITH_ERROR as file-failed, and every
            // other status, including warning and interrupted, as file-done.
            synchronized (state) {
                statusText = state.describe();
                if (state.status == JobStatus.COMPLETED) {
                    restoreContext.statusListener.fireFileStarted(statusText);
                } else if (state.status == JobStatus.COMPLETED_WITH_ERROR) {
                    restoreContext.statusListener.fireFileFailed(statusText);
                } else {
                    restoreContext.statusListener.fireFileDone(statusText);
                }
            }
            // Progress is reported as 100 whatever the outcome.
            restoreContext.statusListener.fireMessage(statusText, "", 100);

            final String key = "Restore";
            String backupSetID = restoreContext.restoreSet.getBackupSetID();
            String backupSetDisplayName = restoreContext.restoreSet.getName();
            String desID = restoreContext.restoreSet.getDestinationID();
            BackupSet backupSet = info.getProfile().getBackupSetById(backupSetID);
            AbstractDestination des = backupSet.getDestinationSettings().findDestinationById(desID);
            String desDisplayName = des.getName();

            JobStatus jobStatus;
            // The status is copied under the lock and used afterwards, so the end log sees one
            // value even if events still arrive.
            synchronized (state) {
                jobStatus = state.status;
            }

            // The log level follows the status: info for COMPLETED, error with lastErrorMessage
            // for COMPLETED_WITH_ERROR, and warning for everything else, INTERRUPTED included.
            if (jobStatus == JobStatus.COMPLETED) {
                String msg = ProjectInfo.getResource().getMessage("RESTORE_END_SUCCESSFUL", backupSetDisplayName, backupSetID, desDisplayName, desID);
                info.getSystemLogger().info("RestoreFilesCmd.logEndRestoreMsg", key, msg);
            } else if (jobStatus == JobStatus.COMPLETED_WITH_ERROR) {
                String msg = ProjectInfo.getResource().getMessage("RESTORE_END_WITH_ERROR", backupSetDisplayName, backupSetID, desDisplayName, desID, lastErrorMessage);
                info.getSystemLogger().error("RestoreFilesCmd.logEndRestoreMsg", key, msg);
            } else {
                String msg = ProjectInfo.getResource().getMessage("RESTORE_END_WITH_WARNING", backupSetDisplayName, backupSetID, desDisplayName, desID);
                info.getSystemLogger().warning("RestoreFilesCmd.logEndRestoreMsg", key, msg);
            }

            // finishJob runs before the MAPI cleanup and before the listener is removed, so the
            // status it fires still reaches the listener.
            finishJob();

            // clean up MAPI manager
            if (mapiManager != null) {
                mapiManager.termThreadCOM();
            }

            restoreContext.statusListener.removeListener(eventListener);
        }
    }

    /**
     * Empty hook called first in run's try block; an exception it throws is reported like any
     * other failure.
     */
    protected void prepareRestore() {
    }

    /**
     * Always returns false.
     */
    public static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * With the verbose switch on, prints the place it is called from.
     */
    public static void trace() {
        // stack[0] is trace itself, so stack[1] is the method that called it. The length check
        // covers a stack with a single frame.
        if (verbose) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            if (stack.length > 1) {
                System.out.println("[RestoreFilesCmd.trace] " + stack[1]);
            }
        }
    }

    /**
     * Name handed to DownloadFileSetTree; subclasses can override it together with
     * createDownloadFileSetTree.
     */
    protected String getTreeName() {
        return "DownloadSetTree";
    }

    protected DownloadFileSetTree createDownloadFileSetTree() {
        return new DownloadFileSetTree(restoreContext, getTreeName());
    }

    /**
     * The path returned here is matched against the selection and resolved to a target in
     * restoreFiles. A subclass that returns null makes restoreFiles skip that entry.
     */
    protected String getSetPath(DownloadFileSet dfs) {
        return dfs.getCanonicalPath();
    }

    /**
     * Stops the context, releases the profile through a RestoreFileSet made without any entry or
     * target, and stops the status logger. Report counts are written only when reportManager is
     * set, and the final state is fired last. On the normal path executeJob has already stopped
     * the context once, so stop runs a second time here.
     */
    protected void finishJob() {
        restoreContext.stop();

        RestoreFileSet rSet = new RestoreFileSet(restoreContext, null, null, null);
        try {
            // lets the handler below compile
            if (false) throw (java.io.IOException) null;
            // Release uses only the context, which is why the null entry, file and destination are
            // enough for this call.
            rSet.releaseProfile();
        } catch (java.io.IOException ioe) {
        }

        statusLogger.stop();

        if (reportManager != null) {
            try {
                // lets the handler below compile
                if (false) throw (IOException) null;
                String backupSetID = restoreContext.restoreSet.getBackupSetID();
                String backupSetDisplayName = restoreContext.restoreSet.getName();
                String backupSetType = restoreContext.restoreSet.getType();
                Date endDateTime = new Date();
                String desID = restoreContext.restoreSet.getDestinationID();
                BackupSet backupSet = info.getProfile().getBackupSetById(backupSetID);
                AbstractDestination des = backupSet.getDestinationSettings().findDestinationById(desID);
                String desDisplayName = des.getName();
                String desPath = des.getTopDir();

                // The count sent is the context's completed count and the size is its processed
                // size. addUsage takes that size in two separate arguments.
                int errorCount = restoreContext.getCompletedCount();
                long status = restoreContext.getProcessedSize();
                JobStatus jobStatus;
                synchronized (state) {
                    jobStatus = state.status;
                }
                reportManager.addRestoreCounts(backupSetID, backupSetDisplayName, backupSetType, restoreContext.optionName, errorCount, status, desID, desDisplayName, desPath);
                reportManager.addUsage(backupSetID, backupSetDisplayName, backupSetType, restoreContext.optionName, desID, desDisplayName, desPath, status, status, "RESTORE");

                // The event is stamped with the time finishJob runs, not with the start time
                // parsed in initJob.
                reportManager.logRestoreEvent(backupSetID, backupSetDisplayName, backupSetType, restoreContext.optionName, endDateTime.getTime(), jobStatus, desID, desDisplayName, desPath);
                reportManager.addStorageSize(BackupDateUtil.formatDate(endDateTime), des);
            } catch (IOException ex) {
                // A report failure is only printed, so the final fireStatus below still runs.
                ex.printStackTrace();
            }
        }
        restoreContext.statusListener.fireStatus(state);
    }

    /**
     * Starts the status logger, takes the report manager, and fetches earlier restore statistics,
     * where a failure is only logged. It then adds a restore record and storage size stamped with
     * the date parsed from optionName. A null backup set or destination throws a message from the
     * resource bundle, which the catch below only prints, so the job goes on without a start
     * record.
     */
    protected void initJob() {
        statusLogger = new RestoreJobLogger(restoreContext.backupSetInfo.getId(), restoreContext.optionName, info);
        statusLogger.startThread();
        reportManager = info.getReportManager();

        try {
            // A null reportManager also ends up in this handler, which leaves both statistics
            // fields null.
            statisticsKey = reportManager.getBackupStatistics("RESTORE_STATISTICS", restoreContext.restoreSet.getBackupSetID());
            previousStatistics = reportManager.listRestoreSets(restoreContext.restoreSet.getBackupSetID(), statisticsKey);
        } catch (Exception ex) {
            String statMsg = restoreContext.resource.getMessage("FAILED_TO_GET_PREVIOUS_RESTORE_JOB", ex.getMessage());
            info.getSystemLogger().error("RestoreFilesCmd.initJob", "Report", statMsg);
        }

        try {
            String backupSetID = restoreContext.restoreSet.getBackupSetID();
            String backupSetDisplayName = restoreContext.restoreSet.getName();
            String backupSetType = restoreContext.restoreSet.getType();
            Date startDateTime = BackupDateUtil.parseDateTime(restoreContext.optionName);
            String desID = restoreContext.restoreSet.getDestinationID();
            BackupSet backupSet = info.getProfile().getBackupSetById(backupSetID);
            if (backupSet == null) {
                throw new RuntimeException(resource.getMessage("BSET_NULL"));
            }
            AbstractDestination des = backupSet.getDestinationSettings().findDestinationById(desID);
            if (des == null) {
                throw new RuntimeException(resource.getMessage("DESTINATION_NULL"));
            }
            String desDisplayName = des.getName();
            String desPath = des.getTopDir();
            reportManager.addRestoreRecord(backupSetID, backupSetDisplayName, backupSetType, restoreContext.optionName, desID, desDisplayName, desPath);
            reportManager.addStorageSize(BackupDateUtil.formatDate(startDateTime), des);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With license checks on, a verified license is fetched. A usage overflow still supplies its
     * license, so the job goes on. An invalid license fires a file failure with its reason and
     * returns false. The license is refused only when it is both offline and trial: offline with
     * trial gives false, while offline alone or trial alone gives true. With checks off, survey
     * info is sent with the machine ID derived from the upper-case product name and the tag
     * "FREE", and true is returned.
     */
    private boolean checkLicense() {

        if (ProjectInfo.getConstant().isLicenseCheckEnabled()) {
            boolean isAccepted = false;

            License license = null;
            try {
                license = info.getLicenseManager().getLicenseVerified(true, true);
            } catch (ModuleUsageOverflowException moue) {
               license = moue.getModuleUsage();

            } catch (LicenseException e) {
                String msg = restoreContext.resource.getMessage("LICENSE_IS_INVALID_WITH_REASON_MSG", e.getMessage());
                restoreContext.statusListener.fireFileFailed(msg);
                return isAccepted;
            }

            if (!license.isOfflineMode() || !license.isTrialMode()) {
                isAccepted = true;
            }

            return isAccepted;
        } else {
            info.uploadSurveyInfo(LicenseManager2.getMachineUID(ProjectInfo.getConstant().getProductName().toUpperCase(), null), "FREE");
            return true;
        }
    }

    /**
     * Main job running method
     */
    public void executeJob() throws MSExchangeExpt, RestoreCancelException, RestoreIoException, java.io.IOException, java.lang.InterruptedException {
        // The context runs on its own thread for the whole job; the outer finally stops it on
        // every exit path, early returns included.
        new Thread(restoreContext, "RestoreOption").start();
        String msg = null;

        // A copy of the selection is taken before restoreFiles and filterActiveDatabases replace
        // the list; the outer finally puts it back whichever way the method leaves.
        ArrayList originalSelectedSrc = new ArrayList(restoreContext.restoreSet.getSelectedSrc());

        try {
            // Earlier logs of this set are archived before the job logs anything new.
            RestoreJobLogger.archiveLogs(restoreContext.restoreSet.getBackupSetID(), info);

            enableRestorePrivilege();

            restoreContext.statusListener.fireStarted("");

            msg = startBanner();
            restoreContext.statusListener.fireFileStarted(msg);
            restoreContext.statusListener.fireMessage(msg, "", -1);

            // The working dir must exist and be writable; otherwise a file failure naming its
            // absolute path is fired and the job returns before the tree is built.
            File recoveryDir = new File(restoreContext.restoreSet.getWorkingDir());
            if (!restoreContext.restoreSet.isDirExist(recoveryDir)) {
                String errorText = restoreContext.resource.getMessage("TEMP_DIR_NOT_EXIST") + " " + restoreContext.resource.getMessage("TEMP_DIR") + " = \"" + recoveryDir.getAbsolutePath() + "\"";
                restoreContext.statusListener.fireFileFailed(errorText);
                return;
            }
            if (!restoreContext.restoreSet.checkWritable(recoveryDir)) {
                String errorText = restoreContext.resource.getMessage("TEMP_DIR_ACCESS_DENIED") + " " + restoreContext.resource.getMessage("TEMP_DIR") + " = \"" + recoveryDir.getAbsolutePath() + "\"";
                restoreContext.statusListener.fireFileFailed(errorText);
                return;
            }

            NamePair pair = new NamePair();

            // deleteAndVerify fills pair with the name of a running job. When it returns true and
            // that name is anything but "CDP", the set is taken as busy: the running status is
            // fired as a warning and the job returns without restoring.
            if (deleteAndVerify(backupIpcThread, pair) && (!"CDP".equals(pair.getName()))) {
                String name = restoreContext.backupSetInfo.getName();
                String id = restoreContext.backupSetInfo.getType();

                String runInfo = BackupIpcThread.describeRunningStatus(pair.getName(), id, name);
                restoreContext.statusListener.fireFileWarned(runInfo);
                return;
            }

            // Earlier restore logs are resent only when initJob fetched a non-empty key and a
            // non-empty list; a send failure is logged and the job goes on.
            if (statisticsKey != null && statisticsKey.length() > 0 && previousStatistics != null && previousStatistics.size() > 0) {
                try {
                    reportManager.resendRestoreLogs(restoreContext.restoreSet.getBackupSetID(), statisticsKey, previousStatistics);
                } catch (IOException ex) {
                    String statMsg = restoreContext.resource.getMessage("FAILED_TO_SET_PREVIOUS_RESTORE_JOB_STATUS", ex.getMessage());
                    info.getSystemLogger().error("RestoreFilesCmd.executeJob", "Report", statMsg);

                }
            }

            // A refused license ends the job here; checkLicense has already reported the reason.
            if (!checkLicense()) {
                return;
            }

            // run status is checked successfully proceed to backup
            backupIpcThread.start();

            ArrayList rootSources = restoreContext.restoreSet.getRootSources();
            // With exactly one root source, that path becomes the context's statusText, which
            // restoreFiles passes to RestoreFileSet.resolveFile as the base when mapping targets.
            // With several roots statusText is left unchanged.
            if (rootSources.size() == 1) {
                restoreContext.statusText = (String) rootSources.get(0);
            }

            RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
            if ("Microsoft Exchange Server".equals(restoreContext.restoreSet.getType())) {
                // For this server type, in versions isDAGVersion accepts, and with an original or
                // alternate location, non-active databases are dropped from the selection first.
                // If none remain the job returns without building a tree.
                if (MSExchangeBackupManager.isDAGVersion(restoreContext.restoreSet.getVersion())) {
                    if (restoreLocation.isOriginal() || restoreLocation.isAlternate()) {
                        filterActiveDatabases();

                        if (restoreContext.restoreSet.getSelectedSrc().size() == 0) {
                            return;
                        }
                    }
                }
            }

            DownloadFileSetTree tree = createDownloadFileSetTree();

            try {
                // The task queue fills the tree while restoreFiles drains it on this thread. The
                // second copy of the selection is put back only when restoreFiles returns
                // normally, and fireStopped is fired only in that case too.
                restoreContext.taskQueue.execute(tree, "[RestoreFilesCmd.executeJob.DownloadFileSetTree]");
                ArrayList originalSelectedSrc2 = new ArrayList(restoreContext.restoreSet.getSelectedSrc());
                restoreFiles(tree, "", null);
                restoreContext.restoreSet.setSelectedSrc(originalSelectedSrc2);
                restoreContext.statusListener.fireStopped("");

            } finally {
                // The tree is cleared even when restoreFiles throws.
                tree.deleteAll();
            }

        } finally {
            backupIpcThread.stopRunning2();
            restoreContext.stop();

            restoreContext.restoreSet.setSelectedSrc(originalSelectedSrc);
        }
    }

    @SneakyThrows
    protected void restoreFiles(DownloadFileSetTree tree, String backupMessage, Collection jobRoots) {
        RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
        boolean isRawTarget = false;
        boolean isTypeA = restoreLocation.isOriginal();
        boolean isTypeC = restoreLocation.isRaw();

        String backupSetType = restoreContext.restoreSet.getType();

        if ("Microsoft Exchange Server".equals(backupSetType) || "Microsoft SQL Server".equals(backupSetType) || "MySQL".equals(backupSetType) || "Microsoft Windows Virtualization".equals(backupSetType)) {
            isTypeA |= restoreLocation.isAlternate();
        } else {
            isTypeC |= restoreLocation.isAlternate();
        }

        // A location with none of the three flags matches neither type and ends the call.
        if (!isTypeA && !isTypeC) {
            throw new RuntimeException("[RestoreFilesCmd.restoreFiles] Unknown restore type.");
        }

        String alternateLocation = "";
        // Only a type C restore takes the location name as its target root. For type A it stays
        // "", and the code below either uses the set path as it is or swaps in a working folder.
        if (isTypeC) {
            alternateLocation = restoreLocation.getName();
        }

        if (alternateLocation == null) {
            throw new RuntimeException("[RestoreFilesCmd.restoreFiles] RestoreLocation path cannot be NULL.");
        }

        // For a type C restore where tree.isInterrupted() is true, statusText is cleared so
        // resolveFile maps paths without the single-root base set in executeJob.
        if (isTypeC && tree.isInterrupted()) {
            isRawTarget = true;
            restoreContext.statusText = "";
        }

        while (true) {
            // All three conditions are needed because the task queue may still add entries while
            // the tree is empty. On exit, type A restores of the first and third database types
            // delete the temp working dir, the MAPI type clears its restore map, and any leftover
            // BlockDB tables are deleted.
            if (tree.isFinished() && tree.isEmpty() && restoreContext.taskQueue.getActiveCount() <= 0) {
                if (isTypeA) {
                    if ("Microsoft Exchange Server".equals(backupSetType) || "MySQL".equals(backupSetType)) {
                        FileUtil.deleteDir(restoreContext.restoreSet.getTempWorkingDir());
                    }
                }

                restoreContext.backupSetInfo.getType();
                SystemStateBackupHandler.getDefaultTarget();
                if ("Microsoft Exchange Mail (MAPI)".equals(backupSetType) && mapiManager != null) {
                    mapiManager.clearRestoreMap();
                }
                deleteBlockDbs();

                return;
            }

            // Empty but not finished means the queue is still producing, so the loop waits 500 ms
            // and polls again.
            if (tree.isEmpty()) {
                new SignalGate().deepSleep(500L);
                continue;
            }

            // need to update selectedSrc for backup engine to recognize deleted items
            ArrayList selected = new ArrayList(restoreContext.restoreSet.getSelectedSrc());

            synchronized (tree.downloadFiles) {
                // The tree's file list is read under its own lock because the queue adds to it
                // concurrently; contains() keeps entries already selected from being added twice.
                for (Iterator i = tree.downloadFiles.iterator(); i.hasNext(); ) {
                    RestoreFile df = (RestoreFile) i.next();
                    if (!selected.contains(df)) {
                        selected.add(df);
                    }
                }
            }

            restoreContext.restoreSet.setSelectedSrc(selected);
            // The entry is taken only after the selection has been updated, so it is already part
            // of the selection when restored.
            DownloadFileSet dfs = tree.removeFirst();

            // Entries at or under a name that failed earlier are dropped without a restorer.
            if (isSkippedName(dfs.getName())) {
                continue;
            }

            // Debug output for files and start directories only: clears any earlier target under
            // tempDir/debug-restorePermission, then writes a ".perms" file next to it holding the
            // entry's path, permission and type. If the file cannot be opened, a line is printed
            // and the restore goes on.
            if (ConfigLoader.spoolPermissionEnabled) {
                if (dfs.isFile() || (dfs.isDirectory() && dfs.isStartDir())) {
                    String targetPath = RestoreFileSet.resolvePath(dfs.getName(), restoreContext.restoreSet.getTempDir() + File.separator + "debug-restorePermission");
                    String encodedPath = FileUtil.escapePath(targetPath);
                    FileUtil.delete(new File(encodedPath));

                    if (dfs.isDirectory()) {
                        FileUtil.clearDir(new File(targetPath), false);
                    }

                    String debugPermPath = targetPath + ".perms";
                    File debugPermFile = new File(debugPermPath);
                    if (debugPermFile.exists()) {
                        debugPermFile.delete();
                    }

                    BufferedWriter writter = null;
                    try {
                        writter = new BufferedWriter(new FileWriter(debugPermFile));
                        writter.write("Path =" + dfs.getName() + " Permission =" + dfs.getFilePermission() + " Type =" + dfs.getType());
                    } catch (IOException e) {
                        System.out.println("Cannot create debug file \"" + debugPermFile.getAbsolutePath() + "\"");
                    } finally {
                        if (writter != null) {
                            writter.close();
                        }
                    }
                }
            }

            if (verbose) {
                System.out.println("[RestoreFilesCmd.restoreFiles]" + dfs.getCanonicalPath());
            }

            boolean passDone = false;
            try {
                List fileSets = new ArrayList(32);

                // The list is filled ancestors first. For an entry c whose target is b, whose
                // target is a, the list is [a, b, c], so a directory's start entry, and its
                // BlockDB, is handled before what it holds.
                collectFileSets(dfs, fileSets);
                while (fileSets.size() > 0) {
                    try {
                        // lets the handler below compile
                        if (false) throw (RestoreException) null;
                        // dfs is reassigned here, so the handlers below record the name of the
                        // entry being restored, not the one taken from the tree.
                        dfs = (DownloadFileSet) fileSets.remove(0);
                        String filename = getSetPath(dfs);
                        if (filename == null) {
                            continue;
                        }

                        File file = null;

                        // Mail types restore under workingDir/RestoreMail, created if absent, and
                        // that path also becomes alternateLocation for the rest of this call. Only
                        // the MAPI type gets a target, its escaped name under that folder; for the
                        // other mail type file stays null and the entry is skipped just below.
                        if ("Microsoft Exchange Mail".equals(backupSetType) || "Microsoft Exchange Mail (MAPI)".equals(backupSetType)) {
                            File mailDir = new File(restoreContext.restoreSet.getWorkingDir(), "RestoreMail");
                            if (!mailDir.exists()) {
                                FileUtil.makeDirectory(mailDir, true);
                            }

                            alternateLocation = mailDir.getAbsolutePath();

                            if ("Microsoft Exchange Mail (MAPI)".equals(backupSetType)) {
                                String resolveName = FileUtil.escapePath(dfs.getName());
                                file = new File(alternateLocation, resolveName);
                            }
                        } else {
                            // Type A database restores go to tempWorkingDir/RestoreDatabase. For
                            // the first two types statusText is also cleared so resolveFile uses
                            // no single-root base, and for the third type the folder is created if
                            // absent.
                            if ("Microsoft Exchange Server".equals(backupSetType) || "Microsoft SQL Server".equals(backupSetType)) {
                                if (isTypeA) {
                                    File dbFolder = new File(restoreContext.restoreSet.getTempWorkingDir(), "RestoreDatabase");
                                    alternateLocation = dbFolder.getAbsolutePath();
                                    restoreContext.statusText = "";
                                }
                            } else if ("MySQL".equals(backupSetType)) {
                                if (isTypeA) {
                                    File dbFolder = new File(restoreContext.restoreSet.getTempWorkingDir(), "RestoreDatabase");
                                    if (!dbFolder.exists()) {
                                        FileUtil.makeDirectory(dbFolder, true);
                                    }
                                    alternateLocation = dbFolder.getAbsolutePath();
                                }
                            }

                            // When alternateLocation is still "", and the set path is non-empty
                            // and differs from the entry name, the set path itself is the target.
                            // Otherwise resolveFile maps the set path onto alternateLocation,
                            // using statusText as its base.
                            if ("".equals(alternateLocation) && !"".equals(filename) && !dfs.getName().equals(filename)) {
                                file = new File(filename);
                            } else {
                                file = RestoreFileSet.resolveFile(filename, restoreContext.statusText, alternateLocation);
                            }
                        }

                        if (file == null) {
                            continue;
                        }
                        // In show-all mode, an entry whose name repeats the previous one may get a
                        // job-specific target; see resolveFileForJob.
                        if (restoreContext.isShowAll()) {
                            file = resolveFileForJob(dfs, file);
                        }

                        String des = file.getAbsolutePath();
                        // A system state file is placed straight under alternateLocation by its
                        // file name, and its destination becomes the WindowsImageBackup folder
                        // there.
                        if (SystemStateBackupHandler.isSystemStateBackupFile(restoreContext.backupSetInfo.getType(), file)) {
                            file = new File(alternateLocation, file.getName());
                            des = new File(alternateLocation, "WindowsImageBackup").getAbsolutePath();
                        }

                        // Each target handled is removed from jobRoots, so a caller can see which
                        // roots were never reached; run passes null here, which skips this.
                        if (jobRoots != null) {
                            jobRoots.remove(file.getAbsolutePath());
                        }

                        BlockDB blockDB = null;
                        BlockDB parentBDB = null;
                        boolean isPreScan = false;
                        // Pre-scan happens only in a dry run, and only for a selected directory.
                        // Its start entry creates a BlockDB whose table name is the CRC32 of the
                        // target's absolute path in hex, up to eight digits, stored under the
                        // target path. The directory's closing entry removes that table from the
                        // map and hands it to the restorer.
                        if (restoreContext.dryRun && dfs.isDirectory() && restoreContext.restoreSet.isPathSelected(filename)) {
                            isPreScan = true;
                        }
                        if (isPreScan) {
                            if (dfs.isStartDir()) {
                                // the table is named after a checksum of the target path
                                CRC32 crc32 = new CRC32();

                                crc32.update(file.getAbsolutePath().getBytes());
                                String name = Long.toHexString(crc32.getValue());
                                blockDB = BlockDB.getDefaultBDB(restoreContext.restoreSet.getTempWorkingDir(), name, IBptree$SimpleKey.class, IBptree$SimpleValue.class, true, true, "rw", 268435584, 64, (short) 64, 20, (byte) 7, 2, 1, 20000, 500, 32, 1);
                                blockDbs.put(file.getPath(), blockDB);
                            } else {
                                blockDB = (BlockDB) blockDbs.remove(file.getPath());
                            }
                        }
                        // In a dry run each entry also gets its parent directory's table, looked
                        // up by the parent path; this is null when that parent was not
                        // pre-scanned.
                        if (restoreContext.dryRun) {
                            String parentPath = file.getParent();
                            parentBDB = (BlockDB) blockDbs.get(parentPath);
                        }

                        RestoreFileSet rfs = createFileRestorer(dfs, file, des, parentBDB, blockDB);
                        rfs.restore();
                    } catch (RestoreException e) {
                        return;
                    } catch (Exception ex1) {
                        // Missing mailbox, non-active database and non-active public folder errors
                        // add the entry name to skippedNames, report a failure and carry on with
                        // the next set. An unavailable restore database is recorded the same way
                        // but reported as file-done. A missing server is rethrown and ends the
                        // call, and every other exception goes to
                        // RestoreFileSet.checkGzipException.
                        if (ex1 instanceof MSExMessageExpt.UserNotFoundExpt) {
                            String errorText = resource.getMessage("MAIL_MAILBOX_NOT_AVAILABLE") + " - " + ex1.getMessage();
                            skippedNames.add(dfs.getName());
                            restoreContext.statusListener.fireFileFailed(errorText);
                            restoreContext.statusListener.fireMessage(errorText, "", -1);

                        } else if (ex1 instanceof MSExMessageExpt.ServerNotFoundExpt) {
                            throw ex1;

                        } else if (ex1 instanceof MSExMessageExpt.DatabaseNotActiveExpt) {
                            String msg = resource.getMessage("DATABASE_NOT_ACTIVE", ex1.getMessage(), Environment.getComputerName());
                            skippedNames.add(dfs.getName());
                            restoreContext.statusListener.fireFileFailed(msg);
                            restoreContext.statusListener.fireMessage(msg, "", -1);

                        } else if (ex1 instanceof MSExMessageExpt.PublicFolderNotActiveExpt) {
                            String msg = resource.getMessage("PUBLIC_FOLDER_NOT_ACTIVE", ex1.getMessage(), Environment.getComputerName());
                            skippedNames.add(dfs.getName());
                            restoreContext.statusListener.fireFileFailed(msg);
                            restoreContext.statusListener.fireMessage(msg, "", -1);

                        } else if (ex1 instanceof MSExMessageExpt.RestoreDatabaseNotAvailableExpt) {
                            String msg = resource.getMessage("RESTORE_DATABASE_NOT_AVAILABLE", ex1.getMessage());
                            skippedNames.add(dfs.getName());
                            restoreContext.statusListener.fireFileDone(msg);
                            restoreContext.statusListener.fireMessage(msg, "", -1);

                        } else {
                            RestoreFileSet.checkGzipException(ex1);
                        }
                    }
                }
                passDone = true;
            } finally {
                // The tables stay in blockDbs for the later entries of their directories; they are
                // deleted only when the call ends here early, or at the normal end above.
                if (!passDone) {
                    deleteBlockDbs();
                }
            }
        }
    }

    /**
     * Deletes the table of each BlockDB still held in blockDbs and removes it from there. A failure
     * is reported per table and does not stop the other deletions.
     */
    private void deleteBlockDbs() {
        Iterator iterator = blockDbs.values().iterator();

        while (iterator.hasNext()) {
            try {
                // lets the handler below compile
                if (false) throw (BdbException) null;
                BlockDB db = (BlockDB) iterator.next();
                // The entry is removed before deleteTable, so a table whose deletion fails is
                // reported once and not tried again.
                iterator.remove();

                db.deleteTable();
            } catch (BdbException ex) {
                String errMsg = "[RestoreFilesCmd.restoreFiles] Failed to remove BlockDB for delete sync " + ex.getMessage();

                restoreContext.statusListener.fireFileDone(errMsg);
            }
        }
    }

    /**
     * Picks the restorer by set type and target: the MAPI type gets a MapiFileRestoreTask, system
     * state files a TarRestoreFile, and all others a RestoreFileSet. Only the last receives the
     * parent and own BlockDB tables used by the dry-run pre-scan.
     */
    protected RestoreFileSet createFileRestorer(DownloadFileSet dfs, File file, String des, BlockDB parentBDB, BlockDB blockDB) {
        RestoreFileSet rfs = null;

        if ("Microsoft Exchange Mail (MAPI)".equals(backupType)) {
            rfs = new MapiFileRestoreTask(restoreContext, dfs, file, des, mapiManager);
        } else if (SystemStateBackupHandler.isSystemStateBackupFile(backupType, file)) {
            rfs = new TarRestoreFile(restoreContext, dfs, file, des);
        } else {
            rfs = new RestoreFileSet(restoreContext, dfs, file, des, parentBDB, blockDB);
        }
        return rfs;
    }

    /**
     * Recurses up the target chain before adding dfs, so the list ends with dfs and starts with
     * its farthest ancestor; the recursion depth equals the chain length.
     */
    protected final void collectFileSets(DownloadFileSet dfs, List<DownloadFileSet> fileSets) {
        DownloadFileSet parent = dfs.getTarget();

        if (parent != null) {
            collectFileSets(parent, fileSets);
        }

        fileSets.add(dfs);
    }

    /**
     * Synchronized on the job so that lastFileName is read and updated together. When the name
     * matches the previous call, a non-start directory keeps its target and anything else goes
     * through appendByJob2File. A new name is recorded and its target returned unchanged, so the
     * first entry named "a" gets its plain target and a later file entry named "a" gets the
     * appended one.
     */
    private synchronized File resolveFileForJob(DownloadFileSet dfs, File file) {
        if (dfs.getName().equals(lastFileName)) {
            if (dfs.isDirectory() && !dfs.isStartDir()) {
                return file;
            }
            return dfs.appendByJob2File(file);
        }
        lastFileName = dfs.getName();

        return file;
    }

    /**
     * Walks the collection recursively. Database-type entries are kept when they are selected and
     * dropped otherwise, while each other entry is replaced by the backup listing under its path
     * and expanded in turn. The result holds only database entries.
     */
    protected ArrayList<RestoreFile> expandRestoreFiles(Collection<RestoreFile> coll) throws RestoreCancelException, RestoreIoException, java.io.IOException, java.lang.InterruptedException {
        ArrayList<RestoreFile> unfoldedList = new ArrayList<RestoreFile>();

        for (RestoreFile restoreFile : coll) {
            if (MSExchangeBackupManager.isDatabaseType(restoreFile.getExtType())) {
                if (restoreContext.restoreSet.isSelected(restoreFile)) {
                    unfoldedList.add(restoreFile);
                }
            } else {
                unfoldedList.addAll(expandRestoreFiles(RestoreListCmd.listBackupFiles(info, restoreFile.getFullPath(), restoreFile.getVirtualPath(), restoreContext.restoreSet.getBackupSetID(), restoreContext.restoreSet.getBackupJob(), "")));
            }
        }
        return unfoldedList;
    }

    /**
     * Expands the selection down to database entries and compares each full path with the upload
     * path of every non-active mailbox database. Matches are reported with a file-started message
     * and left out, and the selection is replaced with the rest. executeJob returns early if
     * nothing is left.
     */
    private void filterActiveDatabases() throws MSExchangeExpt, RestoreCancelException, RestoreIoException, java.io.IOException, java.lang.InterruptedException {
        ArrayList databasesList = new ArrayList();
        VSSDatabaseEvent statusListener = new VSSDatabaseEvent();
        ExchangeBackupHandler ebh = new ExchangeBackupHandler(restoreContext.restoreSet, restoreContext.getLocalLocation(), "", "", statusListener);

        ArrayList nonActiveDBs = ebh.getNonActiveDatabases();
        ArrayList<RestoreFile> selectedItems = expandRestoreFiles(restoreContext.restoreSet.getSelectedSrc());
        for (RestoreFile restoreFile : selectedItems) {
            boolean isActive = true;

            for (MSExchangePSManager$MailboxDatabaseNode mdn : (ArrayList<MSExchangePSManager$MailboxDatabaseNode>) nonActiveDBs) {
                String nonActiveDBPath = mdn.getUploadPath();

                if (restoreFile.getFullPath().equals(nonActiveDBPath)) {
                    isActive = false;
                    break;
                }
            }

            if (!isActive) {
                String resolveName = FileUtil.escapePath(restoreFile.getName());
                String msg = restoreContext.resource.getMessage("DATABASE_NOT_ACTIVE", resolveName, Environment.getComputerName());
                restoreContext.statusListener.fireFileStarted(msg);

            } else {
                databasesList.add(restoreFile);
            }
        }

        restoreContext.restoreSet.setSelectedSrc(databasesList);
    }

    /**
     * The match is by path prefix. A skipped name "/mail/user1" also skips "/mail/user1/inbox" but
     * not "/mail/user10".
     */
    private boolean isSkippedName(String name) {
        for (String skippedName : skippedNames) {
            // equals is tested first, so charAt is reached only when name is longer than
            // skippedName and the index is in range. Both '/' and '\\' count as separators.
            if (name.equals(skippedName) || (name.startsWith(skippedName) && (name.charAt(skippedName.length()) == '/' || name.charAt(skippedName.length()) == '\\'))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the entries as "value: key" separated by ", ", each part escaped with
     * FileUtil.escapePath, in the map's iteration order. A null or empty map gives "". For example
     * {"k1":"v1","k2":"v2"} gives "v1: k1, v2: k2".
     */
    private static String formatMapValueFirst(Map<String, String> map) {
        String formMap = "";
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> mapEntry : map.entrySet()) {
                formMap = formMap + ("".equals(formMap) ? "" : ", ") + FileUtil.escapePath(mapEntry.getValue()) + ": " + FileUtil.escapePath(mapEntry.getKey());
            }
        }
        return formMap;
    }
    /**
     * Same as formatMapValueFirst but prints each pair as "key: value"; a null or empty map gives
     * "".
     */
    private static String formatMapKeyFirst(Map<String, String> map) {
        String formMap = "";
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> mapEntry : map.entrySet()) {
                formMap = formMap + ("".equals(formMap) ? "" : ", ") + FileUtil.escapePath(mapEntry.getKey()) + ": " + FileUtil.escapePath(mapEntry.getValue());
            }
        }
        return formMap;
    }
    /**
     * Needs a ComponentFileMap location. For an alternate location it lists each file spec with
     * its resolved path as "spec: path" separated by ", ", without escaping, after the component
     * path. Other location classes, or none of the three flags, throw.
     */
    private String buildExchangeServerStartMessage(String backupSetDisplayName, String backupSetID, String desDisplayName, String desID) {
        RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
        if (restoreLocation instanceof ComponentFileMap) {
            ComponentFileMap restoreLoc = (ComponentFileMap) restoreLocation;
            if (restoreLoc.isRaw()) {
                return ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getName());
            } else if (restoreLoc.isAlternate()) {
                String formMap = "";
                for (FileLocation loc : restoreLoc.getLocations().values()) {
                    formMap = formMap + ("".equals(formMap) ? "" : ", ") + loc.getFileSpec() + ": " + loc.getResolvedPath();
                }
                return ProjectInfo.getResource().getMessage("RESTORE_START_MSEX_SERVER_ALT_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getComponentPath(), formMap);
            } else if (restoreLoc.isOriginal()) {
                return ProjectInfo.getResource().getMessage("RESTORE_START_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID);
            } else {
                throw new RuntimeException("[RestoreFilesCmd.getMSExServerRestoreStartMsg] Unknown restore type.");
            }
        } else {
            throw new RuntimeException("[RestoreFilesCmd.getMSExServerRestoreStartMsg] RestoreLocation.VSS is required.");
        }
    }
    /**
     * For an alternate location the config path is the escaped resolved path of the location
     * matched by findLocation(".xml"), or "" when none is found. Only file specs that
     * MSVMManager.isVHDFile accepts are listed, as "spec: path". The host name is included too.
     */
    private String buildHyperVStartMessage(String backupSetDisplayName, String backupSetID, String desDisplayName, String desID) {
        RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
        if (restoreLocation instanceof HyperVRestoreLocation) {
            HyperVRestoreLocation restoreLoc = (HyperVRestoreLocation) restoreLocation;
            if (restoreLoc.isRaw()) {
                return ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getName());
            } else if (restoreLoc.isAlternate()) {
                String configPath = "";
                FileLocation fLoc = restoreLoc.findLocation(".xml");
                if (fLoc != null) {
                    configPath = FileUtil.escapePath(fLoc.getResolvedPath());
                }
                String formMap = "";
                for (FileLocation loc : restoreLoc.getLocations().values()) {
                    if (MSVMManager.isVHDFile(loc.getFileSpec())) {
                        formMap = formMap + ("".equals(formMap) ? "" : ", ") + loc.getFileSpec() + ": " + loc.getResolvedPath();
                    }
                }
                return ProjectInfo.getResource().getMessage("RESTORE_START_MSVM_ALT_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getComponentPath(), configPath, restoreLoc.getHostName(), formMap);
            } else if (restoreLoc.isOriginal()) {
                return ProjectInfo.getResource().getMessage("RESTORE_START_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID);
            } else {
                throw new RuntimeException("[RestoreFilesCmd.getMSHyperVRestoreStartMsg] Unknown restore type.");
            }
        } else {
            throw new RuntimeException("[RestoreFilesCmd.getMSHyperVRestoreStartMsg] RestoreLocation.MSVM is required.");
        }
    }
    /**
     * Works like buildExchangeServerStartMessage with its own message key: a ComponentFileMap is
     * required, and an alternate location lists its "spec: path" pairs after the component path.
     */
    private String buildSqlStartMessage(String backupSetDisplayName, String backupSetID, String desDisplayName, String desID) {
        RestoreLocation restoreLocation = restoreContext.getRestoreLocation();
        if (restoreLocation instanceof ComponentFileMap) {
            ComponentFileMap restoreLoc = (ComponentFileMap) restoreLocation;
            if (restoreLoc.isRaw()) {
                return ProjectInfo.getResource().getMessage("RESTORE_START_RAW", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getName());
            } else if (restoreLoc.isAlternate()) {
                String formMap = "";
                for (FileLocation loc : restoreLoc.getLocations().values()) {
                    formMap = formMap + ("".equals(formMap) ? "" : ", ") + loc.getFileSpec() + ": " + loc.getResolvedPath();
                }
                return ProjectInfo.getResource().getMessage("RESTORE_START_MSSQL_ALT_DB", backupSetDisplayName, backupSetID, desDisplayName, desID, restoreLoc.getComponentPath(), formMap);
            } else if (restoreLoc.isOriginal()) {
                return ProjectInfo.getResource().getMessage("RESTORE_START_ORI_DB", backupSetDisplayName, backupSetID, desDisplayName, desID);
            } else {
                throw new RuntimeException("[RestoreFilesCmd.getMSSQLRestoreStartMsg] Unknown restore type.");
            }
        } else {
            throw new RuntimeException("[RestoreFilesCmd.getMSSQLRestoreStartMsg] RestoreLocation.VSS is required.");
        }
    }
}
