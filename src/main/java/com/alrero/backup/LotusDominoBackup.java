/*
 * Server variant of the notes backup. It builds its manager from the set's Notes ini path,
 * archives transaction logs once the backup step finishes, and walks the data tree to verify, and
 * if needed repair, each selected database. translate turns generic notes message keys into their
 * server-specific keys, and unmapped keys get a marker prefix. Cancellation is checked through the
 * inherited cancelled flag at each stage.
 */
package com.alrero.backup;

import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class LotusDominoBackup
  extends LotusNotesBackup
{
  /**
   * Display names for the two backup types, exposed through getMessages.
   */
  private static NamePair[] messages = { new NamePair("DATABASE", resource.getMessage("BTYPE_LOTUS_DOMINO_DB")), new NamePair("LOG", resource.getMessage("BTYPE_LOTUS_DOMINO_LOG")) };
  
  protected final LotusBackupManager newBackupManager(LotusBackupManager.RuntimeLibControl remoteCtrl, String appHome, BackupSet backupSet, boolean verifyMode)
  {
    // The ini path comes from the set, and a null set gives "".
    String iniPath = getNotesIniPath3(backupSet);
    return LotusBackupManager.getDominoManager(remoteCtrl, appHome, iniPath, verifyMode);
  }
  
  protected final void afterBackup(boolean backupLogs)
    throws LotusExpt
  {
    if (backupLogs)
    {
      String tempLogDir = resolveBackupPath(getLotusTempLogPath());
      File dirTempLog = new File(tempLogDir);
      // Collects the log files in the destination copy that changed since the job started.
      Collection tempLogs = fileUtil.listModifiedSince(dirTempLog, timeStamp);
      for (Iterator iter = tempLogs.iterator(); iter.hasNext();)
      {
        FileEntry tempLog = (FileEntry)iter.next();
        try
        {
          // Moves each one to just before the job start, for example from 1000 to 999, so it no
          // longer counts as modified since then.
          fileUtil.setLastModified(tempLog.getPath(), timeStamp - 1L);
        }
        catch (IOException ex)
        {
          // Only the message of the IOException is kept.
          throw new LotusExpt(ex.getMessage());
        }
      }
    }
    // A cancel is checked only after the re-timestamping, so that step still runs even when log
    // spooling is skipped.
    if (cancelled) {
      return;
    }
    String sLogDir = getTransactionLogPath();
    File dirLog = new File(sLogDir);
    // The destination log folder is created on demand, and a failure is reported with the folder
    // path and the cause.
    if (!FileUtil.exists(dirLog)) {
      try
      {
        createDirectory(dirLog.getAbsolutePath());
      }
      catch (Exception ex)
      {
        String errMsg = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", dirLog.getAbsolutePath(), ex.getMessage());
        throw new LotusExpt(errMsg);
      }
    }
    // The suffix comes from the job timestamp, so spooled logs are named per run.
    String sLogSuffx = FileUtil.formatTimestamp(timeStamp);
    
    logBackupEvents(resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_START"), true, true);
    
    DebugLog.debugFiltered(getClass().getSimpleName(), "backupLogs", "backup log folder \"" + sLogDir + "\"");
    
    String sResLog = getBackupManager().spoolArchiveLogs(sLogDir, sLogSuffx);
    // "AFC_LOTUS_SUCCESS" logs success. One other key has its own message, and every remaining key
    // ends in the generic failure carrying the raw key.
    if ("AFC_LOTUS_SUCCESS".equals(sResLog))
    {
      logBackupEvents(resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS", sLogDir), true, true);
      return;
    }
    else if ("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE".equals(sResLog))
    {
      String errMsg = resource.getMessage("BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE");
      throw new LotusExpt(errMsg);
    }
    String errMsg = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE", sResLog);
    throw new LotusExpt(errMsg);
  }
  
  public final boolean isApplicable(BackupSet bset)
  {
    // Both the set type and the ini path must match the current manager's, and getNotesIniPath2
    // throws if there is no manager yet.
    if (("Lotus Domino".equals(bset.getType())) && (getNotesIniPath2().equals(getNotesIniPath3(bset)))) {
      return true;
    }
    return false;
  }
  
  public static NamePair[] getMessages()
  {
    return messages;
  }
  
  protected final String getNotesIniPath3(BackupSet backupSet)
  {
    if (backupSet != null) {
      return backupSet.getLotusDominoNotesIniPath();
    }
    return "";
  }
  
  public final String translate(String key)
  {
    // Maps a fixed set of notes keys; any other key comes back as "NoSuchMessageInDomino:" plus
    // the key.
    if ("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR".equals(key)) {
      return "BS_LOTUS_DOMINO_COPY_FILE_UNKNOWN_ERROR";
    }
    if ("BS_LOTUS_NOTES_BACKUP_INI_END".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_INI_END";
    }
    if ("BS_LOTUS_NOTES_BACKUP_INI_START".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_INI_START";
    }
    if ("BS_LOTUS_NOTES_START_BACKUP_DB".equals(key)) {
      return "BS_LOTUS_DOMINO_START_BACKUP_DB";
    }
    if ("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_DB_NOT_LOGGED";
    }
    if ("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_DB_SUCCESS";
    }
    if ("BS_LOTUS_NOTES_COPY_FILE_SUCCESS".equals(key)) {
      return "BS_LOTUS_DOMINO_COPY_FILE_SUCCESS";
    }
    if ("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR";
    }
    if ("BS_LOTUS_NOTES_BACKUP_LOG_START".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_LOG_START";
    }
    if ("BS_LOTUS_NOTES_BACKUP_LOG_SUCCESS".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS";
    }
    if ("BS_LOTUS_NOTES_BACKUP_LOG_FAILURE".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE";
    }
    if ("BS_LOTUS_NOTES_NOT_IN_ARCHIVED_LOG_MODE".equals(key)) {
      return "BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE";
    }
    if ("BS_LOTUS_NOTES_BACKUP_UPDATED_START".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_UPDATED_START";
    }
    if ("BS_LOTUS_NOTES_BACKUP_UPDATED_END".equals(key)) {
      return "BS_LOTUS_DOMINO_BACKUP_UPDATED_END";
    }
    return "NoSuchMessageInDomino:" + key;
  }
  
  public final void verifySelectedDatabases(BackupSet backupSet)
  {
    // Verification is skipped entirely while the application is running.
    if (getBackupManager().isRunning())
    {
      DebugLog.debugFiltered(getClass().getSimpleName(), "fixupSelectedDatabase", "Skip verify databases because application is running");
      return;
    }
    // Holds the databases already verified, so a path reached twice is checked only once.
    ArrayList<String> lstDb = new ArrayList();
    

    LotusFile rootLotusFile = getDataFileDir();
    
    backupFile(backupSet, rootLotusFile, lstDb);
  }
  
  private void backupFile(BackupSet backupSet, LotusFile lotusfile, ArrayList<String> fixupDbs)
  {
    if (cancelled) {
      return;
    }
    if (lotusfile == null) {
      return;
    }
    String vpath = lotusfile.getVirtualPath();
    boolean bFilteredInto = Filter.isIncluded(backupSet.getEffectiveFilterList(), vpath);
    // The walk descends only into folders that are selected, partly selected or included by the
    // filter.
    if ((!backupSet.isSelected(vpath)) && (!backupSet.isPartial(vpath)) && (!bFilteredInto)) {
      return;
    }
    LotusFile[] files = getBackupManager().listFiles(lotusfile);
    // A null listing is treated as an empty folder.
    if (files == null) {
      return;
    }
    for (int j = 0; j < files.length; j++)
    {
      if (cancelled) {
        return;
      }
      LotusFile file = files[j];
      if (file.isDir())
      {
        backupFile(backupSet, file, fixupDbs);
      }
      else if ((LotusBackupManager.isDatabase(file)) && (file.isNoteFile()))
      {
        String db = file.getBackupPath();
        // Only databases that are explicitly selected are verified, and being included by the
        // filter is enough to descend but not to verify.
        if ((backupSet.isSelected(file.getVirtualPath())) && (!fixupDbs.contains(db)))
        {
          try
          {
            DebugLog.debugFiltered(getClass().getSimpleName(), "fixupSelectedDatabase", "Verify database on file \"" + db + "\"");
            // A plain check runs first, and only if it throws is the call repeated with the fixup
            // flag set.
            getBackupManager().verifyDatabase(db, false);
          }
          catch (Exception ex)
          {
            try
            {
              DebugLog.debugFiltered(getClass().getSimpleName(), "fixupSelectedDatabase", "fixup database on file \"" + db + "\"");
              getBackupManager().verifyDatabase(db, true);
            }
            catch (Exception rEx)
            {
              String errCode = rEx.getMessage();
              // The raw code is first made readable, so "AFC_LOTUS_ERR_DB_NOT_LOGGED" becomes
              // "Database is not currently logged" inside the server's unknown-error message,
              // which also names the database.
              errCode = translateMessageKey(errCode);
              errCode = resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), db, errCode);
              // The checked LotusExpt leaves a method that declares no checked exceptions, and the
              // whole walk stops there.
              throw sneakyThrow(new LotusExpt(errCode));
            }
          }
          // A database is recorded only after a check or a fixup succeeds.
          fixupDbs.add(db);
        }
      }
    }
  }
  
  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }
}
