/*
 * Merges optional option files from the application directory into the JVM system properties once
 * per process. It then reads two flags from the merged properties: one enables spool permission
 * and the other prints the OS name and version to standard output.
 */
package com.ixdaria.obc.core;

import com.alrero.backup.Environment;
import com.alrero.backup.SystemInfo;

import java.io.File;
import java.util.Properties;

public final class ConfigLoader
{
  private static boolean loaded = false;
  
  public static boolean spoolPermissionEnabled = false;
  
  public static void loadOptionFiles(File applicationDir)
  {
    // Any later call returns at once, so changes to the option files are not re-read. The flag is
    // set before loading, so a load that throws is not retried.
    if (loaded) return;
    loaded = true;
    
    Properties props = System.getProperties();
    
    // Each file is read only if it exists, and a missing one is skipped without notice.
    File afcOptFile = new File(applicationDir, "afc.opt");
    if (afcOptFile.exists()) SystemInfo.loadProperties(props, afcOptFile);
    File cbOptFile = new File(applicationDir, "cb.opt");
    if (cbOptFile.exists()) SystemInfo.loadProperties(props, cbOptFile);
    // This is read after both files are loaded, so a value from either file takes effect. A
    // missing value, or anything other than "true" in any letter case, leaves the flag false.
    spoolPermissionEnabled = "true".equalsIgnoreCase(System.getProperty("internal.spoolPermission"));
    boolean isPrintSystemProperties = 





      "true".equalsIgnoreCase(System.getProperty("internal.printSystemProperties"));
    if (isPrintSystemProperties) {
      System.out.println(new StringBuffer("[System Property] os.name = ").append(Environment.osName).toString());
      System.out.println(new StringBuffer("[System Property] os.version = ").append(Environment.osVersion).toString());
    }
  }
}
