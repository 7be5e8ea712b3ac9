/*
 * Shared base for backup jobs that work through a backup manager. createBackupManager must run
 * before any manager-backed call, since each one goes through getBackupManager, which throws a
 * RuntimeException while the manager is still null. setBackupSetting fills in the destination
 * directory, the job timestamp and the event sink that later steps read; until then the no-arg
 * constructor supplies an empty directory, the current time and a fresh event object.
 * resolveBackupPath maps source paths into the destination, and getTransactionLogPath and
 * deleteStaledTransactionLogs build on it. Subclasses supply the manager factory and the
 * file-collection step.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public abstract class LotusBackupBase
  implements BackupFileIndex
{
  protected static ObcRes resource = ProjectInfo.getResource();
  protected String backupDir;
  /**
   * Job start time in milliseconds, used as the age cutoff when stale logs are removed.
   */
  protected long timeStamp;
  protected FileUtil fileUtil = new FileUtil();
  protected BackupSetEvent backupSetEvent;
  /**
   * Stays null until createBackupManager runs, and getBackupManager checks for that on every read.
   */
  private LotusBackupManager backupManager = null;
  
  public final String getLotusTempLogPath()
  {
    // Returns the manager's raw source-side log directory, unlike getTransactionLogPath, which
    // maps it under backupDir.
    return getBackupManager().getTransactionLogDir();
  }
  
  public final void deleteStaledTransactionLogs()
  {
    // Works on the destination copy of the log folder, and an empty string means the manager
    // reported no log directory.
    String sTempLogDir = getTransactionLogPath();
    if ((sTempLogDir == null) || ("".equals(sTempLogDir))) {
      return;
    }
    File dirTempLog = new File(sTempLogDir);
    // The job timestamp is the cutoff, so files older than this run are the candidates.
    FileUtil.removeOlderFiles(dirTempLog, timeStamp, false);
  }
  
  /**
   * Each subclass gathers the files for the given set into the supplied map and list.
   */
  public abstract void collectBackupFiles(BackupSet paramBackupSet, boolean paramBoolean, Map<String, LotusFile> paramMap, ArrayList<LotusFile> paramArrayList)
    throws LotusExpt;
  
  public final LotusBackupManager getBackupManager()
  {
    if (backupManager == null) {
      throw new RuntimeException("[BackupManager.getLotusBackupManager] Lotus backup manager is not created");
    }
    return backupManager;
  }
  
  public final LotusFile getDataFileDir()
  {
    return getBackupManager().getLotusFileDataDir();
  }
  
  public final void setBackupSetting(String backupDir, long timeStamp, BackupSetEvent backupSetEvent)
  {
    // timeStamp is a primitive and needs no check; a null here would only fail later, in
    // resolveBackupPath or logBackupEvents.
    if ((backupDir == null) || (backupSetEvent == null)) {
      throw new RuntimeException("[" + getClass().getSimpleName() + ".setBackupSetting] parameters cannot be null");
    }
    this.backupDir = backupDir;
    this.timeStamp = timeStamp;
    this.backupSetEvent = backupSetEvent;
  }
  
  public LotusBackupBase()
  {
    this("", System.currentTimeMillis(), new BackupSetEvent());
  }
  
  private LotusBackupBase(String backupDir, long timeStamp, BackupSetEvent backupSetEvent)
  {
    this.backupDir = backupDir;
    this.timeStamp = timeStamp;
    this.backupSetEvent = backupSetEvent;
  }
  
  public final void createDirectory(String dir)
  {
    // The platform flag decides whether the manager creates the folder or whether it is created
    // locally through java.io and FileUtil.
    if (PlatformFlags.useLotusFileOps)
    {
      LotusBackupManager backupMgr = getBackupManager();
      backupMgr.mkdirs(dir);
    }
    else
    {
      File file = new File(dir);
      FileUtil.makeDirectories(file, true);
    }
  }
  
  public final void chownNotesDir(String dir)
  {
    // With the flag off, ownership is left as it is.
    if (PlatformFlags.useLotusFileOps)
    {
      LotusBackupManager backupMgr = getBackupManager();
      backupMgr.chownNotes(dir);
    }
  }
  
  protected final String getNotesIniPath2()
  {
    return getBackupManager().getNotesIniPath();
  }
  
  protected final String resolveBackupPath(String realPath)
  {
    // The source path becomes one encoded name directly under backupDir, so with backupDir "/dst"
    // and an encoded name "X" the result is the absolute path of "/dst/X"; a null encoding gives
    // null rather than a path.
    String encName = LotusFileCollector.encodeName(realPath);
    if (encName == null) {
      return null;
    }
    File f = new File(backupDir, encName);
    return f.getAbsolutePath();
  }
  
  protected final String getTransactionLogPath()
  {
    String sTempLogDir = null;
    
    sTempLogDir = getBackupManager().getTransactionLogDir();
    // Normalizes null to "", so callers only test for empty, although resolveBackupPath can still
    // return null.
    if ((sTempLogDir == null) || ("".equals(sTempLogDir))) {
      sTempLogDir = "";
    } else {
      sTempLogDir = resolveBackupPath(sTempLogDir);
    }
    return sTempLogDir;
  }
  
  private static NamePair[] messages = { new NamePair("AFC_LOTUS_ERR_DB_NOT_LOGGED", "Database is not currently logged"), new NamePair("AFC_LOTUS_TRANSLOG_STYLE_UNKNOWN", "Unknown logging is in effect"), new NamePair("AFC_LOTUS_TRANSLOG_STYLE_CIRCULAR", "Circular logging is in effect"), new NamePair("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE", "Archive logging is in effect"), new NamePair("AFC_LOTUS_TRANSLOG_STYLE_LINEAR", "Linear logging is in effect"), new NamePair("AFC_LOTUS_TRANSLOG_STYLE_NOT_LOGGED", "Transactional Logging must be enabled for this function."), new NamePair("AFC_LOTUS_NO_TRANSLOGS_TO_ARCHIVE", "No transaction log files are waiting to be archived.") };
  
  public static String translateMessageKey(String rawMsg)
  {
    String toFind = null;
    // Linear scan where the first match wins: "AFC_LOTUS_TRANSLOG_STYLE_LINEAR" gives "Linear
    // logging is in effect", while an unknown key such as "XYZ" comes back unchanged.
    for (int i = 0; i < messages.length; i++)
    {
      toFind = messages[i].getName();
      if (toFind.equals(rawMsg)) {
        return messages[i].getValue();
      }
    }
    return rawMsg;
  }
  
  public final void createBackupManager(File appHome, BackupSet backupSet, LotusBackupManager.RuntimeLibControl remoteCtrl)
  {
    if (appHome == null) {
      throw new RuntimeException("[BackupManager.createBackupMgr] AppHome is NULL");
    }
    // The last argument is true for runs that are not scheduled. Calling this again replaces any
    // earlier manager.
    backupManager = newBackupManager(remoteCtrl, appHome.getAbsolutePath(), backupSet, !BackupSetCmd.scheduled);
  }
  
  protected abstract LotusBackupManager newBackupManager(LotusBackupManager.RuntimeLibControl paramRuntimeLibControl, String paramString, BackupSet paramBackupSet, boolean paramBoolean);
  
  public final LotusFile[] listFiles2(LotusFile lotusFile)
  {
    return getBackupManager().listFiles(lotusFile);
  }
  
  public final String getDataDir2()
  {
    return getBackupManager().getDataDir();
  }
  
  public final String getLogTime2()
  {
    return getBackupManager().getLogTime();
  }
  
  public final void setDatabaseInfo(LotusFile lotusFile)
  {
    String dbPath = null;
    // For a link, the info is looked up for the link target and not for the link file itself.
    if (lotusFile.isDBLink()) {
      dbPath = lotusFile.getLinkTargetPath();
    } else {
      dbPath = lotusFile.getBackupPath();
    }
    lotusFile.setDBInfo(getBackupManager().getDBInfo(dbPath));
  }
  
  public final void reset()
  {
    // Releases through a static call, and this instance's backupManager field keeps its reference.
    LotusBackupManager.releaseManager();
  }
  
  public final void initRuntimeLib()
  {
    // Pair each call with termRuntimeLib on the same thread.
    getBackupManager().initRuntimeLibThread();
  }
  
  public final void termRuntimeLib()
  {
    getBackupManager().termRuntimeLibThread();
  }
  
  protected final void logBackupEvents(String logMessage, boolean logServerInfo, boolean logLocalDest)
  {
    BackupLogEvent logItem = new BackupLogEvent();
    
    logItem.message = logMessage;
    logItem.detail = "";
    logItem.code = -1;
    backupSetEvent.fireLogBackupEvent(logItem);
    // Every message goes to all destinations and to local info; only the server log depends on
    // logServerInfo.
    backupSetEvent.fireLogAllDestinationInfoEvent(logMessage);
    backupSetEvent.fireLogLocalInfoEvent(logMessage);
    if (logServerInfo) {
      backupSetEvent.fireLogServerInfoEvent(logMessage);
    }
  }
}
