/*
 * Drives SQL Server database backup and restore through the Volume Shadow Copy writer, adapting a
 * backup set or a restore set to the callbacks that MSSQLBackupManager expects. One constructor
 * prepares backup mode by checking the OS, the SQLWriter registry entry and the service state; the
 * other prepares restore mode. Which of backupSet and restoreSet is non-null decides how component
 * selection is answered. During backup, listFiles asks the manager for a component's files, and
 * the manager calls back through the anonymous BackupOption into addBackupPath, which appends one
 * BackupFileLocal per file to the shared backupFiles list. During restore, restoreFromFileSet
 * groups downloaded files by the date stamp in their names, then restores each group in sorted
 * order, treating only the first group as full.
 */
package com.alrero.cb;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.microsoft.SQLServerMgr$SQLInstance;
import com.ixdaria.afc.microsoft.SQLServerMgr$SQLDataBase;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode$FileDescriptor;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseManager;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.ani.util.WinRegistryList;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.ComponentFileMap;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.FileLocation;
import com.ixdaria.obc.core.rset.file.RestoreSet2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import com.alrero.backup.ChunkedFile;
import com.alrero.backup.LineCommandResult;
import com.alrero.backup.NamePair;
import com.alrero.backup.Environment;
import com.alrero.backup.LineCommand;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ChunkedOutputStream;

public final class SQLServerVSSBackup implements BackupFileIndex
{
    /**
     * Format of the stamp that collectFileSets looks for at the end of a file's base name; its
     * length, 19 characters, is also used to cut out the candidate suffix.
     */
    private static final String datePattern = "yyyy-MM-dd-HH-mm-ss";

    private static ObcRes               res           = ProjectInfo.getResource();

    /**
     * Backup types offered for selection, pairing codes that setBackupType understands with
     * localized labels; only full and differential are listed here, although setBackupType also
     * accepts COPY and LOG.
     */
    private static NamePair[]           backupTypes   = new NamePair[]
                                                      { new NamePair("DATABASE", res.getMessage("BTYPE_MSSQL_FULL")), new NamePair("DIFFERENTIAL", res.getMessage("BTYPE_MSSQL_DIFF")) };

    private SQLServerMgr                sqlServerMgr;

    private String                      version;

    private String                      hostName;

    /**
     * Static, so it is shared by every instance; the backup constructor clears it so
     * ensureSqlWriterRunning tries to start the service at most once before giving up.
     */
    private static boolean              writerStartAttempted = false;

    private MSSQLBackupManager          backupManager;

    private boolean                     fileListed    = false;

    /**
     * Callback handed to MSSQLBackupManager.getFileList; its methods forward to this instance so
     * the manager can ask about selection, backup type, working directory and last stamp, and
     * report each file through addBackupPath. getBackupFilePath always answers an empty string and
     * skipBackupDatabase ignores its arguments.
     */
    private IVSSBasic.BackupOption      backupOption  = new IVSSBasic.BackupOption()
                                                      {
                                                          public boolean isInterrupted()
                                                          {
                                                              return SQLServerVSSBackup.isInterrupted(SQLServerVSSBackup.this);
                                                          }
                                                          
                                                          public String getBackupFilePath(String node, String currentPath)

                                                          {
                                                              return "";

                                                          }

                                                          public boolean isComponentSelected(String compName)
                                                          {
                                                              return SQLServerVSSBackup.this.isComponentSelected(compName);
                                                          }

                                                          public void addBackupPath(String backupPath,
                                                                                    String backupParent,
                                                                                    String filepath,
                                                                                    String range,
                                                                                    String metadata,
                                                                                    boolean appendBackupStamp)
                                                          {
                                                              SQLServerVSSBackup.this.addBackupPath(backupPath, backupParent, filepath, range, metadata, appendBackupStamp);
                                                          }

                                                          public int getBackupType()
                                                          {
                                                              return SQLServerVSSBackup.this.getBackupType();
                                                          }

                                                          public String getWorkingDir(String path)
                                                          {
                                                              return SQLServerVSSBackup.this.getWorkingDir(path);
                                                          }

                                                          public void skipBackupDatabase(String dbName, String msg) 
                                                          {
                                                          }

                                                          public String getLastBackupStamp(String componentName)

                                                          {
                                                              return SQLServerVSSBackup.this.getLastBackupStamp(componentName);
                                                          }
                                                      };

    /**
     * Callback passed to MSSQLBackupManager.restore; it forwards selection checks and working, XML
     * and restore directory lookups to this instance, while addRestorePath ignores what it
     * receives.
     */
    private IVSSBasic.RestoreOption     restoreOption = new IVSSBasic.RestoreOption()
                                                      {
                                                          public boolean isInterrupted()
                                                          {
                                                              return SQLServerVSSBackup.isRestoreInterrupted(SQLServerVSSBackup.this);
                                                          }

                                                          public boolean isComponentSelected(String componentName)
                                                          {
                                                              return SQLServerVSSBackup.this.isComponentSelected(componentName);
                                                          }

                                                          public void addRestorePath(String backupFilePath, String realFile, String tempFilePath)
                                                          {

                                                          }

                                                          public String getWorkingDir(String path)
                                                          {
                                                              return SQLServerVSSBackup.this.getWorkingDir(path);
                                                          }

                                                          public String getRestoreXML(String parent)
                                                          {
                                                              return SQLServerVSSBackup.this.getRestoreXml(parent);
                                                          }

                                                          // Goes through the static helper, which resolves the
                                                          // path via restoreLocation and appends the component
                                                          // name for wildcard databases.
                                                          public String getRestoreFilePath(String componentPath, String databaseName)

                                                          {
                                                              return SQLServerVSSBackup.getRestoreFilePath(SQLServerVSSBackup.this, componentPath, databaseName);
                                                          }

                                                          public String getRestoreDir(String parent)
                                                          {
                                                              return SQLServerVSSBackup.this.getRestoreDir(parent);
                                                          }
                                                      };

