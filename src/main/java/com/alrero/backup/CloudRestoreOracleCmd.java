/*
 * Restores Oracle database backups from cloud storage, either as raw files through the parent
 * command or by rebuilding a database at its original location or at an alternate one. executeJob
 * widens the selection to the whole backup listing for the database modes. restoreFiles then sorts
 * the tree it is given into config, data and other lists held in fields. restoreOriginalDatabase
 * or restoreCloneDatabaseWizard consumes those lists, downloading each file into place and driving
 * an OracleManager through mount, recovery, reset logs and restart, with every failure going
 * through failRestore. In a clone restore, recovery can send control back to download the
 * datafiles again before retrying. Static helpers create or reuse a CloudRestoreLoader and read
 * messages from it.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.ani.util.VersionInfo;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds per-run state in its fields: the file lists and recovery flags are filled during a run,
 * and nothing in this class resets them.
 */
public class CloudRestoreOracleCmd extends CloudRestoreCmd
{
    /**
     * Spfile, pfile, dump and control-file nodes collected by restoreFiles; an original restore
     * downloads them first, and a clone restore only reports them as skipped.
     */
    private ArrayList<DownloadFileSet> configFiles = new ArrayList<DownloadFileSet>();
    /**
     * Nodes of type db whose tablespace name passes ol.isExcluded; in a clone restore this is the
     * only list downloaded a second time when the recovery loop repeats.
     */
    private ArrayList<DownloadFileSet> dataFiles = new ArrayList<DownloadFileSet>();
    /**
     * Nodes of any type not named in restoreFiles, which includes snctrlfile nodes, so downloading
     * this list is what sets snapshotCtrlFile.
     */
    private ArrayList<DownloadFileSet> otherFiles = new ArrayList<DownloadFileSet>();
    /**
     * Path recorded by getDownloadPath for a snctrlfile node; while it stays null or empty, the
     * original restore mounts through rmanMountAndRun instead of restoreControlFile.
     */
    private String snapshotCtrlFile = null;
    /**
     * Maps a parameter name to the path for each datafile that alterInitParam re-created in
     * recovery mode; later restoreDataFiles calls skip these names, and the clone loop re-applies
     * them after each re-download.
     */
    private Map<String, String> createdDataFiles = new HashMap<String, String>();
    /**
     * Set to true once the clone recovery loop has re-downloaded the datafiles; it is passed as
     * canRecovery, so later recoverDatabase calls re-create missing files instead of dropping
     * them.
     */
    private boolean dataFilesRecreated = false;

    /**
     * @param rs RestoreSet
     * @param destFolder String
     * @param rl RestoreLocation
     * @param co ControllerOptions
     * @param ed EventDispatcher
     * @param ad AbstractDestination
     * @throws MSExMessageExpt
     * @throws MSExchangeExpt.ExchangeFailLoadNativeDll
     * @throws MSExchangeExpt.ExchangeVersionMismatch
     * @throws MSExchangeExpt.ExchangeVersionNotSupportExpt
     */
    public CloudRestoreOracleCmd(RestoreSet rs, String destFolder, RestoreLocation rl, ControllerOptions co, EventDispatcher ed, AbstractDestination ad)
        throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
    {
        super(rs, destFolder, rl, co, ed, ad);
        // Running the check here makes construction throw a RuntimeException when the restore
        // location is not an OracleDbRestoreOption, instead of failing later inside the job.
        getOracleRestoreLocation(); // Check exception
    }

    /**
     * Every Oracle-specific method goes through this check; a missing restore context yields a
     * null location, which fails the instanceof test and throws the same RuntimeException.
     */
    protected final OracleDbRestoreOption getOracleRestoreLocation()
    {
        RestoreLocation rl = restoreContext != null ? restoreContext.getRestoreLocation() : null;
        if (!(rl instanceof OracleDbRestoreOption))
        {
            throw new RuntimeException("[CloudRestoreOracleCmd.getOracleRestoreLocation] RestoreLocation.Oracle is required.");
        }
        return (OracleDbRestoreOption) rl;
    }

    /**
     * Override from CloudRestoreCmd.
     *
     * @throws MSExchangeExpt
     * @throws RestoreCancelException
     * @throws RestoreIoException
     * @throws IOException
     * @throws InterruptedException
     */
    public final void executeJob() throws MSExchangeExpt, RestoreCancelException, RestoreIoException, IOException, InterruptedException
    {
        // The selection is saved before refreshCloudRestoreList replaces it, and the finally block
        // puts both lists back even when the restore throws, so the RestoreSet leaves this job as
        // it came in.
        ArrayList original = restoreContext.restoreSet.getSelectedSrc();
        ArrayList deselectedSrc = restoreContext.restoreSet.getDeselectedSrc();
        try
        {
            OracleDbRestoreOption ol = getOracleRestoreLocation();
            // Only the database modes widen the selection to the full backup listing; a raw
            // restore keeps the user's own selection.
            if (ol.isOriginal() || ol.isAlternate())
            {
                refreshCloudRestoreList();
            }
            super.executeJob();
        }
        finally
        {
            restoreContext.restoreSet.setSelectedSrc(original);
            restoreContext.restoreSet.setDeselectedSrc(deselectedSrc);
        }
    }

