/*
 * Keeps a temporary local block database of a backup set's current file entries and serves
 * listings and file-system wrappers from it. open first downloads the database file into the
 * threadId directory and then opens it. If the file is missing or empty, or fails to open, the
 * table is rebuilt by parsing the server's XML index into a fresh table; after one rebuild, a
 * further open failure is rethrown. Download and rebuild retry with waits that cancel cuts short
 * through the shared SignalGate and the stopped flag. Events from the file-system wrappers pass
 * through an internal listener to the BackupSetEvent, and close deletes the local table.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupSetContext;
import com.ixdaria.afc.bfs.BackupSetFileSystem;
import com.ixdaria.afc.bfs.ClosableIterator;
import com.ixdaria.afc.bfs.DirectoryTask;
import com.ixdaria.afc.bfs.ExchangeSetValidator;
import com.ixdaria.afc.bfs.FileSetCleaner;
import com.ixdaria.afc.bfs.FileSetIterator;
import com.ixdaria.afc.bfs.FileSetValidator;
import com.ixdaria.afc.bfs.HyperVFileSystem;
import com.ixdaria.afc.bfs.LinkTask;
import com.ixdaria.afc.bfs.ListFileTask;
import com.ixdaria.afc.bfs.MsSqlFileSystem;
import com.ixdaria.afc.bfs.MySqlFileSystem;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.OracleFileSystem;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.AbstractListener;
import com.ixdaria.afc.event.GeneralListener;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.FormattedMessage;
import com.ixdaria.afc.io.InputStreamWrapper;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.rpc.CurrentIndexBlock;
import com.ixdaria.obc.core.bset.rpc.XmlIndexBlock;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RemoteFileDeleter;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.RetryingRequestSender;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.UnableToConnectException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.ixdaria.afc.db.bdb.BdbException;

/**
 * This class manages a temporary local copy of the BackupFile database
 * of a BackupSet.
 */
public class RemoteBDB implements com.ixdaria.obc.core.profile.QuotaTarget
{
    /**
     * When <code>true</code>, the BDB is printed as HTML once it is opened.
     */
    private static boolean printDebug = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obc.RemoteBDB.print" ) );

    /**
     * When <code>true</code>, the BDB is force to rebuild from XML.
     */
    private static boolean forceRebuild = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obc.RemoteBDB.forceRebuild" ) );


    /**
     * Debugging setting. When <code>true</code>, the XML index received from the server is saved to a file.
     */
    public static boolean saveXml = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obc.RemoteBDB.SaveXML" ) );

    /**
     * Internal setting to view debugging messages at the console
     */
    private static final boolean printOut = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obc.core.file.RemoteBDB.printout" ) );

    protected ProjectInfo projectInfo;

    protected BackupSet backupSet;

    /**
     * Set by cancel and checked by the download, copy and rebuild loops so they stop between
     * steps; it also makes openBdb rethrow instead of rebuilding.
     */
    protected boolean stopped = false;

    /**
     * Directory named by the threadId given to the constructor; it holds Remote.bdb and, when
     * saveXml is on, the saved XML index.
     */
    protected File bdbDir;

    protected File bdbFile;

    /**
     * Open table, null until openBdb succeeds; iterateFiles, listAll and isEmpty read it, so open
     * must have completed first.
     */
    private BlockDB bdb = null;

    /**
     * Counts completed rebuilds, whether by re-download or from XML; once it is above zero,
     * openBdb rethrows an open failure rather than rebuilding again.
     */
    private int rebuildCount = 0;

    protected BackupSetEvent backupSetEvent;

    protected static ObcRes resource = ProjectInfo.getResource();

    protected com.ixdaria.afc.event.GeneralEvent eventSource = new com.ixdaria.afc.event.GeneralEvent();

    protected String profileLogin;

    protected String profilePassword;

    /**
     * Becomes part of the saved file name RemoteBDB_<xmlTag>.xml when saveXml is on.
     */
    private String xmlTag;

