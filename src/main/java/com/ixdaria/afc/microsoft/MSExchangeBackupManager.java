/*
 * Provides backup and management of Exchange databases on top of the VSS database manager. It
 * keeps one shared instance, reads the installed version from the registry and caches it in static
 * fields, and classifies upload paths by how many separator-delimited segments they contain.
 * getInstance must run first: it checks the requested version, builds or renews the instance,
 * loads the native library, and fails if the library did not load. When the source path is not a
 * 6.0 or 6.5 version string, a PowerShell manager is created, and most database operations (mount,
 * move, rename, create, list) are forwarded to it or do nothing without it. Database and storage
 * group lists fetched from that manager are cached per instance and dropped by renew.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.afc.vssdatabase.IVSSBasic$ComponentNode;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseManager;
import com.alrero.backup.Environment;
import com.alrero.backup.LineCommand;
import com.alrero.backup.LineCommandResult;
import com.alrero.backup.NamePair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

public class MSExchangeBackupManager extends  VSSDatabaseManager implements MSExchangeConstants
{
    /**
     * -1 means the version has not been read yet; getVersionString and getFullVersion fill all
     * four fields from the registry the first time they see -1, after which the values stay for
     * the life of the process.
     */
    public static long exchangeMajorVersion = -1;
    private static long exchangeMinorVersion = -1; // -1 mean undefined
    private static long exchangeBuildMajor = -1; 
    private static long exchangeBuildMinor = -1; // -1 mean undefined

    /**
     * Read once when the class loads; the comparison ignores case, so "TRUE" also turns on the
     * console tracing used throughout this class.
     */
    public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.msexfull.debug"));

    /**
     * Matches a letter, two digits and five hex digits before the extension, e.g. "e00000a1.log";
     * isLogFile lowercases names before matching, so "E00000A1.LOG" matches too.
     */
    private static final Pattern shortLogFilePattern = Pattern.compile("[a-zA-Z][0-9]{2}[0-9a-fA-F]{5}.log");
    /**
     * Same as the short form but with eight hex digits, e.g. "e0000000001.log".
     */
    private static final Pattern longLogFilePattern = Pattern.compile("[a-zA-Z][0-9]{2}[0-9a-fA-F]{8}.log");

    /**
     * Created by the first getInstance call; later calls renew this object in place instead of
     * replacing it, so every caller shares the same state.
     */
    private static MSExchangeBackupManager instance = null;
    /**
     * Local host name, used by moveDatabasePath as the first element of the database path.
     */
    private String localRootPath;
    /**
     * Null when isExchange2007orAboveType rejects the source path; methods that forward to it
     * check for null first, directly or through isDAGType.
     */
    private MSExchangePSManager psManager = null;
    /**
     * Null means not fetched yet; each of these three caches is filled by its getter on first use
     * and reset to null by renew, so the next call queries the PowerShell manager again.
     */
    private ArrayList<MSExchangePSManager$PublicFolderDatabaseNode> publicFolderDatabaseCache = null;
    private ArrayList<MSExchangePSManager$MailboxDatabaseNode> mailboxDatabaseCache = null;
    private ArrayList<MSExchangePSManager$StorageGroupNode> storageGroupCache = null;

    /**
     * Implemented in the native library, so loadDLL must have succeeded before this is called;
     * validate is the Java entry point for it.
     */
    public native void ConsistencyCheck(String user, String pwd, String dbPath, VSSDatabaseEvent observer);


    /**
     * Passes the VSS writer name to the superclass, which sets sourcePath; only after that can the
     * version test decide whether a PowerShell manager is needed.
     */
    public MSExchangeBackupManager(String rootPath, String nsAddress) throws MSExchangeExpt.DotNetFrameworkNotInstalledException,
            MSExchangeExpt.PowerShellNotCompatibleException
    {
        super(rootPath, nsAddress, "Microsoft Exchange Writer");
        if (isExchange2007orAboveType(sourcePath))
        {
            psManager = MSExchangePSManager.getInstance(rootPath, nsAddress);
        }
        localRootPath = Environment.getLocalHostName();
    }

    /**
     * Always true; actual presence is checked in getInstance through the registry version lookup
     * and the native library load.
     */
    public boolean isInstalled()
    {
        return true;
    }

    /**
     * Reports the inherited dllLoaded flag, which getInstance reads right after calling loadDLL to
     * decide whether to throw.
     */
    @Override
    public boolean isDLLLoaded()
    {
        return dllLoaded;
    }

    /**
     * A PowerShell manager is only refreshed when one already exists; an instance built without
     * one keeps none, even if the new arguments would qualify. The caches are cleared so the next
     * getter reloads them for the new arguments.
     */
    public void renew(String rootPath, String nsAddress) throws MSExchangeExpt.DotNetFrameworkNotInstalledException,
            MSExchangeExpt.PowerShellNotCompatibleException
    {
        super.renew(rootPath, nsAddress, "Microsoft Exchange Writer");
        if (psManager != null)
        {
            psManager = MSExchangePSManager.getInstance(rootPath, nsAddress);
        }
        publicFolderDatabaseCache = null;
        mailboxDatabaseCache = null;
        storageGroupCache = null;
    }

    /**
     * An empty nsAddress is replaced by the detected version string; a non-empty one must pass
     * isVersionMatched, e.g. "DAG" needs a detected version beginning with "14", or
     * ExchangeVersionMismatch is thrown before the shared instance is touched. The library is
     * loaded on every call, whether the instance is new or renewed.
     */
    public static MSExchangeBackupManager getInstance(String rootPath, String nsAddress) throws MSExchangeExpt.DotNetFrameworkNotInstalledException,
            MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch,
            MSExchangeExpt.ExchangeVersionNotSupportExpt, MSExchangeExpt.PowerShellNotCompatibleException,
            VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
    {
        if (debug)
        {
            System.out.println(LogUtil.getLogPrefix() + " [MSExchangeBackupManager.getInstance]" + " Version=" + nsAddress);
        }
        if ("".equals(nsAddress))
        {
            nsAddress = getVersionString();
        }
        else if (!isVersionMatched(nsAddress))
        {
            throw new MSExchangeExpt.ExchangeVersionMismatch();
        }

        if (instance == null)
        {
            instance = new MSExchangeBackupManager(rootPath, nsAddress);
        }
        else
        {
            instance.renew(rootPath, nsAddress);
        }

        instance.loadDLL();

        // The exception depends on the version: for 2007 and later, when the native library is not
        // optional, the failed load is reported as such; in every other case it is reported as
        // Exchange not being installed.
        if (!instance.isDLLLoaded())
        {
            if (!Environment.nativeDllOptional && isExchange2007orAboveType(nsAddress))
            {
                throw new MSExchangeExpt.ExchangeFailLoadNativeDll();
            }
            else
            {
                throw new MSExchangeExpt.ExchangeNotInstalled();
            }
        }
        return instance;
    }

    /**
     * Loads the base library first and then the PowerShell manager's, under the instance lock.
     * Both SecurityException and UnsatisfiedLinkError become UnableToLoadLibrary so callers handle
     * one checked type; only the SecurityException case keeps the original exception as the cause.
     */
    @Override
    protected synchronized final void loadDLL()
            throws VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
    {
        try
        {
            super.loadDLL();

            if(psManager != null)
            {
                psManager.loadDLL();
            }
        }
        catch (SecurityException e)
        {
            String lsMsg = e.getMessage();

            if(debug)
            {
                System.out.println(LogUtil.getLogPrefix() + " [MSExchangeBackupManager.loadDLL][SecurityException] " + lsMsg);
                e.printStackTrace();
            }
            throw new VSSDatabaseExpt.UnableToLoadLibrary(lsMsg, e);
        }
        catch (UnsatisfiedLinkError e)
        {
            String lsMsg = e.getMessage();

            if(debug)
            {
                System.out.println(LogUtil.getLogPrefix() + " [MSExchangeBackupManager.loadDLL][SecurityException] " + lsMsg);
                e.printStackTrace();
            }
            throw new VSSDatabaseExpt.UnableToLoadLibrary(lsMsg);
        }
    }

    /**
     * Exact, case-sensitive match on "DAG" or "DAG13"; numeric version strings such as "14" return
     * false.
     */
    public static boolean isDAGVersion(String server)
    {
        if("DAG".equals(server) || "DAG13".equals(server))
        {
            return true;
        }
        return false;
    }

    /**
     * Classifies the upload path using this instance's sourcePath as the server version.
     */
    @Override
    public String getUploadType(String sUploadPath, boolean separateIndividualDB)
    {
        return getUploadType(sourcePath, sUploadPath, separateIndividualDB);
    }

    /**
     * DAG servers use the PowerShell manager's classification; all other servers are classified
     * locally by segment count.
     */
    public static String getUploadType(String server, String sUploadPath, boolean separateIndividualDB)
    {
        if(MSExchangeBackupManager.isDAGVersion(server))
        {
            return MSExchangePSManager.getUploadType(sUploadPath, separateIndividualDB);
        }
        return getLocalUploadType(server, sUploadPath, separateIndividualDB);
    }

    /**
     * Splits on backslash first and on slash only when that yields a single piece, then maps the
     * segment count to a type. Example: "R\E\S" gives 3, SERVER_TYPE; "R\E\S\X" gives 4, which is
     * DATABASE_TYPE for server "14" but STORAGE_GROUP_TYPE for server "8", since earlier versions
     * place storage groups at that depth. More than four segments, or separateIndividualDB false,
     * yields "".
     */
    public static String getLocalUploadType(String server, String sUploadPath, boolean separateIndividualDB)
    {
        String lsReturnType = "";

        if(true == separateIndividualDB)
        {
            String[] lsArrayString = {};
            lsArrayString = StringUtil.split(sUploadPath, "\\");

            // fall back to splitting the path with "/"
            if(lsArrayString.length == 1)
            {
                lsArrayString = StringUtil.split(sUploadPath, "/");
            }

            if(lsArrayString.length == -1)
            {
                return "";
            }

            switch(lsArrayString.length)
            {

                case 1:
                    lsReturnType = "ROOT_TYPE";
                    break;

                case 2:     // we have endpoint separator
                    lsReturnType = "END_POINT_ANNOTATION_TYPE";
                    break;


                case 3:
                    // server type
                    lsReturnType = "SERVER_TYPE";
                    break;

                // Four segments reach a database directly on 2010 and later; before 2010 this
                // level is the storage group that contains the databases.
                case 4:
                    if(MSExchangeBackupManager.isExchange2010orAboveType(server))
                    {
                        lsReturnType = "DATABASE_TYPE";
                    }
                    else
                    {
                        lsReturnType = "STORAGE_GROUP_TYPE";
                    }
                    break;

                default:
                    lsReturnType = "";
                    break;
            }

            if(debug)
            {
                StringBuilder msg = new StringBuilder().append(LogUtil.getLogPrefix()).append(" [MSExchangeBackupManager.getMSEx2010UploadType] sUploadPath='").append(sUploadPath).append("'");
                msg.append(" return Type=").append(lsReturnType);
                System.out.println(msg);
            }
            return lsReturnType;
        }

        return "";
    }


    /**
     * Uses the same splitting as getLocalUploadType but with one level less above the server and
     * without a server argument: one segment is the server, three a storage group, four a
     * database. Example: "SRV\E\SG1" gives STORAGE_GROUP_TYPE.
     */
    public static String getMSEx2003UploadType(String sNodePath, boolean separateIndividualDB)
    {
        String lsReturnType = "";

        if(true == separateIndividualDB)
        {
            if(debug)
            {
                StringBuilder msg = new StringBuilder().append(LogUtil.getLogPrefix()).append(" [MSExchangeBackupManager.getMSEx03UploadType] sNodePath='").append(sNodePath).append("'");
                System.out.println(msg);
            }
            String[] lsArrayString = {};
            lsArrayString = StringUtil.split(sNodePath, "\\");

            // fall back to splitting the path with "/"
            if(lsArrayString.length == 1)
            {
                lsArrayString = StringUtil.split(sNodePath, "/");
            }

            if(lsArrayString.length == -1)
            {
                return "";
            }

            switch(lsArrayString.length)
            {

                case 1:
                    // server type
                    lsReturnType = "SERVER_TYPE";
                    break;

                case 2:     // we have endpoint separator
                    lsReturnType = "END_POINT_ANNOTATION_TYPE";
                    break;

                case 3:
                    lsReturnType = "STORAGE_GROUP_TYPE";
                    break;

                case 4:
                    lsReturnType = "DATABASE_TYPE";
                    break;

                default:
                    lsReturnType = "";
                    break;
            }
            return lsReturnType;
        }

        return "";
    }

    /**
     * @param srcPath the selected path; a leading backslash is removed unless the DAG manager handles it.
     */
    @Override
    public String getSelectionPath(String srcPath)
    {
        if(isDAGType())
        {
            return psManager.getSelectionPath(srcPath);
        }

            if(debug)
            {
                StringBuilder msg = new StringBuilder().append(LogUtil.getLogPrefix()).append(" [MSExchangeBackupManager.getSelectedPath] sPath='").append(srcPath).append("'");
                System.out.println(msg);
            }

            if(srcPath.startsWith("\\"))
            {
                srcPath = srcPath.substring(1);
            }
            return srcPath;
    }

    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getNonActiveDatabase()
    {
        if(isDAGType())
        {
            return psManager.getNonActiveDatabase();
        }
        return new ArrayList();
    }

    /**
     * Runs the native consistency check.
     */
    public void validate(String sIdxPath, String user, String pwd, VSSDatabaseEvent observer)
    {
        ConsistencyCheck(user, pwd, sIdxPath, observer);
    }

    /**
     * Manual console check: gets the instance for version "13", which isVersionMatched accepts
     * only if the detected version starts with "13", then lists the root nodes and the databases
     * under each, printing their log folder, servers, active server and mount state. Any failure,
     * including a cast error, is caught and printed.
     */
    public static void main(String[] args)
    {
        try {
        IVSSBasic.BackupOption lServerOption = new IVSSBasic.BackupOption()
                {

                    @Override
                    public boolean isComponentSelected(String componentPath)
                    {
                        return true;
                    }

                    @Override
                    public void skipBackupDatabase(String dir, String fileName) {

                    }

                    @Override
                    public void addBackupPath(String sourcePath, String source, String filters, String backupType, String identifier, boolean isTruncateLog) {

                    }

                    @Override
                    public String getLastBackupStamp(String dGUID) { return "";
                    }

                    public String getBackupFilePath(String source, String backupType, String id, String ext) { return ""; }

                    @Override
                    public String getWorkingDir(String sourcePath) { return "";}

                    public String getGUIDFilePath(String source)
                    {
                        return "";
                    }

                    @Override
                    public String getBackupFilePath(String source, String backupType)
                    {
                        return "";
                    }

                    @Override
                    public int getBackupType()
                    {
                        return 0;
                    }

                    @Override
                    public boolean isInterrupted()
                    {
                        return false;
                    }
                };


            MSExchangeBackupManager mMSExToolBox = (MSExchangeBackupManager) MSExchangeBackupManager.getInstance("Microsoft Exchange Server", "13");
            Collection lList = mMSExToolBox.list("");

            System.out.println("Current Server: " + Environment.getLocalHostName());
            for (Object o: lList)
            {
                // The casts assume root nodes are plain nodes and their children are mailbox
                // database nodes; anything else throws ClassCastException into the catch below.
                IVSSBasic$Node lNode = (IVSSBasic$Node) o;
                System.out.println("DAG Name= " + lNode.getName());

                for (Object o1 : mMSExToolBox.list(lNode.getName()))
                {
                    MSExchangePSManager$MailboxDatabaseNode ldb = (MSExchangePSManager$MailboxDatabaseNode) o1;

                    System.out.println("");
                    System.out.println("   DATABASE Name= " + ldb.getLogFolderPath() + ",  servers=" + ldb.getServers() + ", Active server= " + ldb.getActiveServer()
                        + ", isActive?" + ldb.isMounted());
                    System.out.println("--------------------------------------------------------------------");
                }
                System.out.println("--------------------------------------------------------------------");
            }
            System.out.println("--------------------------------------------------------------------");
            System.out.println("--------------------------------------------------------------------");
        } catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * False without a PowerShell manager; otherwise the manager decides. The DAG-only getters
     * below depend on this check.
     */
    public boolean isDAGType()
    {
        if(psManager == null)
        {
            return false;
        }
        return psManager.isDAGType();
    }

    /**
     * Without a PowerShell manager the root label is the fixed server name used here; otherwise
     * the manager supplies it.
     */
    public String getRootName()
    {
        if(psManager == null)
        {
            return "Microsoft Exchange Server";
        }
        return psManager.getRootName();
    }

    /**
     * Returns "" without a PowerShell manager instead of failing.
     */
    public String getComponentServerName(String fullPath)
    {
        return psManager == null ? "" : psManager.getComponentServerName(fullPath);
    }

    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getActiveDatabase()
    {
        if(isDAGType())
        {
            return psManager.getActiveDatabase();
        }
        return new ArrayList();
    }

    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getActivePublicFolderDatabases()
    {
        if(isDAGType() == true)
        {
            return psManager.getActivePublicFolderDatabase();
        }
        return new ArrayList();
    }

    /**
     * Applies exactly the 2007-or-later test, so any non-blank string not starting with 6.0 or 6.5
     * counts as a VSS type.
     */
    public static boolean isExchangeVSSType(String server)
    {
        return isExchange2007orAboveType(server);
    }
    
    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getNonActivePublicFolderDatabases()
    {
        if(isDAGType() == true)
        {
            return psManager.getNonActivePublicFolderDatabases();
        }
        return new ArrayList();
    }

    /**
     * Suspends the database through the PowerShell manager, if there is one.
     */
    public void suspendDatabase(String path)
    {
        if (psManager != null)
        {
            psManager.suspendDatabase(path);
        }
    }

    /**
     * Resumes the database through the PowerShell manager, if there is one.
     */
    public void resumeDatabase(String path)
    {
        if (psManager != null)
        {
            psManager.resumeDatabase(path);
        }
    }

    /**
     * Requires a DAG setup, unlike suspend and resume, which only need a PowerShell manager;
     * outside DAG the call is silently ignored.
     */
    public void updateDatabase(String dbName, boolean checkResult, VSSDatabaseEvent vc)
    {
        if(isDAGType())
        {
            psManager.updateDatabase(dbName, checkResult, vc);
        }
    }

    /**
     * @param guid the database Guid.
     * @param force passed on to the PowerShell manager.
     */
    public void dismountDatabase(String guid, boolean force)
    {
        // Without a PowerShell manager the call returns silently.
        if(psManager == null)
        {
            return;
        }
        psManager.dismountDatabase(guid, force);
    }

    /**
     * Silently does nothing without a PowerShell manager, mirroring dismountDatabase.
     */
    public void mountDatabase(String guid)
    {
        if(psManager == null)
        {
            return;
        }
        psManager.mountDatabase(guid);
    }

    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getUnknownStatusDatabase()
    {
        if(isDAGType())
        {
            return psManager.getUnknownStatusDatabase();
        }
        return new ArrayList();
    }

    // Resolves a database node's real name and type from the public folder and mailbox databases
    @Override
    protected final IVSSBasic$Node registerNode(IVSSBasic$Node node)
    {
        if (node instanceof IVSSBasic$ComponentNode)
        {
            IVSSBasic$ComponentNode componentNode = (IVSSBasic$ComponentNode) node;
            if("DATABASE_TYPE".equals(node.getType()))
            {
                String guid = componentNode.getGuid();
                ArrayList<MSExchangePSManager$PublicFolderDatabaseNode> lNodes_pf = getPublicFolderDatabases();

                if(lNodes_pf != null)
                {
                    for (MSExchangePSManager$PublicFolderDatabaseNode nodePF : lNodes_pf)
                    {
                        if (nodePF.getGuid().equals(guid))
                        {
                            componentNode.setName(nodePF.getName());
                            componentNode.setType("PUBLIC_FOLDER_DATABASE_TYPE");
                            return componentNode;
                        }
                    }
                }

                ArrayList<MSExchangePSManager$MailboxDatabaseNode> lNodes_ms = getMailBoxDatabases();

                if(lNodes_ms != null)
                {
                    for (MSExchangePSManager$MailboxDatabaseNode nodeMS : lNodes_ms)
                    {
                        if (nodeMS.getGuid().equalsIgnoreCase(guid))
                        {
                            componentNode.setName(nodeMS.getName());
                            componentNode.setType("MAILBOX_DATABASE_TYPE");
                            return componentNode;
                        }
                    }
                }

            }
        }
        return node;
    }

    /**
     * Prefix test against the detected version: "6" matches a detected "6.5", "DAG" needs one
     * starting with "14" and "DAG13" one starting with "15". Reading the registry may throw when
     * nothing supported is installed.
     */
    public static boolean isVersionMatched(String inputVer) throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
    {
        String detectedVersion = getVersionString();
        if ("DAG".equals(inputVer))
        {
            return detectedVersion.startsWith("14");
        }
        else if("DAG13".equals(inputVer))
        {
            return detectedVersion.startsWith("15");
        }
        else
        {
            return detectedVersion.startsWith(inputVer);
        }
    }

    /**
     * Copies the four registry values into the static fields in order major, minor, build major,
     * build minor; nothing resets them afterwards.
     */
    public static void getExchangeVersion() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
    {
        long[] lVersions = loadExchangeVersion();
        exchangeMajorVersion = lVersions[0];
        exchangeMinorVersion = lVersions[1];
        exchangeBuildMajor = lVersions[2];
        exchangeBuildMinor = lVersions[3];
    }

    /**
     * Tries the registry trees from newest to oldest and returns the first whose product major
     * value is not -1, the value getRegistryDWORD yields for a missing entry. In those branches
     * the other three values are stored as read and may themselves be -1.
     */
    public static long[] loadExchangeVersion() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
    {

        long[] versions = new long[4];
        WindowsRegistryUtil registryUtil = new WindowsRegistryUtil();

        // Exchange 2013
        versions[0] = registryUtil.getRegistryDWORD(
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v15\\Setup\\MsiProductMajor");
        if (versions[0] != -1)
        {
            versions[1] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v15\\Setup\\MsiProductMinor");
            versions[2] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v15\\Setup\\MsiBuildMajor");
            versions[3] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v15\\Setup\\MsiBuildMinor");
            return versions;
        }

        // Exchange 2010
        versions[0] = registryUtil.getRegistryDWORD(
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMajor");
        if (versions[0] != -1)
        {
            versions[1] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMinor");
            versions[2] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMajor");
            versions[3] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMinor");
            return versions;
        }

        // Exchange 2007
        versions[0] = registryUtil.getRegistryDWORD(
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMajor");
        if (versions[0] != -1)
        {
            versions[1] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMinor");
            versions[2] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMajor");
            versions[3] = registryUtil.getRegistryDWORD(
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMinor");
            return versions;
        }

        // Exchange 2003
        versions[0] = registryUtil.getRegistryDWORD(
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\Services Version");
        // In the oldest tree a single value of 65 is split into major 6 and minor 5; the build
        // comes from ServicePackBuild, else NewestBuild, else 0, and the minor build is set to -1
        // so getFullVersion omits it. Any other value throws ExchangeVersionNotSupportExpt, and no
        // value at all throws ExchangeNotInstalled.
        if (versions[0] != -1)
        {
            // Exchange 2003
            if (versions[0] == 65)
            {
                versions[0] = 6;
                versions[1] = 5;

                versions[2] = registryUtil.getRegistryDWORD(
                        "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild");
                if(versions[2] == -1)
                    versions[2] = registryUtil.getRegistryDWORD(
                            "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild");
                if(versions[2] == -1)
                    versions[2] = 0;

                versions[3] = -1;
                return versions;
            }

            throw new MSExchangeExpt.ExchangeVersionNotSupportExpt();
        }

        throw new MSExchangeExpt.ExchangeNotInstalled();
    }

    /**
     * Gives the major version alone except for major 6, where the minor is appended: 14 becomes
     * "14", while 6 with minor 5 becomes "6.5", the form the isExchange2007orAboveType checks
     * expect.
     */
    private static String getVersionString() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
    {
        if(exchangeMajorVersion == -1)
        {
            getExchangeVersion();
        }
        return Long.toString(exchangeMajorVersion)
                + (exchangeMajorVersion == 6 ? ("." + Long.toString(exchangeMinorVersion)) : "");
    }

    public static String getFullVersion() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
    {
        if(exchangeMajorVersion == -1)
        {
            getExchangeVersion();
        }
        String buildStr = exchangeBuildMinor == -1 ? "" : ("." + exchangeBuildMinor);
        return exchangeMajorVersion + "." + exchangeMinorVersion + "." + exchangeBuildMajor + buildStr;
    }

    /**
     * Maps the short version string through the exchangeVersions name/value pairs; "" when no pair
     * has that name.
     */
    public static String getProductName() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
    {
        return getExchangeDisplayName(getVersionString());
    }

    /**
     * findByName returns -1 when no pair matches, which this turns into "".
     */
    public static String getExchangeDisplayName(String aVersion)
    {
        int i = NamePair.findByName(exchangeVersions, aVersion);

        if(i != -1)
        {
            return exchangeVersions[i].getValue();
        }
        return "";
    }

    /**
     * Reverse lookup of getExchangeDisplayName: finds the pair by display value and returns its
     * version name, or "".
     */
    public static String getExchangeVersion(String aDisplayName)
    {
        int i = NamePair.findByValue(exchangeVersions, aDisplayName);

        if(i != -1)
        {
            return exchangeVersions[i].getName();
        }
        return "";
    }


    /**
     * On Exchange 2010 and above a log directory is a database directory;
     * otherwise it is a node of STORAGE_GROUP_TYPE.
     */
    public static boolean isLogDir(String server, String sUploadPath, boolean separateIndividualDB)
    {
        // Example: with server "8", the path "R\E\S\SG1" has four segments, classifies as
        // STORAGE_GROUP_TYPE and returns true; three segments return false.
        if(isExchange2010orAboveType(server))
        {
            return isDatabaseDir(server, sUploadPath, separateIndividualDB);
        }

        String lsUploadType = getUploadType(server, sUploadPath, separateIndividualDB);

        if(debug)
        {
            System.out.println("[MSExchangeBSetValidator][isLogDir]" + " Path=" + sUploadPath + " Type =" + lsUploadType);
        }

        if("STORAGE_GROUP_TYPE".equals(lsUploadType))
        {
            return true;
        }

        return false;
    }

    /**
     * STORAGE_GROUP_TYPE also counts as a database type here, so for pre-2010 servers this agrees
     * with isLogDir on four-segment paths.
     */
    public static boolean isDatabaseDir(String server, String sUploadPath, boolean separateIndividualDB)
    {
        String lsUploadType = getUploadType(server, sUploadPath, separateIndividualDB);
        return isDatabaseType(lsUploadType) ;
    }

    /**
     * Case-sensitive match against the four type names that hold database files.
     */
    public static boolean isDatabaseType(String lsUploadType)
    {
        if("PUBLIC_FOLDER_DATABASE_TYPE".equals(lsUploadType) ||
           "MAILBOX_DATABASE_TYPE".equals(lsUploadType) ||
           "DATABASE_TYPE".equals(lsUploadType) ||
           "STORAGE_GROUP_TYPE".equals(lsUploadType))
        {
            return true;
        }
        return false;
    }

    /**
     * The name must match a pattern in full, not just contain it, so "e00.log" or
     * "old_e00000a1.log" are rejected.
     */
    public static boolean isLogFile(String sFileName)
    {
        sFileName = sFileName.toLowerCase();
        if (shortLogFilePattern.matcher(sFileName).matches()
                || longLogFilePattern.matcher(sFileName).matches())
        {
            return true;
        }
        return false;
    }

    /**
     * For DAG servers the configuration directory is a database directory; for all others only the
     * empty root path qualifies.
     */
    public static boolean isVSSConfigXMLDir(String server, String sUploadPath, boolean separateIndividualDB)
    {
        if(isDAGVersion(server))
        {
            return isDatabaseDir(server, sUploadPath, separateIndividualDB);
        }

        return "".equals(sUploadPath);
    }

    /**
     * Case-insensitive suffix test, so "Priv1.EDB" counts; isSTMFile and isCHKFile below work the
     * same way.
     */
    public static boolean isEDBFile(String sFileName)
    {
        sFileName = sFileName.toLowerCase();
        if (sFileName.endsWith(".edb"))
        {
            return true;
        }
        return false;
    }

    public static boolean isSTMFile(String sFileName)
    {
        sFileName = sFileName.toLowerCase();
        if (sFileName.endsWith(".stm"))
        {
            return true;
        }
        return false;
    }

    /**
     * Unlike the extension tests, this is an exact, case-sensitive match on the whole name "Guid".
     */
    public static boolean isGUIDFile(String sFileName)
    {
        if("Guid".equals(sFileName))
        {
            return true;
        }
        return false;
    }

    public static boolean isCHKFile(String sFileName)
    {
        sFileName = sFileName.toLowerCase();
        if (sFileName.endsWith(".chk"))
        {
            return true;
        }
        return false;
    }

    /**
     * Any name ending in "tmp.log" after lowercasing counts, e.g. "E00tmp.LOG".
     */
    public static boolean isTmpLogFile(String sFileName)
    {
        sFileName = sFileName.toLowerCase();
        if (sFileName.endsWith("tmp.log"))
        {
            return true;
        }
        return false;
    }

    /**
     * Null, blank, or a trimmed value starting with "6.0" or "6.5" is rejected; every other
     * string, including "DAG" and unknown text, counts as 2007 or later.
     */
    public static boolean isExchange2007orAboveType(String server)
    {
        if(server == null)
        {
            return false;
        }

        String lsServer = server.trim();
        
        if ( "".equals(lsServer) || lsServer.startsWith("6.0") || lsServer.startsWith("6.5"))
        {
            return false;
        }

        return true;
    }

    /**
     * Additionally rejects strings starting with "8", so "8" is false while "14", "15" and "DAG"
     * are true.
     */
    public static boolean isExchange2010orAboveType(String server)
    {
        if(isExchange2007orAboveType(server) && !server.startsWith("8"))
        {
            return true;
        }

        return false;
    }

    /**
     * Additionally rejects strings starting with "14" or with "DAG", so "15" is true and "DAG" is
     * false.
     */
    public static boolean isExchange2013orAboveType(String server)
    {
        if(isExchange2010orAboveType(server) && !server.startsWith("14") && !server.startsWith("DAG"))
        {
            return true;
        }

        return false;
    }


    /**
     * Create a Database related with the giving Storage Group
     */
    public void CreateMailboxDataBase(String database, String group, String dbFullPath, String logFullPath, boolean mount)
    {
        if(psManager == null)
        {
            return;
        }
        psManager.NewMailboxDataBase(database, group, dbFullPath, logFullPath, mount);
    }

    /**
     * Same as CreateMailboxDataBase but without a mount option; a no-op without a PowerShell
     * manager.
     */
    public void CreatePublicFolderDatabase(String database, String group, String dbFullPath, String logFullPath)
    {
        if(psManager == null)
        {
            return;
        }
        psManager.NewPublicFolderDataBase(database, group, dbFullPath, logFullPath);
    }

    /**
     * Create a Storage Group
     */
    public void CreateStorageGroup(String name, String sgFullPath, String sgSystemPath, boolean circularLogging)
    {
        // Both conditions must hold; otherwise no storage group is created and nothing is
        // reported.
        if(isExchange2007orAboveType(sourcePath) == false || psManager == null)
        {
            return;
        }
        psManager.NewStorageGroup(name, sgFullPath, sgSystemPath, circularLogging);
    }

    /**
     * List the database belonging to the giving Storage Group
     */
    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$MailboxDatabaseNode> listStorageGroup(String sgName)
    {
        ArrayList<MSExchangePSManager$MailboxDatabaseNode> databaseNodes = new ArrayList();

        ArrayList<MSExchangePSManager$MailboxDatabaseNode> mailboxDatabases = getMailBoxDatabases();
        for (MSExchangePSManager$MailboxDatabaseNode mailboxNode : mailboxDatabases)
        {
            if (mailboxNode.getGroup().equals(sgName))
            {
                databaseNodes.add(mailboxNode);
            }
        }
        ArrayList<MSExchangePSManager$PublicFolderDatabaseNode> publicFolderDatabases = getPublicFolderDatabases();
        for (MSExchangePSManager$PublicFolderDatabaseNode publicFolderNode : publicFolderDatabases)
        {
            if (publicFolderNode.getGroup().equals(sgName))
            {
                databaseNodes.add(publicFolderNode);
            }
        }

        return databaseNodes;
    }

    /**
     * Adds the databases of a storage group node to that node.
     */
    @Override
    protected final void registerComponentNode(IVSSBasic$ComponentNode node)
    {
        // The last element of the node name, taken by FileUtil.getFileName, is used as the storage
        // group name; each matching database is added with its Guid, name, type and EDB path.
        if("STORAGE_GROUP_TYPE".equals(node.getType()))
        {
            ArrayList<MSExchangePSManager$MailboxDatabaseNode> databaseNodes = listStorageGroup(FileUtil.getFileName(node.getName()));
            for (MSExchangePSManager$MailboxDatabaseNode nodeMS : databaseNodes)
            {
                node.addDatabases(nodeMS.getGuid(), nodeMS.getName(), nodeMS.getType(),  nodeMS.getEdbFilePath());
            }
        }
    }

    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$PublicFolderDatabaseNode> getPublicFolderDatabases()
    {
        if (psManager != null)
        {
            if (publicFolderDatabaseCache == null)
            {
                publicFolderDatabaseCache = psManager.getPublicFolderDatabase("");
            }
            return publicFolderDatabaseCache;
        }
        return publicFolderDatabaseCache;
    }

    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getMailBoxDatabases()
    {
        if (psManager != null)
        {
            if (mailboxDatabaseCache == null)
            {
                mailboxDatabaseCache = psManager.getMailBoxDatabase("");
            }
            return mailboxDatabaseCache;
        }
        return mailboxDatabaseCache;
    }
    
    @ SuppressWarnings("unchecked")
    public ArrayList<MSExchangePSManager$StorageGroupNode> getStorageGroup()
    {
        if (psManager != null && !isExchange2010orAboveType(sourcePath))
        {
            if(storageGroupCache == null)
            {
                storageGroupCache = psManager.getStorageGroup();
            }
            return storageGroupCache;
        }
        return storageGroupCache;
    }

    /**
     * Fails with IOException if the target already exists, before anything is moved. With a group
     * the source becomes host, group and database joined by File.separator, e.g. "H\SG1\DB1" on
     * Windows; with an empty group the database name is passed alone.
     */
    public void moveDatabasePath(String group, String databaseName, String targetLocation, String guid)
            throws IOException
    {
        if (psManager == null) {
            return;
        }
        File targetFile = new File(targetLocation);
        if (targetFile.exists()) {
            throw new IOException("File " + targetLocation + " already exist");
        }
        String fullDbPath = databaseName;
        if (!"".equals(group)) {
            fullDbPath = localRootPath + File.separator + group + File.separator + databaseName;
        }
        psManager.moveDatabasePath(fullDbPath, targetLocation, guid);
    }

    /**
     * Passes straight through; a no-op without a PowerShell manager.
     */
    public void moveStorageGroupPath(String storageGroup, String logFolder, String systemFolder)
    {
        if (psManager == null) {
            return;
        }
        psManager.moveStorageGroupPath(storageGroup, logFolder, systemFolder);
    }
    
    /**
     * Builds "cscript.exe StoreDB.vbs" followed by the arguments, e.g. {"a","b"} gives
     * cscript.exe, StoreDB.vbs, a, b, and runs it with location as the working directory, so the
     * script must sit there.
     */
    public LineCommandResult runExchangeVBScript(String[] scriptArg, String location)
        throws IOException, InterruptedException
    {
         String[] commands = new String[2 + scriptArg.length];
         commands[0] = "cscript.exe";
         commands[1] = "StoreDB.vbs";
         for (int j =0 ; j < scriptArg.length; j++){
             commands[j+2] = scriptArg[j];
         }
         return LineCommand.run(commands, null, new File(location));
    }

        /**
         * Looks for a component node whose name equals name exactly on the storage group level and
         * returns its Guid, or "" when there is no match.
         */
        public String getStorageGroupGUID(String name)
    {
        // findStorageGroupLevel can return null, in which case no Guid is found.
        Collection<IVSSBasic$Node> nodes = findStorageGroupLevel("");
        if (nodes == null)
        {
            return "";
        }
        for (IVSSBasic$Node node : nodes)
        {

            if (node instanceof IVSSBasic$ComponentNode)
            {
                IVSSBasic$ComponentNode componentNode = (IVSSBasic$ComponentNode) node;
                if (componentNode.getName().equals(name))
                {
                    return componentNode.getGuid();
                }
            }

        }
        return "";
    }

    // Descends along the first node of each level until a level containing a storage group is found
    @ SuppressWarnings("unchecked")
    private Collection<IVSSBasic$Node> findStorageGroupLevel(String path)
    {
        Collection<IVSSBasic$Node> nodes = list(path);
        Iterator<IVSSBasic$Node> it = nodes.iterator();

        while (it.hasNext())
        {
            IVSSBasic$Node node1 = (IVSSBasic$Node) it.next();
            if ("STORAGE_GROUP_TYPE".equals(node1.getType()))
            {
                return nodes;
            }
            return findStorageGroupLevel(node1.getSelectionPath());
        }
        return null;
    }

    /**
     * Picks the rename by node type; an unknown type throws IOException, but only when a
     * PowerShell manager exists, since without one the method returns silently first.
     */
    public void renameInstance(String oldName, String newName, String type) throws IOException {
        if (psManager == null) {
            return;
        }
        if ("STORAGE_GROUP_TYPE".equals(type)) {
            psManager.renameStorageGroup(oldName, newName);
        } else if ("MAILBOX_DATABASE_TYPE".equals(type)) {
            psManager.renameMailboxDatabase(oldName, newName);
        } else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(type)) {
            psManager.renamePublicFolderDatabase(oldName, newName);
        } else {
            throw new IOException("[renameInstance] Un-supported type =" + type);
        }

    }

}
