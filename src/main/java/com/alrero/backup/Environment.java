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
               final LineCommandResult lineResult = LineCommand.run("uname -i", null, null);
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

    // The platform tests under the names the callers use.
    public static final boolean APPLY = isWindows;
    public static final boolean IS_WINDOWS = isWindows;
    public static final boolean isWindowsFamily = isWindows;
    public static final boolean isWindowsLike = isWindows;
    public static final boolean isWindowsOs = isWindows;
    public static final boolean IS_MAC = isMac;
    public static final boolean IS_WINDOWS_ME = isWindowsMe;
    public static final boolean IS_WINDOWS_NT = isWindowsNt;
    public static final boolean IS_WINDOWS_2000 = isWindows2000;
    public static final boolean IS_WINDOWS_XP = isWindowsXp;
    public static final boolean IS_WINDOWS_2003 = isWindows2003;
    public static final boolean IS_LEGACY_WINDOWS = isWindows9x || isWindowsNt;
    public static final boolean isWindowsNt50 = isWindows2000;
    public static final boolean isWindowsNt51 = isWindowsXp;
    public static final boolean isWindowsNt52 = isWindows2003;
    public static final boolean isWindowsNt60 = isWindowsVistaWorkstation || isWindowsVistaServer;
    public static final boolean isWindowsNt61 = isWindows7 || isWindowsServer2008R2;
    /** Windows with NTFS permissions (not the 9x family). */
    public static final boolean IS_WIN_FILE_PERMISSION_OS = isWindowsModern;
    public static final boolean isFileBackupWinPermEnabled = isWindowsModern;
    public static final boolean isFilePermissionUnsupported = isWindows9x;
    public static final boolean isCaseInsensitive = isWindows || isMac;
    public static final boolean sortIgnoreCase = isWindows;
    /** Line separator written after each debug line. */
    public static final String dir = lineSeparator;
    /** Folder the application runs from. */
    public static final String installDir = userDir;

    public static final boolean IS_LINUX = isLinux;
    public static final boolean isWindowsNt62 = isWindows8 || isWindowsServer2012;
    /** Windows Mail (Vista and later) in place of Outlook Express. */
    public static final boolean USES_WINDOWS_MAIL = isWindowsModern && !isWindowsNt2000Xp && !isWindows2003;
    /** Link types restored here: junction points (16) on NTFS, Unix links and pipes (49/50), Mac ones (33/34). */
    public static final boolean LINK_TYPE_16_SUPPORTED = isWindowsModern;
    public static final boolean LINK_TYPE_49_SUPPORTED = isUnix;
    public static final boolean LINK_TYPE_33_SUPPORTED = isMac;
    public static final boolean linkCheckEnabled = !isWindows;
    /** Mac files carry resource forks, backed up and counted like permissions. */
    public static final boolean resourceBackup = isMac;
    public static final boolean RESOURCE_MODE = resourceBackup;
    public static final boolean isResourceBased = resourceBackup;
    public static final boolean isGUI = !isHeadless;
    public static final boolean isMapiSupported = isWindows && !EnvironmentFlags.skipMapiLoad;
    public static final boolean nativeSupported = isWindows && !EnvironmentFlags.disableNativeIo;
    public static final boolean loadNativeLibrary = nativeSupported;
    public static final boolean nativeDllOptional = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.nativeDllOptional"));
    public static final boolean isRestrictedOs = EnvironmentFlags.restricted;
    public static final boolean isMinimalOs = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.minimalOs"));
    /** The licence check of the Lite edition stays on for Windows. */
    public static final boolean isRegistered = true;
    public static final boolean isFullEdition = !EnvironmentFlags.isLiteBuild && !EnvironmentFlags.isFreeEdition;
    public static final boolean isVmwareEdition = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmware"));
    /** Running on a VMware ESX service console. */
    public static final boolean isVmwareHost = isLinux && new File("/usr/bin/vmware-cmd").exists();
    public static final boolean hideSplashScreen = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.hideSplashScreen"));
    public static final boolean showSizeInKb = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.showSizeInKb"));
    public static final boolean softwareUpdateHidden = EnvironmentFlags.softwareUpdateDisabled;
    public static final boolean systemStateExcluded = !isWindowsModern;
    public static final boolean systemStateDisabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.systemState.disabled"));
    public static final boolean systemStateStopAllowed = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.systemState.stopAllowed"));
    public static final boolean userAuthRequired = isWindowsModern && !isWindowsNt2000Xp && !isWindows2003;
    public static final boolean windowsAuthAllowed = isWindowsModern;
    public static final boolean windowsEventLogSupported = isWindowsModern;
    public static final String productName = "Backup Client";
    public static final String productVersion = System.getProperty("com.ixdaria.version", "");

    /** This computer's name, shown with schedules that run only on some computers. */
    public static String getMachineID() {
        return getComputerName();
    }

    public static String getClientId() {
        return getComputerName();
    }

    /** Base name of the copies of the profile saved at destinations. */
    public static String getProfileName() {
        return getComputerName();
    }

    public static int getThreadCount() {
        return getProcessorCount();
    }

    /** Name of this computer: COMPUTERNAME on Windows, else the local host name. */
    public static String getComputerName() {
        String name = isWindows ? System.getenv("COMPUTERNAME") : null;
        return name != null && name.length() > 0 ? name : getHostName();
    }

    public static String getHostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (java.net.UnknownHostException e) {
            return "localhost";
        }
    }
}