    /**
     * When true, downloadBdb skips the download and rebuildBdb builds from the XML index; set by
     * forceRebuild or after an open failure, and cleared after a successful XML rebuild.
     */
    private boolean rebuildRequired = false;

    private BackupSrcFile handler = null;
    
    /**
     * Last XML file and directory, recorded through setLastXmlFile and setLastXmlDir and appended
     * to SAX error messages to locate a parse failure.
     */
    private String lastXmlFile = "";
    
    private String lastXmlDir = "";

    /**
     * Shared by the retry waits in downloadBdb and rebuildBdb; cancel signals it so that a pending
     * wait ends early.
     */
    private SignalGate waiter = new SignalGate();

    /**
     * Download retry wait in milliseconds; it starts at 5000, doubles after each failure up to
     * 300000, and keeps its value between calls of downloadBdb.
     */
    private long retryDelay = 5000L;
    
    /**
     * Message put in a progress event each time the download stream opens.
     */
    private String eventTag;

    /**
     * Event listener set in the constructor, used to pass events of
     * <code>eventSource</code> on to the {@link BackupSetEvent}.
     */
    protected GeneralListener listener = new AbstractListener() {
        // Debug events are forwarded as info only while DebugLog.debugEnabled is true; otherwise
        // they are dropped.
        public synchronized void onDebug(FiredEvent e)
        {
            if (!DebugLog.debugEnabled)
                return;

            onInfo( e );
        }

        public synchronized void onInfo(FiredEvent e)
        {
            String message = null;
            Object obj = e.getData();

            // FormattedMessage payloads are localized through getEventMessage; any other payload
            // falls back to the event's toString.
            if (obj instanceof FormattedMessage)
                message = getEventMessage( (FormattedMessage) obj );
            else
                message = e.toString();

			// Without a BackupSetEvent the message is dropped.
			if (backupSetEvent != null)
				backupSetEvent.fireLogInfoEvent(message);

        }

        public synchronized void onWarn(FiredEvent e)
        {
            String message = null;
            Object obj = e.getData();

            if (obj instanceof FormattedMessage)
                message = getEventMessage( (FormattedMessage) obj );
            else
                message = e.toString();

            if (backupSetEvent != null)
                backupSetEvent.fireLogWarnEvent( message );

        }

        public synchronized void onError(FiredEvent e)
        {
        	String message = null;
            Object obj = e.getData();

            if (obj instanceof FormattedMessage)
                message = getEventMessage( (FormattedMessage) obj );
            else
                message = e.toString();

            if (backupSetEvent != null)
				backupSetEvent.fireLogErrorEvent(message);
        }

        // System info and system errors reuse the info and error paths.
        public synchronized void onSystemInfo(FiredEvent e)
        {
            onInfo( e );
        }

        public synchronized void onSystemError(FiredEvent e)
        {
            onError( e );
        }
    };

    /**
     * Throws RuntimeException if the backup set or its ProjectInfo is null. Login and password are
     * read once here for createFileSystem, while the download and rebuild requests read them again
     * each time. The listener is registered on eventSource here and removed only in close.
     */
    public RemoteBDB(BackupSet backupSet, String threadId, BackupSetEvent backupSetEvent, String xmlTag, String eventTag)
    {
        if (backupSet == null)
        {
            throw new RuntimeException( "[RemoteBDB] BackupSet cannot be null." );
        }
        this.backupSet = backupSet;
        this.projectInfo = backupSet.getProjectInfo();

        if (this.projectInfo == null)
        {
            throw new RuntimeException( "[RemoteBDB] ProjectInfo cannot be null." );
        }
        this.profileLogin = projectInfo.getProfile().getLoginName();
        this.profilePassword = projectInfo.getProfile().getPassword();
        this.backupSet = backupSet;
        // threadId is used as a directory path, so two instances given the same threadId share one
        // Remote.bdb file.
        this.bdbDir = new File( threadId );
        this.bdbFile = new File( bdbDir, new StringBuffer( "Remote" ).append( ".bdb" ).toString() );
        this.backupSetEvent = backupSetEvent;
        eventSource.addListener( listener );
        this.xmlTag = xmlTag;

        // With forceRebuild, the download is skipped and the first open builds the table from XML.
        if (forceRebuild)
            rebuildRequired = true;
            
        this.eventTag = eventTag;

    }

