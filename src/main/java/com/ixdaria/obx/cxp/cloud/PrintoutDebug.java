/*
 * Static debug helpers. printDebug always writes a tagged line to standard output, while log
 * writes to Debug.log in the working directory only when the system property debug is "true", in
 * any case. The file logger is created on the first log call and started on its own thread.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backup.FileLogger;

import java.io.File;
import java.util.ArrayList;

public class PrintoutDebug
{
  /**
   * Read once when the class loads, so setting the property later has no effect unless this field
   * is assigned.
   */
  public static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("debug"));

  static
  {
    new ArrayList<String>();
  }

  private static FileLogger logger = null;

  public static void printDebug(String strClass, String strMethod, String strMessage)
  {
    // For example, printDebug("A", "b", "m") prints "Debug: [A] method [b] m"; with a null method
    // the "method [...]" part is left out.
    System.out.println("Debug: [" + strClass + "] " + (strMethod != null? "method [" + strMethod + "] ":"") + strMessage);
  }

  public static void log(String str)
  {
    if (debugEnabled)
    {
      if (logger == null)
      {
        try
        {
          // The log file sits in the canonical working directory at the time of the first call.
          String strDir = new File(".").getCanonicalPath();
          File logFile = new File(strDir, "Debug.log");
          logger = new FileLogger(logFile, 262144L, 10, 5000L);
          new Thread(logger, "[Thread][Logger]").start();

        }
        catch (Exception e)
        {}
      }
      logger.log(str);
    }
  }
}