    /**
     * Numeric code written by setBackupType: 0 for DATABASE (full), 1 for COPY, 2 for LOG, 3 for
     * DIFFERENTIAL. It controls the master check in isComponentSelected and whether XML names
     * carry the stamp.
     */
    private int                         backupType    = 0;

    private String                      restoreDir;

    /**
     * Filled by addBackupPath while getFileList runs and returned as is from listFiles, so callers
     * get the live list that the next listFiles call clears.
     */
    private ArrayList<BackupFileLocal>  backupFiles   = new ArrayList<BackupFileLocal>();

    /**
     * Receives the selection locator of each component accepted in backup mode; entries are only
     * appended, so a component checked twice appears twice.
     */
    private ArrayList<String>           selectedPaths = new ArrayList<String>();

    private BackupSet                   backupSet     = null;

    private RestoreSet                  restoreSet    = null;

    /**
     * Required in restore mode; its location keys have the form 'directory,database' and it also
     * supplies the component path used when renaming during restore.
     */
    private ComponentFileMap            restoreLocation = null;

    /**
     * Set only by the restore constructor, from its restoreStamp argument; restoreFromFileSet
     * looks for downloaded file sets beneath it.
     */
    private String                      workingDir;

    /**
     * Listing of the previous backup, set through setLastBackupList; while it is null
     * getLastBackupStamp answers an empty string.
     */
    private volatile RemoteBDB          lastBackupList = null;

    /**
     * Stamp appended to generated backup file names and to stamped XML names; replaced by
     * updateStamp, and in restore mode taken from the restore set's backup job.
     */
    private volatile String             backupStamp;

    private volatile VSSDatabaseEvent   event;

    /**
     * Starts backup mode with an empty stamp and a fresh event object; updateStamp can supply the
     * real stamp and event later.
     */
    public SQLServerVSSBackup(BackupSet backup) throws VSSDatabaseExpt
    {
        this(backup, "", System.currentTimeMillis(), new VSSDatabaseEvent());
    }

    private SQLServerVSSBackup(BackupSet backup, String stamp, long timestamp, VSSDatabaseEvent event) throws VSSDatabaseExpt
    {
        if (backup == null)
        {
            throw new IllegalArgumentException("[SQLServer.constructor] Backup set cannot be null.");
        }

        backupSet = backup;
        backupStamp = stamp;
        this.event = event;
        // VSS backup is refused on macOS and Linux before any SQL Server, registry or service work
        // is attempted.
        if (Environment.IS_MAC || Environment.IS_LINUX)
        {
            throw new SQLServerExpt.VersionMismatch(res.getMessage("SQL_VSS_NOT_SUPPORTED_OS"));
        }
        else
        {
            try
            {
                // A missing SQL Server installation is rethrown as UnableToLoadLibrary with a
                // localized message; an IOException, such as a failure to resolve the local host
                // name, is only reported as an error event and construction goes on with the
                // remaining checks.
                sqlServerMgr = SQLServerMgr.getInstance(event);
                // The upper-cased host name is what getSqlInstances reports as the single local
                // instance.
                hostName = InetAddress.getLocalHost().getHostName().toUpperCase();
                version = sqlServerMgr.getVersion();
                backupManager = MSSQLBackupManager.getInstance(backup.getApplicationVersion());
            }
            catch (SQLServerExpt.SQLServerNotInstalled e)
            {
                throw new SQLServerExpt.UnableToLoadLibrary(res.getMessage("BS_MSSQL_NOT_INSTALLED"));
            }
            catch (IOException e)
            {
                event.fireErrorEvent(e.getMessage());
            }

            // Without the Windows helper the SQLWriter registry key cannot be read, so
            // construction stops here.
            WindowsRegistryUtil windowsUtil = ProjectInfo.getWindowsUtil();
            if (windowsUtil == null)
            {
                throw new SQLServerExpt.SQLServerNotInstalled("Failed to load WindowsUtil");
            }
            
            // An empty value list for the SQLWriter service key is taken to mean the writer is not
            // installed.
            WinRegistryList winRegListSQLWriter = windowsUtil.getRegistryValues("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SQLWriter");
            if(winRegListSQLWriter.isEmpty())
            {
                throw new SQLServerExpt.SQLServerNotInstalled(res.getMessage("SQLWRITER_NOT_FOUND_IN_REGISTRY"));
            }
            
            /**
             * make sure the sql writer service is started
             */
            writerStartAttempted = false;
            // The flag is cleared just before this call, so each new backup instance gets one
            // fresh attempt to start the service; any failure surfaces as SQLServerNotInstalled
            // and aborts construction.
            ensureSqlWriterRunning();
        }
    }

