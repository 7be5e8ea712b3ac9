/*
 * Connects a backup set or a restore set to a Microsoft Exchange VSS backup manager. The backup
 * constructor takes a BackupSet, and the restore constructor takes a RestoreSet plus a
 * ComponentFileMap of target locations. Whichever of backupSet or restoreSet is non-null decides
 * how component selection is answered. Both constructors build anonymous BackupOption and
 * RestoreOption callbacks that the manager calls back into, and these route working-directory,
 * file-path, selection and interrupt queries to this object. For backup, getFileList clears
 * backupFiles, lets the manager enumerate files through the callback, and addBackupFile turns each
 * reported path into a BackupFileLocal. For restore, restore prepares or creates the target
 * storage group or database, takes it offline, hands generated XML to the manager, copies staged
 * files into place, and in a finally block mounts or resumes every database it touched.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager$MailboxDatabaseNode;
import com.ixdaria.afc.microsoft.MSExchangePSManager$StorageGroupNode;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode$Database;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.ComponentFileMap;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.FileLocation;
import com.ixdaria.obc.core.rset.file.RestoreOption;
import com.ixdaria.obc.core.rset.file.RestoreSet2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Manages MS Exchange VSS backup and restore.<br>
 * It obtains the MS Exchange backup manager before it performs MS Exchange VSS
 * backup or restore.
 */
public final class ExchangeBackupHandler implements BackupFileIndex
{
    /**
     * Shared message bundle that supplies every user-facing text and every localized exception
     * message built in this class.
     */
    private static final ObcRes resource = ProjectInfo.getResource();

    /**
     * Backup choices offered to callers. The keys "DATABASE" and "LOG" are the same strings
     * setBackupType recognizes, so they map to backup type codes 0 and 2.
     */
    private static NamePair[] backupTypes = {
            new NamePair("DATABASE", ExchangeBackupHandler.resource.getMessage("BTYPE_MSEX_FULL")),
            new NamePair("LOG", ExchangeBackupHandler.resource.getMessage("BTYPE_MSEX_INCREMENTAL")) };

    /**
     * Callback passed to manager.getFileList. Each of its methods forwards to this instance, so
     * the manager sees the current field values rather than copies.
     */
    private IVSSBasic.BackupOption backupOption;
    private IVSSBasic.RestoreOption restoreOption;
    /**
     * Receives progress and state events during restore and saveComponentXML/saveWriterXML.
     * configure can replace it after construction.
     */
    private VSSDatabaseEvent event;
    /**
     * Read by both option callbacks through isInterrupted. restore and getFileList reset it to
     * false at their start, and the handlers of the anonymous EventAdapters set it to true.
     */
    private boolean interrupted;
    private FileUtil fileUtil;

    /**
     * Incremented on each getBackupFilePath call and reset to zero by the constructors.
     */
    private int backupCount;           // it seems this backupCount is not used anymore
    /**
     * Base folder for staged files. getWorkingDir, getBackupFilePath, cleanWorkingDir and the
     * staging lookup in restore all resolve against it. The public backup constructor starts it as
     * an empty string until configure sets a real folder.
     */
    private String workingDir;
    /**
     * Serves two purposes: it is passed to FileUtil.clean by cleanWorkingDir, and it is formatted
     * into the suffix of every backup file name. The restore constructor leaves it at 0 unless
     * configure is called.
     */
    private long timestamp;
    /**
     * Numeric code chosen by setBackupType: DATABASE is 0, COPY is 1, LOG is 2 and DIFFERENTIAL is
     * 3. It defaults to 0.
     */
    private int backupType;
    /**
     * Assigned only by the restore constructor and read by getRestoreDir. On a backup-mode
     * instance it stays null.
     */
    private String restoreDir;

    /**
     * After construction exactly one of backupSet and restoreSet is non-null, because each
     * constructor clears both and rejects a null argument. isComponentSelected branches on which
     * one is set.
     */
    private BackupSet backupSet;
    private com.ixdaria.obc.core.profile.RestoreSet restoreSet;
    /**
     * Map of restore target locations whose keys end in file kinds such as ".edb", ".log" or
     * ".chk". restore, findRestorePath, getRestoreFilePath, moveRestoredLogs and
     * clearRestoredFiles all read it, and moveRestoredLogs rewrites its entries.
     */
    private ComponentFileMap restoreLocation;
    /**
     * Filled by addBackupFile while getFileList runs. getFileList returns this same list object,
     * so a collection a caller still holds is cleared and refilled by the next getFileList call.
     */
    private ArrayList<BackupFileLocal> backupFiles;
    /**
     * Collects each selection path that isComponentSelected reports as selected in backup mode.
     * Nothing clears it, so asking about the same path twice adds it twice.
     */
    private ArrayList<String> selectedPaths;

    /** manager for MS Exchange instance */
    private MSExchangeBackupManager manager;
    /**
     * Set by restore when the target storage group or database GUID differs from the backed-up
     * GUID, compared case-insensitively, for example after a new database was created. When true,
     * restore calls moveRestoredLogs before the manager restore.
     */
    private boolean guidChanged;

    /**
     * Creates a new instance for the given backup set.
     *
     * @param backupSet the backup set
     * @throws MSExchangeExpt fail to open MS Exchange BackupManager
     */
    public ExchangeBackupHandler(BackupSet backupSet) throws MSExchangeExpt
    {
        // Starts with an empty working directory, the current time as the timestamp and a fresh
        // event object. Call configure before any work that depends on the working directory.
        this(backupSet, "", System.currentTimeMillis(), new VSSDatabaseEvent());
    }

