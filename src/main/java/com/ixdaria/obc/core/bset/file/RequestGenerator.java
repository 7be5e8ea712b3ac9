/*
 * Collects the changes found in a backup source, queues them in a change table and turns each into
 * an upload task run on thread pools. The add methods clone each entry, tag it with an upload
 * type, count it in the statistics and store it. run(), on its own thread, takes entries out,
 * builds the matching task through overridable factory methods and submits it to a task pool, or
 * to a separate delta pool for GEN_DELTA entries. Updated files may be sent as in-file deltas made
 * from checksums fetched from the server, falling back to a full upload when no delta can be made.
 * Lifecycle events, quit or a completed abort end the loop, and shutdown stops both pools.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.DetailedListener;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.TaggedMessage;
import com.ixdaria.afc.io.EfsInputStream;
import com.ixdaria.afc.io.ReadAheadInputStream;
import com.ixdaria.afc.io.RestoreOutputStream;
import com.ixdaria.afc.io.TolerantGzipInputStream;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.rpc.ChecksumBlock;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.DeltaEventSource;
import com.alrero.backup.DeltaException;
import com.alrero.backup.DeltaFileGenerator;
import com.alrero.backup.DeltaInterruptedException;
import com.alrero.backup.DeltaListener;
import com.alrero.backup.DeltaMaxSizeExceededException;
import com.alrero.backup.DeltaSettings;
import com.alrero.backup.DeltaSizeMismatchException;
import com.alrero.backup.DeltaSourceException;
import com.alrero.backup.Environment;
import com.alrero.backup.HotUploadWatcher;
import com.alrero.backup.Queue;
import com.alrero.backup.ReportManager;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.UploadProvider;
import com.alrero.backup.VMHostBase;

import lombok.SneakyThrows;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Producers call the add methods and detectMovedFiles to fill changeTable, while run() consumes it
 * on its own thread. The two sides also share statistics, and the finished and abortRequested
 * flags decide when run() stops.
 */
public class RequestGenerator implements BfsConfig, Runnable
{
   private static final String deltaThreadsSetting = System.getProperty( "com.ixdaria.obc.core.bset.file.RequestGenerator.maxDeltaThreads" );

   /**
    * Number of delta jobs deltaQueue may run at once. Without the system property it is a quarter
    * of the processor count, kept between 1 and 2: 2 cores gives 0, raised to 1; 8 cores gives 2;
    * 16 cores gives 4, capped to 2. A set property is parsed as is, so a non-numeric value makes
    * class initialisation fail.
    */
   private static final int maxDeltaThreads = ( ( deltaThreadsSetting == null ) ? Math.min( 2, Math.max( 1,
         ( Environment.getProcessorCount() / 4 ) ) ) : Integer.parseInt( deltaThreadsSetting ) );

   /**
    * Default worker count for taskQueue, the processor count capped at 4. The constructors without
    * a concurrency argument use it, and the concurrentRequestSetting property overrides it.
    */
   private static int defaultThreads = Math.min( 4, Environment.getProcessorCount() );

   /**
    * When this property parses as an integer, it replaces the concurrency given to the
    * constructor. When it is absent, Integer.parseInt(null) throws NumberFormatException and the
    * constructor's value stays.
    */
   public static final String concurrentRequestSetting = System.getProperty( "com.ixdaria.obc.core.bset.file.RequestGenerator.maxConcurrentRequest" );

   /**
    * Read once at class load. When true, addUpdatedFile and shouldGenerateDelta print their delta
    * decisions to standard output.
    */
   private static boolean deltaDebug = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.delta.debug" ) );

   /**
    * Matches names ending in four digits, five dash-led two-digit groups, then .F, .I or .D and
    * .vddk, for example a.0000-11-22-33-44-55.I.vddk. In a VMware Virtualization set a matching
    * new or updated file skips the in-file delta checks.
    */
   private static final Pattern vddkPattern = Pattern.compile( ".*\\.\\d{4}(-\\d{2}){5}\\.(F|I|D)\\.vddk$" );

   protected ObcRes resource;

   /**
    * Passed to the task constructors other than finishBackupTask and generateDeltaTask. For MAPI
    * mail it also makes the temporary file name in generateDeltaFile unique.
    */
   protected SequenceCounter deltaContext;

   protected BackupSet backupSet;

   protected AbstractDestination destination;

   private String profileOwner;

   private String profileToken;

   protected String backupSetId;

   protected String sourcePath;

   protected BackupSetEvent event;

   /**
    * Only shutdown sets this, and nothing in this class clears it. The run loop, isFinished and
    * shutdown all test it, so a generator cannot be restarted after it is set.
    */
   protected boolean finished;

   protected ProjectInfo projectInfo;

   /**
    * Blocking sleep used for the 500 ms back-off while a finish entry waits for a delta, and for
    * the 60-second pause before a checksum retry.
    */
   private SignalGate sleeper;

   /**
    * Passed to backupSet.getChecksumFile and getDeltaFile to choose their paths. It also makes
    * decorateMessage prefix log text with the local-copy label.
    */
   private boolean localCopy;

   private DeltaListener deltaListener;

   /**
    * Shared store of pending changes. The add methods write to it from the caller's thread, and
    * run() reads, removes and sometimes re-adds entries. detectMovedFiles also works on its
    * new-file and deleted-file databases.
    */
   protected BackupFileChangeTable changeTable;

   /**
    * True only when projectInfo is given and UserProfile.isNewSetAllowed() holds. When false, no
    * in-file delta is arranged and a warning is logged instead.
    */
   private boolean blockDeltaSupported;

   private boolean inFileDeltaEnabled;

   /**
    * A file's size must be strictly greater than this, and above zero, before a checksum path or
    * delta is arranged. A file of exactly this size gets a full upload.
    */
   private long minDeltaSize;

   /**
    * volatile because requestAbort may be called on a different thread than run(). Once it is set,
    * run() returns when isComplete() reports all queued work done, instead of stopping the pools
    * at once as shutdown does.
    */
   private volatile boolean abortRequested;

   /**
    * Progress event for the delta in flight. generateDeltaFile replaces it with a titled event
    * before each delta, and onProgress writes its percent. generateDeltaSafely fires a fresh empty
    * one when the delta ends.
    */
   public BackupLogEvent deltaEvent;

   /**
    * Keeps the block-delta-not-enabled warning from being fired for every qualifying file.
    * addNewFile and shouldGenerateDelta both set and test it.
    */
   private boolean blockDeltaWarned;

   protected MAPIExMessageBackupManager mapiManager;

   protected VMHostBase fileHandler;

   /**
    * Pool for every task except delta generation. Its size comes from the property or the
    * constructor's concurrency, and it shares concurrencyThreadGroup with deltaQueue.
    */
   protected ConcurrencyManager taskQueue;

   /**
    * Delta type string for this run. "F" turns off delta generation in shouldGenerateDelta and
    * generateDeltaFile. "I" takes the incremental message and the file's backup job as base; any
    * other value takes the differential message and the full backup job.
    */
   protected String deltaType;

   protected UploadStatistics statistics;

   private String workingDir;

   private DeltaEventSource deltaNotifier;

   private long deltaSourceSize; // size of the most recent delta source

   private long deltaProgress; // size of the most recently completed data

   /**
    * One static group holds the threads of both pools of every generator instance.
    */
   private static final ThreadGroup concurrencyThreadGroup = new ThreadGroup( "[RequestGenerator.ConcurrencyManager]" );

   /**
    * Pool for GEN_DELTA tasks only, sized by maxDeltaThreads and independent of taskQueue's limit.
    * run() scans its jobs to hold back finish entries that conflict with a delta in progress.
    */
   protected ConcurrencyManager deltaQueue = new ConcurrencyManager( concurrencyThreadGroup, maxDeltaThreads );

   /**
    * Every callback overridden here calls shutdown, which sets finished, ends the run loop and
    * stops both pools. The listener is added at the start of run() and removed in its finally
    * block.
    */
   private DetailedListener backupSetListener = new EventAdapter()
   {
      public final void onInit()
      {
         shutdown();
      }

      public final void onPrepare()
      {
         shutdown();
      }

      public final void onAbort()
      {
         shutdown();
      }

      public final void onConnect()
      {
         shutdown();
      }

      public final void onRestore( FiredEvent m )
      {
         shutdown();
      }

      public final void onPause( FiredEvent m )
      {
         shutdown();
      }

      public final void onRetry( FiredEvent m )
      {
         shutdown();
      }

      public final void onEnd()
      {
         shutdown();
      }

      public final void onDisconnect()
      {
         shutdown();
      }

      public final void onReset()
      {
         shutdown();
      }

      public final void onResume( FiredEvent m )
      {
         shutdown();
      }

      public final void onMove( FiredEvent m )
      {
         shutdown();
      }

      public final void onFinished()
      {
         shutdown();
      }
   };

   /**
    * Upload provider kept for other code; this class only stores and returns it.
    */
   private UploadProvider callback;

   /**
    * Lazily loaded request classes, cached in static fields shared by all instances; loadClass
    * handles a missing class.
    */
   private static Class newFileClass;

   private static Class updatedFileClass;

   private static Class deletedFileClass;

   private static Class copyFileClass;

   private static Class updatePermissionClass;

   private static Class movedFileClass;

   private static Class updateHeaderClass;

   /**
    * Public entry point for sets without MAPI or VMware handling; it delegates with localCopy
    * false.
    */
   public RequestGenerator( BackupSetEvent event, BackupSet backupSet, String sourcePath, Queue cloudQueue, ProjectInfo projectInfo,
         String deltaType, String workingDir )
   {
      this( event, backupSet, sourcePath, cloudQueue, projectInfo, deltaType, false, workingDir );
   }