    /**
     * Override from CloudRestoreCmd.
     *
     * Restore downloaded files according to RestoreLocation.Oracle.
     *
     * @param commonRoot DownloadFileSetTree
     * @param homePool String
     * @param filesizeMap Collection
     */
    @SneakyThrows
    protected final void restoreFiles(DownloadFileSetTree commonRoot, String homePool, Collection filesizeMap)
    {
        // Raw mode hands the whole tree to the parent. Original and alternate modes first sort
        // every node into the three field lists and download nothing until the sort is done,
        // because both database routines check that the lists are non-empty before touching the
        // database.
        OracleDbRestoreOption ol = getOracleRestoreLocation();
        if (ol.isRaw())
        {
            // Use default mechanism to restore RAW files
            super.restoreFiles(commonRoot, homePool, filesizeMap);
            return;
        }
        else if (!ol.isOriginal() && !ol.isAlternate())
        {
            throw new RuntimeException("[CloudRestoreOracleCmd] Unknown restore type.");
        }

        // Classify restored files to configFiles, dataFiles, otherFiles
        if (restoreContext.isStopRequested())
        {
            throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
        }
        final String tempDir = getTempRestoreDir();
        DownloadFileSetTree head = commonRoot;
        DownloadFileSet node;
        String permission, type, target;
        // Polls until the tree reports finished and empty; a null from removeFirst is skipped and
        // the loop polls again, and the stop flag is checked on every pass.
        while (!head.isFinished() || !head.isEmpty())
        {
            if (restoreContext.isStopRequested())
            {
                throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
            }
            node = head.removeFirst();
            if (node == null)
            {
                continue;
            }
            // Nodes without a permission string or a type are not restored, but updateProgress
            // still counts them so the progress totals match the tree.
            permission = LogUtil.getDownloadPermissionOrMailId(node);
            if (permission == null || "".equals(permission))
            {
                updateProgress(false, node);
                continue;
            }
            // The type read from the permission string picks the list: for example, a node typed
            // pfile goes to configFiles, a node typed db goes to dataFiles only if its tablespace
            // passes isExcluded, and an unlisted type such as snctrlfile goes to otherFiles.
            type = VersionInfo.getPermission(permission);
            if (type == null || "".equals(type))
            {
                updateProgress(false, node);
                continue;
            }
            if ("trcCtrlfile".equals(type))
            {
                // Trace of control file is not restored
                updateProgress(false, node);
            }
            else if ("temp".equals(type))
            {
                // Temporary files are not restored
                updateProgress(false, node);
            }
            else if ("initfile".equals(type))
            {
                // Init file is not restored
                updateProgress(false, node);
            }
            else if ("trcDatafile".equals(type))
            {
                // Trace files are not restored
                updateProgress(false, node);
            }
            else if ("spfile".equals(type)
                    || "pfile".equals(type)
                    || "dump".equals(type)
                    || "ctrlfile".equals(type))
            {
                // Save to configFiles
                configFiles.add(node);
            }
            else if ("db".equals(type))
            {
                // The tablespace name comes from the same permission string; a db node whose name
                // fails isExcluded is dropped with only a progress update.
                target = VersionInfo.getTblsName(permission);
                if (ol.isExcluded(target))
                {
                    // Save to dataFiles
                    dataFiles.add(node);
                }
                else
                {
                    updateProgress(false, node);
                }
            }
            else
            {
                // Save to otherFiles
                otherFiles.add(node);
            }
        }

        // The temp work folder is created before either routine runs and removed in finally, so
        // files written there, such as init.ora in a clone restore, do not outlive the run even
        // when it fails.
        File tempDirFile = new File(tempDir);
        try
        {
            if (!tempDirFile.exists())
            {
                FileUtil.makeDirectory(tempDirFile);
            }
            if (getOracleRestoreLocation().isAlternate())
            {
                // Create database clone wizard
                restoreCloneDatabaseWizard(tempDir);
            }
            else
            {
                // Restore to original database
                restoreOriginalDatabase(tempDir);
            }
        }
        finally
        {
            FileUtil.deleteDir(tempDirFile);
        }
    }

    /**
     * Override from CloudRestoreCmd.
     *
     * @param node DownloadFileSet
     * @return String
     */
    @Override
    protected final String getSetPath(DownloadFileSet node)
    {
        // Set paths apply only to raw mode; in the database modes files go through getDownloadPath
        // or getRestorePath, so asking for a set path there throws.
        if (getOracleRestoreLocation().isRaw())
        {
            return super.getSetPath(node);
        }
        throw new RuntimeException("[CloudRestoreOracleCmd.getFileRestoreCanonicalPath] Only RAW type is allowed.");
    }

    /**
     * Builds the per-backup-set work folder under the restore set's temp dir; for example, a temp
     * dir /tmp and backup set ID 1234 give /tmp/RestoreSet/1234 where the separator is /.
     */
    protected final String getTempRestoreDir()
    {
        return new StringBuffer()
            .append(restoreContext.restoreSet.getTempDir().getAbsolutePath())
            .append(File.separator)
            .append("RestoreSet")
            .append(File.separator)
            .append(restoreContext.restoreSet.getBackupSetID())
            .toString();
    }