    /**
     * Fills every field with a default, builds both option callbacks, and only then checks the
     * backup set, throwing IllegalArgumentException when it is null. The manager is opened last,
     * using the set's type and application version, so a failed Exchange load surfaces as
     * MSExchangeExpt and no instance is returned.
     */
    private ExchangeBackupHandler(BackupSet backupSet, String workingDir, long timestamp, VSSDatabaseEvent evt) throws MSExchangeExpt
    {
        // Every handler of this adapter sets the interrupted flag to true.
        new EventAdapter()
        {
            public void onOpen(FiredEvent evt)
            {
                interrupted = true;
            }

            public void onFinished()
            {
                interrupted = true;
            }

            public void onResume(FiredEvent evt)
            {
                interrupted = true;
            }

            public void onReset()
            {
                interrupted = true;
            }
        };

        // Built before any field is assigned, but each method reads the enclosing instance only
        // when the manager calls it, so it sees the final field values.
        backupOption = new IVSSBasic.BackupOption()
        {
            public boolean isInterrupted()
            {
                return ExchangeBackupHandler.this.interrupted;
            }

            public String getBackupFilePath(String pathBackup, String pathOriginal)
            {
                return ExchangeBackupHandler.this.getBackupFilePath(pathBackup, pathOriginal);
            }

            public boolean isComponentSelected(String logicalPath)
            {
                return ExchangeBackupHandler.this.isComponentSelected(logicalPath);
            }

            public String getWorkingDir(String fileName)
            {
                return ExchangeBackupHandler.this.getWorkingDir(fileName);
            }

            public int getBackupType()
            {
                return ExchangeBackupHandler.this.getBackupType();
            }

            // Keeps only the logical path, database name and file path. The original logical path,
            // original file path and log flag are not passed on to addBackupFile.
            public void addBackupPath(String _logicalPath, String _dbName, String _path, String _logicalPathOriginal, String _pathOriginal, boolean _isLog)
            {
                addBackupFile(_logicalPath, _dbName, _path);
            }

            public void skipBackupDatabase(String _logicalPath, String _dbName)
            {
                // do nothing
            }

            public String getLastBackupStamp(String _logicalPath)
            {
                return ""; //not use in exchange case
            }
        };

        // Restore callback. Its path queries are answered by getRestoreXML, getRestoreDir and
        // getRestoreFilePath, which read restoreLocation and restoreDir, and addRestorePath
        // ignores its arguments.
        restoreOption = new IVSSBasic.RestoreOption()
        {
            public boolean isInterrupted()
            {
                return ExchangeBackupHandler.this.interrupted;
            }

            public boolean isComponentSelected(String logicalPath)
            {
                return ExchangeBackupHandler.this.isComponentSelected(logicalPath);
            }

            public String getWorkingDir(String fileName)
            {
                return ExchangeBackupHandler.this.getWorkingDir(fileName);
            }

            public void addRestorePath(String _logicalPath, String _dbName, String _path)
            {
                // do nothing now
            }

            public String getRestoreXML(String filepath)
            {
                return ExchangeBackupHandler.this.getRestoreXML(filepath);
            }

            public String getRestoreDir(String filePath)
            {
                return ExchangeBackupHandler.this.getRestoreDir(filePath);
            }

            public String getRestoreFilePath(String _pathOriginal, String _virtualFilePath)
            {
                return ExchangeBackupHandler.this.getRestoreFilePath(_pathOriginal, _virtualFilePath);
            }
        };

        interrupted = false;
        fileUtil = new FileUtil();
        backupCount = 0;

        this.backupSet = null;
        restoreSet = null;
        restoreLocation = null;

        // 0 is the DATABASE code in setBackupType, so a new instance defaults to a database
        // backup.
        backupType = 0;
        backupFiles = new ArrayList<BackupFileLocal>();
        selectedPaths = new ArrayList<String>();

        guidChanged = false;

        // This check runs after the callbacks are built and the defaults are set. A null set
        // therefore fails with IllegalArgumentException rather than MSExchangeExpt.
        if (backupSet == null) {
            throw new IllegalArgumentException("[MSExchangeBackupMgr.constructor] Backup set cannot be null.");
        }
        this.backupSet = backupSet;

        this.workingDir = workingDir;
        this.timestamp = timestamp;
        this.event = evt;
        // The backup set's application version selects the manager instance. openManager converts
        // specific load failures into MSExchangeExpt.
        manager = openManager(backupSet.getType(), backupSet.getApplicationVersion());
    }

    /**
     * Restore-mode constructor. It rejects a null restore set or a null location map with
     * IllegalArgumentException. timestamp stays 0 unless configure is called, and restoreDir is
     * assigned only after the manager opens.
     */
    public ExchangeBackupHandler(RestoreSet restoreSet, ComponentFileMap restoreLocation, String workingDir, String restoreDir, VSSDatabaseEvent evt)
            throws MSExchangeExpt
    {
        new EventAdapter()
        {
            public void onOpen(FiredEvent evt)
            {
                interrupted = true;
            }

            public void onFinished()
            {
                interrupted = true;
            }

            public void onResume(FiredEvent evt)
            {
                interrupted = true;
            }

            public void onReset()
            {
                interrupted = true;
            }
        };

        backupOption = new IVSSBasic.BackupOption()
        {
            public boolean isInterrupted()
            {
                return ExchangeBackupHandler.this.interrupted;
            }

            public String getBackupFilePath(String pathBackup, String pathOriginal)
            {
                return ExchangeBackupHandler.this.getBackupFilePath(pathBackup, pathOriginal);
            }

            public boolean isComponentSelected(String logicalPath)
            {
                return ExchangeBackupHandler.this.isComponentSelected(logicalPath);
            }

            public String getWorkingDir(String fileName)
            {
                return ExchangeBackupHandler.this.getWorkingDir(fileName);
            }

            public int getBackupType()
            {
                return ExchangeBackupHandler.this.getBackupType();
            }

            public void addBackupPath(String _logicalPath, String _dbName, String _path, String _logicalPathOriginal, String _pathOriginal, boolean _isLog)
            {
                addBackupFile(_logicalPath, _dbName, _path);
            }

            public void skipBackupDatabase(String _logicalPath, String _dbName)
            {
                // do nothing
            }

            public String getLastBackupStamp(String _logicalPath)
            {
                return ""; //not use in exchange case
            }
        };

        restoreOption = new IVSSBasic.RestoreOption()
        {
            public boolean isInterrupted()
            {
                return ExchangeBackupHandler.this.interrupted;
            }

            public boolean isComponentSelected(String logicalPath)
            {
                return ExchangeBackupHandler.this.isComponentSelected(logicalPath);
            }

            public String getWorkingDir(String fileName)
            {
                return ExchangeBackupHandler.this.getWorkingDir(fileName);
            }

            public void addRestorePath(String _logicalPath, String _dbName, String _path)
            {
                // do nothing now
            }

            public String getRestoreXML(String filepath)
            {
                return ExchangeBackupHandler.this.getRestoreXML(filepath);
            }

            public String getRestoreDir(String filePath)
            {
                return ExchangeBackupHandler.this.getRestoreDir(filePath);
            }

            public String getRestoreFilePath(String _pathOriginal, String _virtualFilePath)
            {
                return ExchangeBackupHandler.this.getRestoreFilePath(_pathOriginal, _virtualFilePath);
            }
        };

        interrupted = false;
        fileUtil = new FileUtil();
        backupCount = 0;

        // Here backupSet is the field, because the parameter is named restoreSet. The field
        // therefore stays null, which makes isComponentSelected take its restore branch.
        backupSet = null;
        this.restoreSet = null;
        this.restoreLocation = null;

        backupType = 0;
        backupFiles = new ArrayList<BackupFileLocal>();
        selectedPaths = new ArrayList<String>();

        guidChanged = false;

        if (restoreSet == null) {
            throw new IllegalArgumentException("[MSExchangeBackupMgr.constructor] Restore set cannot be null.");
        }
        this.restoreSet = restoreSet;

        if (restoreLocation == null) {
            throw new IllegalArgumentException("[MSExchangeBackupMgr.constructor] RestoreLocation.VSS is required.");
        }
        this.restoreLocation = restoreLocation;

        this.workingDir = workingDir;
        this.event = evt;
        // Uses restoreSet.getVersion where the backup path uses getApplicationVersion. restore
        // passes the same pair to manager.renew after it creates storage groups or databases.
        manager = openManager(restoreSet.getType(), restoreSet.getVersion());
        this.restoreDir = restoreDir;
    }

    /**
     * Replaces the working directory, timestamp and event sink. With the public backup
     * constructor, call this before getFileList or cleanWorkingDir, since the working directory
     * starts empty.
     */
    public final void configure(String workingDir, long timestamp, VSSDatabaseEvent evt)
    {
        this.workingDir = workingDir;
        this.timestamp = timestamp;
        this.event = evt;
    }