    /**
     * Restore mode: the restore set and location map are both required, the restore stamp becomes
     * the working directory root, the restore set's backup job becomes backupStamp and tmpDir
     * becomes restoreDir. Unlike backup mode, no OS, registry or writer service check is made.
     */
    public SQLServerVSSBackup(RestoreSet restore, ComponentFileMap location, String restoreStamp, String tmpDir, VSSDatabaseEvent evt) throws VSSDatabaseExpt
    {
        if(restore == null)
        {
            throw new IllegalArgumentException("[SQLServer.constructor] Restore set cannot be null.");
        }
        
        restoreSet = restore;
        
        if(location == null)
        {
            throw new IllegalArgumentException("[SQLServer.constructor] RestoreLocation.VSS is required.");
        }
        
        restoreLocation = location;
        workingDir = restoreStamp;  
        backupStamp = restore.getBackupJob();
        event = evt;
        try
        {
            sqlServerMgr = SQLServerMgr.getInstance(event);
            hostName = InetAddress.getLocalHost().getHostName().toUpperCase();
            backupManager = MSSQLBackupManager.getInstance(restore.getVersion());
            version = sqlServerMgr.getVersion();
        }
        catch (SQLServerExpt.SQLServerNotInstalled e)
        {
            throw new SQLServerExpt.UnableToLoadLibrary(res.getMessage("BS_MSSQL_NOT_INSTALLED"));
        }
        catch (IOException e)
        {
            // As in backup mode, an IOException is only reported and construction continues, so
            // restoreDir is still assigned afterward.
            evt.fireErrorEvent(e.getMessage());
        }
        restoreDir = tmpDir;
    }

    /**
     * Replaces the stamp and event used for later file names and notifications; the time argument
     * is not stored. Being synchronized, it waits for any listFiles or restoreFromFileSet already
     * running on this instance.
     */
    public synchronized void updateStamp(String stamp, long time, VSSDatabaseEvent evt)
    {
        backupStamp = stamp;
        event = evt;
    }

    /**
     * Queries the SQLWriter service with 'sc query' and returns once its state shows running;
     * otherwise it starts the service once, waits, and checks again by calling itself. Empty
     * output, no STATE line, or a second non-running result all end in SQLServerNotInstalled,
     * because every Exception in the body, including one from the recursive call, is converted
     * with its message kept.
     */
    @SuppressWarnings("unchecked")
    private void ensureSqlWriterRunning() throws SQLServerExpt.SQLServerNotInstalled
    {
        try
        {
            LineCommandResult result = LineCommand.run("cmd /c sc query sqlwriter", null, null);
            Collection<String> buffer = result.getOutputLines();
            if(buffer == null || buffer.isEmpty())
            {
                throw new Exception(res.getMessage("UNABLE_CHECK_SQLWRITER_STATE"));
            }
            
            Iterator<String> iter = buffer.iterator();
            String state = null;
            while(iter.hasNext())
            {
                String str = iter.next();
                String lstr = str.trim();
                // The sc output line reads like 'STATE : 4 RUNNING'; only the text after the first
                // colon is kept, trimmed, so state becomes '4 RUNNING'.
                if(lstr.toUpperCase().startsWith("STATE") && lstr.indexOf(":") >= 0)
                {
                    state =lstr.substring(lstr.indexOf(":") + 1).trim();
                    break;
                }
            }
 
            if(state == null)
            {
                throw new Exception(res.getMessage("SQLWRITER_NOT_INSTALLED"));
            }
            
            // 4 is the state code sc reports for a running service, so a running writer needs
            // nothing more.
            if(state.startsWith("4"))
            {
                return;
            }
            // On the recheck after a start attempt, a still-stopped service fails here rather than
            // looping.
            if(writerStartAttempted)
            {
                throw new Exception(res.getMessage("SQLWRITER_UNABLE_TO_START"));
            }
            
            writerStartAttempted = true;
            LineCommand.run("cmd /c sc start sqlwriter", null, null);
            // Waits on a new gate with a 5000 ms limit to give the service time to start before
            // the recursive check.
            SignalGate gate = new SignalGate();
            gate.await(5000L);
            ensureSqlWriterRunning();
            return;
        }
        catch(Exception e)
        {
            throw new SQLServerExpt.SQLServerNotInstalled(e.getMessage());
        }
    }
    
    /**
     * Reports only the local machine, as one instance named by the upper-cased host name.
     */
    public ArrayList<SQLServerMgr$SQLInstance> getSqlInstances()
    {
        ArrayList<SQLServerMgr$SQLInstance> instances = new ArrayList<SQLServerMgr$SQLInstance>();
        instances.add(new SQLServerMgr$SQLInstance(hostName, true));
        return instances;
    }

    public String getHostName2()
    {
        return hostName;
    }

    /**
     * Any server name ending in '(local)' is collapsed to exactly '(local)' before delegating, so
     * 'HOST\(local)' becomes '(local)'.
     */
    public void setRecoveryModel(String serverName, String instance, String userName, SQLServerMgr$SQLDataBase db, String mode)
    {
        if (serverName.endsWith("(local)"))
        {
            serverName = "(local)";
        }

        sqlServerMgr.SetDataBaseRecoveryModel(serverName, instance, userName, db, mode);
    }

    /**
     * Asks the manager to refresh the recovery model of the named database, then reads the mode
     * from the manager's own database entry by name rather than from the passed db object.
     */
    public String getRecoveryModel(String serverName, String instance, String userName, SQLServerMgr$SQLDataBase db)
    {
        if (serverName.endsWith("(local)"))
        {
            serverName = "(local)";
        }

        sqlServerMgr.GetDataBaseRecoveryModel(serverName, instance, userName, db.getDataBaseName(), event);
        return sqlServerMgr.getSQLDataBase(db.getDataBaseName()).getMode();
    }

    /**
     * Brackets the manager's list call with CoInitializeEx and CoUninitialize on the Windows
     * helper, so the list runs with COM initialized on the calling thread.
     */
    public Collection<IVSSBasic$Node> listNodes(String path)
    {
        if (MSSQLBackupManager.debug)
        {
            System.out.println("[list] " + path);
        }
        Collection<IVSSBasic$Node> sqlList = null;
        WindowsRegistryUtil windowsUtil = ProjectInfo.getWindowsUtil();
        windowsUtil.CoInitializeEx(0); 
        sqlList = backupManager.list(path);
        windowsUtil.CoUninitialize();
        return sqlList;
    }

