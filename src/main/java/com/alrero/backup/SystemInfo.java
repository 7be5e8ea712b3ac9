/*
 * Computes a snapshot of JVM, CPU and operating-system facts once, during class initialization,
 * from system properties. On Windows it also reads the registry CurrentVersion value and the
 * product type through WindowsUtil when that is supported. Host name and host address lookups are
 * static synchronized methods that cache their first result in static fields for the rest of the
 * run. getNativeLibName turns the OS and CPU flags into a library name. Most of the remaining
 * methods wrap JVM management beans, returning -1 or an empty string instead of throwing when a
 * query fails.
 */
package com.alrero.backup;

import com.ixdaria.ani.util.WindowsUtil;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SystemInfo
{
    public static final String  lineSeparator = System.getProperty("line.separator");

    public static final String  javaVendor    = System.getProperty("java.vendor");
    public static final String  javaHome      = System.getProperty("java.home");
    /**
     * Matches only vendor strings starting with "Sun"; isIbmJvm upper-cases first, so both "ibm"
     * and "IBM" prefixes match.
     */
    public static final boolean isSunJvm      = javaVendor != null && javaVendor.startsWith("Sun");
    public static final boolean isIbmJvm      = javaVendor != null && javaVendor.toUpperCase().startsWith("IBM");

    public static final String  javaVersion   = System.getProperty("java.version");

    static
    {
        boolean isSdkVersion1Dot1 = javaVersion.startsWith("1.1");
        boolean isSdkVersion1Dot2 = javaVersion.startsWith("1.2");
        boolean isSdkVersion1Dot3 = javaVersion.startsWith("1.3");
        boolean isSdkVersion1Dot4 = javaVersion.startsWith("1.4");
        boolean isSdkVersion1Dot5 = javaVersion.startsWith("1.5");
        boolean isSdkVersion1Dot6 = javaVersion.startsWith("1.6");
    }

    public static final String  userName    = System.getProperty("user.name");

    /**
     * Read only by isSparcV9, whose null check tolerates a JVM that does not set this property.
     */
    private static       String  cpuIsaList = System.getProperty("sun.cpu.isalist");

    public static final String  osArch            = System.getProperty("os.arch");
    public static final String  osPatchLevel      = System.getProperty("sun.os.patch.level");
    /**
     * Exact match, unlike isX86 below, which uses a suffix test so "i386", "i686" and "x86" all
     * count while "x86_64" and "amd64" do not.
     */
    public static final boolean isI386            = osArch != null && osArch.equals("i386");
    private static      boolean isAmd64           = osArch != null && osArch.equals("amd64");
    private static      boolean isX86_64          = osArch != null && osArch.equals("x86_64");
    public static final boolean isX86             = osArch != null && osArch.endsWith("86");
    /**
     * Java runs static initializers in textual order, so this and every other derived flag must
     * stay below the fields it reads; moved above isAmd64 it would read false.
     */
    public static final boolean is64BitX86        = isAmd64 || isX86_64;
    public static final boolean isPpc             = osArch != null && osArch.equals("ppc");
    public static final boolean isPpc64           = osArch != null && osArch.equals("ppc64");
    private static      boolean isIa64            = osArch != null && osArch.toLowerCase().startsWith("ia64");
    public static final boolean isArm             = osArch != null && osArch.startsWith("arm");
    public static final boolean isSparc           = osArch != null && osArch.startsWith("sparc");
    /**
     * && binds tighter than ||, so this is true when the arch starts with "sparcv9" or,
     * independently, the ISA list mentions it; os.arch "sparc" with an ISA list containing
     * "sparcv9" sets both isSparc and isSparcV9.
     */
    public static final boolean isSparcV9         = osArch != null && osArch.startsWith("sparcv9") || cpuIsaList != null && cpuIsaList.indexOf("sparcv9") != -1;
    /**
     * Counts SPARC V9 as 64-bit even when it was detected only through the ISA list.
     */
    public static final boolean is64Bit           = isAmd64 || isSparcV9 || isX86_64 || isPpc64 || isIa64;

    public static final String  userHome    = System.getProperty("user.home");
    public static final String  userDir     = System.getProperty("user.dir");
    /**
     * True when any listed property equals the string "true" exactly; an absent property yields
     * null, which equals treats as false.
     */
    public static final boolean isApplet    = "true".equals(System.getProperty("java.vendor.applet")) ||
                                              "true".equals(System.getProperty("java.version.applet")) ||
                                              "true".equals(System.getProperty("os.version.applet")) ||
                                              "true".equals(System.getProperty("os.name.applet")) ||
                                              "true".equals(System.getProperty("java.version.applet")) ||
                                              "true".equals(System.getProperty("os.arch.applet"));

    public static final String  osName                 = System.getProperty("os.name");
    public static final String  osVersion              = System.getProperty("os.version");
    public static final boolean isWindows              =  osName != null && osName.startsWith("Windows");
    private             static boolean isWindows95     =  isWindows && osName.indexOf("95") != -1;
    public static final boolean isWindows98            =  isWindows && osName.indexOf("98") != -1;
    public static final boolean isWindowsMe            =  isWindows && osName.indexOf("Me") != -1;
    public static final boolean isWindows9x            =  isWindows95 || isWindows98 || isWindowsMe;
    /**
     * Excludes os.version 6.x, so os.name containing "NT" together with os.version "6.1" gives
     * false here.
     */
    public static final boolean isWindowsNt            =  isWindows && osName.indexOf("NT") != -1 && !osVersion.startsWith("6");
    public static final boolean isWindows2000          =  isWindows && osName.indexOf("2000") != -1;
    public static final boolean isWindowsXp            =  isWindows && osName.indexOf("XP") != -1;
    public static final boolean isWindowsNt2000Xp      =  isWindowsNt || isWindows2000 || isWindowsXp;
    public static final boolean isWindows2003          =  isWindows && osName.indexOf("2003") != -1;

    /**
     * Created only when WindowsUtil reports support; when null, the product-type lookup below
     * yields -1 and the registry version stays null.
     */
    private static      WindowsUtil windowsUtil        = (WindowsUtil.supported ? new WindowsUtil() : null);
    // product type 1 is a workstation
    public static final boolean     isWindowsWorkstation = (windowsUtil != null ? windowsUtil.getProductType() : -1) == 1;

    private static      String  windowsVersion          = (windowsUtil != null ? windowsUtil.getRegistryValueString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion") : null);
    /**
     * On Windows this prefers the registry CurrentVersion and falls back to os.version only when
     * that value is null, so a registry "6.1" sets isWindows6_1 whatever os.version says.
     */
    private static      boolean isWindows6_0            = isWindows && "6.0".equals(windowsVersion != null ? windowsVersion : osVersion);
    /**
     * Workstation versus server splits on isWindowsWorkstation, so without WindowsUtil every 6.x
     * system lands on the server side: os.version "6.2" then gives isWindowsServer2012 true and
     * isWindows8 false.
     */
    public static final boolean isWindowsVistaWorkstation = isWindows6_0 && isWindowsWorkstation;
    public static final boolean isWindowsVistaServer      = isWindows6_0 && !isWindowsWorkstation;
    private static      boolean isWindows6_1            = isWindows && "6.1".equals(windowsVersion != null ? windowsVersion : osVersion);  // Windows 7 or Windows Server 2008 R2
    public static final boolean isWindows7                = isWindows6_1 && isWindowsWorkstation;
    public static final boolean isWindowsServer2008R2     = isWindows6_1 && !isWindowsWorkstation;
    public static final boolean isWindowsVistaOrServer2008R2 = isWindowsVistaServer || isWindowsServer2008R2;
    private static      boolean isWindows6_2            = isWindows && "6.2".equals(windowsVersion != null ? windowsVersion : osVersion);  // Windows 8 or Windows Server 2012
    public static final boolean isWindows8                = isWindows6_2 && isWindowsWorkstation;
    public static       boolean isWindowsServer2012     = isWindows6_2 && !isWindowsWorkstation;
    private static      boolean isWindows6_3            = isWindows && "6.3".equals(windowsVersion != null ? windowsVersion : osVersion);  // Windows 8.1 or Windows Server 2012 R2
    public static final boolean isWindows81               = isWindows6_3 && isWindowsWorkstation;
    private static      boolean isWindowsServer2012R2   = isWindows6_3 && !isWindowsWorkstation;
    /**
     * Requires a workstation, so a server reporting 10.0 matches no flag in this group.
     */
    private static      boolean isWindows10             = isWindows && "10.0".equals(windowsVersion != null ? windowsVersion : osVersion) && isWindowsWorkstation;  // Windows 10
    /**
     * Covers only the 2012 and 2012 R2 flags; 6.0 and 6.1 servers have their own flags and are not
     * included.
     */
    public static final boolean isWindowsServer       = isWindowsServer2012 || isWindowsServer2012R2;

    public static String windowsDisplayName;
    static
    {
        // Checks run in this order and the first true flag wins; 6.0 systems and 10.0 servers
        // match none of them and show the raw os.name.
        if (SystemInfo.isWindows10)
            windowsDisplayName = "Windows 10";
        else if (SystemInfo.isWindows7)
            windowsDisplayName = "Windows 7";
        else if (SystemInfo.isWindowsServer2008R2)
            windowsDisplayName = "Windows Server 2008 R2";
        else if (SystemInfo.isWindows8)
            windowsDisplayName = "Windows 8";
        else if (SystemInfo.isWindowsServer2012)
            windowsDisplayName = "Windows Server 2012";
        else if (SystemInfo.isWindows81)
            windowsDisplayName = "Windows 8.1";
        else if (SystemInfo.isWindowsServer2012R2)
            windowsDisplayName = "Windows Server 2012 R2";
        else
            windowsDisplayName = osName;
    }

    /**
     * Both flags exclude 9x and classic NT; the second also excludes 2000.
     */
    public static final boolean isWindowsModern         = isWindows && !isWindows9x && !isWindowsNt;
    public static final boolean isWindowsXpOrLater      = isWindows && !isWindows9x && !isWindowsNt && !isWindows2000;
    static
    {
        System.getProperty("java.awt.headless");
    }
    public static       boolean isHeadless              = false;
    public static       boolean isAwtAvailable          = false;

    public static final boolean isMac              =  osName != null && osName.startsWith("Mac");
    /**
     * The isMac short-circuit means os.version is read only on Mac systems.
     */
    public static final boolean isMacOs10_2        =  isMac && osVersion.startsWith("10.2");
    public static final boolean isMacOs10_3        =  isMac && osVersion.startsWith("10.3");
    public static final boolean isMacOs10_4        =  isMac && osVersion.startsWith("10.4");
    static
    {
        boolean isMacOs10_5 = isMac && osVersion.startsWith("10.5");
    }
    public static final boolean isNetWare          =  osName != null && osName.startsWith("NetWare");
    /**
     * The helper methods are static and read only their argument, so calling them during static
     * initialization works even though they are declared further down.
     */
    public static final boolean isFreeBsd          =  isFreeBsdName(osName);
    public static final boolean isOpenBsd          =  isOpenBsdName(osName);
    static
    {
        isNetBsd(osName);
    }
    /**
     * A field and a method can share the name isLinux because Java keeps fields and methods in
     * separate namespaces.
     */
    public static final boolean isLinux            =  isLinux(osName);
    static
    {
        isSolaris(osName);
    }
    public static final boolean isSunOs            =  isSunOsName(osName);
    static
    {
        isAix(osName);
    }
    private static      boolean isHpUx             =  isHpUxName(osName);
    public static final boolean isOpenServer       =  isOpenServerName(osName);
    static
    {
        isUnixSv(osName);
        isUnixName(osName);
    }
    /**
     * isUnixName already covers Solaris, SunOS, AIX, HP-UX, UNIX_SV and OpenServer; Mac names
     * match none of these checks, so "Mac OS X" gives false.
     */
    public static final boolean isUnix             =  isLinux(osName) || isUnixName(osName) || isFreeBsdName(osName) || isOpenBsdName(osName) || isNetBsd(osName);

    /**
     * Non-Windows names join os.name and os.version with a space, for example "Linux 5.4"; a null
     * part appears as the text "null".
     */
    public static final String  osDisplayName      = isWindows ? windowsDisplayName : osName + ' ' + osVersion;

    static
    {
        System.getProperty("line.separator");
    }

    private static boolean isLinux(String osName) {
        if (osName != null && osName.startsWith("Linux"))
            return true;
        else
            return false;
    }

    private static boolean isFreeBsdName(String osName) {
        if (osName != null && osName.startsWith("FreeBSD"))
            return true;
        else
            return false;
    }

    private static boolean isOpenBsdName(String osName) {
        if (osName != null && osName.startsWith("OpenBSD"))
            return true;
        else
            return false;
    }

    private static boolean isNetBsd(String name) {
        if (name != null && name.startsWith("NetBSD"))
            return true;
        else
            return false;
    }

    private static boolean isSolaris(String name) {
        if (name != null && name.startsWith("Solaris"))
            return true;
        else
            return false;
    }

    private static boolean isSunOsName(String name) {
        if (name != null && name.startsWith("SunOS"))
            return true;
        else
            return false;
    }

    private static boolean isAix(String name) {
        if (name != null && name.startsWith("AIX"))
            return true;
        else
            return false;
    }

    private static boolean isHpUxName(String name) {
        if (name != null && name.startsWith("HP-UX"))
            return true;
        else
            return false;
    }

    private static boolean isUnixSv(String name) {
        if (name != null && name.startsWith("UNIX_SV"))
            return true;
        else
            return false;
    }

    private static boolean isOpenServerName(String name) {
        if (name != null && name.startsWith("OpenServer"))
            return true;
        else
            return false;
    }

    /**
     * Each helper here is a null-safe prefix test returning false for null; this one is true for a
     * "Unix" prefix or for any of the other named Unix families.
     */
    private static boolean isUnixName(String name) {
        if (name != null && (name.startsWith("Unix") || isSolaris(name) || isSunOsName(name) || isAix(name) || isHpUxName(name) || isUnixSv(name) || isOpenServerName(name)))
            return true;
        else
            return false;
    }

    /**
     * Null until the first getLocalHostName call; after that it keeps its value and is never
     * cleared. Access is serialized by the class lock because the only method using it is static
     * synchronized.
     */
    private static String localHostNameCache = null;
    public synchronized static final String getLocalHostName()
    {
        if (localHostNameCache != null)
        {
            return localHostNameCache;
        }

        // On Mac the scutil output is tried first; only a non-empty first line is accepted, and an
        // empty line or an IOException falls through to the InetAddress lookup.
        if (isMac) // look up using scutil on Mac system
        {
            try
            {
                String[] cmdArr = {"scutil", "--get", "LocalHostName"};

                Process proc = Runtime.getRuntime().exec(cmdArr);
                BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                try
                {
                    String line = null;
                    if ((line = br.readLine()) != null && !"".equals(line))
                    {
                        localHostNameCache = line;
                        return localHostNameCache;
                    }
                }
                finally
                {
                    br.close(); // close the reader for resource release
                }
            }
            catch (IOException ioe)
            {
                System.out.println("[SystemInfo.getLocalhostName] Unable to obtain host name from 'hostname' on Mac OS X");
                ioe.printStackTrace();
            }
        }

        // get host name from InetAddress
        localHostNameCache = "localhost";
        try
        {
            String hostname = InetAddress.getLocalHost().getHostName();
            // Resolves the local name to all of its addresses and reverse-resolves each one; any
            // name other than the two localhost forms is remembered, but the loop stops only on a
            // non-loopback address. A loopback address naming "box" followed by a LAN address
            // naming "box.lan" leaves "box.lan".
            InetAddress[] inetAddresses = InetAddress.getAllByName(hostname);
            for (int j = 0; inetAddresses != null && j < inetAddresses.length; j++)
            {
                hostname = inetAddresses[j].getHostName();

                if (!"localhost".equals(hostname) && !"localhost.localdomain".equals(hostname))
                { // keep trying other names if available
                    localHostNameCache = hostname;

                    if (!inetAddresses[j].isLoopbackAddress())
                        break; // to break if ip address is not loopback address, e.g. "127.0.0.1"
                }
            }
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        return localHostNameCache;
    }

    /**
     * Set on the first getHostAddress call and then returned unchanged for the rest of the run,
     * even when the lookup fell back to a loopback value.
     */
    private static String hostAddressCache = null;
    public synchronized static final String getHostAddress()
    {
        if (hostAddressCache != null)
        {
            return hostAddressCache;
        }

        hostAddressCache = "127.0.0.1";
        String ipAddress = getIpv4Address();
        if ("".equals(ipAddress)) // try to find out ipv6 if ipv4 not available
        {
            ipAddress = getIpv6Address();
        }

        hostAddressCache = ipAddress;

        return hostAddressCache;
    }

    private synchronized static String getIpv4Address() {
        try {
            ArrayList<NetworkInterface> interfaces =Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by display name makes the choice independent of the platform's enumeration
            // order: with "eth0" and "docker0", docker0 is searched first and its IPv4 address
            // wins.
            Collections.sort(interfaces, new Comparator<NetworkInterface>() {
                @Override
                public int compare(NetworkInterface i1, NetworkInterface i2) {
                    return i1.getDisplayName().compareTo(i2.getDisplayName());
                }
            });

            for (NetworkInterface iface : interfaces) {
                for (Enumeration<InetAddress> addresses = iface.getInetAddresses();addresses.hasMoreElements();) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 entries and loopback addresses are skipped; the first remaining address
                    // in interface order, then address order, is returned.
                    if ((address instanceof Inet4Address) && !address.isLoopbackAddress())
                      return address.getHostAddress();
                }
            }
            return "127.0.0.1";
        } catch (Exception e) {
            e.printStackTrace();
            return "127.0.0.1";
        }
    }

    private synchronized static String getIpv6Address() {
        try {
           ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
           Collections.sort(interfaces, new Comparator<NetworkInterface>() {
                @Override
                public int compare(NetworkInterface i1, NetworkInterface i2) {
                    return i1.getDisplayName().compareTo(i2.getDisplayName());
                }
            });

            for (NetworkInterface iface : interfaces) {
                for (Enumeration<InetAddress> addresses = iface.getInetAddresses();addresses.hasMoreElements();) {
                    InetAddress address = addresses.nextElement();
                    // Link-local IPv6 addresses are not loopback, so they can be returned here.
                    if ((address instanceof Inet6Address) && !address.isLoopbackAddress())
                       return address.getHostAddress();
                }
            }
            // The fallback is the IPv6 loopback written in full, uncompressed form.
            return "0:0:0:0:0:0:0:1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0:0:0:0:0:0:0:1";
        }
    }

    /**
     * Builds aPrefix plus a three-letter OS code plus a three-letter CPU code; prefix "io" on
     * Linux with amd64 gives "ioLinX64". An OS or CPU that no branch matches raises
     * SecurityException instead of returning a partial name.
     */
    public static final String getNativeLibName(String aPrefix)
    {
        String lLibName = "";

        if (isWindows)
        {
            lLibName = aPrefix + "Win";
        }
        else if (isLinux)
        {
            lLibName = aPrefix + "Lin";
        }
        else if (isMac)
        {
            lLibName = aPrefix + "Mac";
        }
        else if (isFreeBsd)
        {
            lLibName = aPrefix + "Fbd";
        }
        else if (isOpenBsd)
        {
            lLibName = aPrefix + "Obd";
        }
        else if (isSunOs)
        {
            lLibName = aPrefix + "Sos";
        }
        else if (isHpUx)
        {
            lLibName = aPrefix + "Hpx";
        }
        else
        {
            throw new SecurityException("[SystemInfo.getNixNativeLibName] Unable to find a supported operating system (os.name='" + osName + "' os.arch='" + osArch + "')");
        }

        // Mac names always end in "All" whatever the CPU, so the architecture chain below decides
        // only for other systems.
        if (isMac)
        {
            lLibName = lLibName + "All";
        }
        else if (isPpc)
        {
            lLibName = lLibName + "Ppc";
        }
        else if (isPpc64)
        {
            lLibName = lLibName + "P64";
        }
        else if (isIa64)
        {
            lLibName = lLibName + "I64";
        }
        else if (is64BitX86)
        {
            lLibName = lLibName + "X64";
        }
        else if (isX86)
        {
            lLibName = lLibName + "X86";
        }
        else if (isArm)
        {
            lLibName = lLibName + "Arm";
        }
        else if (isSparcV9)
        {
            lLibName = lLibName + "Sp9";
        }
        else if (isSparc)
        {
            lLibName = lLibName + "Spc";
        }
        else
        {
            throw new SecurityException("[SystemInfo.getNixNativeLibName] Unable to find a supported CPU architecture (os.name='" + osName + "' os.arch='" + osArch + "')");
        }
        return lLibName;
    }

    /**
     * Gets the count of available processor(s).
     */
    public static int getProcessorCount()
    {
        // -1 marks that the operating-system bean could not be queried.
        int count = -1;
        try
        {
            java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            count = os.getAvailableProcessors();

            return count;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getNumberOfProcessors] Failed to obtain number of processors, error = " + err.getMessage());
        }

        return count;
    }

    /**
     * Copies entries from aFile into aProperties, overwriting existing keys but skipping values
     * that are empty or only whitespace. A missing file or a read error leaves aProperties
     * untouched, because loading finishes in a temporary object before anything is copied. aFile
     * must be non-null.
     */
    public static void loadProperties(Properties aProperties, File aFile)
    {
        if (!aFile.exists())
        {
            return;
        }

        // load property from properties file
        Properties lFileProperties = new Properties();

        try
        {
            InputStream is = new BufferedInputStream(new FileInputStream(aFile));
            try
            {
                lFileProperties.load(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException ioe)
        {
            System.out.println("[SystemInfo.loadProperties] Fail to load properties from " + aFile.getAbsolutePath() + " Reason=" + ioe.getMessage());
            return;
        }

        // transfer non-blank values to the given properties

        for (Map.Entry<Object, Object> entry : lFileProperties.entrySet())
        {
            Map.Entry entry1 = (Map.Entry)entry;
            String value = (String)((Map.Entry)entry1).getValue();
            // A file with a=1 and b set to spaces copies only a, so an existing b in aProperties
            // keeps its value.
            if (value == null || "".equals(value.trim()))
            {
                continue;
            }

            aProperties.setProperty((String)entry1.getKey(), value);
        }

        lFileProperties.clear();
    }

    /**
     * Obtains a long value representing the maximum heap size.
     *
     * @return a long value representing the maximum heap size.
     * -1 in case the value is undefined.
     */
    public static long getMaxHeapSize()
    {
        long maxHeap = -1;
        try
        {
            // getMax itself returns -1 when the heap has no defined maximum, so -1 here can mean
            // either that or a failure.
            Long maxHeap_Long = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
            maxHeap = maxHeap_Long.longValue();

            return maxHeap;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getMaximumHeapSize] Failed to obtain maximum heap size, error = " + err.getMessage());
            // don't do anything
        }

        return maxHeap;
    }

    /**
     * Obtains a long value containing the current usage of the heap.
     *
     * @return a long value containing the current usage of the heap.
     * -1 in case the value is undefined.
     */
    public static long getCurrentHeapSize()
    {
        long currValue = -1;
        try
        {
            Long currValue_Long = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
            currValue = currValue_Long.longValue();

            return currValue;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getCurrentHeapSize] Failed to obtain current heap size, error = " + err.getMessage());
        }

        return currValue;
    }

    /**
     * Obtains the amount of virtual memory that is guaranteed to be available to the running process.
     * This method returns the virtual memory guaranteed to be available to the running process in bytes,
     * or -1 if this operation is not supported.
     */
    public static long getCommittedVirtualMemorySize2()
    {
        long committedVMSize = -1;
        try
        {
            // The cast needs the bean to implement the com.sun.management interface; where it does
            // not, the ClassCastException is caught below like any other error and -1 is returned.
            // The same holds for the four memory and swap methods that follow.
            OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            committedVMSize = os.getCommittedVirtualMemorySize();

            return committedVMSize;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getCommittedVirtualMemorySize] Failed to obtain committed virtual memory, error = " + err.getMessage());
        }

        return committedVMSize;
    }

    /**
     * Returns the total amount of physical memory in bytes.
     */
    public static long getTotalPhysicalMemorySize2()
    {
        long totalSize = -1;
        try
        {
            OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            totalSize = os.getTotalPhysicalMemorySize();

            return totalSize;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getTotalPhysicalMemorySize] Failed to obtain total physical memory, error = " + err.getMessage());
        }

        return totalSize;
    }

    /**
     * Returns the amount of free physical memory in bytes.
     */
    public static long getFreePhysicalMemorySize2()
    {
        long freeSize = -1;
        try
        {
            OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            freeSize = os.getFreePhysicalMemorySize();

            return freeSize;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getFreePhysicalMemorySize] Failed to obtain free physical memory, error = " + err.getMessage());
        }

        return freeSize;
    }

    /**
     * Returns the total amount of swap space in bytes.
     */
    public static long getTotalSwapSpaceSize2()
    {
        long totalSwapSpace = -1;
        try
        {
            OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            totalSwapSpace = os.getTotalSwapSpaceSize();

            return totalSwapSpace;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getTotalSwapSpaceSize] Failed to obtain total swap space, error = " + err.getMessage());
        }

        return totalSwapSpace;
    }

    /**
     * Returns the amount of free swap space in bytes.
     */
    public static long getFreeSwapSpaceSize2()
    {
        long freeSwapSpace = -1;
        try
        {
            OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            freeSwapSpace = os.getFreeSwapSpaceSize();

            return freeSwapSpace;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getFreeSwapSpaceSize] Failed to obtain free swap space, error = " + err.getMessage());
        }

        return freeSwapSpace;
    }

    /**
     * Returns the current number of live threads including both daemon and non-daemon threads.
     */
    public static int getThreadCount2()
    {
        // -1 marks failure; a successful count is never negative.
        int threadCount = -1;
        try
        {
            ThreadMXBean tm = ManagementFactory.getThreadMXBean();
            threadCount = tm.getThreadCount();

            return threadCount;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getThreadCount] Failed to obtain the number of live threads, error = " + err.getMessage());
        }

        return threadCount;
    }

    /**
     * Returns the peak live thread count since the Java virtual machine
     * started or peak was reset.
     * This includes daemon and non-daemon threads.
     */
    public static int getPeakThreadCount2()
    {
        int peakThreadCount = -1;
        try
        {
            ThreadMXBean tm = ManagementFactory.getThreadMXBean();
            peakThreadCount = tm.getPeakThreadCount();

            return peakThreadCount;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getPeakThreadCount] Failed to obtain the number of peak threads, error = " + err.getMessage());
        }

        return peakThreadCount;
    }

    /**
     * Returns the current number of live daemon threads.
     */
    public static int getDaemonThreadCount2()
    {
        int daemonThreadCount = -1;
        try
        {
            ThreadMXBean tm = ManagementFactory.getThreadMXBean();
            daemonThreadCount = tm.getDaemonThreadCount();

            return daemonThreadCount;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getDaemonThreadCount] Failed to obtain the number of daemon threads, error = " + err.getMessage());
        }

        return daemonThreadCount;
    }

    /**
     * Returns the total number of threads created and also started since the Java virtual machine started.
     */
    public static long getTotalStartedThreadCount2()
    {
        // Uses long to match the API, since this count only grows over the JVM's life.
        long totalStartedThreadCount = -1;
        try
        {
            ThreadMXBean tm = ManagementFactory.getThreadMXBean();
            totalStartedThreadCount = tm.getTotalStartedThreadCount();

            return totalStartedThreadCount;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getTotalStartedThreadCount] Failed to obtain the number of total threads started, error = " + err.getMessage());
        }

        return totalStartedThreadCount;
    }

    /**
     * Returns the name representing the running Java virtual machine.
     * The returned name string can be any arbitrary string and a Java virtual machine implementation can choose to
     * provide the name that contains the PID or other identifying information.
     */
    public static String getVmName2()
    {
        // An empty string signals failure here and in the other string-valued getters below, so
        // callers cannot tell it apart from a JVM that reports an empty value.
        String vmName = "";
        try
        {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            vmName = runtime.getVmName();

            return vmName;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getVmName] Failed to obtain the name of virtual machine, error = " + err.getMessage());
        }

        return vmName;
    }


    /**
     * Returns the version of the Java virtual machine.
     * The format of this version string is implementation specific.
     */
    public static String getVmVersion2()
    {
        String vmVersion = "";
        try
        {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            vmVersion = runtime.getVmVersion();

            return vmVersion;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getVmVersion] Failed to obtain the version of virtual machine, error = " + err.getMessage());
        }

        return vmVersion;
    }


    /**
     * Returns the vendor of the Java virtual machine.
     * Return a string containing the vendor name of the Java virtual machine.
     */
    public static String getVmVendor2()
    {
        String vmVendor = "";
        try
        {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            vmVendor = runtime.getVmVendor();

            return vmVendor;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getVmVendor] Failed to obtain the vendor of virtual machine, error = " + err.getMessage());
        }

        return vmVendor;
    }


    /**
     * Returns the input arguments passed to the Java virtual machine which does not include
     * the arguments to the main method, joined by spaces.
     *
     * This method returns an empty string if there is no input argument to the Java virtual machine.
     * Some Java virtual machine implementations may take input arguments from multiple different
     * sources: for examples, arguments passed from the JAVA_TOOL_OPTIONS environment variable.
     * Arguments retrieved from the underlying runtime system may not be available via this method.
     */
    public static String getVmArguments()
    {
        String vmArguments = "";
        try
        {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            List<String> lInputArguments = runtime.getInputArguments();
            for(String lArgument : lInputArguments)
              {
                  // Adds a separator only once the result is non-empty, so ["-Xmx1g", "-Dx=1"]
                  // becomes "-Xmx1g -Dx=1" with no leading space; an argument that contains spaces
                  // cannot be told apart from two arguments afterwards.
                  vmArguments = vmArguments + (("".equals(vmArguments))?"":" ") + lArgument;
              }

            return vmArguments;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getVmArguments] Failed to obtain the input arguments of virtual machine, error = " + err.getMessage());
        }

        return vmArguments;
    }

    /**
     *
     * Returns the Java class path that is used by the system class loader to search for class files. This
     * method is equivalent as the following:
     *
     *   System.getProperty("java.class.path");
     */
    public static String getClassPath2()
    {
        String classPath = "";
        try
        {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            classPath = runtime.getClassPath();

            return classPath;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getClassPath] Failed to obtain the class path, error = " + err.getMessage());
        }

        return classPath;
    }

    /**
     *
     * Returns the Java library path.
     * This method is equivalent as the following:
     *
     *   System.getProperty("java.library.path");
     */
    public static String getLibraryPath2()
    {
        String libraryPath = "";
        try
        {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            libraryPath = runtime.getLibraryPath();

            return libraryPath;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getLibraryPath] Failed to obtain the library path, error = " + err.getMessage());
        }

        return libraryPath;
    }

    /**
     *
     * Returns the boot class path that is used by the bootstrap class loader to search for class files.
     */
    public static String getBootClassPath2()
    {
        String bootClassPath = "";
        try
        {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            // On JVMs without a boot class path this call throws UnsupportedOperationException,
            // which the catch turns into an empty string.
            bootClassPath = runtime.getBootClassPath();

            return bootClassPath;
        }
        catch (Throwable err)
        {
            System.out.println("[SystemInfo.getBootClassPath] Failed to obtain the boot class path, error = " + err.getMessage());
        }

        return bootClassPath;
    }
}