    /**
     * Gets the MS Exchange backup manager for the given type and version.
     *
     * @throws MSExchangeExpt fail to open MS Exchange BackupManager
     */
    private static MSExchangeBackupManager openManager(String type, String exchangeVersion) throws MSExchangeExpt
    {
        // Converts each listed failure of MSExchangeBackupManager.getInstance into a plain
        // MSExchangeExpt carrying a localized message. A missing Exchange installation and a
        // missing VSS module produce the same message. Exceptions of any other type propagate
        // unchanged.
        try {
            return MSExchangeBackupManager.getInstance(type, exchangeVersion);
        }
        catch (MSExchangeExpt.ExchangeFailLoadNativeDll ex) {
            // The message embeds the display name of the requested Exchange version so the user
            // can see which product failed to load.
            throw new MSExchangeExpt(resource.getMessage("BS_FAIL_RUN_32_BIT", MSExchangeBackupManager.getExchangeDisplayName(exchangeVersion)));
        }
        catch (MSExchangeExpt.ExchangeNotInstalled ex) {
            throw new MSExchangeExpt(resource.getMessage("BS_MSEXCHANGE_NOT_INSTALLED"));
        }
        catch (VSSDatabaseExpt.ModuleNotInstalled ex) {
            throw new MSExchangeExpt(resource.getMessage("BS_MSEXCHANGE_NOT_INSTALLED"));
        }
        catch (MSExchangeExpt.ExchangeVersionMismatch ex) {
            throw new MSExchangeExpt(resource.getMessage("BS_EXCHANGE_VERSION_MISMATCH"));
        }
        catch (VSSDatabaseExpt.UnableToLoadLibrary ex) {
            throw new MSExchangeExpt(resource.getMessage("UNABLE_LOAD_DLL", ex.getMessage()));
        }
        catch (MSExchangeExpt.ExchangeVersionNotSupportExpt ex) {
            throw new MSExchangeExpt(resource.getMessage("BS_MSEXCHANGE_VERSION_NOT_SUPPORTED", ex.getMessage()));
        }
    }

    /**
     * get MS Exchange BackupManager instance.
     *
     * @return the manager instance
     */
    public final MSExchangeBackupManager getManager()
    {
        return manager;
    }

    /**
     * set MS Exchange BackupManager instance.
     *
     * @param mgr the manager instance
     */
    public final void setManager(MSExchangeBackupManager mgr)
    {
        this.manager = mgr;
    }

    public final IVSSBasic.BackupOption getBackupOption()
    {
        return backupOption;
    }

    /**
     * clean working directory.
     */
    public final void cleanWorkingDir()
    {
        // new File throws NullPointerException if workingDir is null. The constructors set it from
        // their arguments, so a restore instance built with a null working directory fails here.
        File file = new File(workingDir);
        // Cleans the working directory using the current timestamp; the exact rule for which files
        // are removed is defined by FileUtil.
        fileUtil.clean(file, true, timestamp);
    }

    /**
     * check the component is selected or not.
     *
     * @param logicalPath logical path to be checked
     * @return true if it is selected, false otherwise
     */
    public final boolean isComponentSelected(String logicalPath)
    {
        // Backup mode. The path is first normalized through manager.getSelectionPath. A component
        // counts as chosen when it is fully selected or partially selected, meaning it has a
        // selected child. Each positive answer is also appended to selectedPaths.
        if (backupSet != null) {
            logicalPath = manager.getSelectionPath(logicalPath);
            boolean selected = backupSet.isSelected(logicalPath);
            boolean hasSelectedSubItem = backupSet.isPartial(logicalPath);
            boolean isSelected = selected || hasSelectedSubItem;
            if (isSelected) {
                selectedPaths.add(logicalPath);
            }
            return isSelected;
        }
        else if (restoreSet != null) {
            // Restore mode uses the same normalization and the same rule of selected or partial,
            // but records nothing.
            logicalPath = manager.getSelectionPath(logicalPath);
            boolean isSelected = restoreSet.isPathSelected(logicalPath);
            boolean hasSelectedSubItem = restoreSet.isPathPartial(logicalPath);

            if (!isSelected && !hasSelectedSubItem) {
                return false;
            }

            return true;
        }
        else {
            // Reached only if neither set is present, which the constructors do not allow.
            return false;
        }
    }

    /** folder used for storing FileEntries */
    public final String getWorkingDir(String fileName)
    {
        // An empty name returns the folder itself. Otherwise the name is joined with the platform
        // separator, so workingDir "C:\w" and "comp.xml" give "C:\w\comp.xml". A null name takes
        // the else branch and yields a path ending in "null".
        if ("".equals(fileName)) {
            if (MSExchangeBackupManager.debug) System.out.println("[getWorkingDir] " + workingDir);
            return workingDir;
        }
        else {
            if (MSExchangeBackupManager.debug) System.out.println("[getWorkingDir] " + workingDir + File.separator + fileName);
            return workingDir + File.separator + fileName;
        }
    }

    public final int getBackupType()
    {
        return backupType;
    }

    /**
     * set backup type.<br>
     * support VSS Microsoft Exchange: DATABASE, COPY, LOG, DIFFERENTIAL
     *
     * @param type backup type.
     */
    public final void setBackupType(String type)
    {
        // Matching is case-sensitive. Any unrecognized string, including null, leaves the previous
        // code unchanged instead of resetting it.
        if ("DATABASE".equals(type)) {
            this.backupType = 0;
        }
        else if ("COPY".equals(type)) {
            this.backupType = 1;
        }
        else if ("LOG".equals(type)) {
            this.backupType = 2;
        }
        else if ("DIFFERENTIAL".equals(type)) {
            this.backupType = 3;
        }
    }