   /**
    * Creates a fresh UploadStatistics bound to the event for this generator.
    */
   private RequestGenerator( BackupSetEvent event, BackupSet backupSet, String sourcePath, Queue cloudQueue, ProjectInfo projectInfo,
         String deltaType, boolean localCopy, String workingDir )
   {
      this( event, backupSet, sourcePath, cloudQueue, projectInfo, deltaType, localCopy, ( MAPIExMessageBackupManager )null, ( VMHostBase )null,
            new UploadStatistics( event ), workingDir );
   }

   /**
    * For MAPI mail sets. It keeps the given manager, sizes taskQueue with defaultThreads and
    * creates a new UploadStatistics.
    */
   public RequestGenerator( BackupSetEvent event, BackupSet backupSet, String sourcePath, Queue cloudQueue, ProjectInfo projectInfo,
         String deltaType, boolean localCopy, MAPIExMessageBackupManager mapiManager, String workingDir )
   {
      this( event, backupSet, sourcePath, cloudQueue, projectInfo, deltaType, localCopy, mapiManager, ( VMHostBase )null, new UploadStatistics( event ), workingDir,
            defaultThreads );
   }

   /**
    * Same as the MAPI constructor but with an explicit taskQueue size, which the
    * concurrentRequestSetting property can still override.
    */
   public RequestGenerator( BackupSetEvent event, BackupSet backupSet, String sourcePath, Queue cloudQueue, ProjectInfo projectInfo,
         String deltaType, boolean localCopy, MAPIExMessageBackupManager mapiManager, String workingDir, int concurrency )
   {
      this( event, backupSet, sourcePath, cloudQueue, projectInfo, deltaType, localCopy, mapiManager, ( VMHostBase )null, new UploadStatistics( event ), workingDir,
            concurrency );
   }

   /**
    * For sets read through a VMHostBase handler. The handler goes to the new and updated file
    * tasks and to backupSet.getInputStream during delta generation.
    */
   public RequestGenerator( BackupSetEvent event, BackupSet backupSet, String sourcePath, Queue cloudQueue, ProjectInfo projectInfo,
         String deltaType, boolean localCopy, VMHostBase fileHandler, String workingDir )
   {
      this( event, backupSet, sourcePath, cloudQueue, projectInfo, deltaType, localCopy, ( MAPIExMessageBackupManager )null, fileHandler, new UploadStatistics( event ),
            workingDir, defaultThreads );
   }

   /**
    * Delegates to the full constructor with defaultThreads as the task pool size.
    */
   private RequestGenerator( BackupSetEvent event, BackupSet backupSet, String sourcePath, Queue cloudQueue, ProjectInfo projectInfo,
         String deltaType, boolean localCopy, MAPIExMessageBackupManager mapiManager, VMHostBase fileHandler, UploadStatistics statistics, String workingDir )
   {
      this( event, backupSet, sourcePath, cloudQueue, projectInfo, deltaType, localCopy, ( MAPIExMessageBackupManager )null, ( VMHostBase )null, statistics,
            workingDir, defaultThreads );
   }

   /**
    * Sets defaults first, builds the delta listener, then takes the arguments. backupSet and event
    * must not be null, since both are dereferenced. projectInfo may be null, which leaves the
    * profile credentials null and block delta off.
    */
   private RequestGenerator( BackupSetEvent event, BackupSet backupSet, String sourcePath, Queue cloudQueue, ProjectInfo projectInfo,
         String deltaType, boolean localCopy, MAPIExMessageBackupManager mapiManager, VMHostBase fileHandler, UploadStatistics statistics, String workingDir,
         int concurrency )
   {
      resource = ProjectInfo.getResource();
      System.currentTimeMillis();
      deltaContext = new SequenceCounter();
      finished = false;
      sleeper = new SignalGate();
      this.localCopy = false;
      changeTable = new BackupFileChangeTable();
      new ArrayList();
      blockDeltaSupported = false;
      inFileDeltaEnabled = false;
      minDeltaSize = 0;
      abortRequested = false;
      deltaEvent = new BackupLogEvent();
      blockDeltaWarned = false;
      this.mapiManager = null;
      this.fileHandler = null;
      deltaNotifier = new DeltaEventSource();
      // Turns notifications from deltaNotifier into log events. run() adds it to deltaNotifier at
      // the start and removes it at the end.
      deltaListener = new DeltaListener()
      {
         // Each callback is synchronized on the listener, so notifications from concurrent delta
         // jobs are handled one at a time. Errors go to the local, normal and server error logs.
         public final synchronized void onError( FiredEvent m )
         {
            String details = m.toString();
            details = decorateMessage( details );
            TaggedMessage tm = new TaggedMessage( "gdt", details );
            RequestGenerator.this.event.fireLogLocalErrorEvent( tm );
            RequestGenerator.this.event.fireLogErrorEvent( tm );
            RequestGenerator.this.event.fireLogServerErrorEvent( details );
         }

         // Formats the start message with the notification text and sends it to the normal, local
         // and server info logs.
         public final synchronized void onStart( FiredEvent m )
         {
            String start = resource.getMessage( "DB_DOWNLOAD_DELTA_INFO_START", m.toString() );
            start = decorateMessage( start );
            TaggedMessage startMessage = new TaggedMessage( "gdt", start );
            RequestGenerator.this.event.fireLogInfoEvent( startMessage );
            RequestGenerator.this.event.fireLogLocalInfoEvent( startMessage );
            RequestGenerator.this.event.fireLogServerInfoEvent( start );
         }

         public final synchronized void onComplete( FiredEvent m )
         {
            String guid = m.toString();
            String complete = resource.getMessage( "DB_DOWNLOAD_DELTA_INFO_END" );
            complete = complete + " (" + guid + ")";
            complete = decorateMessage( complete );
            TaggedMessage tm = new TaggedMessage( "gdt", complete );
            RequestGenerator.this.event.fireLogInfoEvent( tm );
            RequestGenerator.this.event.fireLogInfoEvent( tm );
            RequestGenerator.this.event.fireLogLocalInfoEvent( tm );
            RequestGenerator.this.event.fireLogServerInfoEvent( complete );
         }

         // Expects the data to be an array whose index 0 is the completed percent as an Integer
         // and whose index 1 is the job id. Any other shape fails the cast.
         public final synchronized void onProgress( FiredEvent m )
         {
            Object values[] = ( Object[] )m.getData();
            String guid = values[1].toString();
            String percent = resource.getMessage( "DB_GENERATE_DELTA_PERCENT", values[0] );
            percent = percent + " (" + guid + ")";
            percent = decorateMessage( percent );
            TaggedMessage tm = new TaggedMessage( "gdt", percent );
            RequestGenerator.this.event.fireLogInfoEvent( tm );
            RequestGenerator.this.event.fireLogServerInfoEvent( percent );
            int completedPercent = ( ( Integer )values[0] ).intValue();
            deltaEvent.percent = completedPercent;
            RequestGenerator.this.event.fireLogDeltaEvent( deltaEvent );
            // Converts the percent to bytes and adds only the growth since the last call. For a
            // 1,000-byte source, 30% gives 300 and adds 300; 50% then gives 500 and adds 200.
            // generateDeltaFile resets deltaSourceSize and deltaProgress for each delta.
            long totalCompletedSize = ( deltaSourceSize * completedPercent ) / 100;
            long diff = totalCompletedSize - deltaProgress;
            RequestGenerator.this.statistics.addDeltaDone( diff );
            deltaProgress = totalCompletedSize;
            RequestGenerator.this.event.fireLogLocalInfoEvent( percent );
         }
      };
      this.backupSet = backupSet;
      // Resolves this run's destination from the event's destination ID. reportStatistics later
      // reads its name, type name and top dir.
      destination = backupSet.getDestinationSettings().findDestinationById( event.getDestinationID() );
      backupSet.getTransferSize();
      this.event = event;
      this.projectInfo = projectInfo;
      // Credentials for the checksum requests to the server, taken from the profile only when
      // projectInfo is given.
      profileOwner = ( ( projectInfo != null ) ? projectInfo.getProfile().getLoginName() : null );
      profileToken = ( ( projectInfo != null ) ? projectInfo.getProfile().getPassword() : null );
      backupSetId = backupSet.getID();
      this.sourcePath = sourcePath;
      blockDeltaSupported = ( projectInfo != null ) ? UserProfile.isNewSetAllowed() : false;
      inFileDeltaEnabled = backupSet.getInFileDeltaSettings().getEnabled();
      minDeltaSize = backupSet.getInFileDeltaSettings().getMinDeltaFileSize();
      this.localCopy = localCopy;
      this.mapiManager = mapiManager;
      this.fileHandler = fileHandler;
      this.statistics = statistics;
      this.workingDir = workingDir;
      {
         // The property wins when it parses as an integer. Otherwise, including when it is unset,
         // the constructor's concurrency sizes taskQueue.
         int concurrencyLimit = concurrency;
         try
         {
            concurrencyLimit = Integer.parseInt( concurrentRequestSetting );
         }
         catch( NumberFormatException e )
         {
            // use the default value
         }
         taskQueue = new ConcurrencyManager( concurrencyThreadGroup, concurrencyLimit );
      }
      // An empty deltaType means the backup set's own delta type is used. A null argument stays
      // null, because "".equals(null) is false.
      if( "".equals( deltaType ) == true )
         this.deltaType = backupSet.getDeltaType();
      else
         this.deltaType = deltaType;
   }

   /**
    * Subclasses that back up to cloud storage return a session here. A null session, as here,
    * makes run() skip index and stream flushing.
    */
   public CloudBackupFileOps getCloudSession()
   {
      return null; // default value
   }

   /**
    * A non-null store makes run() submit tasks while holding the store's monitor, and makes
    * saveChangeTable open the table in cloud mode.
    */
   public CdpQueue getCloudStore()
   {
      return null; // default value
   }

