/*
 * Static logging helpers that print only when the manager's debug switch is on, checks that
 * classify backup entries by their permission tag, and a list of listeners notified on cancel. A
 * tag counts as present only when it has a non-empty link name, and the database checks build on
 * that.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.backup.CancelListener;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public class LotusUtils
  implements EventSource
{
  public static void logRunning(String msg)
  {
    printLog("[Lotus] RUNNING : " + msg, false);
  }
  
  public static void logMessage(String msg)
  {
    printLog(msg, false);
  }
  
  /** A step of a Lotus job, as logRunning. */
  public static void log(String msg)
  {
    logRunning(msg);
  }
  
  /** A detail of a Lotus job, as logMessage. */
  public static void debug(String msg)
  {
    logMessage(msg);
  }
  
  private static void printLog(String msg, boolean printStackTrace)
  {
    // Messages go to standard output and are dropped when the debug switch is off.
    if (LotusBackupManager.debug) {
      System.out.println(msg);
    }
  }
  
  private static boolean hasPermission(String fp)
  {
    String sLinkName = BackupSetInfo.getLinkName(fp);
    if ((sLinkName != null) && (!"".equals(sLinkName))) {
      return true;
    }
    return false;
  }
  
  public static boolean hasFilePermission(BackupFile databFile)
  {
    return hasPermission(databFile.getFilePermission());
  }
  
  public static boolean hasDownloadPermission(DownloadFileSet lfile)
  {
    return hasPermission(lfile.getFilePermission());
  }
  
  public static boolean isNonDatabaseFile(BackupFile databFile)
  {
    String fp = databFile.getFilePermission();
    // A tag with a link name and the database flag counts as a database file, and one with a link
    // name but no flag counts as a non-database file. A tag without a link name counts as neither.
    if ((hasPermission(fp)) && (!BackupSetInfo.isDatabase(fp))) {
      return true;
    }
    return false;
  }
  
  public static boolean isDatabaseFile(BackupFile databFile)
  {
    String fp = databFile.getFilePermission();
    if ((hasPermission(fp)) && (BackupSetInfo.isDatabase(fp))) {
      return true;
    }
    return false;
  }
  
  static boolean isBlankPath(String fullPath)
  {
    // Blank when FileUtil finds no parent, as for a name at the top level.
    String sFile = FileUtil.getParentPath(fullPath);
    if ((sFile == null) || ("".equals(sFile))) {
      return true;
    }
    return false;
  }
  
  private LinkedList<EventListener> listeners = new LinkedList();
  
  public void notifyListeners()
  {
    Iterator iter = listeners.iterator();
    CancelListener l = null;
    while (iter.hasNext())
    {
      // Each listener is cast to CancelListener, so adding any other EventListener makes
      // notifyListeners throw a ClassCastException.
      l = (CancelListener)iter.next();
      l.onCancel();
    }
  }
  
  public void addListener(EventListener l)
  {
    listeners.add(l);
  }
}