    /**
     * Restore database of an MS Exchange instance
     *
     * @param downloadFileSet downloadFileSet
     * @param option The restore option
     */
    public final synchronized void restore(DownloadFileSet downloadFileSet, RestoreOption option) throws VSSDatabaseExpt, IOException
    {
        // Values stored in the states map. The outer finally block resumes entries marked SUSPEND
        // and mounts every other entry.
        final String DISMOUNT_STATE = "DISMOUNT";
        final String SUSPEND_STATE = "SUSPEND";

        // reset the interrupt flag
        interrupted = false;

        // The last segment of the download set name is treated as the GUID of the backed-up
        // storage group or database. It is matched against live objects to decide between
        // overwriting and creating.
        String name = downloadFileSet.getName();
        String guid = FileUtil.getFileName(name);
        FileUtil.getParentPath(name);
        String fileType = downloadFileSet.getExtType();
        HashMap<String, String> states = new HashMap<String, String>();
        // Staged files are read from workingDir/name. Every entry the iterator returns is
        // registered in restoreSet2, which later supplies the components XML, the writers XML and
        // the list of files to copy. This local variable hides the restoreDir field.
        String restoreDir = new File(this.workingDir, name).getAbsolutePath();
        FolderIterator itFile = FolderIterator.create(restoreDir);
        RestoreSet2 restoreSet2 = new RestoreSet2("");
        while (itFile.hasNext()) {
            File f = new File(restoreDir, (String) itFile.next());
            restoreSet2.addFile(f.getAbsolutePath());
        }

        // restore fails with IOException here, before COM is initialized or any database is
        // touched. The outer finally block pairs CoUninitialize with the CoInitializeEx call
        // below.
        WindowsRegistryUtil winUtil = ProjectInfo.getWindowsUtil();
        if (winUtil == null) {
            throw new IOException("Failed to load WindowsUtil");
        }

        winUtil.CoInitializeEx(0);
        try {
            // The component is described by the download set's extension type, name, display name
            // and permission. Its descriptors and databases fill restoreLocation only when the map
            // reports that it still needs loading.
            IVSSBasic$ComponentNode component = new IVSSBasic$ComponentNode(fileType, name, downloadFileSet.getDisplayName(), downloadFileSet.getFilePermission());
            ArrayList descriptors = component.getDescriptors();
            ArrayList<IVSSBasic$ComponentNode$Database> dbList = component.getDatabases();

            if (this.restoreLocation.needsLoad()) {
                this.restoreLocation.load(downloadFileSet.getDisplayName(), descriptors, dbList);
            }

            // get component path from Restore Location
            String componentPath = this.restoreLocation.getComponentPath();

            // XML fragments that are filled in by one of the two branches below and then passed to
            // manager.restore as the restore options.
            String originalGuid = "";
            String targetGuid = "";
            String restoreOptionsXml = "";
            MSExchangePSManager$StorageGroupNode sgNode = null;
            // Storage group restore. It finds or creates the target group, aligns its name and
            // paths, prepares every database listed in restoreLocation, and dismounts each
            // database before the restore.
            if ("STORAGE_GROUP_TYPE".equals(fileType)) {
                String originalDBs = "";
                String targetDBs = "";

                // Uses a case-sensitive GUID match, first hit wins. The database lookups below
                // compare GUIDs case-insensitively.
                ArrayList<MSExchangePSManager$StorageGroupNode> sgList = this.manager.getStorageGroup();
                for (MSExchangePSManager$StorageGroupNode info : sgList) {
                    if (info.getGuid().equals(guid)) {
                        sgNode = info;
                        break;
                    }
                }

                // The .chk location serves as the system path and the .log location as the log
                // folder, both for creating a group and for moving an existing one.
                FileLocation chkLocation = this.restoreLocation.findLocation(".chk");
                FileLocation logLocation = this.restoreLocation.findLocation(".log");

                // if SG doesn't exist, create one
                if (sgNode == null) {

                    // No group has the backed-up GUID. If a different group already uses the
                    // target name, the restore is refused rather than overwriting it. This loop
                    // has no break, but only whether a match exists matters.
                    for (MSExchangePSManager$StorageGroupNode info : sgList) {
                        if (info.getName().equals(componentPath)) {
                            sgNode = info;
                        }
                    }

                    if (sgNode != null) {
                        // storage group has another sg which contained the same name
                        throw new VSSDatabaseExpt(this.resource.getMessage("EXCHANGE_ANOTHER_SG_CONTAIN_SAME_NAME"));
                    }
                    else {
                        // create new storage group
                        this.event.fireInfoEvent(this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", this.resource.getMessage("BS_CREATE_STORAGE_GROUP"), componentPath));

                        // After creating the group, the manager is renewed so getStorageGroup
                        // lists it. The new group is then found by name, and restore fails with
                        // VSSDatabaseExpt if it is still missing.
                        this.manager.CreateStorageGroup(componentPath, chkLocation.getResolvedPath(), logLocation.getResolvedPath(), false);
                        this.manager.renew(restoreSet.getType(), restoreSet.getVersion());

                        ArrayList<MSExchangePSManager$StorageGroupNode> sgList2 = this.manager.getStorageGroup();
                        for (MSExchangePSManager$StorageGroupNode info : sgList2) {
                            if (info.getName().equals(componentPath)) {
                                sgNode = info;
                                break;
                            }
                        }
                        if (sgNode == null) {
                            throw new VSSDatabaseExpt(this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", this.resource.getMessage("BS_CREATE_STORAGE_GROUP"), componentPath) + " " + this.resource.getMessage("BS_FAILED"));
                        }
                    }
                }
                else {
                    // the SG exists, ask before overwriting it
                    if (restoreLocation.isOriginal()) {
                        // The user is asked only when restoring to the original location. NO ends
                        // the restore after an info event, and because nothing is in states yet,
                        // the outer finally only releases COM. UNKNOWN raises RuntimeException,
                        // and any other answer continues.
                        ConfirmOption answer = option.askConfirm(3, new String[] { this.resource.getMessage("EXCHANGE_OVERWRITE_EXISTING_SG", sgNode.getName() + "(" + guid + ")") });
                        if (ConfirmOption.NO == answer) {
                            this.event.fireInfoEvent(this.resource.getMessage("BS_GENERAL_MSG", option.generalMessage, componentPath));
                            return;
                        }
                        else if (ConfirmOption.UNKNOWN == answer) {
                            throw new RuntimeException("[MSExchangeBackupMgr.restore] User option cannot be unknown.");
                        }
                    }
                    // Trailing separators are removed from all four paths so that "D:\sg\" and
                    // "D:\sg" compare equal. The comparison below is case-sensitive.
                    String originalEdbPath = sgNode.getEdbFilePath();
                    String originalLogPath = sgNode.getLogFolderPath();
                    String targetEdbPath = chkLocation.getResolvedPath();
                    String targetLogPath = logLocation.getResolvedPath();

                    if (originalEdbPath.endsWith(File.separator)) {
                        originalEdbPath = originalEdbPath.substring(0, originalEdbPath.length() - 1);
                    }
                    if (originalLogPath.endsWith(File.separator)) {
                        originalLogPath = originalLogPath.substring(0, originalLogPath.length() - 1);
                    }
                    if (targetEdbPath.endsWith(File.separator)) {
                        targetEdbPath = targetEdbPath.substring(0, targetEdbPath.length() - 1);
                    }
                    if (targetLogPath.endsWith(File.separator)) {
                        targetLogPath = targetLogPath.substring(0, targetLogPath.length() - 1);
                    }

                    // check if we need update sgNode name
                    if (!componentPath.equals(sgNode.getName())) {
                        // the sg Node name need update
                        manager.renameInstance(guid, componentPath, "STORAGE_GROUP_TYPE");
                    }

                    // check if we need move sg
                    // don't move it every time when edb path name = chk path name, because log folder path may not be the same.
                    if (!targetEdbPath.equals(originalEdbPath) || !targetLogPath.equals(originalLogPath)) {
                        // Moves the group when either the system path or the log path differs. The
                        // group is identified by the backed-up GUID.
                        this.manager.moveStorageGroupPath(guid, targetEdbPath, targetLogPath);
                    }
                }

                // create XML for DataBase restore options
                String restoreDBs = "";
                // GUID values are concatenated into the XML without escaping. For an existing
                // group, original and target usually carry the same GUID.
                originalGuid = "<STORAGE_GROUP_GUID_ORIGINAL>";
                originalGuid += guid;
                originalGuid += "</STORAGE_GROUP_GUID_ORIGINAL>";
                targetGuid = "<STORAGE_GROUP_GUID_TARGET>";
                targetGuid += sgNode.getGuid();
                targetGuid += "</STORAGE_GROUP_GUID_TARGET>";

                // True only when the target group has a different GUID from the backup, for
                // example a newly created group. Case differences alone do not count.
                this.guidChanged = !guid.equalsIgnoreCase(sgNode.getGuid());

                // For each database in the restore map, the database is looked up by GUID in the
                // live list for its type. It is created inside the target group when missing, and
                // otherwise renamed or moved to match the restore map.
                HashMap<String, IVSSBasic$ComponentNode$Database> ddbInfo = this.restoreLocation.getDatabases();
                Iterator<Map.Entry<String, IVSSBasic$ComponentNode$Database>> itDB = ddbInfo.entrySet().iterator();
                while (itDB.hasNext()) {
                    Map.Entry<String, IVSSBasic$ComponentNode$Database> dbEntry = itDB.next();
                    IVSSBasic$ComponentNode$Database dbInfo2 = dbEntry.getValue();
                    String dbName = dbInfo2.getName();
                    String dbGuid = dbInfo2.getGUID();
                    String dbType = dbInfo2.getType();
                    String targetPath = dbInfo2.getEdbPath();
                    // The lookup returns null for any type other than mailbox or public folder.
                    // For such a type createDatabase does nothing, the name lookup also returns
                    // null, and the restore fails with VSSDatabaseExpt.
                    MSExchangePSManager$MailboxDatabaseNode dbInfor = this.findMailboxDatabaseByGuid(dbGuid, dbType);
                    // create one/rename one/move one dbs if it doesn't exist in target SG
                    if (dbInfor == null) {
                        // create one
                        createDatabase(dbName, targetPath, "", componentPath, dbType);
                        this.manager.renew(restoreSet.getType(), restoreSet.getVersion());
                        dbInfor = this.findDatabaseByName(dbName, dbType);
                        if (dbInfor == null) {
                            throw new VSSDatabaseExpt(this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", this.resource.getMessage("BS_CREATE_DATABASE"), dbName) + " " + this.resource.getMessage("BS_FAILED"));
                        }
                    }
                    else {
                        // Trailing separators are stripped from both edb paths, and the paths are
                        // then compared case-insensitively, so "E:\db\" and "e:\DB" need no move.
                        String exTargetPath = dbInfor.getEdbFilePath();
                        if (exTargetPath.endsWith(File.separator)) {
                            exTargetPath = exTargetPath.substring(0, exTargetPath.length() - 1);
                        }
                        if (targetPath.endsWith(File.separator)) {
                            targetPath = targetPath.substring(0, targetPath.length() - 1);
                        }
                        // check if we need update dbNode name
                        if (!dbName.equalsIgnoreCase(dbInfor.getName())) {
                            this.manager.renameInstance(dbInfor.getGuid(), dbName, dbType);
                        }

                        // move it if we need
                        if (!targetPath.equalsIgnoreCase(exTargetPath)) {
                            // Moves by group name and database name, with an empty log path. A
                            // rename in the previous step has already given the database its new
                            // name.
                            this.manager.moveDatabasePath(componentPath, dbName, targetPath, "");
                        }
                    }
                    // Each database adds one DATABASE element that pairs the GUID recorded in the
                    // backup with the GUID of the database now on the server.
                    String exOriginalGuid = "<DATABASE>";
                    exOriginalGuid += "<DATABASE_GUID_ORIGINAL>";
                    exOriginalGuid += dbInfo2.getGUID();
                    exOriginalGuid += "</DATABASE_GUID_ORIGINAL>";
                    exOriginalGuid += "<DATABASE_GUID_TARGET>";
                    exOriginalGuid += dbInfor.getGuid();
                    exOriginalGuid += "</DATABASE_GUID_TARGET>";
                    exOriginalGuid += "</DATABASE>";
                    restoreDBs += exOriginalGuid;

                    // need dismount the target db
                    this.event.fireDismountDatabaseEvent(dbName);
                    // The dismount happens before the restore. The state is recorded only after
                    // dismountDatabase returns, keyed by database name, so the outer finally
                    // remounts it even if a later step fails.
                    this.manager.dismountDatabase(dbInfor.getGuid(), "PUBLIC_FOLDER_DATABASE_TYPE".equals(dbInfo2.getType()));
                    states.put(dbName, DISMOUNT_STATE);
                }

                // The result looks like
                // <STORAGE_GROUP_RESTORE_OPTIONS><STORAGE_GROUP_GUID_ORIGINAL>g1</STORAGE_GROUP_GUID_ORIGINAL><STORAGE_GROUP_GUID_TARGET>g2</STORAGE_GROUP_GUID_TARGET><DATABASE>...</DATABASE></STORAGE_GROUP_RESTORE_OPTIONS>.
                restoreOptionsXml = "<STORAGE_GROUP_RESTORE_OPTIONS>";
                restoreOptionsXml += originalGuid;
                restoreOptionsXml += targetGuid;
                restoreOptionsXml += restoreDBs;
                restoreOptionsXml += "</STORAGE_GROUP_RESTORE_OPTIONS>";
            }
            else {
                // Single database restore. fileType is itself the database type and is used for
                // both lookups.
                MSExchangePSManager$MailboxDatabaseNode dbInfo2 = null;

                // check if existing database has same guid
                dbInfo2 = this.findMailboxDatabaseByGuid(guid, fileType);

                FileLocation edbLocation = this.restoreLocation.findLocation(".edb");
                FileLocation logLocation = this.restoreLocation.findLocation(".log");

                // The target edb is a full file path, made of the resolved .edb folder and the
                // location's file spec. The target log is a folder.
                String targetEdb = new File(edbLocation.getResolvedPath(), edbLocation.getFileSpec()).getAbsolutePath();
                String targetLog = logLocation.getResolvedPath();

                // if db doesn't exist, create one
                if (dbInfo2 == null) {
                    // check if the component name is conflict with exist db name! if yes, can't restore.
                    MSExchangePSManager$MailboxDatabaseNode dbNode = this.findDatabaseByName(componentPath, fileType);
                    // A database with a different GUID already holds the target name, so the
                    // restore is refused. Otherwise a new database is created from the .edb and
                    // .log locations.
                    if (dbNode == null) {
                        // create new mailbox database
                        createDatabase(componentPath, targetEdb, targetLog, "", component.getType());
                        // Renewed so the newly created database appears in the lists that
                        // findDatabaseByName searches.
                        this.manager.renew(restoreSet.getType(), restoreSet.getVersion());

                        dbInfo2 = this.findDatabaseByName(componentPath, fileType);
                        if (dbInfo2 == null) {
                            throw new VSSDatabaseExpt(this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", this.resource.getMessage("BS_CREATE_DATABASE"), componentPath) + " " + this.resource.getMessage("BS_FAILED"));
                        }
                    }
                    else {
                        // database has another database which contained the same name
                        throw new VSSDatabaseExpt(this.resource.getMessage("EXCHANGE_ANOTHER_DB_CONTAIN_SAME_NAME"));
                    }

                }
                else {
                    // the database exists, ask before overwriting it
                    if (restoreLocation.isOriginal()) {
                        ConfirmOption answer = option.askConfirm(3, new String[] { this.resource.getMessage("EXCHANGE_OVERWRITE_EXISTING_DB", dbInfo2.getName() + "(" + guid + ")") });
                        if (ConfirmOption.NO == answer) {
                            this.event.fireInfoEvent(this.resource.getMessage("BS_GENERAL_MSG", option.generalMessage, componentPath));
                            return;
                        }
                        else if (ConfirmOption.UNKNOWN == answer) {
                            throw new RuntimeException("[MSExchangeBackupMgr.restore] User option cannot be unknown.");
                        }
                    }

                    // Only the log folders have a trailing separator removed, because the edb
                    // values are file paths. Both comparisons below ignore case.
                    String originalEdb = dbInfo2.getEdbFilePath();
                    String originalLog = dbInfo2.getLogFolderPath();

                    if (originalLog.endsWith(File.separator)) {
                        originalLog = originalLog.substring(0, originalLog.length() - 1);
                    }
                    if (targetLog.endsWith(File.separator)) {
                        targetLog = targetLog.substring(0, targetLog.length() - 1);
                    }

                    if (!dbInfo2.getName().equalsIgnoreCase(componentPath)) {
                        this.manager.renameInstance(guid, componentPath, dbInfo2.getType());
                    }

                    // don't move it every time when edb path name = chk path name, because log folder path may not be the same.
                    if (!targetEdb.equalsIgnoreCase(originalEdb) || !targetLog.equalsIgnoreCase(originalLog)) {
                        // Addresses the database by GUID with an empty group name and moves both
                        // the edb file and the log folder.
                        this.manager.moveDatabasePath("", dbInfo2.getGuid(), targetEdb, targetLog);
                    }
                }

                // For example
                // <DATABASE_RESTORE_OPTIONS><DATABASE_GUID_ORIGINAL>g1</DATABASE_GUID_ORIGINAL><DATABASE_GUID_TARGET>g2</DATABASE_GUID_TARGET></DATABASE_RESTORE_OPTIONS>.
                restoreOptionsXml = "<DATABASE_RESTORE_OPTIONS>";
                originalGuid = "<DATABASE_GUID_ORIGINAL>";
                originalGuid += guid;
                originalGuid += "</DATABASE_GUID_ORIGINAL>";
                targetGuid = "<DATABASE_GUID_TARGET>";
                targetGuid += dbInfo2.getGuid();
                targetGuid += "</DATABASE_GUID_TARGET>";
                restoreOptionsXml += originalGuid;
                restoreOptionsXml += targetGuid;
                restoreOptionsXml += "</DATABASE_RESTORE_OPTIONS>";

                this.guidChanged = !guid.equalsIgnoreCase(dbInfo2.getGuid());

                // need dismount the database
                if (manager.isDAGType()) {
                    // for DAG, suspend the copies on the other servers
                    String servers = dbInfo2.getServers();
                    String[] all = StringUtil.split(servers, " ");
                    for (String server : all) {
                        if (!server.equalsIgnoreCase(SystemInfo.getLocalHostName())) {
                            // need suspend it
                            String dbPath = componentPath + "\\" + server;
                            this.event.fireSuspendDatabaseEvent(dbPath);
                            this.manager.suspendDatabase(dbPath);
                            states.put(dbPath, SUSPEND_STATE);
                        }
                    }

                }
                else {
                    // Outside a DAG the database is dismounted by GUID and recorded under
                    // componentPath, which is the name the outer finally passes to mountDatabase.
                    this.event.fireDismountDatabaseEvent(componentPath);
                    this.manager.dismountDatabase(dbInfo2.getGuid(), "PUBLIC_FOLDER_DATABASE_TYPE".equals(fileType));
                    states.put(componentPath, DISMOUNT_STATE);
                }
            }

            // Both XML documents come from the staged files. If either is missing, restore fails
            // after the databases are already offline, and the outer finally brings them back.
            String componentsXml = restoreSet2.getComponentsXml();
            String writersXml = restoreSet2.getWritersXml();

            if ((componentsXml == null) || (writersXml == null)) {
                throw new VSSDatabaseExpt(this.resource.getMessage("VSS_RESTORE_FAIL_DUE_TO_CONFIG_FILE_MISSING", componentPath));
            }

            if ("STORAGE_GROUP_TYPE".equals(fileType)) {
                this.event.fireStartRestoreStorageGroupEvent(componentPath);
            }
            else {
                this.event.fireStartRestoreDatabaseEvent(componentPath);
            }
            // With a changed GUID, every non-edb location is redirected to a _restoredLogs
            // subfolder before the manager restore. Paths resolved through getRestoreFilePath
            // during the restore then point there.
            if (this.guidChanged) {
                moveRestoredLogs();
            }
            // restoreOption lets the manager ask this object for working and restore directories
            // and target paths while it runs.
            this.manager.restore(componentsXml, writersXml, restoreOptionsXml, guid, restoreOption, false, event);
            // clearRestoredFiles will remove all logs files under restore path
            clearRestoredFiles();

            // Each staged file is copied to the folder found by matching its name against the
            // location keys. The destination folder is created and any existing file is deleted
            // first. The inner finally always calls finishRestore and fires the end event.
            try {
                ArrayList<String> restoreFiles = restoreSet2.getFiles();
                this.event.fireRestoreFileToDatabaseEvent(componentPath);
                Iterator<String> itr = restoreFiles.iterator();
                while (itr.hasNext()) {
                    String filePath = itr.next();
                    FileUtil.getParentPath(filePath);
                    String originalName = FileUtil.getFileName(filePath);
                    // For example, "E00.log" matches a key "SG1,*.log" and resolves through
                    // restoreLocation.resolvePath. An empty result means no key matched, and
                    // restore stops with IOException.
                    String originalPath2 = findRestorePath(originalName);

                    if ("".equals(originalPath2)) {
                        throw new IOException(this.resource.getMessage("VSS_CORRESPONDING_DIRECTORY_NOT_FOUND", originalName));
                    }
                    FileUtil.makeDirectory(new File(originalPath2));
                    File destFile = new File(originalPath2, originalName);

                    if ("STORAGE_GROUP_TYPE".equals(fileType)) {
                        this.event.fireRestoreFileToStorageGroupEvent(destFile.getAbsolutePath());
                    }
                    else {
                        this.event.fireRestoreFileToDatabaseEvent(destFile.getAbsolutePath());
                    }
                    FileUtil.delete(destFile);
                    FileUtil.copy(new File(filePath), destFile);
                }
            }
            finally {
                this.manager.finishRestore(event);

                if ("STORAGE_GROUP_TYPE".equals(fileType)) {
                    this.event.fireEndRestoreStorageGroupEvent(componentPath);
                }
                else {
                    this.event.fireEndRestoreDatabaseEvent(componentPath);
                }
            }
        }
        // make sure all databases are mounted at any time
        finally {
            // Runs whether the restore completed, returned after a NO answer or threw. Entries
            // marked SUSPEND are resumed and all others are mounted, and COM is released last.
            Iterator<Map.Entry<String, String>> itDB = states.entrySet().iterator();

            while (itDB.hasNext()) {
                Map.Entry<String, String> dbEntry = itDB.next();
                String dbName = dbEntry.getKey();
                String status = dbEntry.getValue();
                if (SUSPEND_STATE.equals(status)) {
                    this.event.fireResumeDatabaseEvent(dbName);
                    this.manager.resumeDatabase(dbName);
                }
                else {
                    this.event.fireMountDatabaseEvent(dbName);
                    this.manager.mountDatabase(dbName);
                }
            }

            winUtil.CoUninitialize();
        }
    }

    /** get Exchange product name */
    public static String getProductName() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
    {
        // Static delegate, so it works without an instance or an opened manager.
        return MSExchangeBackupManager.getProductName();
    }

    /** Get Microsoft Exchange full version */
    public static String getFullVersion() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
    {
        // Static delegate to the manager class. It throws when Exchange is absent or its version
        // is unsupported.
        return MSExchangeBackupManager.getFullVersion();
    }

    public final String getUploadType(String type, boolean _enabled)
    {
        // Reads backupSet, so it needs a backup-mode instance.
        String version = backupSet.getApplicationVersion();
        boolean enabled = true; // always enabled; the given flag is ignored
        return MSExchangeBackupManager.getUploadType(version, type, enabled);
    }

    /**
     * Returns the backup component list.
     */
    public final HashMap<String, IVSSBasic$Node> getBackupComponentList()
    {
        return manager.getBackupComponentList();
    }

    /**
     * Save the list of components to the specified output file.
     *
     * @param fileName the output file.
     */
    public final void saveComponentXML(String fileName)
    {
        // Passes the current event sink so the manager can report through it.
        manager.saveComponentXML(fileName, event);
    }

    /**
     * Save the XML string to the specified output file.
     *
     * @param fileName the output file.
     */
    public final void saveWriterXML(String fileName)
    {
        manager.saveWriterXML(fileName, event);
    }

    /**
     * Get the file listing of the underline data as specified.
     *
     * @param selectionPath selected path
     */
    public final synchronized Collection getFileList(String selectionPath)
    {
        // Reset the interrupt flag
        interrupted = false;
        // The list is cleared first. The manager then reports each file through
        // backupOption.addBackupPath, which calls addBackupFile, and the filled list is returned.
        backupFiles.clear();
        manager.getFileList(selectionPath, backupOption);
        return backupFiles;
    }

    /**
     * Add the specified backup path entry to the index.
     *
     * @param logicalPath Logical path of the backup component
     * @param dbname Name of the backup database
     * @param path Path of the backup file
     */
    public final void addBackupFile(String logicalPath, String dbname, String path)
    {
        // File metadata is read from the path as reported, before its trailing separator is
        // removed below.
        FileEntry fileEntry = FileUtil.getFileStat(path, true);
        if (logicalPath.startsWith("\\")) {
            logicalPath = logicalPath.substring(1);
        }
        // One leading backslash is removed before normalization, so "\SG1" and "SG1" give the same
        // selection path.
        logicalPath = manager.getSelectionPath(logicalPath);

        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        String fileName = FileUtil.getFileName(path);
        String targetOriginalPath = manager.ShadowPathToVolume(path);
        String newPath = "";
        // The backup path is the selection path, then the database name if one is given, then the
        // file name. For example "SG1", "DB1" and "X:\snap\db1.edb" give "SG1\DB1\db1.edb". With
        // an empty database name the middle segment is omitted.
        if ("".equals(dbname)) {
            newPath = logicalPath + File.separator + fileName;
        }
        else {
            newPath = logicalPath + File.separator + dbname + File.separator + fileName;
        }

        // The volume path from ShadowPathToVolume becomes the target path, and the canonical
        // target path is empty.
        BackupFileLocal backupFile = convertFileToBackupFile(fileEntry, newPath, targetOriginalPath, "");

        backupFiles.add(backupFile);
    }

    /**
     * Convert the FileEntry backup file to BackupFileLocal
     *
     * @param fileEntry FileEntry defined by FileUtil
     * @param filePath path of the file in the backup set
     * @return the BackupFileLocal
     */
    private BackupFileLocal convertFileToBackupFile(FileEntry fileEntry, String filePath, String targetOriginalPath, String targetSubOriginalPath)
    {
        // Most attributes are empty strings or -1. Only the type, modification time, size,
        // permission and absolute path come from the FileEntry.
        String achive = "";
        // "T" marks a directory entry and "F" marks a file, matching the byte 0 or 2 set as the
        // object type below.
        String type = "F";
        if (fileEntry.isDirectory()) {
            type = "T";
        }
        if (MSExchangeBackupManager.debug) System.out.println("convertFileToBackupFile sType =" + type);
        long mdate = fileEntry.lastModified();
        long size = fileEntry.length();
        String filePermission = fileEntry.getFilePermission();
        String shortname = "";
        long systemDate = fileEntry.length();
        String created = "";
        String owner = "";
        String group = "";
        String file_u_gid = "";
        String file_g_id = "";

        String originalPath = "";

        BackupFileLocal backupFile = new BackupFileLocal(type, achive, filePath, Long.toString(mdate), -1L, shortname, false, owner, size, size, group,
                -1, -1, file_u_gid, file_g_id, "", "", "", "", "",
                filePermission, originalPath, Long.toString(systemDate),
                created, "", fileEntry.getAbsolutePath(), "");

        backupFile.setFileSystemObjectType((byte) (fileEntry.isDirectory() ? 0 : 2));
        backupFile.setFileSystemObjectTargetPath(targetOriginalPath);
        backupFile.setFileSystemObjectTargetCanonicalPath(targetSubOriginalPath);
        backupFile.setFileSystemObjectTargetType((byte) 1);

        if (MSExchangeBackupManager.debug) System.out.println("convertFileToBackupFile BackupFile =" + backupFile.toString());

        return backupFile;
    }

    public final ArrayList<MSExchangePSManager$MailboxDatabaseNode> getNonActiveDatabases()
    {
        return manager.getNonActiveDatabase();
    }

    public final ArrayList<MSExchangePSManager$MailboxDatabaseNode> getUnknownStatusDatabases()
    {
        return manager.getUnknownStatusDatabase();
    }

    public final String getRestoreXML(String fileName)
    {
        // In a DAG setup restore XML files are read from restoreDir. Otherwise they are read from
        // the working directory.
        if (manager.isDAGType()) {
            return getRestoreDir(fileName);
        }
        return getWorkingDir(fileName);
    }

    /** folder used for imported backup file from storage */
    public final String getRestoreDir(String fileName)
    {
        // Mirrors getWorkingDir but is based on restoreDir. An empty name returns the folder
        // itself, and any other name is appended after a separator.
        if ("".equals(fileName)) {
            if (MSExchangeBackupManager.debug) System.out.println("[getRestoreDir] " + restoreDir);
            return restoreDir;
        }
        else {
            if (MSExchangeBackupManager.debug) System.out.println("[getRestoreDir] " + restoreDir + File.separator + fileName);
            return restoreDir + File.separator + fileName;
        }
    }

    public final Collection<IVSSBasic$Node> list(String logicalPath)
    {
        if (MSExchangeBackupManager.debug) System.out.println("[list] " + logicalPath);
        // Delegates to the manager. listPaths reduces the returned nodes to their selection paths.
        return manager.list(logicalPath);
    }

    public final String getDatabaseServer(String logicalPath)
    {
        if (MSExchangeBackupManager.debug) System.out.println("[getDatabaseServer] " + logicalPath);
        // Asks the manager for the server name that hosts the component at this logical path.
        return manager.getComponentServerName(logicalPath);
    }

    /**
     * Get online active mailbox database from Exchange service.
     *
     * @return mailbox database list
     */
    public final ArrayList<MSExchangePSManager$MailboxDatabaseNode> getActiveDatabases()
    {
        return manager.getActiveDatabase();
    }

    public final ArrayList<MSExchangePSManager$MailboxDatabaseNode> getActivePublicFolderDatabases()
    {
        return manager.getActivePublicFolderDatabases();
    }

    public final ArrayList<MSExchangePSManager$MailboxDatabaseNode> getNonActivePublicFolderDatabases()
    {
        return manager.getNonActivePublicFolderDatabases();
    }

    public final ArrayList<String> getSelectedPaths()
    {
        // Returns the live list, not a copy, so the caller sees later additions.
        return selectedPaths;
    }

    /**
     * Location keys have the form "dbName,pattern". Keys without a comma are skipped. The first
     * key whose pattern matches wins, in the key set's iteration order, and an empty string means
     * no match.
     */
    private String findRestorePath(String originalName)
    {
        Set<String> keySet = restoreLocation.getLocationKeys();
        Iterator<String> itKey = keySet.iterator();
        String originalPath = "";
        while (itKey.hasNext()) {
            String key = itKey.next();
            String strArray[] = StringUtil.split(key, ",");
            if (strArray.length <= 1) {
                continue;
            }

            String dbName = strArray[0];
            String mathPattern = strArray[1];

            if (matchesPattern(originalName, mathPattern)) {
                originalPath = restoreLocation.resolvePath(dbName, mathPattern);
                break;
            }
        }
        return originalPath;
    }

    public final String getRestoreFilePath(String pathOriginal, String virtualFilePath)
    {
        // The path is resolved through the location map and a trailing separator is dropped.
        String originalPath = restoreLocation.resolvePath(pathOriginal, virtualFilePath);

        if (originalPath.endsWith(File.separator)) {
            originalPath = originalPath.substring(0, originalPath.length() - 1);
        }

        // For the wildcard "*", the original file name is appended. For example, "D:\data\db1.edb"
        // resolving to "E:\new\" gives "E:\new\db1.edb". Any other spec returns the resolved path
        // as is.
        String fileName = "*";
        if (fileName.equals(virtualFilePath)) {
            fileName = FileUtil.getFileName(pathOriginal);
            originalPath += File.separator + fileName;
        }

        return originalPath;
    }

    // redirects every location except the .edb one to a _restoredLogs subfolder of the log location
    private void moveRestoredLogs()
    {
        // Iterates a copy of the locations, so entries added through addLocation are not visited
        // by this loop.
        HashMap<String,FileLocation> restoredLocations = new HashMap<String, FileLocation>(this.restoreLocation.getLocations());
        FileLocation logFileLocation = restoreLocation.findLocation(".log");
        String resolvedLogPath = logFileLocation.getResolvedPath();
        // Appends _restoredLogs only once. "L:\logs" and "L:\logs\" both become
        // "L:\logs\_restoredLogs", and a path that already ends in _restoredLogs is unchanged.
        if (!resolvedLogPath.endsWith("_restoredLogs")) {
            if (!resolvedLogPath.endsWith(File.separator)) {
                resolvedLogPath += File.separator + "_restoredLogs";
            }
            else {
                resolvedLogPath += "_restoredLogs";
            }
        }
        Iterator<Map.Entry<String,FileLocation>> itFile = restoredLocations.entrySet().iterator();
        while (itFile.hasNext()) {
            Map.Entry<String,FileLocation> entry = itFile.next();
            String key = entry.getKey();
            // Entries whose key ends in .edb are skipped, so database files keep their original
            // target.
            if (key.endsWith(".edb")) {
                continue;
            }
            FileLocation location = entry.getValue();
            restoreLocation.addLocation(location.getLocation() , location.getFileSpec(), resolvedLogPath);
        }
    }

    /**
     * Fires an info event and creates a database only for the mailbox and public folder types. For
     * any other type it does nothing, and the caller's follow-up lookup by name then fails.
     */
    private void createDatabase(String componentPath, String targetEdb, String targetLog, String targetSG, String dbType)
    {
        if ("MAILBOX_DATABASE_TYPE".equals(dbType)) {
            this.event.fireInfoEvent(this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", this.resource.getMessage("BS_CREATE_DATABASE"), componentPath));
            this.manager.CreateMailboxDataBase(componentPath, targetEdb, targetLog, targetSG, false);
        }
        else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(dbType)) {
            this.event.fireInfoEvent(this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", this.resource.getMessage("BS_CREATE_DATABASE"), componentPath));
            this.manager.CreatePublicFolderDatabase(componentPath, targetEdb, targetLog, targetSG);
        }
    }

    /**
     * Searches the live list for the given type, matching GUIDs case-insensitively. It returns
     * null for an unknown type or when nothing matches.
     */
    private MSExchangePSManager$MailboxDatabaseNode findMailboxDatabaseByGuid(String guid, String type)
    {
        MSExchangePSManager$MailboxDatabaseNode dbInfo = null;
        ArrayList<? extends MSExchangePSManager$MailboxDatabaseNode> list = null;
        if ("MAILBOX_DATABASE_TYPE".equals(type)) {
            list = manager.getMailBoxDatabases();
        }
        else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(type)) {
            list = manager.getPublicFolderDatabases();
        }
        if (list != null) {
            for (MSExchangePSManager$MailboxDatabaseNode info : list) {
                if (info.getGuid().equalsIgnoreCase(guid)) {
                    dbInfo = info;
                    break;
                }
            }
        }
        return dbInfo;
    }

    /**
     * Same search as the GUID lookup, but matching names case-insensitively. restore uses it to
     * detect name conflicts and to find newly created databases.
     */
    private MSExchangePSManager$MailboxDatabaseNode findDatabaseByName(String dbName, String type)
    {
        MSExchangePSManager$MailboxDatabaseNode dbNode = null;
        ArrayList<? extends MSExchangePSManager$MailboxDatabaseNode> list = null;
        if ("MAILBOX_DATABASE_TYPE".equals(type)) {
            list = manager.getMailBoxDatabases();
        }
        else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(type)) {
            list = manager.getPublicFolderDatabases();
        }
        if (list != null) {
            for (MSExchangePSManager$MailboxDatabaseNode info2 : list) {
                if (info2.getName().equalsIgnoreCase(dbName)) {
                    dbNode = info2;
                    break;
                }
            }
        }
        return dbNode;
    }

    public static NamePair[] getBackupTypes()
    {
        // Returns the shared array itself, so changes a caller makes to it affect every later
        // caller.
        return backupTypes;
    }

    public final void reset()
    {
    }

    public final boolean isApplicable(BackupSet backupSet)
    {
        // Compares with BackupSet.equals against the set given at construction.
        return this.backupSet.equals(backupSet);
    }

    public final Collection<String> listPaths(String path)
    {
        // Keeps the manager's node order and returns only each node's selection path.
        ArrayList<String> result = new ArrayList<String>();
        Collection<IVSSBasic$Node> nodes = list(path);
        Iterator<IVSSBasic$Node> iterator = nodes.iterator();
        IVSSBasic$Node node;
        while (iterator.hasNext()) {
            node = iterator.next();
            result.add(node.getSelectionPath());
        }
        return result;
    }

    /**
     * Runs after the manager restore. A _restoredLogs folder is deleted entirely and its parent
     * becomes the folder that is cleaned. Wildcard specs delete every matching file plus any file
     * ending in restore.env, and a plain spec deletes just that one file.
     */
    private void clearRestoredFiles()
    {
        HashMap<String, FileLocation> restoredLocations = new HashMap<String, FileLocation>(restoreLocation.getLocations());
        Iterator<Map.Entry<String, FileLocation>> itFile = restoredLocations.entrySet().iterator();
        while (itFile.hasNext()) {
            Map.Entry<String, FileLocation> entry = itFile.next();
            FileLocation location = entry.getValue();
            File productLocation = new File(location.getResolvedPath());

            if (productLocation.getName().equals("_restoredLogs")) {
                FileUtil.deleteDir(productLocation);
                productLocation = productLocation.getParentFile();
            }

            String fileSpec = location.getFileSpec();
            if (fileSpec.contains("*")) {
                FolderIterator itSubFiles = FolderIterator.create(productLocation.getAbsolutePath());
                while (itSubFiles.hasNext()) {
                    String fileName = (String)itSubFiles.next();
                    if (fileName.endsWith("restore.env")) {
                        FileUtil.delete(new File(productLocation, fileName));
                    }
                    else if (matchesPattern(fileName, fileSpec)) {
                        FileUtil.delete(new File(productLocation, fileName));
                    }
                }
            }
            else {
                FileUtil.delete(new File(productLocation, fileSpec));
            }
        }
    }

    /**
     * Case-insensitive match that supports at most one star. "*" matches everything, "*.LOG"
     * checks the suffix, "E00*" checks the prefix, and "E*.LOG" checks both. Anything else must
     * equal the name, so "e00.log" matches "*.LOG". In "*A*", only the first star acts as a
     * wildcard.
     */
    private static boolean matchesPattern(String origName, String mathPattern)
    {

        origName = origName.toUpperCase();
        mathPattern = mathPattern.toUpperCase();

        if (mathPattern.equals("*")) {
            return true;
        }

        if (mathPattern.startsWith("*")) {
            String suffix = mathPattern.substring(1);
            if (origName.endsWith(suffix)) {
                return true;
            }
        }
        else if (mathPattern.endsWith("*")) {
            String prefix = mathPattern.substring(0, mathPattern.length() - 1);
            if (origName.startsWith(prefix)) {
                return true;
            }

        }
        else if (mathPattern.contains("*")) {
            int i = mathPattern.indexOf("*");
            String prefix = mathPattern.substring(0, i);
            String suffix = mathPattern.substring(i + 1);
            if (origName.startsWith(prefix) && origName.endsWith(suffix)) {
                return true;
            }

        }

        // This also serves as the fallback when a star pattern's check fails. A name equal to the
        // pattern text, star included, still matches.
        return origName.equals(mathPattern);

    }

    /** Creates the backup folder under the working directory and returns a timestamped file path in it. */
    private String getBackupFilePath(String pathBackup, String pathOriginal)
    {
        // Creates the backup folder under the working directory if needed. The formatted timestamp
        // is appended directly to the original name, for example "db1.edb" followed by the stamp,
        // with no separator.
        backupCount++;
        File dir = new File(workingDir, pathBackup);
        if (!FileUtil.exists(dir)) {
            FileUtil.makeDirectory(dir);
        }
        String stamp = FileUtil.formatTimestamp(timestamp);
        return new File(dir, pathOriginal + stamp).getAbsolutePath();
    }

}