   /**
    * Opens the change table file "bfTable" in the working directory. The third argument tells the
    * table whether a cloud store is present.
    */
   public final void saveChangeTable() throws Throwable
   {
      boolean cloudBackup = getCloudStore() != null;
      changeTable.open( new File( workingDir ), "bfTable", cloudBackup );
   }

   /**
    * Passes the flag on to the change table.
    */
   public final void setChangeTableFlag( boolean saveOnDisk )
   {
      changeTable.setSaveOnDisk( saveOnDisk );
   }

   public final UploadProvider getCallback()
   {
      return callback;
   }

   public final void setCallback( UploadProvider callback )
   {
      this.callback = callback;
   }

   public final void handleEvent( BackupSetChangeFile2 file )
   {
      // do nothing
   }

   /**
    * True for upload types whose ordinal comes after NEW_FILE, except the two new-link types.
    * run() flushes pending cloud streams before handling these types, so reordering the enum
    * changes which types flush.
    */
   protected boolean isCloudUploadType( FileUploadType type )
   {
      int ordinal = type.ordinal();
      return ordinal > FileUploadType.NEW_FILE.ordinal() && ordinal != FileUploadType.NEW_LINK_DIRECTORY.ordinal()
            && ordinal != FileUploadType.NEW_LINK_FILE.ordinal();
   }

   /**
    * Consumer loop meant for its own thread. It takes entries from changeTable one by one, turns
    * each into a task and submits it. It runs until shutdown sets finished or an abort has
    * completed.
    */
   public void run()
   {
      CdpQueue cloudStore = getCloudStore();
      CloudBackupFileOps cloudSession = getCloudSession();
      // The listeners are added before any work, so lifecycle events and delta notifications are
      // seen from the start; the finally block removes both.
      event.addListener( backupSetListener );
      deltaNotifier.addListener( deltaListener );
      // COM is set up on this thread for MAPI property loading and torn down in the finally block
      // on the same thread.
      if( mapiManager != null )
         mapiManager.initThreadCOM();
      try
      {
         // Statistics run on their own thread named after this instance's hash code;
         // statistics.stop() in the finally block ends them.
         Thread statsThread = new Thread( statistics, new StringBuffer( "BackupStatistics-" ).append( this.hashCode() ).toString() );
         statsThread.start();
         int count = 0;
         while( !finished )
         {
            BackupFileLocal source = null;
            try
            {
               // all queued work is done after an abort request
               if( abortRequested && isComplete() )
               {
                  // Flushes pending cloud streams before leaving; the finally block then stops the
                  // pools.
                  if( cloudSession != null )
                     cloudSession.flushPendingStreams();
                  return;
               }
               // When there is nothing to do, or a subclass reports a pause, the thread waits up
               // to 500 ms on this object and then checks again. requestMore can end the wait
               // early through notifyAll.
               if( isFinished() || isPaused( true ) )
                  synchronized( this )
                  {
                     this.wait( 500 );
                     continue;
                  }
               // Drains the table until it is empty or shutdown sets finished. Each handled entry
               // is removed only after its task has been submitted.
               while( !finished && ( ( source = changeTable.nextEntry() ) != null ) )
               {
                  count++;
                  // count & 0xfff is zero at 4096, 8192 and so on, so the cloud index is flushed
                  // once every 4096 entries.
                  if( ( count & 0xfff ) == 0 && cloudSession != null )
                  {
                     cloudSession.flushIndex();
                  }
                  FileUploadType uploadType = source.getUploadType();
                  if( cloudSession != null && isCloudUploadType( uploadType ) )
                  {
                     cloudSession.flushPendingStreams();
                  }
                  // Mail properties are loaded only for types whose tasks read the message: new,
                  // update, move, header update and delta generation.
                  if( mapiManager != null && ( uploadType.isNew() || uploadType.isUpdateFile() || uploadType.isMove()
                        || uploadType.isUpdateHeader() || uploadType.isGenDelta() ) )
                  {
                     try
                     {
                        mapiManager.loadMailProperties( source );
                     }
                     catch( Throwable t )
                     {
                        // the mail was removed after the backup started
                        if( t instanceof FileNotFoundException )
                        {
                           String sFile = source.getFullPath();
                           String msg = resource.getMessage( "BS_FILE_REMOVED_AFTER_BACKUP_STARTED", sFile );
                           event.fireLogInfoEvent( msg );
                           event.fireLogServerInfoEvent( msg );
                           // A mail deleted since it was listed is logged and dropped, and the
                           // loop goes on. Any other load failure is ignored, and the entry is
                           // processed as usual.
                           changeTable.remove( source );
                           continue;
                        }
                        // other failures are left to the normal processing
                     }
                  }
                  // The debug text is passed to submitTask as the job's identifier string.
                  BackupFileTask task = null;
                  String debugMessage = "";
                  // The is... tests are checked in this order, so a type that answers true to
                  // several of them gets the first matching task.
                  if( uploadType.isNew() )
                  {
                     task = newFileTask( source );
                     debugMessage = new StringBuffer( "[RequestGenerator][NewFileTask] " ).append( source.getFilePath() ).toString();
                  }
                  else if( uploadType.isUpdateFile() )
                  {
                     task = updateFileTask( source, deltaType );
                     debugMessage = new StringBuffer( "[RequestGenerator][UpdateFileTask] " ).append( source.getFilePath() ).toString();
                  }
                  else if( uploadType.isDelete() )
                  {
                     task = deleteFileTask( source );
                     debugMessage = new StringBuffer( "[RequestGenerator][DeleteFileTask] " ).append( source.getFullPath() ).toString();
                  }
                  else if( uploadType.isUpdatePermission() )
                  {
                     task = updatePermissionTask( source );
                     debugMessage = new StringBuffer( "[RequestGenerator][UpdatePermissionTask] " ).append( source.getFilePath() ).toString();
                  }
                  else if( uploadType.isCopy() )
                  {
                     task = copyFileTask( source );
                     debugMessage = new StringBuffer( "[RequestGenerator][CopyFileTask] " ).append( source.getFilePath() ).toString();
                  }
                  else if( uploadType.isMove() )
                  {
                     task = moveFileTask( source );
                     debugMessage = new StringBuffer( "[RequestGenerator][MoveFileTask] " ).append( source.getFilePath() ).append( " -> " )
                           .append( source.getFullPath() ).toString();
                  }
                  else if( uploadType.isUpdateHeader() )
                  {
                     task = updateHeaderTask( source );
                     debugMessage = new StringBuffer( "[RequestGenerator][UpdateHeaderTask] " ).append( source.getDisplayName() ).toString();
                  }
                  else if( uploadType.isFinish() )
                  {
                     // A finish entry must not run while any job in deltaQueue conflicts with it,
                     // as judged by the task's conflictsWith.
                     task = finishBackupTask( source );
                     boolean matchDelta = false;
                     for( Object jobDescriptor : deltaQueue.getJobs() )
                     {
                        if( task.conflictsWith( ( JobDescriptor )jobDescriptor ) )
                        {
                           matchDelta = true;
                           break;
                        }
                     }
                     if( matchDelta )
                     {
                        // a delta is still being generated for this file, queue it again
                        changeTable.remove( source );
                        // Re-adding the entry under the same directory index puts it back for a
                        // later pass. The 500 ms sleep keeps the loop from spinning while the
                        // delta runs.
                        BackupFileChangeTable.BackupFileChangeKey sourceKey = ( BackupFileChangeTable.BackupFileChangeKey )source.getKey();
                        changeTable.addFinish( source, sourceKey.getDirIdx() );
                        sleeper.sleep( 500 );
                        continue;
                     }
                     else
                     {
                        debugMessage = new StringBuffer( "[RequestGenerator][FinishBackupTask] " ).append( source.getFilePath() ).toString();
                     }
                  }
                  else if( uploadType.isGenDelta() )
                  {
                     // Delta tasks bypass the cloud store lock and taskQueue: they go to
                     // deltaQueue and the entry is removed at once.
                     task = generateDeltaTask( source );
                     debugMessage = new StringBuffer( "[RequestGenerator][GenerateDeltaFileTask] " ).append( source.getFilePath() ).toString();
                     submitTask( deltaQueue, task, debugMessage );
                     changeTable.remove( source );
                     continue;
                  }
                  else
                  {
                     // A type that passes none of the tests throws here; the catch below logs it
                     // and removes the entry.
                     throw new RuntimeException( "This should never be called because there should be no other value" );
                  }
                  // With a cloud store, submission happens while holding the store's monitor.
                  if( cloudStore != null )
                  {
                     synchronized( cloudStore )
                     {
                        submitTask( taskQueue, task, debugMessage );
                     }
                  }
                  else
                  {
                     submitTask( taskQueue, task, debugMessage );
                  }
                  changeTable.remove( source );
               }
            }
            catch( Exception e )
            {
               // A failure while handling an entry is printed and logged with the entry's path,
               // and the entry is removed from the table. If the failure came before an entry was
               // taken, nothing is removed and the loop goes on.
               e.printStackTrace();
               if( source != null )
               {
                  event.fireLogErrorEvent( decorateMessage( source.getFullPath() + ": " + e ) );
                  changeTable.remove( source );
               }
            }
         }
      }
      finally
      {
         if( mapiManager != null )
            mapiManager.termThreadCOM();
         statistics.stop();
         event.removeListener( backupSetListener );
         deltaNotifier.removeListener( deltaListener );
         // Runs whether the loop returned after an abort or an exception escaped. It stops both
         // pools and does nothing if the generator is already finished.
         shutdown();
      }
   }

   /**
    * Factory hooks map each upload type to its task, and subclasses can override them to supply
    * other task classes. New entries here get a FolderMoveTask.
    */
   protected BackupFileTask newFileTask( BackupFileLocal source )
   {
      return new FolderMoveTask( this, source, deltaContext, null, mapiManager, fileHandler );
   }

