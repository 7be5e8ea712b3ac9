package com.alrero.backup;

import java.nio.charset.Charset;

/**
 * Platform flags of the running JVM, read once at class load. The operating system tests come
 * from SystemInfo; this class adds the names the backup engine reads and the feature switches
 * taken from system properties.
 */
public class PlatformFlags extends SystemInfo
{
    public static final boolean afcDebug            = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.debug"));

    public static final boolean IS_WINDOWS          = isWindows;
    public static final boolean IS_MAC              = isMac;
    public static final String  OS_NAME             = osName;
    public static final boolean windowsPlatform     = isWindows;
    public static final boolean macPlatform         = isMac;
    public static final String  platformName        = osName + " (" + osArch + ")";

    public static final boolean isSolaris           = osName != null && (osName.startsWith("Solaris") || osName.startsWith("SunOS"));
    public static final boolean isUbs               = isLinux && "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ubs"));

    public static final String  windowsName         = isWindows ? windowsDisplayName : "";
    public static final String  windowsServicePack  = isWindows && osPatchLevel != null && !"unknown".equalsIgnoreCase(osPatchLevel) ? osPatchLevel : "";

    public static final boolean isWindowsXP         = isWindowsXp;
    public static final boolean isWindowsVista      = isWindowsVistaWorkstation;
    public static final boolean isWindows2008       = isWindowsVistaServer;
    public static final boolean isWindows2008R2     = isWindowsServer2008R2;
    public static final boolean isWindows2012       = isWindowsServer;
    public static final boolean isWindowsClient     = isWindows && isWindowsWorkstation;

    public static final String  workingDir          = userDir;
    public static final boolean utf8Mode            = "UTF-8".equalsIgnoreCase(Charset.defaultCharset().name());
    public static final boolean initialized         = true;

    // VSS and the shadow copy based features exist on Windows XP and later only
    public static final boolean isVssCapable        = isWindowsXpOrLater;
    public static final boolean vssSupported        = isVssCapable;
    public static final boolean shadowCopySupported = isVssCapable;
    public static final boolean cdpSupported        = isWindows || isMac || isLinux;
    public static final boolean uploadPermissionSupported = isWindows || isUnix || isMac;
    // on Unix the Domino server owns its files, so folders are made through the Lotus manager
    public static final boolean useLotusFileOps     = !isWindows;
    public static final boolean useSunJsseProvider  = isSunJvm;
    public static final boolean supportsJavaFX      = isMac || isLinux;
    public static final boolean useTimeZoneLocation = !isWindows && !isMac;
    public static final boolean ALWAYS_RESTORE_PERMISSIONS = !isWindows;

    public static final boolean isSystemStateLocalOnly = flag("systemstate.localonly");
    public static final boolean skipUpdateCheck     = flag("skipupdatecheck");
    public static final boolean filesOnly           = flag("filesonly");
    public static final boolean featureF            = flag("feature.f");
    public static final boolean featureJ            = flag("feature.j");
    public static final boolean featureL            = flag("feature.l");
    public static final boolean featureO            = flag("feature.o");
    public static final boolean featureP            = flag("feature.p");

    private static boolean flag(String name)
    {
        return "true".equalsIgnoreCase(System.getProperty("com.alrero.backup." + name));
    }

    public static boolean isScheduled()
    {
        return "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduled"));
    }

    public static boolean isSchedulerMode()
    {
        return isScheduled() || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.mode"));
    }

    public static String getComputerName()
    {
        String name = isWindows ? System.getenv("COMPUTERNAME") : null;
        return name != null && name.length() > 0 ? name : getLocalMachineName();
    }

    /**
     * The host name without its domain part.
     */
    public static String getLocalMachineName()
    {
        String name = getLocalHostName();
        if (name == null) return "";
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getLocalIpAddress()
    {
        return getHostAddress();
    }

    public static String getLocalAddress()
    {
        return getHostAddress();
    }

    public static String getOsDetail()
    {
        return osVersion + ", " + osArch + (isWindows && windowsServicePack.length() > 0 ? ", " + windowsServicePack : "");
    }

    /**
     * One line per item, for the e-mails sent to the user.
     */
    public static String getSystemInfo()
    {
        return "Computer Name: " + getComputerName() + lineSeparator
            + "Operating System: " + osDisplayName + " (" + getOsDetail() + ")" + lineSeparator
            + "Java: " + javaVendor + " " + javaVersion + lineSeparator
            + "User: " + userName + lineSeparator;
    }
}
