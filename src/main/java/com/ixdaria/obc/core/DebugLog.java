/*
 * Static debug output, with two paths: console messages filtered by source class, and a background
 * file logger used by writeLog. debugEnabled starts from the "debug" system property, and
 * startLogging forces it on. The file logger is created either by startLogging, with a
 * caller-named .log file, or lazily by the first writeLog call as Debug.log. In both cases the
 * file sits in the canonical working directory and the logger runs on its own thread.
 */
package com.ixdaria.obc.core;

import com.alrero.backup.FileLogger;

import java.io.File;
import java.util.ArrayList;

public final class DebugLog
{
  public static boolean debugEnabled = false;
  
  /**
   * This list is private and no method of this class adds to it, so it stays empty and
   * debugFiltered lets every class through.
   */
  private static ArrayList debugClasses = null;
  
  private static boolean lastFilterMatch = false;
  
  private static FileLogger logger = null;
  
  static
  {
    debugEnabled = "true".equalsIgnoreCase(System.getProperty("debug"));
    debugClasses = new ArrayList();
  }
  
  public static void startLogging(String fileName, long maxSize, int maxFiles)
  {
    try {
      debugEnabled = true;
      
      File dir = new File(".");
      String folderPath = dir.getCanonicalPath();
      
      // For example, fileName "Backup" gives "Backup.log" in the canonical working directory.
      logger = new FileLogger(new File(folderPath, new StringBuffer().append(fileName).append(".log").toString()), 104857600L, 1000, 5000L);
      

      // FileLogger is run as a Runnable on its own named thread, so logging work happens off the
      // caller's thread.
      Thread t = new Thread(logger, "[Thread][Logger]");
      t.start();
    }
    catch (Exception localException) {}
  }
  
  public static String getThreadTag()
  {
    Thread currentThread = Thread.currentThread();
    // For example, a thread named "main" with id 1 gives "main@1".
    return new StringBuffer().append(currentThread.getName()).append("@").append(currentThread.getId()).toString();
  }
  

  public static void printDebug(String sourceClass, String sourceMethod, String content)
  {
    System.out.println(formatDebug(sourceClass, sourceMethod, content));
  }
  

  public static String formatDebug(String sourceClass, String sourceMethod, String content)
  {
    // For example, ("Sync", "run", "done") gives "Debug: [Sync] method [run] done", while a null
    // method drops the method part: "Debug: [Sync] done".
    return "Debug: [" + sourceClass + "] " + (sourceMethod == null ? "" : new StringBuffer("method [").append(sourceMethod).append("] ").toString()) + content;
  }
  

  public static void debug(String sourceClass, String content)
  {
    debugFiltered(sourceClass, null, content);
  }
  


  // An empty filter list lets every class through.
  public static void debugFiltered(String sourceClass, String sourceMethod, String content)
  {
    if (debugEnabled)
    {

      boolean bFoundFilter = debugClasses.size() == 0;
      // With a non-empty list, the source class must equal an entry exactly, case-sensitively, and
      // the first match ends the search.
      if (!bFoundFilter) for (int i = 0; i < debugClasses.size(); i++) {
          if (((String) debugClasses.get(i)).equals(sourceClass)) {
            bFoundFilter = true;
            break;
          }
        }
      lastFilterMatch = bFoundFilter;
      if (bFoundFilter) { printDebug(sourceClass, sourceMethod, content);
      }
    }
  }
  
  public static void writeLog(String content) {
    if (debugEnabled)
    {


      // If startLogging was never called, the first write creates Debug.log with smaller limits.
      // Later calls reuse that same logger.
      if (logger == null)
      {
        try
        {

          File dir = new File(".");
          String folderPath = dir.getCanonicalPath();
          
          logger = new FileLogger(new File(folderPath, "Debug.log"), 262144L, 10, 5000L);
          

          Thread t = new Thread(logger, "[Thread][Logger]");
          t.start();
        }
        catch (Exception localException2) {}
      }
      

      logger.log(content);
    }
  }
}