   protected BackupFileTask updateFileTask( BackupFileLocal source, String deltaType )
   {
      return new UpdateLocalFileTask( this, source, deltaContext, deltaType, null, mapiManager, fileHandler );
   }

   protected BackupFileTask deleteFileTask( BackupFileLocal source )
   {
      return new DeleteFileTask( this, source, deltaContext, null, mapiManager );
   }

   protected BackupFileTask moveFileTask( BackupFileLocal source )
   {
      return new MoveFileTask( this, source, deltaContext, null, mapiManager );
   }

   protected BackupFileTask copyFileTask( BackupFileLocal source )
   {
      return new CopyFileUploadTask( this, source, deltaContext, null, mapiManager );
   }

   protected BackupFileTask updatePermissionTask( BackupFileLocal source ) throws QuotaException
   {
      return new LocalAttributeUpdateTask( this, source, deltaContext, null, mapiManager );
   }

   protected BackupFileTask finishBackupTask( BackupFileLocal source )
   {
      return new FinishFileTask( this, source );
   }

   /**
    * Delta tasks receive deltaNotifier, so the engine's notifications reach deltaListener.
    */
   protected BackupFileTask generateDeltaTask( BackupFileLocal source )
   {
      return new GenerateDeltaFileTask( this, source, deltaNotifier );
   }

   protected BackupFileTask updateHeaderTask( BackupFileLocal bf ) throws QuotaException
   {
      return new LocalPropertiesUpdateTask( this, bf, deltaContext, null, mapiManager );
   }

   public final ProjectInfo getProjectInfo()
   {
      return projectInfo;
   }

   public final BackupSet getBackupSet()
   {
      return backupSet;
   }

   public final String getProfileOwner()
   {
      return profileOwner;
   }

   public final String getProfileToken()
   {
      return profileToken;
   }

   public final String getBackupSetId()
   {
      return backupSetId;
   }

   public final String getSourcePath()
   {
      return sourcePath;
   }

   /**
    * Queues a clone of source as a new entry, so the caller's object is not changed. Checksum-only
    * entries and directories are queued at once; other files may first get a checksum path when
    * in-file delta applies.
    */
   public void addNewFile( BackupFileLocal source, ArrayList<Integer> dirIdx )
   {
      BackupFileLocal newFileUpload = ( BackupFileLocal )source.clone();
      if( newFileUpload.isUploadCheckSumOnly() )
      {
         File localChecksumFile = backupSet.getChecksumFile( newFileUpload.getName(), localCopy, workingDir );
         newFileUpload.setChecksumPath( localChecksumFile.getAbsolutePath() );
         newFileUpload.setUploadType( FileUploadType.NEW_FILE );
         statistics.countFile( newFileUpload, true );
         changeTable.addNewFile( newFileUpload, dirIdx );
         return;
      }
      // Directories never get a checksum path.
      if( newFileUpload.isDir() )
      {
         newFileUpload.setUploadType( FileUploadType.NEW_DIRECTORY );
         statistics.countFile( newFileUpload, true );
         changeTable.addNewFile( newFileUpload, dirIdx );
         return;
      }
      // Only VMware Virtualization sets test the name against vddkPattern. A match skips the delta
      // checks below, so no checksum path is set.
      boolean newVDDK = false;
      if( "VMware Virtualization".equals( backupSet.getType() ) )
      {
         String url = FileUtil.getFileName( newFileUpload.getFullPath() );
         if( url != null )
         {
            Matcher m = vddkPattern.matcher( url );
            newVDDK = m.matches();
         }
      }
      if( !newVDDK && inFileDeltaEnabled )
      {
         if( !BackupFileLocal.isEFSFile( newFileUpload.getFileSystemObjectType() ) )
         {
            boolean bQualifyDelta = false;
            long lFileSize = newFileUpload.getFileSize();
            // With minDeltaSize 1000, a 1001-byte file qualifies and a 1000-byte file does not. A
            // size of zero or less never qualifies, even when minDeltaSize is negative.
            if( ( lFileSize > minDeltaSize ) && ( lFileSize > 0 ) )
            {
               bQualifyDelta = true;
            }
            if( bQualifyDelta )
            {
               // Without block delta the file is still queued as new, only without a checksum
               // path, and the warning is fired once.
               if( !blockDeltaSupported )
               {
                  if( !blockDeltaWarned )
                  {
                     String warnMsg = resource.getMessage( "BS_DELTA_BLOCK_NOT_ENABLED" );
                     event.fireLogWarnEvent( warnMsg );
                     blockDeltaWarned = true;
                  }
               }
               else
               {
                  File checksumFile = backupSet.getChecksumFile( newFileUpload.getName(), localCopy, workingDir );
                  newFileUpload.setChecksumPath( checksumFile.getAbsolutePath() );
               }
            }
         }
      }
      // Every path through the checks ends here, queuing the file as NEW_FILE and counting it.
      newFileUpload.setUploadType( FileUploadType.NEW_FILE );
      statistics.countFile( newFileUpload, true );
      changeTable.addNewFile( newFileUpload, dirIdx );
   }

   /**
    * Queues an updated file either as a GEN_DELTA entry for the delta pool or as a plain
    * UPDATE_FILE entry. The clone starts with type "F", so an entry that gets no delta is uploaded
    * whole.
    */
   public void addUpdatedFile( BackupFileLocal lastFile, ArrayList<Integer> dirIdx )
   {
      BackupFileLocal updatedFileUpload = ( BackupFileLocal )lastFile.clone();
      updatedFileUpload.setType( "F" );
      updatedFileUpload.setUploadType( FileUploadType.UPDATE_FILE );
      statistics.countFile( updatedFileUpload, true );
      if( deltaDebug )
         System.out.println( new StringBuffer( "[RequestGenerator] Delta enable? " ).append( inFileDeltaEnabled ).toString() );
      boolean newVDDK = false;
      if( "VMware Virtualization".equals( backupSet.getType() ) )
      {
         String url = FileUtil.getFileName( updatedFileUpload.getFullPath() );
         if( url != null )
         {
            Matcher m = vddkPattern.matcher( url );
            newVDDK = m.matches();
         }
      }
      if( !newVDDK )
      {
         // shouldGenerateDelta also sets the checksum path on the clone, so the delta copy made
         // next inherits it.
         if( shouldGenerateDelta( updatedFileUpload ) ) // determine if we should generate delta
         {
            BackupFileLocal delta = ( BackupFileLocal )updatedFileUpload.clone();
            delta.setUploadType( FileUploadType.GEN_DELTA );
            // The file size joins the delta total here. generateDeltaFile takes it back out when
            // the delta is abandoned, for instance when no checksums arrive or the ratio cap is
            // exceeded.
            statistics.addDeltaTotal( delta.getFileSize() );
            changeTable.addDelta( delta, dirIdx );
            return;
         }
      }
      // Reached for VDDK files and whenever no delta is to be made.
      changeTable.addUpdatedFile( updatedFileUpload, dirIdx );
      return;
   }