    /**
     * @param node DownloadFileSet
     * @return String
     */
    private String getDownloadPath(DownloadFileSet node)
    {
        // A null node returns null without a progress update. A directory node, a missing
        // permission or a missing type returns null after a progress update, and downloadFile
        // treats a null path as nothing to copy.
        if (node == null)
        {
            return null;
        }
        else if (!node.isFile())
        {
            updateProgress(false, node);
            return null;
        }
        String permission = LogUtil.getDownloadPermissionOrMailId(node);
        if (permission == null || "".equals(permission))
        {
            updateProgress(false, node);
            return null;
        }
        String type = VersionInfo.getPermission(permission);
        if (type == null || "".equals(type))
        {
            updateProgress(false, node);
            return null;
        }
        // The target path comes from the permission string; when it is absent, the file lands in
        // the temp work folder under the node name made valid for the file system, such as
        // /tmp/RestoreSet/1234/ followed by that name.
        String path = VersionInfo.getPath(permission);
        if (path == null || "".equals(path))
        {
            path = new StringBuffer()
                .append(getTempRestoreDir())
                .append(File.separator)
                .append(FileUtil.toValidFileName(node.getName()))
                .toString();
        }
        // This side effect runs whenever a path is resolved, so it also happens through
        // getRestorePath in a clone restore, although only the original restore reads the field.
        if ("snctrlfile".equals(type))
        {
            // Remember snapshot control file to use at mount phase
            snapshotCtrlFile = path;
        }

        // Create parent folders if it's not exists
        File down = new File(path);
        // Parent folders are made here so the later copy has somewhere to write; downloadFile
        // makes the target's parent folder again before copying.
        if (!down.getParentFile().exists())
        {
            FileUtil.makeDirectory(down.getParentFile());
        }

        return path;
    }

    /**
     * Restore raw files to the original database and recover it.
     *
     * @param tempDir String
     * @throws Exception
     */
    private void restoreOriginalDatabase(final String tempDir) throws Exception
    {
        // An original restore needs isAllDatabasesExcluded to be true and all three lists to be
        // non-empty; failRestore throws on every call, so a failed check ends the method.
        OracleDbRestoreOption ol = getOracleRestoreLocation();
        if (!ol.isAllDatabasesExcluded())
        {
            throw new RuntimeException("[CloudRestoreOracleCmd.restoreOriginalDatabaseWizard] Selected source is not support restore to original location.");
        }
        else if (dataFiles.size() == 0 || configFiles.size() == 0 || otherFiles.size() == 0)
        {
            // Oracle raw restore need all files from the same backup
            failRestore(OracleException.fileNotFound, null);
        }

        // Parse DB information
        final DbConfig dbi = ol.getConnectionInfo();
        // Stays false when the first runScript call returns true, so downloads do not overwrite.
        // It becomes true only after the running database has been stopped and its files deleted,
        // and it is then passed to each downloadFile as the overwrite switch.
        boolean canRecovery = false;

        logStep(restoreContext.resource.getMessage("ORA_RESTORE_ORIGINAL_START", dbi.getBaseName()));
        // Configure oracle restore routine
        final OracleManager validator = OracleManager.getInstance();
        // The Oracle home found on this machine is passed to configure and later to getVersion, so
        // the instance setup and the version check use the same installation.
        String env = validator.findOracleHome();
        validator.configure(dbi.getBaseName(), dbi.getType(), dbi.getDir(), env);

        // Check Oracle database version
        int major = validator.getVersion(tempDir, env);
        // The local version and dbi.getSequence must both pass isVersion10OrLater and must be
        // equal; for example, a local 19 against a backup value of 12 fails with
        // dbVersionNotMatch.
        if (!OracleManager.isVersion10OrLater(major) || !OracleManager.isVersion10OrLater(dbi.getSequence()))
        {
            failRestore(OracleException.dbVersionNotSupport, null);
        }
        if (major != dbi.getSequence())
        {
            failRestore(OracleException.dbVersionNotMatch, null);
        }

        // The result of runScript picks the branch: true logs CONNECT_FAIL and calls
        // startOrRecover without deleting any file, while false collects the running database's
        // files, stops the database and deletes those files.
        if (validator.runScript(tempDir, dbi.getName(), dbi.getPath()))
        {
            logStep(restoreContext.resource.getMessage("ORA_RESTORE_CONNECT_FAIL", dbi.getBaseName()));
            validator.startOrRecover(tempDir, true);
        }
        else
        {
            // Collect the files of the running database
            OracleDbBackupSet backupSet = null;
            ArrayList<String> dataFileArray = null;
            try
            {
                // A temporary backup-set object lists the files the running database uses; its
                // connection is closed in finally even when listing fails, and the list is used
                // only after shutdown.
                backupSet = OracleDbBackupSet.create(dbi.getType(), dbi.getDir(), dbi.getBaseName(), dbi.getName(), dbi.getPath(), "", 0L);
                dataFileArray = backupSet.getBackupFileNames(true, true, true, true, true);
            }
            finally
            {
                if (backupSet != null)
                {
                    backupSet.closeConnection();
                }
            }
            // Any answer other than YES or YES_TO_ALL aborts with USER_INTERRUPTED before the
            // database is stopped.
            ConfirmOption co = restoreContext.askConfirm(3, new String[]{restoreContext.resource.getMessage("ORA_RESTORE_ASK_SHUTDOWN")});
            if (!(ConfirmOption.YES == co || ConfirmOption.YES_TO_ALL == co))
            {
                // User canceled restore operation
                throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
            }

            logStep(restoreContext.resource.getMessage("ORA_RESTORE_SHUTDOWN"));
            validator.stopDatabase(tempDir, dbi.getName(), dbi.getPath(), true);
            // After stopDatabase, runScript must return true for the restore to continue;
            // otherwise failRestore ends the restore with dbShutdown before any file is deleted.
            if (!validator.runScript(tempDir, dbi.getName(), dbi.getPath()))
            {
                // Restore can not continue if the database is not shut down
                failRestore(OracleException.dbShutdown, null);
            }

            if (dataFileArray != null)
            {
                for (String itemPath : dataFileArray)
                {
                    // A file that cannot be deleted only produces a warning, and the loop goes on
                    // with the remaining files.
                    if (FileUtil.delete(new File(itemPath)))
                    {
                        logMessage(restoreContext.resource.getMessage("ORA_RESTORE_REMOVE_FILE", itemPath));
                    }
                    else
                    {
                        logWarning(restoreContext.resource.getMessage("ORA_RESTORE_REMOVE_FILE_ERROR", itemPath));
                    }
                }
            }
            canRecovery = true;
        }

        // A. Download configurations no matter what's the database state
        for (DownloadFileSet item : configFiles)
        {
            if (restoreContext.isStopRequested())
            {
                throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
            }
            // Config files come first, then other files, then datafiles. The other files include
            // the snapshot control file, whose path getDownloadPath records in snapshotCtrlFile
            // before the mount step reads it.
            downloadFile(item, null, getDownloadPath(item), canRecovery);
        }
        for (DownloadFileSet item : otherFiles)
        {
            if (restoreContext.isStopRequested())
            {
                throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
            }
            downloadFile(item, null, getDownloadPath(item), canRecovery);
        }
        for (DownloadFileSet item : dataFiles)
        {
            if (restoreContext.isStopRequested())
            {
                throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
            }
            downloadFile(item, null, getDownloadPath(item), canRecovery);
        }

        // Downloads may still be finishing as queued tasks, so the method waits for the queue to
        // empty and then checks the stop flag itself, since the return value of
        // waitForPendingTasks is not used.
        waitForPendingTasks(); // Allow other tasks until they done
        if (restoreContext.isStopRequested())
        {
            throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
        }

        // B. Try restore control file
        logStep(restoreContext.resource.getMessage("ORA_RESTORE_MOUNT"));
        // With no snapshot control file recorded, mounting uses rmanMountAndRun; otherwise
        // restoreControlFile mounts from that file. Either failure ends the restore with dbMount
        // and the manager's output.
        if (snapshotCtrlFile == null || "".equals(snapshotCtrlFile))
        {
            // Use default recover mechanics
            if (!validator.rmanMountAndRun(tempDir))
            {
                failRestore(OracleException.dbMount, validator.getOutput());
            }
        }
        else
        {
            // Use snapshot control file to mount
            if (!validator.restoreControlFile(tempDir, snapshotCtrlFile))
            {
                failRestore(OracleException.dbMount, validator.getOutput());
            }
        }

        // Turn to recover database
        recoverDatabase(tempDir, validator, dbi, ol.getPointInTime(), ol.getSequence(), null, dataFilesRecreated);

        // C. Reset logs
        resetLogs(tempDir, validator, dbi);

        // D. Restart database
        restartDatabase(tempDir, validator, dbi);
    }

