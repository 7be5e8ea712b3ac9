/*
 * Fetches a restore set's file list and keeps the resulting download file sets in an on-disk
 * BlockDB table. run calls downloadFileList, which hands this tree to RestoreListCmd.startRestore,
 * and parseXml reads a UTF-8 XML stream through a DownloadFileSetTreeHandler built on this tree.
 * Producers store sets with insertFileSet and consumers take the first stored set with
 * removeFirst; both bump one counter that triggers commits, and insertFileSet also reports pending
 * file sizes to the shared RestoreOption. A SAX failure clears the table, and finished becomes
 * true when run ends, whether or not it succeeded.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.ScopeType;
import com.ixdaria.afc.bfs.SelectionEntry;
import com.ixdaria.afc.bfs.UserRestoreSelection;
import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.QuotaTarget;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.FileLogger;
import com.alrero.backup.RestoreListCmd;
import com.alrero.backup.RestoreException;
import com.alrero.backup.RestoreJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import lombok.SneakyThrows;

/**
 * Downloads the file list of a restore set and keeps its download file sets in a block database.
 */
public class DownloadFileSetTree implements ConflictAwareTask, QuotaTarget
{
    private final static ObcRes resource = ProjectInfo.getResource();
    /**
     * Shared by all instances; created lazily by log only when debug logging is on, and stopped
     * after a successful parse.
     */
    private static FileLogger logger = null;

    private BlockDB db;

    /**
     * Written through setLastXmlDir and setLastXmlFile and appended to the message of a SAX
     * failure in parseXml.
     */
    private String lastXmlDir; // last XML directory, shown in parse errors
    private String lastXmlFile; // last XML filename, shown in parse errors

    public ArrayList<RestoreFile> downloadFiles;

    private DownloadFileSetTreeHandler xmlHandler = null;

    private String noFileFoundMsg = resource.getMessage("NO_FILE_FOUND_CMD"); // no file found message
    private static String downloadingMsgKey = "ONLINE_RESTORE_CMD_DOWNLOADING_FILELIST_MSG";

    private String userInterruptedMsg = resource.getMessage("USER_INTERRUPTED");

    private boolean interrupted = false;  // interrupted flag

    protected final RestoreOption context; // Context 

    private boolean finished = false; // Finish flag

    /**
     * Stays true after sets are removed again, so run can tell an empty table that once held sets
     * from a list that produced none.
     */
    private boolean hasSets = false; // set once a file set was inserted

    private char pathSeparator;

    /**
     * Counts inserts and deletes together; a commit happens whenever it reaches a multiple of
     * 1024.
     */
    private volatile int addCounter = 0;

    /**
     * Loaded on the first openDb call and reused afterwards as the table's key and value types.
     */
    private static Class downloadFileSetKeyClass;

    private static Class downloadFileSetClass;

    private static boolean debugEnabled = (new String("true")).equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.DownloadFileSetTree.debug"));
    private static boolean saveXmlEnabled = (new String("true")).equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.DownloadFileSetTree.SaveXML"));

    public DownloadFileSetTree(RestoreOption context, String blockDBName)
    {
        this(context, openDb(context, blockDBName));
    }

    /**
     * SneakyThrows lets checked exceptions from the BlockDB constructor leave without a throws
     * clause; the database lives in the restore set's working directory under the given name.
     */
    @SneakyThrows
    private static BlockDB openDb(RestoreOption context, String blockDBName)
    {
        return new BlockDB(null, new File(context.restoreSet.getWorkingDir()), blockDBName, 
            (downloadFileSetKeyClass != null 
                ? downloadFileSetKeyClass : (downloadFileSetKeyClass = loadClass("com.ixdaria.obc.core.rset.file.DownloadFileSetKey"))),
            (downloadFileSetClass != null 
                ? downloadFileSetClass : (downloadFileSetClass = loadClass("com.ixdaria.obc.core.rset.file.DownloadFileSet"))), 
            true, 
            true, 
            "rw", 
            268435584, 
            440, 
            (short)110, 
            320, 
            (byte)9, 
            12, 
            2, 
            20000, 
            10000);
    }
    