    /**
     * Downloads the remote BDB into the <code>threadId</code> directory
     * and opens it.
     */
    public void open() throws Throwable
    {
        // The download must come first: openBdb rebuilds when it finds the file missing or empty,
        // which is what a skipped or timed-out download leaves behind.
        downloadBdb();

        openBdb();
    }

    /**
     * Returns the <code>BackupSet</code> of this BDB.
     */
    public final BackupSet getBackupSet()
    {
        return backupSet;
    }

    /**
     * Downloads the remote BDB file, retrying with a growing delay for up to six hours.
     *
     * @throws IOException
     * @throws InterruptedException
     */
    protected void downloadBdb() throws IOException, InterruptedException
    {
        // Any old copy is removed first, so a failed or skipped download leaves no stale file for
        // openBdb to open.
        if (FileUtil.exists( bdbFile ))
        FileUtil.delete( bdbFile );

        // With a rebuild pending, nothing is downloaded; the missing file then makes openBdb build
        // from XML.
        if (rebuildRequired)
            return;

        long startTime = System.currentTimeMillis();
        // Retries stop six hours after the first attempt, and the method then returns normally
        // without a file.
        long stopTime = startTime + (1000L * 60 * 60 * 6); // Only do it for 6hrs
        while (!stopped)
        {
            if (System.currentTimeMillis() > stopTime)
                break;

            byte[] buf = new byte[4096];
            InputStream in = null;

            try
            {
                if ((in = openBdbStream()) == null)
                    throw new IOException( "Cannot get BDB InputStream" );

                // Announces the download with eventTag once the stream has opened, before the
                // directory and file are created.
                BackupLogEvent e = new BackupLogEvent();
                e.message = eventTag;
                e.detail = "";
                e.progress = -1;
                backupSetEvent.fireLogBackupEvent( e );

                if (printOut) System.out.println( new StringBuffer().append( toString() ).append( " loadRemoteBDB mkdirs " ).append( bdbDir.getAbsolutePath() ).toString() );
                FileUtil.makeDirectories( bdbDir, true );
                OutputStream out = new BufferedOutputStream( new FileOutputStream( bdbFile ) );
                try
                {
                    int n = -1;
                    // Checking stopped between 4096-byte blocks lets cancel end a long copy; the
                    // method still closes the output and returns.
                    while (!stopped)
                    {
                        n = in.read( buf );
                        if (n == -1)
                            break;

                        out.write( buf, 0, n );
                    }
                }
                finally
                {
                    out.close();
                }
                // Success ends the method; the finally below still closes the input stream.
                return;
            }
            catch (Exception e)
            {
                // A cancel during the attempt exits the loop without another retry.
                if (stopped)
        			break;

				// The message gives the wait in seconds, for example 5 before the second attempt.
				String message = resource.getMessage( "BS_RETRY_BLOCK", new Long( retryDelay / 1000 ) );
				BackupLogEvent msg = new BackupLogEvent();
				msg.message = message;
				msg.detail = "";
				msg.progress = -1;
				backupSetEvent.fireLogBackupEvent( msg );
				waiter.await( retryDelay );

                
                // Example: 5000, 10000, 20000, 40000, 80000, 160000, then 320000 is capped to
                // 300000, after which the delay no longer changes.
                if (retryDelay != 300000L) 
                {
                	// Request to double the retryDelay but not to exceed the maxRetryDelay
                    retryDelay = retryDelay << 1;
                    if (retryDelay > 300000L)
                        retryDelay = 300000L;
                }

                continue;
            }
			finally
			{
				if (in != null)
					in.close();
			}
        }

    }