    /**
     * Runs recovery in the mode the options pick. It returns false only when canRecovery is false
     * and restoreDataFiles altered at least one datafile, which tells the clone caller to download
     * the datafiles again; true means recovery finished. With a null cfg, as in the original
     * restore, restoreDataFiles returns false, so the result is either true or an OracleException.
     */
    private boolean recoverDatabase(final String tempDir,
                                    final OracleManager validator,
                                    final DbConfig dbi,
                                    final String pointInTime,
                                    final Integer sequence,
                                    final OracleCloneConfig cfg,
                                    final boolean canRecovery)
        throws OracleException
    {
        // Turn to recover database
        logStep(restoreContext.resource.getMessage("ORA_RESTORE_RECOVER_DATABASE"));
        // The do-while(true) is left only by break, return or an exception; continue retries
        // recovery after missing datafiles have been re-created.
        boolean invokeRedo = true;
        do
        {
            try
            {
                boolean success;
                // A non-empty point in time takes precedence over a sequence, and with neither a
                // complete recovery runs; for a sequence of 41, recovery runs until sequence 42.
                if (pointInTime != null && !"".equals(pointInTime))
                {
                    success = validator.recoverUntilTime(tempDir, dbi.getName(), dbi.getPath(), "YYYY-MM-DD HH24:MI:SS", pointInTime);
                }
                else if (sequence != null)
                {
                    // Recover until the sequence after the selected one
                    success = validator.recoverUntilSequence(tempDir, dbi.getName(), dbi.getPath(), sequence + 1);
                }
                else
                {
                    success = validator.recoverDatabase(tempDir, dbi.getName(), dbi.getPath());
                }
                // A false result goes through failRestore inside the try, so its OracleException
                // is caught below and checked like any other error.
                if (!success)
                {
                    failRestore(OracleException.dbRecover, null);
                }
            }
            catch (Exception ex)
            {
                // Only an exception whose message equals OracleException.err01244 leads to a
                // retry; any other message, including a null one, ends the restore with that
                // message and the manager's output.
                if (ex.getMessage() == null || !OracleException.err01244.equals(ex.getMessage()))
                {
                    failRestore(ex.getMessage(), validator.getOutput());
                }

                // Re-create the missing datafiles and try again
                boolean success = restoreDataFiles(tempDir, validator, dbi, cfg, true);
                // The retry path forces recovery mode (true), and each datafile created that way
                // is recorded in createdDataFiles, so later retries do not alter it again. When
                // nothing is altered, as with a null cfg, the restore fails with dbDatafile.
                if (!success)
                {
                    failRestore(OracleException.dbDatafile, validator.getOutput());
                }
                continue;
            }
            // After a successful recovery, the datafiles are processed once more in the caller's
            // mode. With canRecovery false, any alteration drops the file and records it in cfg,
            // and the method returns false so the caller downloads the datafiles again.
            invokeRedo = restoreDataFiles(tempDir, validator, dbi, cfg, canRecovery);
            // Datafiles were re-created: the caller has to download them again
            if (!canRecovery && invokeRedo)
            {
                return false;
            }
            break;
        }
        while (true);

        return true;
    }