    private DownloadFileSetTree(RestoreOption context, BlockDB db)
    {
        pathSeparator = File.separatorChar;    
        this.downloadFiles = new ArrayList<RestoreFile>(512);
        this.context = context;
        this.db = db;        
    }

    /**
     * Insert file set to db
     *
     * @param fileSet a new file set
     */
    public final void insertFileSet(DownloadFileSet fileSet)
    {
        DownloadFileSetKey key = new DownloadFileSetKey();
        db.insert(key, fileSet);

        addCounter++;
        
        // Because removeFirst bumps the same counter, commits follow every 1024 combined inserts
        // and deletes, e.g. 1000 inserts then 24 removals commit once, at 1024.
        if ((addCounter & 1023) == 0)
        {
            db.commit(); // commit every 1024 inserts
        }

        hasSets = true; // set

        // For a file set with three entries adjustPending runs three times with firstFile true,
        // false, false, each time passing that entry's stored size and original size.
        if (fileSet.isFile())
        {
            // count the files of the set as pending
            ArrayList<?> filelist = fileSet.getDownloadList();
            boolean firstFile = true;

            for (int j = 0; j < filelist.size(); j++)
            {
                RestoreFile rFile = (RestoreFile)filelist.get(j);

                long fileSize = rFile.getFileSize();
                long originalSize = rFile.getActualOrgFileSizeLong();

                context.adjustPending(true, firstFile, fileSize, originalSize);
                firstFile = false;
            }
        }
    }

    @SneakyThrows
    public final DownloadFileSet removeFirst()
    {
        // Reads the first stored set with the INVALID key and deletes it before returning, so each
        // set is handed out once; an empty table gives null.
        final DownloadFileSet fileSet = (DownloadFileSet)db.getFirstOrNext(DownloadFileSetKey.INVALID); // Fetch the object, remove later
        if (fileSet == null) return null;

        try
        {
            // lets the handler below compile: delete throws it without declaring it
            if (false)
            {
                throw (BdbException) null;
            }
            db.delete(fileSet);
        }
        catch (BdbException e)
        {
            // Wraps the delete failure with the set's path and key so the failing record can be
            // identified.
            throw new BdbException("[DownloadFileSetTree.removeFirst] Unable to delete dfs=" + fileSet.getCanonicalPath() + " key=" + fileSet.getKey(), e);
        }

        addCounter++;

        if ((addCounter & 1023) == 0) // commit every 1024 deletes
        {
            db.commit();
        }

        return fileSet;
    }

    /**
     * Should to commit data in memory to db file...
     */
    public final void commit()
    {
        db.commit(); // save data to db file.
    }

    /**
     * Delete the table in the DB
     */
    public final synchronized void deleteAll()
    {
        // Does nothing when no database is set; synchronized on this tree, so concurrent calls run
        // one after another.
        if (db == null) return;

        db.deleteTable();
    }

