package com.alrero.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import com.ixdaria.afc.util.WindowsRegistryUtil;

public final class Environment extends SystemInfo {

    public static final boolean afcDebug;
    public static final boolean debug;

    static {
        debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.debug"));
        // If com.ixdaria.afc.debug is not defined and com.ixdaria.debug has been set, affect by com.ixdaria.debug.
        // Else if com.ixdaria.afc.debug is defined, affect by com.ixdaria.afc.debug.
        afcDebug = debug && System.getProperty("com.ixdaria.afc.debug") == null ? true : "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.debug"));
        
        InputStream is = null;
        
        try {
           is = Object.class.getResourceAsStream("/embedded-jvm.properties");
           if (is == null) {
               final String jvmHome = System.getProperty("java.home");
               if (jvmHome != null) {
                   final File ubsPropFolder = new File(jvmHome, "lib");
                   final File ubsPropFile = new File(ubsPropFolder, "embedded-jvm.properties");
                   if (ubsPropFile.exists()) {
                       is = new FileInputStream(ubsPropFile);
                   }
               }
           }
           
           if (is != null) {
               try {
                   System.getProperties().load(is);
               }
               finally {
                   is.close();
               }
           }
           // Detect if the current environment is headless (which cannot have GUI/dialog/window to pop up)
           isHeadless = "true".equalsIgnoreCase(System.getProperty("java.awt.headless"));

           // UBS is detected by the "ubs" property, else by the first line printed by 'uname -i'
           isAwtAvailable = "true".equalsIgnoreCase(System.getProperty("ubs"));
           if (!isAwtAvailable) {
               final LineCommandResult lineResult = LineCommand.execute("uname -i", null, null);
               final Iterator iter = lineResult.getAllLines().iterator();
               if (iter.hasNext() && "UBS".equals(iter.next().toString().trim())) {
                   isAwtAvailable = true;
               }
           }
        }
        catch (Exception e) {
           if (afcDebug) e.printStackTrace();
        }
    }
    
    public static final boolean getIpv4Address() {
        if (!WindowsRegistryUtil.isAvailable) {
            return false;
        }
        final WindowsRegistryUtil util = new WindowsRegistryUtil();
        
        return util.isLocalSystemAccount();
    }
}