    /**
     * @param tempDir String
     * @param validator OracleManager
     * @param dbi DbConfig
     * @param cfg OracleCloneConfig
     * @param canRecovery boolean
     * @return boolean
     */
    private boolean restoreDataFiles(final String tempDir, final OracleManager validator, final DbConfig dbi, final OracleCloneConfig cfg, final boolean canRecovery)
    {
        if (cfg == null)
        {
            // Can not run this method during original database restore
            return false;
        }
        boolean invokeRedo = false;
        String name, path;
        final Map parameters = cfg.getParameters();
        final ArrayList addedNames = cfg.getAddedNames();
        final ArrayList unusedNames = cfg.getUnusedNames();
        // Each parameter entry maps a name to a value that cfg.findFile resolves to a file, and
        // entries that resolve to no file are ignored. The rest are skipped when their canonical
        // upper-case path is among cfg's added or unused names, or when their name is already in
        // createdDataFiles.
        for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
            name = entry.getKey();
            File file = cfg.findFile(entry.getValue());
            if (file == null)
            {
                // Not a datafiles
                continue;
            }
            path = file.getAbsolutePath();
            String canonicalPath = ParamUtil.toCanonicalUpperPath(path);
            if (addedNames.contains(canonicalPath) || unusedNames.contains(canonicalPath))
            {
                // Already been added
                continue;
            }
            if (createdDataFiles.containsKey(name))
            {
                // Already be created
                continue;
            }
            // For a path that isOmfFile accepts, an empty path is passed, so alterInitParam gets
            // no explicit location for that file.
            if (OracleManager.isOmfFile(path))
            {
                path = "";
            }
            // canRecovery picks the action: true re-creates the file and remembers its name and
            // path in createdDataFiles, while false drops it and adds its absolute path to cfg's
            // names. A failed alteration is not logged and does not change the result.
            boolean success = validator.alterInitParam(tempDir, dbi.getName(), dbi.getPath(), name, path, canRecovery);
            if (success)
            {
                if (canRecovery)
                {
                    logMessage(restoreContext.resource.getMessage("ORA_RESTORE_DATAFILE_CREATE", name));
                    createdDataFiles.put(name, path);
                }
                else
                {
                    logMessage(restoreContext.resource.getMessage("ORA_RESTORE_DATAFILE_DROP", name));
                    cfg.addName(file.getAbsolutePath());
                }
                // Need rewind
                invokeRedo = true;
            }
        }
        // True when at least one alteration in this call succeeded.
        return invokeRedo;
    }

    /**
     * Both database routines call this as the step after recovery; a false result from
     * openResetlogsAndDelete ends the restore with dbResetlogs.
     */
    private void resetLogs(final String tempDir, final OracleManager validator, final DbConfig dbi) throws OracleException
    {
        // OPEN RESETLOGS
        logStep(restoreContext.resource.getMessage("ORA_RESTORE_RESETLOGS"));
        if (!validator.openResetlogsAndDelete(tempDir, dbi.getName(), dbi.getPath(), true))
        {
            failRestore(OracleException.dbResetlogs, validator.getOutput());
        }
    }

    /**
     * Stops the instance with the flag set to false, unlike the true used before files are deleted
     * in the original restore, and then opens it through openArchivelog; a failure in either step
     * ends the restore with that step's error code and the manager's output.
     */
    private void restartDatabase(final String tempDir, final OracleManager validator, final DbConfig dbi) throws OracleException
    {
        logStep(restoreContext.resource.getMessage("ORA_RESTORE_RESTART"));
        if (!validator.stopDatabase(tempDir, dbi.getName(), dbi.getPath(), false))
        {
            failRestore(OracleException.dbShutdown, validator.getOutput());
        }
        if (!validator.openArchivelog(tempDir))
        {
            failRestore(OracleException.dbOpen, validator.getOutput());
        }
    }

    /**
     * @param node DownloadFileSet
     * @param cfg OracleCloneConfig
     * @return String
     */
    private String getRestorePath(DownloadFileSet node, OracleCloneConfig cfg)
    {
        // Starts from the download path, so the same skips, progress updates and snapshotCtrlFile
        // recording apply; without a cfg, the download path is returned unchanged.
        String path = getDownloadPath(node);
        if (path == null || "".equals(path) || cfg == null)
        {
            // Already failed
            return path;
        }
        String permission = LogUtil.getDownloadPermissionOrMailId(node);
        String type = VersionInfo.getPermission(permission);
        // A db file must be found in cfg's file map; one that is not found gets a progress update
        // and a null return, which downloadFile then ignores.
        if ("db".equals(type))
        {
            File remap = cfg.findFile(path);
            if (remap == null)
            {
                updateProgress(false, node);
                return null;
            }
            return remap.getAbsolutePath();
        }
        // Other types are resolved against cfg. Init, pfile, spfile and snapshot control files can
        // also be renamed by remapName, and when no replacement exists the resolved path is used.
        File original = cfg.resolveFile(path);
        path = original.getAbsolutePath();
        if ("initfile".equals(type) || "pfile".equals(type) ||
            "spfile".equals(type) || "snctrlfile".equals(type))
        {
            // Check replacement
            File replace = cfg.remapName(path);
            if (replace == null)
            {
                return path;
            }
            return replace.getAbsolutePath();
        }
        return path;
    }

    /**
     * Restore raw files as a clone database at the alternate location.
     *
     * @param tempDir String
     */
    private void restoreCloneDatabaseWizard(final String tempDir) throws RestoreException, OracleException
    {
        // A clone restore needs hasNoUnavailableDatabases to be true and non-empty data and other
        // lists; the config list may be empty because no config file is restored here.
        OracleDbRestoreOption ol = getOracleRestoreLocation();
        if (!ol.hasNoUnavailableDatabases())
        {
            throw new RuntimeException("[CloudRestoreOracleCmd.restoreCloneDatabaseWizard] Selected source is not support restore to alternate location.");
        }
        else if (dataFiles.size() == 0 || otherFiles.size() == 0)
        {
            // Oracle raw restore need all files from the same backup
            failRestore(OracleException.fileNotFound, null);
        }

        // Parse DB information
        final DbConfig dbi = ol.getAlternateConnection();
        // The alternate connection describes the target instance, while cfg maps backup paths to
        // target paths, writes init.ora and builds the control-file statements.
        final OracleCloneConfig cfg = ol.getRestoreConfig();
        logStep(restoreContext.resource.getMessage("ORA_RESTORE_ALTERNATE_START",
            ol.getConnectionInfo().getBaseName(), dbi.getBaseName()));

        // Configure oracle restore routine
        final OracleManager validator = OracleManager.getInstance();
        // The alternate connection's volume key is passed as the fourth argument, where the
        // original restore passes the Oracle home it found.
        validator.configure(dbi.getBaseName(), dbi.getType(), dbi.getDir(), dbi.getVolumeKey());
        // init.ora sits in the temp work folder, which restoreFiles deletes after this method
        // returns; runNomountCommands reads it in step C.
        final String initFile = new StringBuffer(tempDir).append(File.separator).append("init.ora").toString();

        // Create init file under temporary folder
        cfg.writeInitFile(initFile);

        // A. Configuration files are not restored to the alternate location
        for (DownloadFileSet item : configFiles)
        {
            // Skipped config files still count toward progress through updateProgress.
            reportSkipped(item);
        }
        for (DownloadFileSet item : otherFiles)
        {
            if (restoreContext.isStopRequested())
            {
                throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
            }
            // Files go to the paths cfg maps them to, without overwrite (false). These downloads
            // run before the try, so a failure here leaves no service to clean up.
            downloadFile(item, null, getRestorePath(item, cfg), false);
        }
        for (DownloadFileSet item : dataFiles)
        {
            if (restoreContext.isStopRequested())
            {
                throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
            }
            downloadFile(item, null, getRestorePath(item, cfg), false);
        }

        waitForPendingTasks(); // Allow other tasks until they done
        if (restoreContext.isStopRequested())
        {
            throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
        }

        // Records whether createDatabase succeeded, so the cleanup in the catch block removes only
        // a service that this run made.
        boolean createService = false;
        try
        {
            // B. Create password file and database service
            if (!validator.createPasswordFile(dbi.getPath()))
            {
                failRestore(OracleException.dbNewPwd, validator.getOutput());
            }
            logStep(restoreContext.resource.getMessage("ORA_RESTORE_CREATE_SERVICE"));
            if (!validator.createDatabase())
            {
                failRestore(OracleException.dbNewWinService, validator.getOutput());
            }
            createService = true;

            if (restoreContext.isStopRequested())
            {
                throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
            }

            // C. Mount database
            logStep(restoreContext.resource.getMessage("ORA_RESTORE_MOUNT"));
            String[] createCtrlFiles = cfg.buildCreateStatements(ol.getSelectedFiles());
            // A null or empty set of control-file statements counts as a mount failure, just like
            // runNomountCommands returning false. When cfg reports unresolved names, the
            // control-file locations are then written into the instance parameters through
            // setControlFiles.
            if (createCtrlFiles == null || createCtrlFiles.length == 0 || !validator.runNomountCommands(tempDir, initFile, createCtrlFiles))
            {
                failRestore(OracleException.dbMount, validator.getOutput());
            }
            else if (cfg.isUnresolved())
            {
                // Set ctrlFiles location into init.ora
                if (!validator.setControlFiles(tempDir, dbi.getName(), dbi.getPath()))
                {
                    failRestore(OracleException.dbSetPara, validator.getOutput());
                }
            }

            // D. Recover; datafiles are downloaded again while recovery asks for re-created ones
            while (!recoverDatabase(tempDir, validator, dbi, ol.getPointInTime(), ol.getSequence(), cfg, dataFilesRecreated))
            {
                // Re-download all datafiles
                dataFilesRecreated = true;
                // Each pass after a false recoverDatabase adjusts client-side progress for every
                // datafile and downloads it again with overwrite on. Since dataFilesRecreated is
                // now true, the next recoverDatabase call cannot return false, so at most one
                // re-download pass runs.
                for (DownloadFileSet item : dataFiles)
                {
                    if (restoreContext.isStopRequested())
                    {
                        throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
                    }
                    updateProgress(true, item);
                    downloadFile(item, null, getRestorePath(item, cfg), true);
                }
                // Re-create missing misc files
                for (Map.Entry<String, String> entry : createdDataFiles.entrySet())
                {
                    // Each datafile recorded in createdDataFiles is re-created; when that fails,
                    // it is logged as dropped and dropped instead, and the result of the drop is
                    // not checked.
                    if (!validator.alterInitParam(tempDir, dbi.getName(), dbi.getPath(), entry.getKey(), entry.getValue(), true))
                    {
                        logMessage(restoreContext.resource.getMessage("ORA_RESTORE_DATAFILE_DROP", entry.getKey()));
                        validator.alterInitParam(tempDir, dbi.getName(), dbi.getPath(), entry.getKey(), entry.getValue(), false);
                    }
                }
                // Allow other tasks until they done
                waitForPendingTasks();
                if (restoreContext.isStopRequested())
                {
                    throw new RestoreException(restoreContext.resource.getMessage("USER_INTERRUPTED"));
                }
            }

            // E. Reset logs
            resetLogs(tempDir, validator, dbi);

            // F. Post configurations
            String dbName = dbi.getName();
            // getRootPath supplies the global service name that runSqlScript receives in F2.
            String svcGlobal = dbi.getRootPath(); // Global service name

            // F1. Recreate tempfiles if necessary
            String[] dataFileArray = cfg.getDataFileArray();
            // Only entries that isAddTempfile accepts are handled. The quoted path in an entry is
            // mapped through cfg.findFile; an unmapped path, or one that isOmfFile accepts,
            // becomes empty, and an entry with no quoted part passes a null path.
            if (dataFileArray != null && dataFileArray.length > 0)
            {
                logStep(restoreContext.resource.getMessage("ORA_RESTORE_CREATE_TEMPORARY"));
                String alterCmd, path;
                for (String item : dataFileArray)
                {
                    if (!OracleManager.isAddTempfile(item))
                    {
                        continue;
                    }
                    path = OracleCloneConfig.extractQuoted(item);
                    if (path != null)
                    {
                        File remap = cfg.findFile(path);
                        if (remap != null)
                        {
                            path = remap.getAbsolutePath();
                        }
                        else
                        {
                            path = "";
                        }
                    }
                    if (path != null && OracleManager.isOmfFile(path))
                    {
                        path = "";
                    }
                    // A tempfile failure only produces a warning, so the clone still goes on to
                    // open without that tempfile.
                    if (!validator.alterTempfile(tempDir, dbName, dbi.getPath(), item, path))
                    {
                        // Do not stop restore process
                        logWarning(restoreContext.resource.getMessage("ORA_RESTORE_CREATE_TEMPORARY"));
                    }
                }
            }

            // F2. Post configuration of database restarting
            logStep(restoreContext.resource.getMessage("ORA_RESTORE_POST_CONFIG"));
            // Post configuration runs setInitParam, then runSqlScript with the global name, then
            // editService on the service made in step B; each failure ends the restore with its
            // own code.
            if (!validator.setInitParam(tempDir, dbName, dbi.getPath()))
            {
                failRestore(OracleException.dbSetPrivilege, validator.getOutput());
            }
            if (!validator.runSqlScript(tempDir, dbName, dbi.getPath(), svcGlobal))
            {
                failRestore(OracleException.dbSetGlobalName, validator.getOutput());
            }
            if (!validator.editService())
            {
                failRestore(OracleException.dbEditWinService, validator.getOutput());
            }

            // G. Restarting database at target instance
            restartDatabase(tempDir, validator, dbi);
        }
        catch (Exception ex)
        {
            // Cleanup runs on any exception from steps B to G, including user interruption: it
            // logs a shutdown step and calls startOrRecover, then deletes the service if
            // createDatabase had succeeded. Errors from either cleanup step are swallowed, so the
            // original exception is the one rethrown.
            try
            {
                // Shutdown the database
                logStep(restoreContext.resource.getMessage("ORA_RESTORE_SHUTDOWN"));
                validator.startOrRecover(tempDir, true);
            }
            catch (Exception e)
            {
                // ignore, the database may not be started
            }

            try
            {
                // Remove the database service that was made
                if (createService)
                {
                    logStep(restoreContext.resource.getMessage("ORA_RESTORE_REMOVE_SERVICE"));
                    validator.deleteService();
                }
            }
            catch (Exception e)
            {
                // ignore, the service may not be removed
            }
            throw ex;
        }
    }

    /**
     * Only file nodes count. The cloud size is the sum of the node's RestoreFile piece sizes, and
     * the restore size is its actual size; for example, pieces of 100 and 50 bytes give a
     * cloudSize of 150. Both sizes go to adjustPending together with the client-side flag.
     */
    private void updateProgress(boolean clientSide, DownloadFileSet node)
    {
        if (node.isFile())
        {
            long cloudSize = 0, restoreSize = node.getActualSize();
            ArrayList fileList = node.getDownloadList();
            if (fileList != null)
            {
                for (Object item : fileList)
                {
                    cloudSize += ((RestoreFile) item).getFileSize();
                }
            }
            // Update progress status
            restoreContext.adjustPending(clientSide, true, cloudSize, restoreSize);
        }
    }

    /**
     * @param node DownloadFileSet
     */
    private void reportSkipped(DownloadFileSet node)
    {
        updateProgress(false, node);
    }

    /**
     * @return true if downloading is not stopped, false otherwise
     */
    protected final boolean waitForPendingTasks()
    {
        // Polls the shared task queue every 500 ms; a stop request returns false at once and
        // leaves any queued tasks in place.
        while (restoreContext.taskQueue.size() > 0)
        {
            if (restoreContext.isStopRequested())
            {
                return false;
            }
            new SignalGate().sleep(500L);
        }
        return true;
    }

    /**
     * @param node DownloadFileSet
     * @param destPath String
     * @param path String
     * @param isRestoreToClientSide boolean
     */
    protected final File downloadFile(DownloadFileSet node, String destPath, String path, boolean isRestoreToClientSide)
    {
        // Null or empty means the node was already skipped, so nothing is copied. Any exception
        // during the copy or restore is rethrown as a RuntimeException.
        if (path == null || "".equals(path))
        {
            return null;
        }

        File target;
        try
        {
            // Every caller in this class passes a null destPath, so the target is the path itself;
            // a non-null destPath would make path relative to it.
            if (destPath != null)
            {
                target = new File(destPath, path);
            }
            else
            {
                target = new File(path);
            }

            // The source is resolved from the target path, the status text and the location's
            // name. It is copied to the target after the target folder is made, then handed to a
            // file restorer, which the client-side flag switches to overwrite.
            File source = RestoreFileSet.resolveFile(
                path, restoreContext.statusText,
                getOracleRestoreLocation().getName()
            );

            // Assure folder
            FileUtil.makeDirectory(target.getParentFile());
            FileUtil.copy(source, target);
            LogUtil.log(new StringBuffer()
                .append("[RestoreOracleDBCmd.downloadFile] ")
                .append(target.getAbsolutePath())
                .toString()
            );

            RestoreFileSet restoreSet = createFileRestorer(node, target, target.getAbsolutePath(), null, null);
            if (isRestoreToClientSide)
            {
                // Set to overwrite
                restoreSet.setOverwriteType(CloudRestoreCmd.YES_TO_ALL_OPTIONTYPE);
            }
            restoreSet.restore();
        }
        catch (Exception ex)
        {
            throw new RuntimeException("[CloudRestoreOracleCmd.downloadFile] " + path, ex);
        }
        return target;
    }

    /**
     * @param msg String
     */
    private void logWarning(String msg)
    {
        restoreContext.statusListener.warn(msg);
    }

    /**
     * @param errorCode String
     * @param cmdOutputs ArrayList
     * @throws OracleException
     */
    private void failRestore(String errorCode, ArrayList<String> cmdOutputs) throws OracleException
    {
        // Non-empty output lines go to the status listener as errors, and the list is then
        // cleared. The thrown message is ORA_RESTORE_FAIL alone, or ORA_RESTORE_FAIL combined with
        // errorCode through MSG_WITH_REASON when a code is given; this method never returns
        // normally.
        if (cmdOutputs != null)
        {
            for (String statusMsg : cmdOutputs)
            {
                if (!"".equals(statusMsg))
                {
                    restoreContext.statusListener.error(statusMsg);
                }
            }
            cmdOutputs.clear();
        }

        String error = restoreContext.resource.getMessage("ORA_RESTORE_FAIL");
        if (errorCode != null && !"".equals(errorCode))
        {
            error = restoreContext.resource.getMessage("MSG_WITH_REASON", error, errorCode);
        }
        throw new OracleException(error);
    }

    /**
     * Steps go both to the LogUtil log and to the status listener, while logMessage sends plain
     * messages only to the listener.
     */
    private void logStep(String msg)
    {
        LogUtil.log(msg);
        logMessage(msg);
    }

    private void logMessage(String msg)
    {
        // Each message is also set as the current status text, besides being logged as info.
        restoreContext.statusListener.info(msg);
        restoreContext.statusListener.setStatus(msg, "", -1);
    }

    protected final void refreshCloudRestoreList()
    {
        // Lists the backup with empty filter arguments and makes the whole result the selection,
        // with nothing deselected; executeJob puts the previous lists back afterwards.
        CloudRestoreListUtil clu = restoreContext.restoreSet.getCloudRestoreListUtil();
        Collection deselectedSrc = clu.listFiles(restoreContext.restoreSet, "", "", "", "");

        // Make all data become selected
        restoreContext.restoreSet.setSelectedSrc(new ArrayList(deselectedSrc));

        restoreContext.restoreSet.setDeselectedSrc(new ArrayList());
    }

    /**
     * @return the loader for the given restore set
     *
     * @throws MSExMessageExpt
     * @throws MSExchangeExpt.ExchangeFailLoadNativeDll
     * @throws MSExchangeExpt.ExchangeVersionMismatch
     * @throws MSExchangeExpt.ExchangeVersionNotSupportExpt
     */
    public static Object getOrCreateLoader(Object loader, RestoreSet rs, RestoreLocation rl, ControllerOptions co, AbstractDestination ad)
        throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt,
        VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary,
        OracleException
    {
        // Check for update
        if (loader instanceof CloudRestoreLoader)
        {
            // A loader is reused only when it is a CloudRestoreLoader for the same backup job.
            // Anything else, null included, is replaced by a new loader whose config is loaded
            // before it is returned.
            if (CloudRestoreLoader.isSameBackupJob((CloudRestoreLoader) loader, rs))
            {
                // New restore set is the same restore set
                return loader;
            }
        }

        // Update to re-fresh content
        loader = new CloudRestoreLoader(rs, rl, co, ad, (byte) 0);
        CloudRestoreLoader.loadConfig((CloudRestoreLoader)loader);
        return loader;
    }

    /**
     * @throws Exception
     */
    public static void setAlternateInfo(Object loader) throws Exception
    {
        // Any argument that is not a CloudRestoreLoader, null included, makes this method throw a
        // RuntimeException.
        if (loader instanceof CloudRestoreLoader)
        {
            // Connect alternate database to retrieve information
            CloudRestoreLoader.prepareAlternateConfig((CloudRestoreLoader) loader);
            return;
        }
        throw new RuntimeException("[CloudRestoreOracleCmd.setAlternateInfoToRestoreLocation] loader cannot br NULL");
    }

    public static String getLoaderMessage(Object loader, String key)
    {
        // Without a CloudRestoreLoader, the key itself is returned as the message.
        return loader instanceof CloudRestoreLoader ? ((CloudRestoreLoader) loader).restoreContext.resource.getMessage(key) : key;
    }
}