    /**
     * Login and password are read from the profile on each call, not taken from the fields set in
     * the constructor, and a new SequenceCounter is made per request.
     */
    protected InputStream openBdbStream() throws IOException
    {
        String profileLogin = projectInfo.getProfile().getLoginName();

        String profilePassword = projectInfo.getProfile().getPassword();
        
        SequenceCounter sc = new SequenceCounter();

        return CurrentIndexBlock.openIndexStream( profileLogin, profilePassword, backupSet.getID(), sc.next(), projectInfo );
    }

    /**
     * Opens the local BDB, rebuilding it first if the file is missing or empty.
     * If opening fails, the BDB is rebuilt from the XML index once and opened again.
     */
    protected synchronized void openBdb() throws Throwable
    {
        if (printOut) System.out.println( new StringBuffer().append( toString() ).append( " getBDB" ).toString() );

        if (bdb == null)
        {
            // A missing or zero-length file means the download produced no data, so the table is
            // built before opening.
            if (!bdbFile.exists() || bdbFile.length() == 0)
                rebuildBdb();

            try
            {
                // The sixth argument is false here, while rebuildBdb passes true when it creates
                // the table; the other arguments are the same values. The two class lookups are
                // cached in static fields on first use.
                bdb = new BlockDB(
                    null,
                    bdbDir,
                    "Remote",
                    backupFileKeyClass == null ? backupFileKeyClass = loadClass("com.ixdaria.afc.bfs.BackupFileKey") : backupFileKeyClass,
                    backupFileClass == null ? backupFileClass = loadClass("com.ixdaria.afc.bfs.BackupFile") : backupFileClass,
                    false,
                    true,
                    "rw",
                    268435584,
                    512,
                    (short) 128,
                    320,
                    (byte) 9,
                    12,
                    2,
                    Integer.MAX_VALUE,
                    Integer.MIN_VALUE
                );
                
                // Results are discarded; these calls read the table so that a damaged file throws
                // inside this try and takes the rebuild path.
                bdb.isEmpty();
				
				Iterator it = bdb.iterator();
				it.hasNext();
            }
            catch (Exception e)
            {
                // Only one rebuild per instance: once rebuildCount is raised, or after cancel, the
                // error propagates.
                if (rebuildCount > 0 || stopped) // has been rebuilt already, or cancelled
                    throw e;

                // bdb is non-null when the constructor succeeded but a probe read failed; its
                // table is dropped before the file is deleted.
                if (bdb != null)
                {
                    bdb.close();
                    bdb.deleteTable();
                }
                FileUtil.delete( bdbFile );

                bdb = null;
                rebuildRequired = true;
                // The recursive call finds no file and calls rebuildBdb with rebuildRequired set,
                // which builds from XML and raises rebuildCount to 1, so a second failure inside
                // that call is rethrown instead of recursing again.
                openBdb();
            }
        }
        
        if (printDebug)
        {
            RemoteBDB t = this;
            bdb.printAsHtml();
        }
    }