    /**
     * The mode is chosen by which set is non-null: backup mode tests the component's selection
     * locator for full or partial selection, restore mode tests the manager's selection path
     * against the restore set, and with neither set the answer is false.
     */
    public boolean isComponentSelected(String componentName)
    {
        if (backupSet != null)
        {
            IVSSBasic$Node node = backupManager.getMSSQLNode(componentName, "");
            String locator = node.getSelectionPath();
            boolean inclusion = backupSet.isSelected(locator);
            boolean partialInclusion = backupSet.isPartial(locator);

            if (inclusion || partialInclusion)
            {
                // master can only be backed up with a full (0) or copy (1) backup
                if (componentName.toLowerCase().endsWith("master") && backupType != 0 && backupType != 1)
                {
                    // A selected master database under a log or differential backup is reported
                    // and excluded, and its locator is not added to selectedPaths.
                    event.fireInfoEvent(res.getMessage("BS_BACKUP_DATABASE_RUN_IN_FULL", "master"));
                    return false;
                }

                // Only accepted components reach this list; repeated calls for the same component
                // add its locator again.
                selectedPaths.add(locator);
            }
            return inclusion || partialInclusion;
        }
        else if (restoreSet != null)
        {
            // Restore mode maps the raw component name to its selection path first and applies no
            // master check.
            String name = backupManager.getSelectionPath(componentName);

            boolean inclusion = restoreSet.isPathSelected(name);
            boolean partialInclusion = restoreSet.isPathPartial(name);
            if(!inclusion && !partialInclusion)
            {
                return false;
            }
            else
            {
                return true;

            }
        }
        else
        {
            return false;
        }
    }

    /**
     * An empty component path yields workingDir itself; otherwise the path is joined with the
     * platform separator, so workingDir 'R1' and 'SQL\db' give 'R1\SQL\db' on Windows.
     */
    public String getWorkingDir(String componentPath)
    {
        if ("".equals(componentPath))
        {
            if (MSSQLBackupManager.debug)
                System.out.println("[getWorkingDir] " + workingDir);
            return workingDir;
        }
        else
        {
            if (MSSQLBackupManager.debug)
                System.out.println("[getWorkingDir] " + workingDir + File.separator + componentPath);
            return workingDir + File.separator + componentPath;
        }
    }

    public int getBackupType()
    {
        return backupType;
    }

    /**
     * Maps DATABASE, COPY, LOG and DIFFERENTIAL to 0 through 3; any other string, null included,
     * leaves the current value unchanged.
     */
    public void setBackupType(String backupType)
    {
        if ("DATABASE".equals(backupType))
        {
            this.backupType = 0;
        }
        else if ("COPY".equals(backupType))
        {
            this.backupType = 1;
        }
        else if ("LOG".equals(backupType))
        {
            this.backupType = 2;
        }
        else if ("DIFFERENTIAL".equals(backupType))
        {
            this.backupType = 3;
        }
    }

    public IVSSBasic$Node getMssqlNode(String database, String name)
    {
        return backupManager.getMSSQLNode(database, name);
    }

    public static String getUploadType(String prefix, boolean isDir)
    {
        return MSSQLBackupManager.getMSQLUploadType(prefix, true);
    }

    public HashMap<String, IVSSBasic$Node> getComponentList()
    {
        return backupManager.getBackupComponentList();
    }

    public void saveComponentXml(String xmlFilePath)
    {
        backupManager.saveComponentXML(xmlFilePath, event);
    }

    public void saveWriterXml(String xmlFilePath)
    {
        backupManager.saveWriterXML(xmlFilePath, event);
    }

    /**
     * Clears the shared list, adds a leading backslash when missing ('SQL\db' becomes '\SQL\db'),
     * then lets the manager fill the list by calling addBackupPath through backupOption.
     * Synchronized so two listings on one instance cannot mix their files.
     */
    public synchronized Collection listFiles(String component)
    {
        fileListed = false;
        backupFiles.clear();
        if (!component.startsWith("\\"))
        {
            component = "\\" + component;
        }
        backupManager.getFileList(component, backupOption);
        return backupFiles;
    }

