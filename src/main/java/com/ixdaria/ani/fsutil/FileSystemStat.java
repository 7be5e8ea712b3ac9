/*
 * Reports free and total space in bytes for the file system holding a path, through a subclass
 * that getInstance picks from the OS flags of NativeLibLoader. Subclasses that need native code
 * pass true to the constructor, which loads the library before any native method runs. If either
 * unsupported-OS flag is set, or no known OS matches, a fallback reports a fixed size instead.
 */
package com.ixdaria.ani.fsutil;

import com.alrero.backup.EnvironmentFlags;

public abstract class FileSystemStat
{
    protected static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FileSystemStat.debug"));
    private static final boolean unsupportedOs = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS"));
    
    public abstract long getFreeSpace(String filepath);
    public abstract long getTotalSpace(String filepath);
    
    protected FileSystemStat(final boolean needNativeLib)
    {
        if (needNativeLib)
            NativeLibLoader.load();
    }
    
    /**
     * Flags are checked in this order, so the unsupported flags win over any detected OS; FreeBSD
     * and OpenBSD share one implementation, and each call builds a new instance.
     */
    public static FileSystemStat getInstance()
    {
        if (unsupportedOs || EnvironmentFlags.unsupportedOs)
            return new UnsupportedOSFileSystemStat();
        else if (NativeLibLoader.windows)
            return new FileSystemStatWin();
        else if (NativeLibLoader.linux)
            return new FileSystemStatLin();
        else if (NativeLibLoader.freeBsd || NativeLibLoader.openBsd)
            return new FileSystemStatFbd();
        else if (NativeLibLoader.solaris)
            return new FileSystemStatSos();
        else if (NativeLibLoader.mac)
            return new FileSystemStatMac();
        else
            // Unknown operating system type is unsupported
            return new UnsupportedOSFileSystemStat();  
    }
    
    /**
     * Needs no native library and reports the same 2^41 bytes for free and total space on any
     * path, whether or not it exists.
     */
    public static class UnsupportedOSFileSystemStat
    extends FileSystemStat
    {
        public UnsupportedOSFileSystemStat()
        {
            super(false);
        }

        @Override
        public final long getFreeSpace(String sPath)
        {
            return 2199023255552L; // Report a 2TB sized disk
        }

        @Override
        public final long getTotalSpace(String sPath)
        {
            return 2199023255552L;
        }
    }
}