    /**
     * Returns the file system of <code>path</code>, wrapped according to the type of the backup set.
     */
    public final ClosableIterator getFileSystem(String path)
    {
        // path serves both to list the entries and as the filter handed to the context.
        Iterator it = iterateFiles( path );

        BackupSetContext context = createFileSystem( eventSource, it, path );
        // The wrapper is chosen by exact match on the backup set's type string; an unmatched type
        // gets the plain RemoteFileDeleter context.
        if ("Lotus Domino".equals( backupSet.getType() ))
            return new FileSetIterator(context);
        else if ("Lotus Notes".equals( backupSet.getType() ))
            return new FileSetValidator( context );
        else if ("Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ))
            return new FileSetCleaner( context );
        else if ("Microsoft Exchange Server".equals( backupSet.getType() )) 
        {
        	return new ExchangeSetValidator( context, backupSet.getApplicationVersion() );
        }
        else if ("Microsoft SQL Server".equals( backupSet.getType() ))
            return new MsSqlFileSystem( context );
        else if ("Microsoft Windows Virtualization".equals( backupSet.getType() ))
            return new HyperVFileSystem( context );
        else if ("MySQL".equals( backupSet.getType() ))
            return new MySqlFileSystem( context );
        else if ("Oracle Database Server".equals( backupSet.getType() ))
            return new OracleFileSystem( context );
        else if ("System State".equals( backupSet.getType() ))
            return new ListFileTask( context );
        else if ("VMware Virtualization".equals( backupSet.getType() ))
            return new DirectoryTask( context );
        else if ("Microsoft Windows System Backup".equals( backupSet.getType() ))
            return new LinkTask( context );
        else
            return context;

    }

    /**
     * Retrieve a List of {@link BackupFile} matching a
     * <code>prefix</code>.
     *
     * <p>
     * Only BackupFile <i>paths</i> that <i>begin with</i>
     * <code>prefix</code> are added to the returned List.
     * </p>
     *
     * @param prefix String to match in begin of path.
     */
    public final ArrayList<BackupFile> listFilesByPrefix(String prefix)
    {
        ArrayList<BackupFile> a = new ArrayList<BackupFile>();

        BackupFile bkFile;
        String path;
        // listAll walks every entry of the table, so each full path is tested; an empty prefix
        // matches all entries and a null prefix throws NullPointerException at the first entry.
        for (Iterator it = listAll( "Current" ); it.hasNext(); )
        {
            bkFile = (BackupFile) it.next();
            path = bkFile.getFullPath();
            if (path.startsWith( prefix ))
                a.add( bkFile );
        }

        return a;
    }

    protected Iterator listAll(String path)
    {
        // The path argument is not used; the listing starts at IBptree.NULL_KEY and covers the
        // whole table.
        return bdb.list( null, IBptree.NULL_KEY, false );
    }

    /**
     * Iterates the files of <code>dir</code> in the current backup.
     */
    public Iterator<BackupFile> iterateFiles(String dir)
    {
        // Lists the entries under dir in the Current set with a default NameFilter; bdb must
        // already be open.
        return BackupSetFileSystem.listFilesInDb( bdb, "Current", dir, new NameFilter(), "" );
    }

    /**
     * Throws RuntimeException on every call, as getTargetBackupFile does.
     */
    public BackupFileIterator<BackupFile> getBackupFiles(String path)
    {
        throw new RuntimeException( "[RemoteBDB.getBackupFiles] This method should never be called for v6 BackupFileSystem " );
    }

    public BackupFile getTargetBackupFile(BackupFile link)
    {
        throw new RuntimeException( "[RemoteBDB.getTargetBackupFile] This method should never be called for v6 BackupFileSystem " );
    }

    /**
     * Rebuild BDB.
     */
    protected void rebuildBdb() throws Throwable
    {
        if (printOut) System.out.println( new StringBuffer().append( toString() ).append( " ReBuild BDB" ).toString() );

        // Without a pending XML rebuild, the rebuild is just another download, which still counts
        // toward rebuildCount.
        if (!rebuildRequired)
        {
            downloadBdb();
            rebuildCount++;
            return;
        }

        String message = resource.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage( "BS_REBUILD_INDEX" ) );

        BackupLogEvent event = new BackupLogEvent();
        event.message = message;
        event.detail = "";
        event.progress = -1;
        backupSetEvent.fireLogBackupEvent( event );
        backupSetEvent.fireLogLocalInfoEvent( message );
        backupSetEvent.fireLogInfoEvent( message );

        int count = 0;
        while (true)
        {
            if (stopped)
                return;
            // The first attempt runs at once; each retry waits 15 minutes, which cancel ends early
            // through waiter.
            if (count > 0)
                waiter.await( 15 * 60 * 1000 ); // 15mins
            if (stopped)
                return;

            try
            {
                String profileLogin = projectInfo.getProfile().getLoginName();

                String profilePassword = projectInfo.getProfile().getPassword();
                
                SequenceCounter sc = new SequenceCounter();
                
                // Requests the XML index of the Current set; RetryingRequestSender sends it and
                // returns the response stream.
                XmlIndexBlock request = new XmlIndexBlock( profileLogin, profilePassword, backupSet.getID(), "Current", sc.next(), projectInfo );

                InputStream in = new RetryingRequestSender( request ).sendRequest();

                in = new InputStreamWrapper( in );

                in = new BufferedInputStream( in );
                try
                {
                    // When saveXml is on, the whole response is written to disk first and parsing
                    // then reads the saved copy, so the file matches what was parsed.
                    if (saveXml)
                    {
                        File localXml = new File(bdbDir,"RemoteBDB_" + xmlTag + ".xml");
                        BackupSetActions.copyStreamToFile(in, localXml.getAbsolutePath());
                        in.close();
                        backupSetEvent.fireInfoEvent( "BDB XML file \"" + localXml.getAbsolutePath() + "\" saved" );
                        in = new FileInputStream(localXml);
                    }
                        
                    if (DebugLog.debugEnabled)
                        DebugLog.printDebug( "FileTreeRemote", "parse tree ", "begin" );

                    try
                    {
                        if (!stopped)
                        {
                            BlockDB f = null;
                            // The table is created with true as the sixth argument, in the same
                            // directory and under the same name that openBdb later opens.
                            f = new BlockDB(
                                null,
                                bdbDir,
                                "Remote",
                                backupFileKeyClass == null ? backupFileKeyClass = loadClass("com.ixdaria.afc.bfs.BackupFileKey") : backupFileKeyClass,
                                backupFileClass == null ? backupFileClass = loadClass("com.ixdaria.afc.bfs.BackupFile") : backupFileClass,
                                true,
                                true,
                                "rw",
                                268435584,
                                512,
                                (short) 128,
                                320,
                                (byte) 9,
                                12,
                                2,
                                Integer.MAX_VALUE,
                                Integer.MIN_VALUE
                            );

                            // The index is decoded as UTF-8.
                            BufferedReader br = new BufferedReader( new InputStreamReader( in, "UTF8" ) );
                            
                            InputSource inputSource = new InputSource( br );

                            // The handler is given this instance and the new table f.
                            FileTreeHandler handler = new FileTreeHandler( this, f );
                            
                            if (DebugLog.debugEnabled)
                                DebugLog.printDebug( "bdbRebuild", "parse", "setValidating" );
                                                        
                            SAXParserFactory spf = SAXParserFactory.newInstance();

                            spf.setValidating( false );
                            
                            // Turn secure processing on; skipped where javax.xml.XMLConstants is not available.
                            try 
                            {
                              // Secure processing is looked up by reflection and turned on when
                              // present; any failure is ignored and parsing goes ahead without it.
                              Class xmlConstantsClass = Class.forName("javax.xml.XMLConstants");
                              if (xmlConstantsClass != null)
                                spf.setFeature((String)xmlConstantsClass.getField("FEATURE_SECURE_PROCESSING").get(new String()), true);
                            } catch (Exception e2) {} 

                            // Do not resolve external entities or external DTDs.
                            try
                            {
                              // If the parser rejects one of these features, the exception skips
                              // the remaining settings in this block and is ignored.
                              spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                              spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                              spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                            } catch (Exception e3) {}

                            SAXParser sp = spf.newSAXParser();
                                        
                            if (!stopped)
                            {
                                try
                                {
                                    if (DebugLog.debugEnabled)
                                        DebugLog.printDebug( "bdbRebuild", "parse", "parse" );
                                    sp.parse( inputSource, handler );
                                }
                                finally
                                {
                                    // The new table is closed whether or not the parse succeeds.
                                    f.close();
                                }
                            }
                        }
                    }
                    catch (SAXException e1)
                    {
                    	// The rethrown SAXException carries the original message plus the escaped
                    	// last XML directory and file, and the outer catch handles it like any
                    	// other failure.
                    	String msg = new StringBuffer().append(e1.getMessage()).append(" LastXMLDir='").append(com.ixdaria.afc.util.StringUtil.escape(lastXmlDir)).append("' LastXMLFile='").append(com.ixdaria.afc.util.StringUtil.escape(lastXmlFile)).append("'").toString();
                    	// Wrap the exception again, adding the last XML position
                    	throw new SAXException(msg); 
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
                // A cancel ends the method without error, leaving rebuildRequired set and
                // rebuildCount unchanged.
                if (stopped)
                    return;

                // Trace: failures raise count from 0 to 5 across five retries; the sixth failure
                // finds count at 5 and throws InterruptedIOException, so there are six attempts
                // with up to 75 minutes of waiting.
                if (count == 5)
                {
                    message = resource.getMessage( "BS_RETRY_REBUILD_INDEX_FAILED", new Integer( 5 ), e.getMessage() );
                    throw new InterruptedIOException( message );
                }

                count++;

                // The retry message gives the 900-second wait.
                message = resource.getMessage( "BS_RETRY_BLOCK", new Long( 15 * 60 ) );
                backupSetEvent.fireRetryLogInfoEvent( message );

                // Connection failures are logged only in debug mode; every other error is logged.
                if (DebugLog.debugEnabled || !(e instanceof UnableToConnectException))
                {
                    message = e.getMessage();
                    backupSetEvent.fireLogInfoEvent( message );
                }

                continue;
            }

            String phrase = resource.getMessage( "BS_COMPLETE" );

            String statusMessage = resource.getMessage( "BS_GENERAL_MSG", message, phrase );
            event.message = statusMessage;
            event.detail = "";
            event.progress = -1;
            backupSetEvent.fireLogBackupEvent( event );
            backupSetEvent.fireLogLocalInfoEvent( statusMessage );
            backupSetEvent.fireLogInfoEvent( statusMessage );

            break;
        }

        // Clearing the flag lets later downloads run, and raising rebuildCount makes the next open
        // failure rethrow.
        rebuildRequired = false;

        rebuildCount++;
    }

    /**
     * Returns the constructed message of the <code>e</code>
     * {@link FormattedMessage}.
     */
    public static String getEventMessage(FormattedMessage e)
    {
        // For DELETING_FILE_TPLATE, the first argument is itself a resource key and is replaced in
        // the array returned by getArguments with its localized text before the general lookup
        // below; the checksum variant takes the fifth argument as its parameter.
        String tag = e.getKey();
        Object[] param = e.getArguments();

        String message = null;
        if ("DELETING_FILE_TPLATE".equals( tag ))
        {
            if ("DELETE_INCORRECT_CHECKSUM_TPLATE".equals( param[0].toString() ))
            {
                param[0] = resource.getMessage( "DELETE_INCORRECT_CHECKSUM_TPLATE", param[4].toString() );
            }
            else if ("BROKEN_LINK_DELTA_TPLATE".equals( param[0].toString() ))
            {
                param[0] = resource.getMessage( "BROKEN_LINK_DELTA_TPLATE" );
            }
            else if ("DELETE_ORPHAN_CHECKSUM_REASON_TPLATE".equals( param[0].toString() ))
            {
                param[0] = resource.getMessage( "DELETE_ORPHAN_CHECKSUM_REASON_TPLATE" );
            }
            else
                param[0] = resource.getMessage( param[0].toString() );
        }
        else if ("BROKEN_LINK_DELTA_TPLATE".equals( tag ))
        {
            // The file name comes from the first argument and the delta name from the third.
            String file = (String) param[0];
            String delta = (String) param[2];

            message = resource.getMessage( "CORRUPTED_DELTA_FILE", file, delta );

            return message;
        }
        else if ("NO_COMPONENTS_XML_TPLATE".equals( tag ) || "NO_WRITERS_XML_TPLATE".equals( tag ))
        {
            // A null argument array gives an empty file name.
            String file = param != null ? (String) param[0] : "";

            message = resource.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage( tag ), file );

            return message;
        }

        // Reached for all other keys and after DELETING_FILE_TPLATE, using the updated array.
        message = resource.getMessage( tag, param );

        return message;
    }

    protected BackupSetContext createFileSystem(GeneralEvent eventSource, Iterator listAll, String filter)
    {
		// Uses the login and password captured in the constructor; the listing iterator and filter
		// come from getFileSystem.
		return new RemoteFileDeleter( backupSet.getName(), backupSet.getID(),
		    "Current",
		    false,
		    eventSource,
		    null,
		    listAll,
		    filter,
		    projectInfo,
			profileLogin,
			profilePassword, backupSetEvent);
    }

    public void close()
    {
        // The listener is removed first, so events stop even when bdb was never opened; an open
        // table is then closed and its table deleted, which discards the local copy.
        eventSource.removeListener( listener );

        if (bdb == null)
            return;
        bdb.close();
        bdb.deleteTable();
    }

    public final void cancel()
    {
        // Waking waiter ends any pending retry wait, and the loops see stopped at their next
        // check.
        this.stopped = true;
        waiter.signal();
    }

    public boolean isEmpty() throws UnexpectedExpt {
    	// Reads the open table, so open must have succeeded first.
    	return bdb.isEmpty();
    }
    
    public String toString()
    {
        // Used as the prefix of printOut console lines.
        return new StringBuffer( "[RemoteBDB] BDB Filename: " ).append( bdbFile.getName() ).toString();
    }

    /**
     * Find a folder with <code>path</code> in the BackupFileSystem.
     */
    public final BackupFile findFolder(String path)
    {
        // Returns the first entry with type code 2, or the first link entry with type code 7 whose
        // target has type code 2, in which case the link entry itself is returned; null when
        // nothing matches. As written here, getBackupFiles and getTargetBackupFile throw
        // RuntimeException.
        byte type;
        BackupFileIterator it = getBackupFiles( path );
        while (it.hasNext())
        {
        	BackupFile bkFile = it.nextFile();
            type = bkFile.getTypeCode();
            
            if (type == 2) {
                return bkFile;
            } else if (type == 7) {
                BackupFile target = getTargetBackupFile( bkFile );
                if (target.getTypeCode() == 2)
                    return bkFile;
            }
        }

        return null;
    }    

    /**
     * Returns the last entry of <code>path</code> whose type code is 2, 0, 5, 4 or 7.
     */
    public final BackupFile findLastFile(String path)
    {
        byte type;
        BackupFile out = null;

        BackupFile bkFile;
        BackupFileIterator files = getBackupFiles( path );
        while (files.hasNext())
        {
            bkFile = files.nextFile();
            type = bkFile.getTypeCode();
            if (type == 2 ||
                type == 0 ||
                type == 5 ||
                type == 4 ||
                type == 7)
            {
                // Later matches replace earlier ones, so iteration order decides which entry is
                // returned.
                out = bkFile;
            }
        }

        return out;
    }

    /**
     * ClassNotFoundException is rethrown as NoClassDefFoundError, with the original exception as
     * its cause.
     */
    private static Class loadClass(String name) throws Throwable
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            Error error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Loaded on first use by openBdb or rebuildBdb and shared by all instances.
     */
    private static Class backupFileKeyClass;

    private static Class backupFileClass;


    /**
     * Returns the console print out setting.
     *
     * @return boolean the printOut value of the RemoteBDB class.
     */
    static boolean isPrintOut()
    {
        return printOut;
    }
    
    /**
     * Package-level setters that record the last XML directory and file for SAX error messages;
     * each one returns its argument unchanged.
     */
    static String setLastXmlDir(RemoteBDB bdb, String lastFile) {
		bdb.lastXmlDir = lastFile;
		return lastFile;
    }
    static String setLastXmlFile(RemoteBDB bdb, String lastFile) {
		bdb.lastXmlFile = lastFile;
		return lastFile;
    }
}