    /**
     * Builds one BackupFileLocal for a file the manager reports. The stored name is the
     * component's selection path plus optional parent directory and file name, the display name is
     * built the same way from the display path, and both may gain a stamp suffix. File stats come
     * from the given path, and the manager's shadow-to-volume mapping of it becomes the target
     * path.
     */
    public void addBackupPath(String componentPath, String parentDir, String filepath, String range, String metadata, boolean appendBackupStamp)
    {
        IVSSBasic$Node node = backupManager.getMSSQLNode(componentPath, "");
        FileEntry file = FileUtil.getFileStat(filepath, true);

        String fathername, faName, type = "";
        faName = node.getSelectionPath();
        String name = FileUtil.getFileName(filepath);
        String volumePath = backupManager.ShadowPathToVolume(filepath);

        fathername = faName;
        faName = node.getDisplayPath();

        // With no parent directory the file sits directly under the component: selection path P
        // and file 'db.mdf' give 'P\db.mdf'; with parent 'data' they give 'P\data\db.mdf'.
        if ("".equals(parentDir))
        {
            fathername += File.separator + name;
            faName += File.separator + name;
        }
        else
        {
            fathername += File.separator + parentDir + File.separator + name;
            faName += File.separator + parentDir + File.separator + name;
        }   
        
        // With a stamp, a non-empty range takes the diff extension while an empty range takes
        // '.bak', as in 'P\db.mdf_<stamp>.bak'. Both branches set the type to diffType; without a
        // stamp the type stays empty.
        if(appendBackupStamp)
        {
            if (!"".equals(range))
            {
                type = VSSDatabaseManager.diffType;
                fathername += "_" + backupStamp + VSSDatabaseManager.diffExtension;
                faName += "_" + backupStamp + VSSDatabaseManager.diffExtension;
            }
            else
            {
                type = VSSDatabaseManager.diffType;
                fathername += "_" + backupStamp + ".bak";
                faName += "_" + backupStamp + ".bak";
            }
        }

        String name1 = fathername, name2 = faName, type1 = type, range1 = range, metadata1 = metadata, canonicalPath = "";

        // A directory is recorded with type T and object type 0, anything else with F and 2;
        // compressed and original size both take the current file length, and the MD5 is left
        // empty.
        String sType = file.isDirectory() ? "T" : "F";
        if (MSSQLBackupManager.debug)
            System.out.println("convertFileToBackupFile sType =" + sType);
        long sLastModified = file.lastModified();
        long sCompSize = file.length();
        String sFileSpecXML = file.getFilePermission();
        long sFileSize = file.length();
        byte objectType = (byte) (file.isDirectory() ? 0 : 2);
        String recordType = "";
        String sMD5 = "";
        // Range and metadata are also packed into one string shaped
        // 'RANGE=<range>METADATA=<metadata>', with nothing between the two parts.
        BackupFileLocal vssFile = new BackupFileLocal(sType, "", name1, Long.toString(sLastModified), -1, "", false, "", sCompSize, sCompSize, sMD5, -1, -1, "", "RANGE=" + range + "METADATA=" + metadata1,
                recordType, "", "", "", "", sFileSpecXML, type1, Long.toString(sFileSize), "", name2, file.getAbsolutePath(), range1);
        vssFile.setFileSystemObjectType(objectType);
        vssFile.setFileSystemObjectTargetPath(volumePath);
        vssFile.setFileSystemObjectTargetCanonicalPath(canonicalPath);
        vssFile.setFileSystemObjectTargetType((byte) 1);
        if (MSSQLBackupManager.debug)
            System.out.println("convertFileToBackupFile BackupFile =" + vssFile.toString());

        // Appended to the list that listFiles hands back to its caller.
        backupFiles.add(vssFile);
    }
    
    /**
     * XML lookups resolve to exactly the same place as restore directories.
     */
    public String getRestoreXml(String filepath)
    {
        return getRestoreDir(filepath);
    }

    /**
     * Same joining rule as getWorkingDir but rooted at restoreDir, the temporary directory given
     * to the restore constructor.
     */
    public String getRestoreDir(String parent)
    {
        if ("".equals(parent))
        {
            if (MSSQLBackupManager.debug)
                System.out.println("[getRestoreDir] " + restoreDir);
            return restoreDir;
        }
        else
        {
            if (MSSQLBackupManager.debug)
                System.out.println("[getRestoreDir] " + restoreDir + File.separator + parent);
            return restoreDir + File.separator + parent;
        }
    }

    public static void doNothing()
    {

    }