    /**
     * Parse the xml file
     *
     * @param in the inputStream from the inputStream
     * @throws IOException the exception
     * @throws ParserConfigurationException the exception
     * @throws SAXException the exception
     */
    public final void parseXml(InputStream in)
        throws
        IOException,
        ParserConfigurationException,
        SAXException
    {
        // With the SaveXML property on, the stream is first copied to a file in the restore
        // location and parsed from there, so the exact XML can be inspected; if
        // DownloadFileSetTree-cheat.xml exists in the same folder, that file is parsed instead.
        if (saveXmlEnabled)
        {
            RestoreLocation loc = context.getRestoreLocation();

            File temp = new File(loc.getName(), "DownloadFileSetTree_" + context.optionName + ".xml"); // debug
            BackupSetActions.copyStreamToFile(in, temp.getAbsolutePath());
            in.close();
            
            context.statusListener.fireInfoEvent("DownloadFileSetTree XML file \""+temp.getAbsolutePath()+"\" saved");

            in = new FileInputStream(temp);

            File devdebug = new File(loc.getName(), "DownloadFileSetTree-cheat.xml");

            if (devdebug.exists())
            {
                in.close();
                in = new FileInputStream(devdebug);
            }
        }

        try
        {
            RestoreJob.trace();

            // The parser receives characters through a reader, so the bytes are decoded as UTF-8
            // whatever encoding the XML declaration names.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in, "UTF8"));
            InputSource is = new InputSource(bufReader);

            final DownloadFileSetTree bTree = this;

            xmlHandler = new DownloadFileSetTreeHandler(bTree, this);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Validation is off, so no DTD is needed.
            spf.setValidating(false);

            try
            {
                Class xmlConstantsClass = Class.forName("javax.xml.XMLConstants");
            
                if (xmlConstantsClass != null)
                {
                    Field f = xmlConstantsClass.getField("FEATURE_SECURE_PROCESSING");
                    spf.setFeature((String)f.get(new String()), false);
                }
            }
            catch (Exception e)
            {
                // silently backs off if XMLConstants not found.
            }

            // external entities are never resolved
            try
            {
                // Both features sit in one try, so if the first is unsupported the second is not
                // attempted.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e)
            {
                // parser does not support these features
            }

            SAXParser saxParser = spf.newSAXParser();
            saxParser.parse(is, xmlHandler);

            // Flushes the sets inserted since the last 1024-boundary commit.
            db.commit();

            if (logger != null) logger.stop();
        }
        catch (org.xml.sax.SAXException se)
        {
            String exceptionMsg = se.getMessage();

            RestoreJob.trace();
            exceptionMsg += " LastXMLDir='" + StringUtil.safeString(lastXmlDir) + "' LastXMLFile='" + StringUtil.safeString(lastXmlFile) + "'";

            // Drops every set stored so far so a half-read list is not used; only SAX errors do
            // this, while an IOException leaves the table as it is.
            db.deleteTable();

            throw new SAXException(exceptionMsg);
        }                
    }

    public final boolean conflictsWith(JobDescriptor another)
    {
        // Reports no conflict with any other job.
        return false;
    }

    public final void onInit()
    {
    }

    public void run()
    {
        try
        {
            // Exceptions are printed and swallowed, so callers learn of a failure only through
            // isFinished and the table contents.
            downloadFileList();
            
            // A consumer may already have emptied the table, so hasSets keeps the no-file message
            // from appearing when sets did arrive.
            if (isEmpty() && !hasSets)
            {
                context.statusListener.showError(noFileFoundMsg);
                context.statusListener.updateProgress(noFileFoundMsg, "", -1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Set in finally, so a thread polling isFinished stops waiting even after an
            // exception.
            finished = true;
        }
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final boolean isEmpty()
    {
        return db.isEmpty();
    }

    /**
     * Download the file list from server side
     *
     * @throws RestoreException a Restore Exception
     * @throws IOException a IOException
     * @throws SAXException a SAXException
     * @throws ParserConfigurationException ParserConfigurationException
     */
    public void downloadFileList() throws RestoreException, IOException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException
    {
        String migrationMsg = resource.getMessage(downloadingMsgKey);

        context.statusListener.showMessage(migrationMsg);
        context.statusListener.updateProgress(migrationMsg, "", -1);

        RestoreListCmd fDownloader = new RestoreListCmd(context.restoreSet);
        context.getBackupSet();
        
        // Hands this tree to RestoreListCmd along with the context, profile, finished flag and
        // restore location name; commit then flushes whatever sets were inserted during the call.
        fDownloader.startRestore(context, context.profile, false, context.finished, context.getRestoreLocation().getName(), this);

        commit();

        // The completion text is BS_GENERAL_MSG filled with the downloading message and the
        // BS_COMPLETE text.
        migrationMsg = resource.getMessage("BS_GENERAL_MSG", migrationMsg, resource.getMessage("BS_COMPLETE"));
        context.statusListener.showMessage(migrationMsg);
        context.statusListener.updateProgress(migrationMsg, "", -1);
    }

    public final boolean isInterrupted()
    {
        return interrupted;
    }

    public final void setPathSeparator(char sep)
    {
        pathSeparator = '/';
    }

    /**
     * Static method to do a logging
     *
     * @param message any string message
     */
    public static void log(String message)
    {
        // Does nothing unless the debug property is true; the first call creates the logger and
        // starts it on its own thread, and later calls reuse it.
        if (debugEnabled)
        {
            if (logger == null)
            {
                logger = new FileLogger(new File("DownloadFileSetTree.log"), 262144L, 10, 5000L);
                new Thread(logger, "[Thread][Logger]").start();
            }

            logger.log(message);
        }
    }
    
    public final String getKey2() { return ""; }

    /**
     * Builds the restore selection.
     * @return the user restore selection object.
     */
    public final UserRestoreSelection buildSelection()
    {
        // Each selected source becomes an include entry built from its type code, job fields and
        // full path; deselected sources become exclude entries the same way.
        ArrayList<SelectionEntry> includeList = new ArrayList<SelectionEntry>(32);
        
        // build all selected sources
        for (RestoreFile ri: context.restoreSet.getSelectedSrc())
        {
            BackupFileType type = BackupFileType.fromCode(ri.getType());
            String inBackupJob = ri.getInBackupJob();
            String backupJob = ri.getBackupJob();
            String source = ri.getFullPath();
            
            SelectionEntry si = new SelectionEntry(type, inBackupJob, backupJob, source);
            includeList.add(si);
        }
        
        // build all deselected sources
        ArrayList<SelectionEntry> excludeList = new ArrayList<SelectionEntry>(32);
        
        for (RestoreFile ri: context.restoreSet.getDeselectedSrc())
        {
            BackupFileType type = BackupFileType.fromCode(ri.getType());
            String inBackupJob = ri.getInBackupJob();
            String backupJob = ri.getBackupJob();
            String destination = ri.getFullPath();
            
            SelectionEntry si = new SelectionEntry(type, inBackupJob, backupJob, destination);
            excludeList.add(si);
        }

        // build scope
        ScopeType scope = context.isShowAll() ? ScopeType.ALL : ScopeType.PIT;
        
        // build name filter
        NameFilter filter;
        
        // Scope is ALL when the context shows all, else PIT. Without a profile a default
        // NameFilter is used; otherwise the profile's pattern, match mode and target are combined
        // with the default locale and the backup set type.
        if (context.profile == null)
        {
            filter = new NameFilter();
        }
        else
        {
            SimpleUserProfile userProfile = context.profile;
            String backupSetType = context.restoreSet.getType();
            
            filter = new NameFilter(true, 
                                    userProfile.getPattern(),
                                    userProfile.getMatchMode(),
                                    userProfile.getTarget(),
                                    Locale.getDefault(),
                                    backupSetType);
        }
        
        UserRestoreSelection ur = new UserRestoreSelection(includeList, excludeList, scope, filter, context.finished, false);
		
        return ur;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the ClassNotFoundException as
     * cause, an unchecked error that openDb need not declare.
     */
    private static Class loadClass(String className) 
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e1)
        {
            NoClassDefFoundError e2 = new NoClassDefFoundError();
            e2.initCause(e1);
            throw e2;
        }
    }

    static ObcRes getResource()
    {
        return resource;
    }

    static boolean wasInterrupted(DownloadFileSetTree t)
    {
        return t.interrupted;
    }

    static boolean setInterrupted(DownloadFileSetTree t, boolean value)
    {
        return t.interrupted = true;
    }

    /**
     * The directory and file set here are appended to SAX failure messages in parseXml.
     */
    static String setLastXmlDir(DownloadFileSetTree t, String value)
    {
        return t.lastXmlDir = value;
    }

    static String setLastXmlFile(DownloadFileSetTree t, String value)
    {
        return t.lastXmlFile = value;
    }
    
    static char getPathSeparator(DownloadFileSetTree t)
    {
        return t.pathSeparator;
    }
}