   /**
    * Tests, in order: in-file delta enabled, not an EFS file, block delta supported, size above
    * minDeltaSize, not a full backup, and under the delta count limit. The first test that fails
    * returns false.
    */
   public final boolean shouldGenerateDelta( BackupFileLocal updatedFileUpload )
   {
      if( inFileDeltaEnabled )
      {
         if( !BackupFileLocal.isEFSFile( updatedFileUpload.getFileSystemObjectType() ) )
         {
            if( !blockDeltaSupported )
            {
               if( !blockDeltaWarned )
               {
                  String sWarnMsg = resource.getMessage( "BS_DELTA_BLOCK_NOT_ENABLED" );
                  event.fireLogWarnEvent( sWarnMsg );
                  blockDeltaWarned = true;
               }
               return false;
            }
            long lFileSize = updatedFileUpload.getFileSize();
            boolean bPassFileSizeThreshold = ( lFileSize > minDeltaSize ) && ( lFileSize > 0 );
            if( deltaDebug )
            {
               System.out.println( new StringBuffer( "[RequestGenerator] lFileSize=" ).append( lFileSize ).append( ", lMinDeltaSize=" )
                     .append( minDeltaSize ).append( ", bPassFileSizeThreshold=" )
                     .append( bPassFileSizeThreshold ).toString() );
            }
            if( bPassFileSizeThreshold )
            {
               // The checksum path is set as soon as the size test passes, before the full-backup
               // and delta-count tests, so the entry carries it even when false is returned.
               File checksumFile = backupSet.getChecksumFile( updatedFileUpload.getName(), localCopy, workingDir );
               updatedFileUpload.setChecksumPath( checksumFile.getAbsolutePath() );
               boolean isFullBackup = "F".equals( deltaType );
               if( isFullBackup )
               {
                  // don't generate delta for full backup
                  return false;
               }
               else
               {
                  // no more deltas once the maximum number of deltas is reached
                  boolean isReachedMaxDelta = updatedFileUpload.getNumOfDeltaMade() >= backupSet.getInFileDeltaSettings()
                        .getMaxDeltaNo() && backupSet.getInFileDeltaSettings().getMaxDeltaNo() != -1;
                  // With maxDeltaNo 5, a file with 5 deltas made is refused and logged, while a
                  // file with 4 gets another. A maxDeltaNo of -1 removes the limit.
                  if( isReachedMaxDelta )
                  {
                     Object params[] = { updatedFileUpload.getFullPath(),
                            Integer.toString( backupSet.getInFileDeltaSettings().getMaxDeltaNo() ) };
                     String msg = resource.getMessage( "BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", params );
                     event.fireLogInfoEvent( msg );
                     event.fireLogServerInfoEvent( msg );
                     return false;
                  }
                  else
                  {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   /**
    * Queues a deletion. The type follows the first test that holds: link to a directory, other
    * file system object, directory, then plain file.
    */
   public void addFileSystemEntry( BackupFileLocal file, ArrayList<Integer> dirIdx )
   {
      BackupFileLocal deletedEntry = ( BackupFileLocal )file.clone();
      if( deletedEntry.isFileSystemObjectToDir() )
      {
         deletedEntry.setUploadType( FileUploadType.DELETE_LINK_DIRECTORY );
      }
      else if( deletedEntry.isFileSystemObject() )
      {
         deletedEntry.setUploadType( FileUploadType.DELETE_LINK_FILE );
      }
      else if( deletedEntry.isDir() )
      {
         deletedEntry.setUploadType( FileUploadType.DELETE_DIRECTORY );
      }
      else
      {
         deletedEntry.setUploadType( FileUploadType.DELETE_FILE );
      }
      changeTable.addDeleted( deletedEntry, dirIdx );
      statistics.countFile( deletedEntry, true );
   }

   /**
    * Queues the clone as an UPDATE_HEADER entry through addHeaderUpdate and counts it.
    * detectMovedFiles uses it to queue a matched move.
    */
   public void addDeletedFile( BackupFileLocal deletedFile, ArrayList<Integer> dirIdx )
   {
      BackupFileLocal deletedEntry = ( BackupFileLocal )deletedFile.clone();
      deletedEntry.setUploadType( FileUploadType.UPDATE_HEADER );
      changeTable.addHeaderUpdate( deletedEntry, dirIdx );
      statistics.countFile( deletedEntry, true );
   }

   /**
    * Queues the clone as UPDATE_PERMISSION through addPermissionUpdate and counts it.
    */
   public final void addRenamedFile( BackupFileLocal renamedFile, ArrayList<Integer> dirIdx )
   {
      renamedFile = ( BackupFileLocal )renamedFile.clone();
      renamedFile.setUploadType( FileUploadType.UPDATE_PERMISSION );
      changeTable.addPermissionUpdate( renamedFile, dirIdx );
      statistics.countFile( renamedFile, true );
   }

   /**
    * Queues the clone as COPY_FILE through addCopy and counts it.
    */
   public final void addPermissionUpdate( BackupFileLocal copiedFile, ArrayList<Integer> dirIdx )
   {
      copiedFile = ( BackupFileLocal )copiedFile.clone();
      copiedFile.setUploadType( FileUploadType.COPY_FILE );
      changeTable.addCopy( copiedFile, dirIdx );
      statistics.countFile( copiedFile, true );
   }

   /**
    * Shuts down first, then closes the change table.
    */
   public final void quit()
   {
      shutdown();
      changeTable.close();
   }

   /**
    * Tells whether the table has nothing left to hand out. It is true after shutdown, false while
    * any delta job is active, and otherwise true only for an empty table. Tasks still running in
    * taskQueue are not considered; isComplete adds that check.
    */
   private boolean isFinished()
   {
      if( finished )
         return true;
      // pending delta jobs may still add entries
      if( deltaQueue.getActiveCount() > 0 )
      {
         return false;
      }
      if( changeTable.isEmpty() )
      {
         return true;
      }
      return false;
   }

   /**
    * Asks run() to return once all queued and running work is done, whereas shutdown stops the
    * pools at once.
    */
   protected final void requestAbort()
   {
      abortRequested = true;
   }

   /**
    * Removes all FINISH entries from the change table.
    */
   protected final void markNoChange()
   {
      changeTable.clear( FileUploadType.FINISH );
   }

   /**
    * Removes all UPDATE_FILE entries from the change table.
    */
   protected final void markDeleted()
   {
      changeTable.clear( FileUploadType.UPDATE_FILE );
   }

   /**
    * Each class getter loads its class by name on first use and caches it in a static field.
    */
   public Class getNewFileClass()
   {
      if( newFileClass == null )
      {
         newFileClass = loadClass( "com.ixdaria.obc.core.bset.rpc.NewFile" );
      }
      return newFileClass;
   }

   public Class getUpdatedFileClass()
   {
      if( updatedFileClass == null )
      {
         updatedFileClass = loadClass( "com.ixdaria.obc.core.bset.rpc.UpdatedFile" );
      }
      return updatedFileClass;
   }

   public Class getDeletedFileClass()
   {
      if( deletedFileClass == null )
      {
         deletedFileClass = loadClass( "com.ixdaria.obc.core.bset.rpc.DeletedFile" );
      }
      return deletedFileClass;
   }

   public Class getCopyFileClass()
   {
      if( copyFileClass == null )
      {
         copyFileClass = loadClass( "com.ixdaria.obc.core.bset.rpc.CopyFile" );
      }
      return copyFileClass;
   }

   /**
    * Static, unlike the other class getters, so it can be called without an instance.
    */
   public static Class getUpdatePermissionClass()
   {
      if( updatePermissionClass == null )
      {
         updatePermissionClass = loadClass( "com.ixdaria.obc.core.bset.rpc.UpdatePermission" );
      }
      return updatePermissionClass;
   }

   public Class getMovedFileClass()
   {
      if( movedFileClass == null )
      {
         movedFileClass = loadClass( "com.ixdaria.obc.core.bset.rpc.MovedFile" );
      }
      return movedFileClass;
   }

   public Class getUpdateHeaderClass()
   {
      if( updateHeaderClass == null )
      {
         updateHeaderClass = loadClass( "com.ixdaria.obc.core.bset.rpc.UpdateHeader" );
      }
      return updateHeaderClass;
   }

   public final BackupSetEvent getEvent()
   {
      return event;
   }

   /**
    * Fires one log line per statistics counter, reusing a single BackupLogEvent with an empty path
    * and percent -1. When a report manager is given, it then writes per-type and summary records.
    */
   public void reportStatistics( ReportManager report )
   {
      String message = resource.getMessage( "BS_NEW_FILE_TOTAL", new Integer( statistics.getNewFileCount() ) );
      BackupLogEvent logInfo = new BackupLogEvent();
      logInfo.message = message;
      logInfo.path = "";
      logInfo.percent = -1;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      message = resource.getMessage( "BS_NEW_DIRECTORY_TOTAL", new Integer( statistics.getNewDirectoryCount() ) );
      logInfo.message = message;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      message = resource.getMessage( "BS_NEW_LINK_TOTAL", new Integer( statistics.getNewLinkCount() ) );
      logInfo.message = message;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      message = resource.getMessage( "BS_UPDATED_FILE_TOTAL", new Integer( statistics.getUpdatedFileCount() ) );
      logInfo.message = message;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      // The permission count is reported only when the set uploads permissions or resource backup
      // is on; with resource backup it uses the resource key.
      if( backupSet.isUploadPermission() || Environment.resourceBackup )
      {
         String key = "BS_UPDATE_PERMISSION_TOTAL";
         if( Environment.resourceBackup == true )
            key = "BS_UPDATE_RESOURCE_TOTAL";
         message = resource.getMessage( key, new Integer( statistics.getUpdatedPermissionCount() ) );
         logInfo.message = message;
         event.fireLogBackupEvent( logInfo );
         event.fireLogInfoEvent( message );
      }
      message = resource.getMessage( "BS_DELETED_FILE_TOTAL", new Integer( statistics.getDeletedFileCount() ) );
      logInfo.message = message;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      message = resource.getMessage( "BS_DELETE_DIRECTORY_TOTAL", new Integer( statistics.getDeletedDirectoryCount() ) );
      logInfo.message = message;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      message = resource.getMessage( "BS_DELETED_LINK_TOTAL", new Integer( statistics.getDeletedLinkCount() ) );
      logInfo.message = message;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      message = resource.getMessage( "BS_MOVED_FILE_TOTAL", new Integer( statistics.getMovedFileCount() ) );
      logInfo.message = message;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      message = resource.getMessage( "BS_PROPERTIES_UPDATED_ITEM_TOTAL", new Integer( statistics.getPropertiesUpdatedCount() ) );
      logInfo.message = message;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( message );
      // Without a report manager only the log lines are produced.
      if( report == null )
         return;
      try
      {
         String setId = backupSetId;
         // The set is looked up again by id from the profile. Any exception from here on, such as
         // one caused by a null projectInfo, is printed, and the remaining records are skipped.
         BackupSet bset = projectInfo.getProfile().getBackupSetById( setId );
         String backupSetName = bset.getName();
         String type = bset.getType();
         // NEW, UPD and the summary use compressed sizes unless the set's crypto disables
         // compression. DEL, MOV and UPD_PERM pass the same size twice.
         boolean isCompress = !bset.getCrypto().isNoCompression();
         String bkServer = destination.getName();
         String bkUser = destination.getTypeName();
         String cipherType = destination.getTopDir();
         report.addFileRecord( setId, backupSetName, type, sourcePath, "NEW", statistics.getNewFileCount(),
               statistics.getNewFileSize( isCompress ), statistics.getNewFileSize( false ), bkServer, bkUser, cipherType );
         report.addFileRecord( setId, backupSetName, type, sourcePath, "UPD", statistics.getUpdatedFileCount(),
               statistics.getUpdatedFileSize( isCompress ), statistics.getUpdatedFileSize( false ), bkServer, bkUser, cipherType );
         report.addFileRecord( setId, backupSetName, type, sourcePath, "DEL", statistics.getDeletedFileCount(),
               statistics.getDeletedFileSize(), statistics.getDeletedFileSize(), bkServer, bkUser, cipherType );
         report.addFileRecord( setId, backupSetName, type, sourcePath, "MOV", statistics.getMovedFileCount(),
               statistics.getMovedFileSize(), statistics.getMovedFileSize(), bkServer, bkUser, cipherType );
         report.addFileRecord( setId, backupSetName, type, sourcePath, "UPD_PERM", statistics.getUpdatedPermissionCount(),
               statistics.getUpdatedPermissionSize(), statistics.getUpdatedPermissionSize(), bkServer, bkUser, cipherType );
         report.addSummaryRecord( setId, backupSetName, type, sourcePath, bkServer, bkUser, cipherType,
               statistics.getTotalBytes( isCompress ), statistics.getTotalBytes( isCompress ), "BACKUP" );
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
   }

   /**
    * Finds pairs of a new file and a deleted file whose keys match. Each pair is replaced in the
    * table by one UPDATE_HEADER entry queued through addDeletedFile. Start and end are logged.
    */
   public final void detectMovedFiles()
   {
      String text = resource.getMessage( "BS_GETTING_MOVED_FILES_LIST" );
      text = resource.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", text );
      BackupLogEvent logInfo = new BackupLogEvent();
      logInfo.message = text;
      logInfo.path = "";
      logInfo.percent = -1;
      event.fireLogBackupEvent( logInfo );
      event.fireLogInfoEvent( text );
      event.fireLogLocalInfoEvent( text );
      try
      {
         if( HotUploadWatcher.moveDebug == true )
         {
            DebugLog.startLogging( "Move_Debug", 100 * 1024 * 1024, 1000 );
            DebugLog.writeLog( "[RequestGenerator] [parseMove] start" );
         }
         // Both key databases belong to the change table. Partners are found by key lookup in one
         // database while the other is iterated.
         BlockDB newDeletedCachedb = changeTable.getNewFileDb();
         Iterator newDeleteCacheIterator = newDeletedCachedb.iterator();
         BlockDB deletedNewCachedb = changeTable.getDeletedFileDb();
         Iterator deletedNewCacheIterator = deletedNewCachedb.iterator();
         // iterate the smaller table and look up matches in the other one
         boolean iterateNewFiles = newDeletedCachedb.size() < deletedNewCachedb.size();
         // Runs until the iterator of the smaller table is exhausted; entries without a partner
         // are skipped.
         while( true )
         {
            if( iterateNewFiles )
            {
               if( !newDeleteCacheIterator.hasNext() )
               {
                  break;
               }
            }
            else
            {
               if( !deletedNewCacheIterator.hasNext() )
               {
                  break;
               }
            }
            BackupFileChangeTable.CalculateMoveFileValue delete_file = null;
            BackupFileChangeTable.CalculateMoveFileValue new_file = null;
            if( iterateNewFiles )
            {
               new_file = ( BackupFileChangeTable.CalculateMoveFileValue )newDeleteCacheIterator.next();
               BackupFileChangeTable.CalculateMoveFileKey newKey = ( BackupFileChangeTable.CalculateMoveFileKey )new_file.getKey();
               // The key is copied before setIgnoreHashCode(true), so the stored key is left as it
               // is; only the copy is used for the getFirst lookup.
               BackupFileChangeTable.CalculateMoveFileKey newKeyClone = newKey.copyKey();
               newKeyClone.setIgnoreHashCode( true );
               delete_file = ( BackupFileChangeTable.CalculateMoveFileValue )deletedNewCachedb.getFirst( newKeyClone );
               if( delete_file == null )
                  continue;
            }
            else
            {
               delete_file = ( BackupFileChangeTable.CalculateMoveFileValue )deletedNewCacheIterator.next();
               BackupFileChangeTable.CalculateMoveFileKey delete_fileKey = ( BackupFileChangeTable.CalculateMoveFileKey )delete_file.getKey();
               BackupFileChangeTable.CalculateMoveFileKey delete_fileKeyClone = delete_fileKey.copyKey();
               delete_fileKeyClone.setIgnoreHashCode( true );
               new_file = ( BackupFileChangeTable.CalculateMoveFileValue )newDeletedCachedb.getFirst( delete_fileKeyClone );
               if( new_file == null )
                  continue;
            }
            ArrayList<Integer> dirIdx_new = new_file.getDirIdx();
            BackupFileLocal newFile = changeTable.getEntry( FileUploadType.NEW_FILE, dirIdx_new );
            // Checksum-only entries on either side are never paired.
            if( !newFile.isUploadCheckSumOnly() )
            {
               ArrayList<Integer> dirIdx_delete = delete_file.getDirIdx();
               BackupFileLocal deletedFile = changeTable.getEntry( FileUploadType.DELETE_FILE, dirIdx_delete );
               if( !deletedFile.isUploadCheckSumOnly() )
               {
                  // The moved entry is a clone of the new file, carrying the deleted file's full
                  // path as its file path and the deleted file's attributes.
                  BackupFileLocal movedFile = ( BackupFileLocal )newFile.clone();
                  movedFile.setFilePath( deletedFile.getFullPath() );
                  // Both entries are passed to countFile with false, where the add methods pass
                  // true.
                  statistics.countFile( movedFile, false );
                  statistics.countFile( deletedFile, false );
                  movedFile.copyAttributes( deletedFile );
                  // Queued under the new file's directory index.
                  addDeletedFile( movedFile, dirIdx_new );
                  changeTable.remove( movedFile );
                  changeTable.remove( deletedFile );
                  // The matched record is deleted from the table not being iterated, so it cannot
                  // pair with a second entry.
                  if( iterateNewFiles )
                     deletedNewCachedb.delete( delete_file );
                  else
                     newDeletedCachedb.delete( new_file );
               }
            }
         }
      }
      finally
      {
         if( HotUploadWatcher.moveDebug == true )
            DebugLog.writeLog( "[RequestGenerator] [parseMove] end" );
         // The completion lines are fired in finally, so they appear even when matching fails.
         String complete = resource.getMessage( "BS_GENERAL_MSG", text, resource.getMessage( "BS_COMPLETE" ) );
         logInfo.message = complete;
         logInfo.path = "";
         logInfo.percent = -1;
         event.fireLogBackupEvent( logInfo );
         event.fireLogLocalInfoEvent( complete );
         event.fireLogInfoEvent( complete );
      }
   }

   @SneakyThrows
   protected InputStream requestChecksumStream( String guid, String deltaType, String fullBackupGuid )
   {
      InputStream rpcStream = null;
      ChecksumBlock block = new ChecksumBlock( profileOwner, profileToken, backupSetId,
            "Current", guid, 1, projectInfo, deltaType, fullBackupGuid );
      try
      {
         rpcStream = block.send();
         return new TolerantGzipInputStream( rpcStream );
      }
      catch( Exception e ) // getChecksum request failed
      {
         // The raw stream is closed only if send() returned before the failure. The failure is
         // rethrown as an IOException with the DELTA_CHK_ERROR message and the original exception
         // as cause.
         if( rpcStream != null )
         {
            rpcStream.close();
         }
         IOException io = new IOException( resource.getMessage( "DELTA_CHK_ERROR", e.getMessage() ) );
         io.initCause( e );
         throw io;
      }
   }

   /**
    * Makes the delta with this run's deltaType and no forcing. Returns true only when a delta file
    * replaced the source on the entry.
    */
   public final boolean generateDelta( BackupFileLocal updatedFileUpload ) throws FileIndexException
   {
      return generateDeltaSafely( updatedFileUpload, deltaType, false );
   }

   /**
    * Makes the delta of an updated file, then queues the file for upload: its delta, or the whole
    * file when no delta was made.
    */
   public final boolean generateDelta( BackupFileLocal updatedFileUpload, ArrayList<Integer> dirIdx ) throws FileIndexException
   {
      boolean generated = generateDelta( updatedFileUpload );
      changeTable.addUpdatedFile( updatedFileUpload, dirIdx );
      return generated;
   }

   /**
    * Does the delta work for one updated file. It fetches the server checksums, writes the delta
    * to the set's delta file and new checksums to the entry's checksum file, and on success points
    * the entry at the delta. It returns false when no delta is made, in most cases after setting
    * type "F" for a full upload. With retry true, one extra attempt follows a
    * DeltaSourceException.
    */
   private boolean generateDeltaFile( BackupFileLocal updatedFileUpload, String deltaType, boolean force,
         String guid, String displayPath, boolean retry )
         throws MSExMessageExpt, QuotaException, DeltaSourceException, DeltaSizeMismatchException, IOException,
         InterruptedException
   {
      // With type "F" no checksums are requested and the file is uploaded whole.
      if( "F".equals( deltaType ) )
      {
         // a full backup needs no delta
         updatedFileUpload.setType( "F" );
         return false;
      }
      else
      {
         String filePath = updatedFileUpload.getFilePath();
         // The delta file path comes from the backup set, based on the file name, the local-copy
         // flag and the working dir.
         File deltaFile = backupSet.getDeltaFile( updatedFileUpload.getName(), localCopy, workingDir );
         String fullBackupGuid = "";
         long len = updatedFileUpload.getFileSize();
         InputStream rpcStream = null;
         int iCurBlockSize = updatedFileUpload.getDeltaBlockSize();
         File checksumFile = updatedFileUpload.getChecksumFile();
         try
         {
            // An incremental delta is based on the file's last backup job; any other type is based
            // on its full backup job.
            fullBackupGuid = "I".equals( deltaType ) ? updatedFileUpload.getBackupJob() : updatedFileUpload.getFullBackupJob();
            updatedFileUpload.getCrypto();
            rpcStream = requestChecksumStream( guid, deltaType, fullBackupGuid );
         }
         catch( Exception e ) // getChecksum request failed
         {
            // fall back to a full upload
            updatedFileUpload.setType( "F" );
            String warnMsg = resource.getMessage( "BS_DELTA_BLOCK_NO_CHECKSUM", displayPath );
            warnMsg = decorateMessage( warnMsg );
            // Takes back the size added to the delta total when the file was queued for delta.
            statistics.addDeltaTotal( -len );
            TaggedMessage tm = new TaggedMessage( "gdt", warnMsg );
            event.fireLogInfoEvent( tm );
         }
         // Reached after a failed request, and also when the request returned null; in both cases
         // the file goes up whole.
         if( rpcStream == null )
         {
            updatedFileUpload.setType( "F" );
            return false;
         }
         try
         {
            String deltaTypeString;
            if( "I".equals( deltaType ) )
            {
               deltaTypeString = resource.getMessage( "DELTA_INCREMENTAL" );
            }
            else
            {
               deltaTypeString = resource.getMessage( "DELTA_DIFFERENTIAL" );
            }
            String msg = resource.getMessage( "DELTA_GEN_DELTA_FILE", deltaTypeString, fullBackupGuid );
            msg = decorateMessage( msg );
            msg = msg + "(" + guid + ")";
            BackupLogEvent logInfo = new BackupLogEvent();
            logInfo.message = msg;
            logInfo.path = displayPath;
            logInfo.percent = -1;
            event.fireLogBackupEvent( logInfo );
            TaggedMessage tm = new TaggedMessage( "gdt", msg );
            event.fireLogInfoEvent( tm );
            event.fireLogServerInfoEvent( msg );
            if( checksumFile == null && HotUploadWatcher.genDeltaDebug == true )
            {
               msg = "[RequestGenerator] genDelta ChecksumFile=null";
               event.fireLogInfoEvent( msg );
            }
            File checksumFilePath = checksumFile.getParentFile();
            try
            {
               // If the checksum directory cannot be created, the error is logged, the delta total
               // is taken back and false is returned.
               if( !checksumFilePath.exists() )
                  FileUtil.makeDirectories( checksumFilePath, true );
            }
            catch( Exception e )
            {
               msg = decorateMessage( e.getMessage() );
               tm = new TaggedMessage( "gdt", resource.getMessage( "DELTA_CHK_ERROR", msg ) );
               event.fireLogErrorEvent( tm );
               statistics.addDeltaTotal( -len );
               return false;
            }
            String backupSetType = backupSet.getType();
            // For MAPI mail the message is first saved to a temp file under the working dir and
            // the backup set id. That file becomes the delta source, and its length replaces len.
            if( "Microsoft Exchange Mail (MAPI)".equals( backupSetType ) )
            {
               File tmpDir = new File( backupSet.getWorkingDir() + File.separator + backupSet.getID() );
               if( !tmpDir.exists() )
               {
                  FileUtil.makeDirectories( tmpDir, true );
               }
               if( mapiManager == null )
                  throw new QuotaException( "MAPIExMessageBackupManager is not created" );
               String mailPath = ( new File( updatedFileUpload.getFullPath() ) ).getParent();
               final String workingSubDir = tmpDir.getAbsolutePath();
               final String msgId = updatedFileUpload.getExMailId();
               // The temp name is the current milliseconds, then the next deltaContext value in
               // hex, then "_upload".
               final String name = new StringBuffer()
                     .append( Long.toString( System.currentTimeMillis() ) )
                     .append( Integer.toHexString( deltaContext.next() ) )
                     .append( "_upload" )
                     .toString();
               filePath = mapiManager.saveToMessage( mailPath, msgId, workingSubDir, name );
               len = new File( filePath ).length();
            }
            // New checksums go to the entry's checksum file: this stream and the entry's block
            // size are handed to DeltaSettings.
            DataOutputStream deltaOutputStream = new DataOutputStream( RestoreOutputStream.open( checksumFile
                  .getPath() ) );
            try
            {
               DeltaSettings settings = new DeltaSettings( iCurBlockSize, deltaOutputStream );
               // For VMware sets, the read mode passed to getInputStream comes from isLocalFile()
               // instead of the EFS test.
               boolean efsFile = BackupFileLocal.isEFSFile( updatedFileUpload.getFileSystemObjectType() );
               if( "VMware Virtualization".equals( backupSetType ) )
               {
                  efsFile = updatedFileUpload.isLocalFile();
               }
               final int maxDeltaRatio = backupSet.getInFileDeltaSettings().getMaxDeltaRatio();
               // A forced delta or a ratio of -1 has no size cap. Otherwise the cap is len times
               // the ratio percent: a 10,000,000-byte file at ratio 50 allows a delta of 5,000,000
               // bytes.
               final long maxDeltaSize = force || maxDeltaRatio == -1 ? Long.MAX_VALUE : ( len * maxDeltaRatio ) / 100;
               int iRollingUnit = getRollingUnit( filePath );
               if( HotUploadWatcher.genDeltaDebug == true )
               {
                  msg = "[RequestGenerator] genDelta sFilePath=" + filePath + " lUpdatedFileSize " + len
                        + " sDisplayPath=" + displayPath + " fDelta =" + deltaFile.getAbsolutePath()
                        + " iRollingUnit=" + iRollingUnit + " lMaxDeltaSize=" + maxDeltaSize;
                  event.fireLogInfoEvent( msg );
               }
               DeltaFileGenerator deltaGenerator = null;
               final String bsetType = backupSet.getType();
               // FILE sets pass -1 as the size to the generator; other sets pass len.
               if( "FILE".equals( bsetType ) )
                  deltaGenerator = new DeltaFileGenerator( settings, deltaNotifier, filePath, -1, displayPath, deltaFile,
                        rpcStream, null, iRollingUnit, maxDeltaSize );
               else
                  deltaGenerator = new DeltaFileGenerator( settings, deltaNotifier, filePath, len, displayPath,
                        deltaFile, rpcStream, null, iRollingUnit, maxDeltaSize );
               // A fresh progress event is fired and the byte counters are reset, so onProgress
               // measures this delta from zero.
               deltaEvent = new BackupLogEvent();
               deltaEvent.title = "[" + deltaTypeString + "]";
               deltaEvent.path = displayPath;
               deltaProgress = 0;
               deltaSourceSize = len;
               event.fireLogDeltaEvent( deltaEvent );
               try
               {
                  // The checksums are read in full before the source file is opened, and the
                  // checksum stream is closed right after.
                  deltaGenerator.readChecksums();
               }
               finally
               {
                  rpcStream.close();
               }
               // The source is opened through the backup set with the EFS flag and file handler,
               // then wrapped for read-ahead.
               InputStream fileInputStream = backupSet.getInputStream( filePath, efsFile, fileHandler, null, "" );
               try
               {
                  fileInputStream = ReadAheadInputStream.create( fileInputStream );
                  deltaGenerator.generate( fileInputStream );
               }
               finally
               {
                  fileInputStream.close();
               }
            }
            finally
            {
               deltaOutputStream.close();
            }
         }
         catch( DeltaSourceException e )
         {
            // A DeltaSourceException is thrown on when retry is false. On the first attempt the
            // partial files are removed, the progress is taken back and generation restarts after
            // a pause.
            if( !retry )
            {
               throw e;
            }
            // Delete the checksumFile and deltaFile
            if( FileUtil.exists( deltaFile ) )
               FileUtil.delete( deltaFile );
            if( FileUtil.exists( checksumFile ) )
               FileUtil.delete( checksumFile );
            // reduce the amount of stats done
            statistics.addDeltaDone( -deltaProgress );
            // 60 seconds, shown in the message and passed to sleeper in milliseconds.
            long retrySec = 60;
            String retryMsg = resource.getMessage( "DELTA_RETRY_GET_CHECKSUM", displayPath, new Long( retrySec ) );
            TaggedMessage panic = new TaggedMessage( "gdt", retryMsg );
            event.fireLogInfoEvent( panic );
            BackupLogEvent logInfo = new BackupLogEvent();
            logInfo.message = retryMsg;
            logInfo.path = "";
            logInfo.percent = -1;
            event.fireLogBackupEvent( logInfo );
            sleeper.sleep( retrySec * 1000 );
            // The second attempt fetches the checksums anew with retry false, so a second source
            // failure is thrown. Its result is this call's result.
            return generateDeltaFile( updatedFileUpload, deltaType, force, guid, displayPath, false );
         }
         catch( DeltaInterruptedException e )
         {
            // An interrupted delta takes back both counters, deletes its files and returns false
            // without changing the entry's type.
            statistics.addDeltaDone( -deltaProgress );
            statistics.addDeltaTotal( -len );
            // Delete the checksumFile and deltaFile
            if( FileUtil.exists( deltaFile ) )
               FileUtil.delete( deltaFile );
            if( FileUtil.exists( checksumFile ) )
               FileUtil.delete( checksumFile );
            return false;
         }
         catch( DeltaMaxSizeExceededException e )
         {
            // A delta larger than the ratio cap is logged with the ratio. The entry is switched to
            // a full upload and the partial files are deleted.
            statistics.addDeltaDone( -deltaProgress );
            statistics.addDeltaTotal( -len );
            Object[] params = { displayPath, Integer.toString( backupSet.getInFileDeltaSettings().getMaxDeltaRatio() ) };
            String title = resource.getMessage( "BS_DELTA_BLOCK_OVER_RATIO", params );
            title = decorateMessage( title );
            TaggedMessage panic = new TaggedMessage( "gdt", title );
            event.fireLogInfoEvent( panic );
            event.fireLogServerInfoEvent( title );
            updatedFileUpload.setType( "F" ); // upload the full file instead
            // Delete the checksumFile and deltaFile
            if( FileUtil.exists( deltaFile ) )
               FileUtil.delete( deltaFile );
            if( FileUtil.exists( checksumFile ) )
               FileUtil.delete( checksumFile );
            return false;
         }
         catch( DeltaSizeMismatchException e )
         {
            // A size mismatch is rethrown after cleanup and onDeltaError; generateDeltaSafely
            // turns it into a FileIndexException.
            statistics.addDeltaDone( -deltaProgress );
            statistics.addDeltaTotal( -len );
            if( HotUploadWatcher.genDeltaDebug )
            {
               event.fireLogInfoEvent( new StringBuffer( "[RequestGenerator] genDelta Error" ).append( guid ).append( " Reason=" )
                     .append( e.getMessage() ).toString() );
            }
            // Delete the checksumFile and deltaFile
            if( FileUtil.exists( deltaFile ) )
               FileUtil.delete( deltaFile );
            if( FileUtil.exists( checksumFile ) )
               FileUtil.delete( checksumFile );
            onDeltaError();
            throw e;
         }
         catch( DeltaException e )
         {
            // Other delta engine errors are logged as corrupt with their trace, cleaned up and
            // reported to onDeltaError, and false is returned.
            statistics.addDeltaDone( -deltaProgress );
            statistics.addDeltaTotal( -len );
            String title = resource.getMessage( "DS_DELTA_CORRUPT", displayPath );
            title = decorateMessage( title + FileException.getTraceString( e ) );
            TaggedMessage panic = new TaggedMessage( "gdt", title );
            event.fireLogInfoEvent( panic );
            event.fireLogServerInfoEvent( title );
            if( HotUploadWatcher.genDeltaDebug )
            {
               event.fireLogInfoEvent( new StringBuffer( "[RequestGenerator] genDelta Error" ).append( guid ).append( " Reason=" )
                     .append( e.getMessage() ).toString() );
            }
            // Delete the checksumFile and deltaFile
            if( FileUtil.exists( deltaFile ) )
               FileUtil.delete( deltaFile );
            if( FileUtil.exists( checksumFile ) )
               FileUtil.delete( checksumFile );
            onDeltaError();
            return false;
         }
         finally
         {
            rpcStream.close();
         }

         // report on log
         long deltaLen = deltaFile.length();
         // Ratio of delta to source in whole percent, rounded down: a 2,000,000-byte delta of an
         // 8,000,000-byte file gives 25.
         long percentage = ( deltaLen * 100 ) / len;
         String title = resource.getMessage( "DB_DELTA_GENERATE_SUMMARY", new Object[] {
               NumberUtil.formatSizeShort( deltaLen ), NumberUtil.formatSizeShort( len ),
               Long.toString( percentage ) } );
         title = title + " (" + displayPath + ")";
         title = decorateMessage( title );
         TaggedMessage panic = new TaggedMessage( "gdt", title );
         event.fireLogInfoEvent( panic );
         event.fireLogServerInfoEvent( title );
         // upload the delta file in place of the source
         updatedFileUpload.setType( deltaType );
         // The entry now refers to the delta file and its size, with the delta type and base job,
         // so the upload sends the delta instead of the source.
         updatedFileUpload.setFile( deltaFile );
         updatedFileUpload.setFileSize( deltaFile.length() );
         updatedFileUpload.setFullBackupJob( fullBackupGuid );
         return true;
      }
   }

   /**
    * Wraps generateDeltaFile with a display path and retry allowed, and turns its failures into
    * log messages. A size mismatch becomes a FileIndexException; any other exception returns false
    * after onDeltaError.
    */
   private boolean generateDeltaSafely( BackupFileLocal updatedFileUpload, String deltaType, boolean force )
         throws FileIndexException
   {
      String filePath = updatedFileUpload.getFullPath();
      String displayPath = filePath;
      // For MAPI mail, the path shown in messages is built from the mail subject and the set's
      // application version.
      if( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
      {
         displayPath = MAPINodes.getDisplayPath( filePath, updatedFileUpload.getExMailSubject(), backupSet
               .getApplicationVersion(), mapiManager );
      }
      try
      {
         return generateDeltaFile( updatedFileUpload, deltaType, false, filePath, displayPath, true );
      }
      catch( DeltaSizeMismatchException e )
      {
         String title = resource.getMessage( "BS_RETRIEVED_FILE_SIZE_INCORRECT", filePath, new Long( e
               .getExpectedSize() ), new Long( e.getActualSize() ) );
         event.fireLogErrorEvent( title );
         event.fireLogServerErrorEvent( title );
         throw new FileIndexException( e.getMessage() );
      }
      catch( Exception e )
      {
         String title = resource.getMessage( "DS_DELTA_CORRUPT", displayPath );
         title = decorateMessage( title + FileException.getTraceString( e ) );
         TaggedMessage panic = new TaggedMessage( "gdt", title );
         event.fireLogInfoEvent( panic );
         event.fireLogServerInfoEvent( title );
         if( HotUploadWatcher.genDeltaDebug )
         {
            String msg = new StringBuffer( "[RequestGenerator] genDelta Error" ).append( filePath ).append( " Reason=" )
                  .append( e.getMessage() ).toString();
            event.fireLogInfoEvent( msg );
         }
         onDeltaError();
         return false;
      }
      finally
      {
         // Whatever the outcome, a fresh empty delta event is fired at the end.
         deltaEvent = new BackupLogEvent();
         event.fireLogDeltaEvent( deltaEvent );
      }
   }

   public final UploadStatistics getStatistics()
   {
      return statistics;
   }

   /**
    * True only when the table has nothing more to hand out and taskQueue has no active task. run()
    * uses it to decide when an abort can return.
    */
   public final boolean isComplete()
   {
      if( isFinished() && taskQueue.getActiveCount() == 0 )
      {
         return true;
      }
      return false;
   }

   /**
    * Because the method is synchronized and tests finished first, the pools are stopped only once,
    * even when the listener, quit and run's finally block all call it.
    */
   public final synchronized void shutdown()
   {
      if( finished ) // prevent recursive shutdown
         return;
      finished = true;
      // Stops both pools, then interrupts EFS reads and cancels deltaNotifier.
      taskQueue.stop( true );
      deltaQueue.stop( true );
      EfsInputStream.interruptReads();
      deltaNotifier.cancel( "" );
   }

   /**
    * Hook for subclasses to pick a rolling unit from the file name; the value is passed to
    * DeltaFileGenerator.
    */
   protected int getRollingUnit( String fileName )
   {
      return -1; // use the default rolling unit
   }

   /**
    * Returns the text after the last dot: "a.tar.gz" gives "gz". A name with no dot, or ending in
    * a dot, gives an empty string.
    */
   protected static String getFileExtension( String fileName )
   {
      final int fileExtPos = fileName.lastIndexOf( "." );
      if( fileExtPos == -1 )
         return "";
      return fileName.substring( fileExtPos + 1 );
   }

   /**
    * Applied to the delta log messages. With localCopy set, the text is wrapped by BS_GENERAL_MSG
    * after the BS_LOCAL_COPY label; otherwise it is returned unchanged.
    */
   protected final String decorateMessage( String s )
   {
      if( localCopy )
      {
         String localCopyMsg = resource.getMessage( "BS_LOCAL_COPY" );
         return resource.getMessage( "BS_GENERAL_MSG", localCopyMsg, s );
      }
      else
         return s;
   }

   /**
    * Queues the clone as a FINISH entry without counting it in statistics. run() holds such
    * entries back while a conflicting delta job runs.
    */
   public final void addAttributeUpdate( BackupFileLocal localFileUpload, ArrayList<Integer> dirIdx )
   {
      localFileUpload = ( BackupFileLocal )localFileUpload.clone();
      localFileUpload.setUploadType( FileUploadType.FINISH );
      changeTable.addFinish( localFileUpload, dirIdx );
   }

   /**
    * Queues the clone through addUpdatedFile with whatever upload type it already has, and does
    * not count it.
    */
   public final synchronized void addChecksumFile( BackupFileLocal file, ArrayList<Integer> dirIdx )
   {
      file = ( BackupFileLocal )file.clone();
      changeTable.addUpdatedFile( file, dirIdx );
   }

   /**
    * When isPaused(false) is true the task is dropped without being submitted, and the caller
    * still removes the entry from the table.
    */
   private void submitTask( ConcurrencyManager manager, BackupFileTask task, String guid )
   {
      if( isPaused( false ) )
      {
         return;
      }
      manager.submit( task, guid );
   }

   /**
    * Pause hook for subclasses. The argument is true when run()'s idle check asks and false when
    * submitTask asks.
    */
   protected boolean isPaused( boolean async )
   {
      return false;
   }

   /**
    * Empty hook for subclasses.
    */
   public void onStart()
   {
   }

   /**
    * Hook called after a failed delta from generateDeltaFile and generateDeltaSafely.
    */
   public void onDeltaError()
   {
      // noop
   }

   /**
    * A missing class becomes a NoClassDefFoundError with the original exception as its cause. That
    * is an unchecked Error, so the getters need no throws clause.
    */
   private static Class loadClass( String className )
   {
      try
      {
         return Class.forName( className );
      }
      catch( ClassNotFoundException e )
      {
         throw ( NoClassDefFoundError )new NoClassDefFoundError().initCause( e );
      }
   }

   /**
    * Reads the size and modified time of the file again from disk before its delta is made;
    * returns true when they changed since the file was listed.
    */
   public final boolean updateFileInfo( BackupFileLocal file )
   {
      // A path that is not a regular file, such as a deleted one, returns false and changes
      // nothing. The modified time is compared as its decimal millisecond string. Example: a
      // recorded size of 100 with 120 on disk updates both fields and returns true.
      File f = new File( file.getFilePath() );
      String modified = Long.toString( f.lastModified() );
      if( !f.isFile() || ( f.length() == file.getFileSize() && modified.equals( file.getLastModified() ) ) )
         return false;
      file.setFileSize( f.length() );
      file.setLastModified( modified );
      return true;
   }

   /**
    * Wakes the generator so that it takes the next entries at once instead of after its idle wait.
    */
   public final synchronized void requestMore()
   {
      // Wakes the 500 ms wait in run(), which waits on this same object.
      notifyAll();
   }
}