    /**
     * Finds the previous backup's entry for the component in lastBackupList and rebuilds a
     * ComponentNode from its stored type, path, display name and permission text to read the stamp
     * from it. A missing list, no matching entry or any exception all yield an empty string.
     */
    public String getLastBackupStamp(String schemaName)
    {
        if(lastBackupList== null)
        {
            if (MSSQLBackupManager.debug)
                System.out.println("last Backup list is missing");
            return "";
        }
        try
        {            
            IVSSBasic$Node node = backupManager.getMSSQLNode(schemaName, "");
            String locator = node.getSelectionPath();
            // The node's locator is mapped once more through getSelectionPath to get the name
            // under which the remote list stores the component.
            String name = backupManager.getSelectionPath(locator);

            BackupFile bFile = lastBackupList.findLastFile(name);
            if(bFile == null)
            {
                if (MSSQLBackupManager.debug)
                    System.out.println("Cannot found component " + schemaName + " on last Backup list");
                return "";
            }
            else
            {
                String sLocation = bFile.getFullPath();
                String sType = bFile.getType();
                String sDisplay = bFile.getDisplayName();
                String sFileSpecXML = bFile.getFilePermission();                
                if (MSSQLBackupManager.debug)
                    System.out.println("sFileSpecXML= " + sFileSpecXML);
                IVSSBasic$ComponentNode compNode = new IVSSBasic$ComponentNode(sType, sLocation, sDisplay, sFileSpecXML);
                return compNode.getBackupStamp();
            }
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public void setLastBackupList(RemoteBDB bdb)
    {
        lastBackupList = bdb;
    }

    /**
     * Full and copy backups give 'components.xml'; log and differential backups give
     * 'components_<stamp>.xml', so several incremental sets can sit side by side.
     */
    private String xmlFileName(String caller)
    {
        // full (0) and copy (1) backups use the plain file name
        if (backupType == 0 || backupType == 1)
        {
            return caller + ".xml";
        }
        return caller + "_" + backupStamp + ".xml";
    }

    public String getComponentsFileName()
    {
        return xmlFileName("components");
    }

    public String getWritersFileName()
    {
        return xmlFileName("writers");
    }

    /**
     * Hands both XML files, the rename option and the component path to the manager, with
     * restoreOption as the callback; synchronized together with finishRestore on this instance.
     */
    private synchronized void restoreDatabase(String componentsXmlPath, String writersXmlPath, String option, String backupStamp, boolean isFull, VSSDatabaseEvent evt) throws VSSDatabaseExpt
    {
        backupManager.restore(componentsXmlPath, writersXmlPath, option, backupStamp, restoreOption, isFull, evt);
    }

    private synchronized void finishRestore(VSSDatabaseEvent evt)
    {
        backupManager.finishRestore(evt);
    }

    /**
     * Used by backupOption; it always answers false, so the manager's interruption checks never
     * stop a listing.
     */
    static boolean isInterrupted(SQLServerVSSBackup oo)
    {
        return false;
    }

    /**
     * Used by restoreOption; it always answers false, so a running restore is never reported as
     * interrupted.
     */
    static boolean isRestoreInterrupted(SQLServerVSSBackup oo)
    {
        return false;
    }

    /**
     * Matches any name starting with 'components' or 'writers', so stamped names such as
     * 'writers_<stamp>.xml' count as well.
     */
    public static boolean isMetaPrefix(String prefix)
    {
        if(prefix.startsWith("components") || prefix.startsWith("writers"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Only the exact unstamped names produced for full and copy backups match.
     */
    public static boolean isMetaXmlFile(String filePrefix)
    {
        if(filePrefix.equals("components.xml") || filePrefix.equals("writers.xml"))
        {
            return true;
        }
        return false;
    }
   
    /**
     * Restores one downloaded database component; file sets other than DATABASE_TYPE are ignored.
     * Files under the set's working directory are grouped by the stamp in their names and sorted
     * with RestoreSet2.nameComparator, and the first group is treated as full, the rest as
     * differential. For each group the manager's restore starts with that group's XML files, the
     * files are copied to locations resolved from restoreLocation, and finishRestore runs even
     * when copying fails.
     */
    public synchronized void restoreFromFileSet(DownloadFileSet fileSet) throws Exception
    {
        String compType = fileSet.getExtType();
        if(!compType.equals("DATABASE_TYPE"))
        {
            return;
        }
        
        String fileSetName = fileSet.getName();
        // The stored set name is turned back into the VSS component path and URL-decoded; the
        // component name is the decoded base name of the set name.
        String uncPath =  backupManager.reviseBackupPathToVSSComponentPath(fileSetName);
        String backupPath =  new String(BackupSetActions.urlDecode(uncPath));
        String componentName =  new String(BackupSetActions.urlDecode(FileUtil.getBaseName(fileSetName)));
        // Downloaded files for this set live under workingDir joined with the set name; directory
        // suffixes later are measured from this root.
        String rootDir = new File(workingDir, fileSetName).getAbsolutePath();

        ArrayList<RestoreSet2> buffer = new ArrayList<RestoreSet2>();
        // Gathers every file below the root, at any depth, into groups keyed by the stamp found in
        // its name.
        collectFileSets(buffer, rootDir, new ArrayList<String>());
        Collections.sort(buffer, RestoreSet2.nameComparator);

        /**
         * load the component descriptors into the restore location
         */
        if(restoreLocation.needsLoad())
        {
            // Descriptors are parsed from the file set's permission text through a component node
            // and loaded under the decoded component name only when the map reports it needs
            // loading.
            IVSSBasic$ComponentNode compNode = new IVSSBasic$ComponentNode(compType, fileSetName, componentName, fileSet.getFilePermission());
            ArrayList<IVSSBasic$ComponentNode$FileDescriptor> descriptors = compNode.getDescriptors();
            restoreLocation.load(componentName, descriptors, null);
        }

        /**
         * the data file (.mdf) location is required
         */
        FileLocation mdfLocation = restoreLocation.findLocation(".mdf");
        // This check runs before COM is initialized, so failing here needs no cleanup.
        if(mdfLocation == null)
        {
            throw new Exception(res.getMessage("VSS_RESTORE_FAIL_DUE_TO_DATA_PATH_MISSING", componentName));
        }
        WindowsRegistryUtil windowsUtil = ProjectInfo.getWindowsUtil();
        if (windowsUtil == null)
        {
            throw new IOException("Failed to load WindowsUtil");
        }
       
        // COM stays initialized for the whole group loop and is released in the finally block even
        // when a group throws.
        windowsUtil.CoInitializeEx(0); 
        try
        {
            boolean isFull = true;
            String componentPath = restoreLocation.getComponentPath();
            event.fireStartRestoreDatabaseEvent(componentPath);
            String newNameParam;
            String components;
            String writers;
            String tempDir;
            /**
             * restore each file set into the database in order
             */
            for(RestoreSet2 rSet : buffer)
            {
                String name = rSet.getName();
                
                components = rSet.getComponentsXml();
                writers = rSet.getWritersXml();
                
                // Every group must carry its own components and writers XML, otherwise the whole
                // restore stops at that group.
                if(components == null || writers == null)
                {
                    throw new Exception(res.getMessage("VSS_RESTORE_FAIL_DUE_TO_CONFIG_FILE_MISSING", componentName));
                }
                
                // When the target component path differs from the original name, ignoring case,
                // the manager receives an option such as '"New Component Name"="<path>"';
                // otherwise the option is empty.
                newNameParam = "";
                if (!componentPath.equalsIgnoreCase(componentName))
                {
                    newNameParam += "\"New Component Name\"=\"";
                    newNameParam += componentPath;
                    newNameParam += "\"";
                }
                
                if(isFull)
                {
                    event.fireInfoEvent(res.getMessage("VSS_RESTORE_FULL_FILES"));
                }
                else
                {
                    event.fireInfoEvent(res.getMessage("VSS_RESTORE_DIFFERENTIAL_FILES"));
                }
                // The full flag reaches the manager only for the first group and only when more
                // groups follow, so a lone full group is restored with false.
                restoreDatabase(components, writers, newNameParam, backupPath, isFull && buffer.size() > 1, event);
                try
                {
                    ArrayList files = rSet.getFiles();
                    for(Iterator iter = files.iterator(); iter.hasNext();)
                    { 
                        String targetFile =  (String) iter.next(); 
                        try
                        {
                            String sourceDir = FileUtil.getParentPath(targetFile);
                            String suffix = "";
                            // Files directly in the root get an empty suffix; deeper files keep
                            // their relative directory, so root 'W\set' and parent 'W\set\data'
                            // give 'data'.
                            if(sourceDir.length() > rootDir.length())
                            {
                                // do not use String.replaceFirst() bcos it will change based on pattern.
                                suffix = sourceDir.substring(rootDir.length() + 1);
                            }
                                                          
                            // Files ending in the diff extension are chunked differential data
                            // written through copyToRestoreFile; files ending in that extension
                            // plus '.log' are copied whole; anything else is treated as a plain
                            // data file.
                            if(targetFile.endsWith(MSSQLBackupManager.diffExtension))
                            {
                                copyToRestoreFile(suffix, targetFile, null);
                            }
                            else if(targetFile.toLowerCase().endsWith(MSSQLBackupManager.diffExtension + ".log"))
                            {
                                String tempName =  FileUtil.getFileName(targetFile);
                                // The ending is cut off to get the target name, so
                                // 'db.ldf<ext>.log' restores as 'db.ldf'.
                                String restoreName = tempName.substring(0, tempName.indexOf(MSSQLBackupManager.diffExtension + ".log"));
                                tempDir= resolveRestoreDir(suffix, restoreName);
                                if("".equals(tempDir))
                                {
                                    throw new IOException(res.getMessage("VSS_CORRESPONDING_DIRECTORY_NOT_FOUND", restoreName));
                                }
                                
                                File temp = new File(tempDir, restoreName);
                                event.fireRestoreDifferentialFileToDatabaseEvent(temp.getAbsolutePath());
                                // The existing target is deleted first, then replaced by a copy of
                                // the downloaded file.
                                FileUtil.delete(temp);
                                FileUtil.copy(new File(targetFile), temp);
                            }
                            else
                            {
                                // When the group name occurs in the base name, everything from the
                                // character before it onward is dropped, removing for example the
                                // '_' separator and stamp; with an empty group name, or one not
                                // found, the base name is used unchanged.
                                String restoreName = FileUtil.getBaseName(targetFile);
                                int length = 0;
                                if("".equals(name) || (length = restoreName.indexOf(name)) == -1)
                                {
                                    // restore this file directly
                                }
                                else
                                {
                                    restoreName = restoreName.substring(0, length - 1);
                                }

                                tempDir= resolveRestoreDir(suffix, restoreName);
                                if("".equals(tempDir))
                                {
                                    throw new IOException(res.getMessage("VSS_CORRESPONDING_DIRECTORY_NOT_FOUND", restoreName));
                                }

                                File temp = new File(tempDir, restoreName);
                                event.fireRestoreFileToDatabaseEvent(temp.getAbsolutePath());
                                // Only the first, full group deletes existing targets before
                                // copying; later groups copy over them.
                                if(isFull)
                                {
                                    FileUtil.delete(temp);
                                }
                                FileUtil.copy(new File(targetFile), temp);
                            }
                        }
                        catch(Exception e)
                        {
                            // A failure on one file is reported and the loop moves on to the next
                            // file of the group.
                            event.fireErrorEvent(res.getMessage("RESTORE_MGR_ERROR", componentPath, e.getMessage()));
                        }
                        finally
                        {
                            // Each downloaded file is deleted whether or not its copy succeeded.
                            FileUtil.delete(new File(targetFile));                                 
                        }
                    }
                }
                finally
                {
                    // finishRestore runs for every group whose restore started, and isFull becomes
                    // false so all later groups count as differential.
                    finishRestore(event);
                    isFull = false;
                }
            }
            
            event.fireEndBackupDatabaseEvent(componentPath);    
        }
        finally
        {
            windowsUtil.CoUninitialize();
        }        
    }
        
    /**
     * Wraps the source stream in a ChunkedFile whose name gives the target file name; when no
     * target is passed, its directory is resolved from the location map using sourceDir as the
     * suffix. The source stream is then copied in reads of up to 65536 bytes into the stream from
     * ChunkedOutputStream.open, and both streams are closed in finally blocks.
     */
    public void copyToRestoreFile(String sourceDir, String sourceFile, File restoreFile) throws IOException
    {
        InputStream source = null;
        source = new FileInputStream(sourceFile);
        ChunkedFile file = new ChunkedFile(source);
        
        String name = file.getName();
        try
        {
            if(restoreFile == null)
            {
                String tempDir= resolveRestoreDir(sourceDir, name);
                if("".equals(tempDir))
                {
                    throw new IOException(res.getMessage("VSS_CORRESPONDING_DIRECTORY_NOT_FOUND", name));
                }
                restoreFile = new File(tempDir, name);
            }
            event.fireRestoreDifferentialFileToDatabaseEvent(restoreFile.getAbsolutePath());

            String createdFile =restoreFile.getAbsolutePath();  
            
            OutputStream restore =  ChunkedOutputStream.open(createdFile, file);
            try
            {
                byte[] buf = new byte[65536];
                int bytesToRead = 0;
                while((bytesToRead = source.read(buf, 0, buf.length)) != -1)
                {
                    restore.write(buf, 0, bytesToRead);
                }
            }                            
            finally
            {
                restore.close();
            }
        }
        finally
        {
            source.close();
        }
    }
        
    /**
     * Walks the location keys, each expected as 'directory,database', skipping keys without a
     * comma. A database name equal to restoreName, ignoring case, resolves that pair directly. A
     * '*' key matches when the directory's base name occurs in the source suffix, and the suffix
     * is appended unless the resolved path already ends with that name. Iteration order decides
     * between several matches; no match gives an empty string, which callers turn into an error.
     */
    private String resolveRestoreDir(String sourceSuffix, String restoreName)
    {
        String restoreDir;
        String dbName;
        Set keys = restoreLocation.getLocationKeys();
        for(Iterator iter = keys.iterator(); iter.hasNext();)
        {
            String first = (String) iter.next();
            String[] pair = StringUtil.split(first, ",");
            
            if(pair.length <= 1)
            {
                //invalid
            }
            else
            {
                restoreDir = pair[0];
                dbName = pair[1];
                if(dbName.equalsIgnoreCase(restoreName))
                {
                    return restoreLocation.resolvePath(restoreDir, dbName);
                }
                else
                {
                    if(dbName.equals("*"))
                    {
                        String fileName = FileUtil.getBaseName(restoreDir);
                        int index = -1;
                        if((index = sourceSuffix.indexOf(fileName)) != -1)
                        {
                            String parentDir = restoreLocation.resolvePath(restoreDir, dbName);
                            if(!parentDir.endsWith(fileName))
                            {
                                parentDir = parentDir + File.separator + sourceSuffix;
                            }
                            return parentDir;
                        }
                    }
                }
            }
        }
        return ""; // no matching location
    }
    
    /**
     * Recursively visits every file below parent and files it into the RestoreSet2 named by the
     * stamp found in its name, creating that set the first time the stamp is seen. Files with no
     * recognizable stamp get the empty name and so share one group.
     */
    private void collectFileSets(ArrayList<RestoreSet2> sets, String parent, ArrayList<String> files)
    {    
        FolderIterator iter = FolderIterator.open(parent);
        while(iter.hasNext())
        {
            String temp = "";
            String name = (String) iter.next();
            File sourceFile = new File(parent, name);
            String sourceName = sourceFile.getAbsolutePath();
            if(sourceFile.isDirectory())
            {
                collectFileSets(sets, sourceName, files);
                continue;
            }
                
            int index = -1;
            if((index = name.lastIndexOf(".")) != -1)
            {
                String potential = name.substring(0, index);
                // The part before the last dot must be longer than 19 characters, so for
                // 'db.mdf_<stamp>.bak' the candidate is the last 19 characters of
                // 'db.mdf_<stamp>', while a name made of the stamp alone stays unstamped.
                if(potential.length() > datePattern.length())
                {
                    potential = potential.substring(potential.length() - datePattern.length());
                    try
                    {
                        if(LogUtil.parseDate(potential, datePattern) != null)
                        {
                            temp = potential;
                        }
                    }
                    catch(Exception e)
                    {
                        // not a date stamp
                    }
                }
            }                                       

            RestoreSet2 restoreSet = new RestoreSet2(temp);  
            // Matching relies on RestoreSet2 equality; the file is added to every equal set
            // already in the list.
            if(sets.contains(restoreSet))
            {
                for(RestoreSet2 rSet: sets)
                {
                    if(rSet.equals(restoreSet))
                    {
                        rSet.addFile(sourceName);
                    }
                }
            }
            else
            {
                restoreSet.addFile(sourceName);
                sets.add(restoreSet);
            }
        }
    }
    
    public MSSQLBackupManager getBackupManager()
    {
        return backupManager;
    }

    public void setBackupManager(MSSQLBackupManager backupManager)
    {
        this.backupManager = backupManager;
    }

    public IVSSBasic.BackupOption getBackupOption()
    {
        return backupOption;
    }

    /**
     * A failed lookup in a constructor can leave version null, which is reported as an empty
     * string.
     */
    public String getVersion()
    {
        return (version == null) ? "" : version;
    }

    public static NamePair[] getBackupTypes()
    {
        return backupTypes;
    }

    /**
     * Converts the nodes from listNodes into their selection paths, keeping the order in which the
     * manager listed them.
     */
    public Collection<String> listPaths(String parent)
    {

        ArrayList<String> list = new ArrayList<String>();
        Collection<IVSSBasic$Node> nodes = listNodes(parent);
        for (Iterator<IVSSBasic$Node> iter = nodes.iterator(); iter.hasNext();)
        {
            IVSSBasic$Node node = (IVSSBasic$Node) iter.next();
            list.add(node.getSelectionPath());
        }

        return list;
    }
    
    public void reset()
    {
        
    }

    public boolean isApplicable(BackupSet backup)
    {
        return this.backupSet.equals(backup); 
    }
    
    public boolean isSystemDatabase(String schemaName) 
    {
        return backupManager.isSystemDatabase(schemaName);        
    }
 
    /**
     * Resolves through the location map; for a '*' database the component path's file name is
     * appended unless the resolved path already ends with it, mirroring the wildcard rule in
     * resolveRestoreDir.
     */
    private static String getRestoreFilePath(SQLServerVSSBackup oo, String component, String dbName)
    {
        String path =  oo.restoreLocation.resolvePath(component, dbName);
        if(dbName.equals("*"))
        {
            String componentName = FileUtil.getFileName(component);
            if(!path.endsWith(componentName))
            {
                path = path + File.separator + componentName;
            }
        }
        return path;
    }
}
