/*
 * Declares Java entry points into a native Windows library and loads that library when the first
 * instance is built. The static block decides from os.name whether the platform is supported, and
 * the constructor rejects other systems with UnsatisfiedLinkError. loadLibrary then picks the 32-
 * or 64-bit library once per process. ComputerInfo2 uses getSystemModel, getProcessorInfo,
 * getHardDiskSN and getMotherboardUUID, passing itself into the two that take a ComputerInfo2.
 */
package com.ixdaria.ani.util;

import com.alrero.backup.SystemInfo;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Utilities specific to Windows platform.
 * 
 */
public class WindowsUtil extends Object
{
	/**
	 * Guarded by loadLibrary's class lock and set only after a load succeeds, so a failed attempt
	 * is tried again by the next constructor call.
	 */
	private static boolean libraryLoaded = false;

	// Windows 95, 98, Me and 2000 are not supported
	public final static boolean supported;
	/**
	 * E.g. "Windows 10" is supported, while "Windows 98" and "Windows 2000" are not, and a missing
	 * os.name gives false; any name containing "Me" also fails.
	 */
	static
	{
		// Get operating system name from system property
		String osname;
		// Check supported for Windows operating system
		supported =
				(
						((osname = System.getProperty("os.name")) != null) &&
								(osname.startsWith("Windows")) &&
								(osname.indexOf("95") == -1) &&
								(osname.indexOf("98") == -1) &&
								(osname.indexOf("Me") == -1) &&
								(osname.indexOf("2000") == -1));
	}

	public WindowsUtil()
	{
		// isWindows is checked first so a non-Windows system gets its own message; both failures
		// are Errors, which ComputerInfo2's constructor catches as Throwable.
		if (!SystemInfo.isWindows)
		{
			throw new UnsatisfiedLinkError("[WindowsUtil] Cannot initialize WindowsUtil on " + SystemInfo.osDisplayName + ".");
		}

		if (!supported)
		{
			throw new UnsatisfiedLinkError("[WindowsUtil] " + SystemInfo.osDisplayName + " is not supported.");
		}

		// A load failure is printed and swallowed inside loadLibrary, so the constructor still
		// returns; a later native call then fails with UnsatisfiedLinkError from the JVM.
		loadLibrary();
	}

	private static synchronized void loadLibrary()
	{
		try
		{
			if (libraryLoaded)
			{
				return;
			}

			// System.loadLibrary maps the bare name to the platform file name, e.g. WinUtil64.dll,
			// and searches java.library.path.
			if (SystemInfo.is64Bit)
			{
				System.loadLibrary("WinUtil64");
			}
			else
			{
				System.loadLibrary("WinUtil32");
			}
			libraryLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Every method from here on is native, its body in the loaded library; calling one before the
	 * library has been loaded throws UnsatisfiedLinkError.
	 */
	public native String getSID();

	public native String getSIDForUser(String user, String host);

	public native String getRegistryString(String value);

	public native String getLinkTarget(String value);

	public native boolean setRegistryString(String key, String value);

	public native boolean setRegistryStringW(String key, String value);

	public native long getRegistryDWORD(String value);

	public native boolean setRegistryDWORD(String key, long value);

	public native boolean setRegistryDWORDW(String key, long value);

	public native boolean enableBackupPrivilege();

	public native boolean enableRestorePrivilege();

	public native boolean enableTakeOwnershipPrivilege();

	public native boolean enableSecurityPrivilege();

	public native String CovertEnvPathToFilePath(String n);

	public native String getRegistryValueString(String key, String value);

	public native boolean Wow64EnableWow64FsRedirection(boolean b);

	public native boolean isWindows64();

	public native int getProductType();

	/**
	 * One of the few natives that declare a checked exception, so callers must handle IOException.
	 */
	public native void netUse(String share, String name, String pass) throws java.io.IOException;

	public native String networkAuthenticate(String host, String user, String pass);

	public native String impersonateUser(String host, String user, String pass);

	public native String getUsername();

	public native String getDomainName();

	public native char getConsoleChar();

	public native String[] getLogicalDrives();

	public native long getFreeDiskSpace(String n);

	public native long getTotalDiskSpace(String n);

	public native int getDriveType(String n);

	public native String getVolumeLabel(String n);

	public native boolean setVolumeLabel(String n, String v);

	public native String getUNC(String n);

	/**
	 * Static, so it can be called without an instance, but it still needs the library, which only
	 * the constructor loads.
	 */
	public native static int getPageSize();

	public native int getSectorSize(String n);

	/**
	 * File handles are plain long values: openFile and the createFile methods return longs, and
	 * read, write, skip, seek, getFilePosition and closeFile take longs as file_handle.
	 */
	public native long openFile(String name);

	protected native long createFileN(String name, int access, int disposition);
	protected native long createFileNC(String name, int access, int disposition, int attributes);
	/**
	 * The createFileNC overloads differ by argument count; only this five-argument form declares
	 * IOException.
	 */
	protected native long createFileNC(String name, int access, int disposition, int prealloc, long size) throws java.io.IOException;

	public static native byte[] getAlignedByteArray(int size);

	public static native long GetDirectBufferAddress(ByteBuffer b);

	/**
	 * The static ByteBuffer forms of write and read also take a job id, unlike the instance byte[]
	 * forms below them.
	 */
	public static native void write(long file_handle, ByteBuffer b, int off, int size, int jobid);

	public static native int read(long file_handle, ByteBuffer b, int off, int size, int jobid);

	public native int read(long file_handle, byte[] b, int off, int size);

	public native void write(long file_handle, byte[] b, int off, int size);

	public native long skip(long file_handle, long n);

	public native void closeFile(long file_handle);

	public native WinProcess createProcessAsUserN(String user, String passwd, String[] profile, String executable, String command, String rootPath, String timeout);

	public native void waitForSingleObject(long handle);

	public native int exitValue(long handle);

	public native void endProcess(long handle);

	public native void closeHandle(long handle);

	public native int readHandle(long handle, byte[] b, int off, int len);

	public native int WriteHandle(long handle, byte[] b, int off, int len);

	public native void unloadUserProfile(long hProfile, long hToken);

	public native void listWinFiles(WinFileList buffer, String abspath, boolean silent, boolean debug, UtilEvent e);

	public native String getWinSecurityDescriptor(String abspath, UtilEvent e);

	public native void setFileAttr(String abspath, int attr);

	public native int getFileAttr(String abspath);

	public native void setFileAttrWithSecurityDescriptor(String abspath, String Owner, int attr);

	public native boolean openDialog();

	public native void setDialog(String title, String text, String path, int auto_clean);

	public native boolean closeDialog();

	public native boolean renameTo(String src, String dst);

	public native boolean exists(String abspath);

	public native boolean isDir(String abspath);

	public native boolean delete(String abspath);

	public native long lastModified(String abspath);

	public native boolean setLastModified(String abspath, long lastModified);

	public native boolean mkdir(String abspath);

	public native WinFileList.WinFile WinFile(String abspath, boolean getpriv);

	public native boolean isAccessRead(String file, String user, String host, String pass);

	public native boolean isAccessWrite(String file, String user, String host, String pass);

	/**
	 * Declares UtilException.AccountRestrictionException, so callers must handle it; being
	 * protected, it is reachable only from this package and from subclasses.
	 */
	protected native void validateUserNative(String user, String password, String logonType) throws UtilException.AccountRestrictionException;

	public native void impersonateToSelf();

	public native String searchPathFromLibrary(String path);

	public native void setPriority(int p);

	public native String getEnv(String s);

	public native String getLongPathName(String in);
	
	/**
	 * Raw ArrayList parameters carry no element type, so the compiler cannot check what the native
	 * side adds.
	 */
	public native void getSystemExcludeFolders(ArrayList al);
	
	public native String getSHfolderPath(short id);

	public native boolean sendPipe(String pipe, String msg);
	
	public native String connectPipe(String pipe);
	
	public native String getPipeSlotPath();
	
	public native String getMessagePipeSlotPath();

	public native boolean isNTFSVolume(String path);

	public native long seek(long file_handle, long n);

	public native long getFilePosition(long file_handle);
	
	public native boolean isLink(String path);
	
	public native boolean isShortcut(String path);
	
	public native boolean createJunctionPoint(String link, String target);
	
	public native boolean createFileSymbolicLink(String link, String target);
	
	public native boolean createDirectorySymbolicLink(String link, String target);
	
	public native boolean isLibrary(String path);

	public native void getLibraryFolders(ArrayList al, String path);
	
	public native byte[] getLibraryIcon(String path);
	
	public native byte getLinkType(String path);
	
	public native boolean isNetworkConnected();
	
	public native void listPartitions(ArrayList arr);
	
	public native long getRAM();
	
	public native boolean makeNewRegistryKey(String key, String subKey);
	
	public native boolean setRegistryMultiString(String key, String value);

	protected native void listRegistry(WinRegistryList list, String keyname, String key);
	
	/**
	 * Encrypted-file access uses the long returned here, the type that closeEncryptFile,
	 * readEncryptFile and writeEncryptFile take as handle.
	 */
	public native long openEncryptFile(String filepath, int op);

	public native void closeEncryptFile(long handle);

	public native void readEncryptFile(long handle, FastPipedOutputStream out);

	public native void writeEncryptFile(long handle, InputStream in);

	public native void interruptEncryptFile();
	
	public native String getRegistryValue(String path, int application, int option);
	
	/**
	 * Called by ComputerInfo2.getWindowsSystemModel, which trims the result and maps exceptions
	 * and blank values to "".
	 */
	public native String getSystemModel();
	
	/**
	 * Receives the caller's ComputerInfo2; ComputerInfo2.setWinCpuInfo passes itself here.
	 */
	public native void getProcessorInfo(ComputerInfo2 i);
	
	public native void getMemoryInfo(ComputerInfo2 i);
	
	public native void createEventLog(String registryPath, String valueName, int typeSupported, boolean forceCreate);
	
	public native int CoInitializeEx(int dwCoInit);

	public native void CoUninitialize();

	public native String getShortcutTarget(String wszShortcutFile);
        
    /**
     * Read by ComputerInfo2.setMotherboardUUID, which stores the result as it is.
     */
    public native String getMotherboardUUID();
	
	/**
	 * Called by ComputerInfo2.setDiskSerialNumber with that ComputerInfo2 instance as the
	 * argument.
	 */
	public native void getHardDiskSN(ComputerInfo2 i);
	
	public native void getDomainUserGroups(String Domain, String SAMAccountName, ArrayList<String> list);
	
	public native void getWindowsInstalledFeatures(ArrayList<WinServerFeature> features);
	
	public native int getLocationID();
	
	public native ArrayList<String> isMemberOf(ArrayList<String> groups);
	
	public native long getSessionId();
	
	public native ArrayList<WinProcessInfo> getProcessInfo(String processname);
	
	/**
	 * Unlike createProcessAsUserN, this takes the command as an array together with a numeric
	 * session id.
	 */
	public native WinProcess createProcessAsUserSession(String profile, String executable, String[] command, String rootPath,long sessionid);

	public native boolean impersonate(boolean revert);

	public native boolean isImpersonationEnabled();

	public native boolean isEnabled();

	public native void setEnabled(boolean enabled);

	/**
	 * isWow64 and isWindows64 are separate native queries; nothing here ties them to
	 * SystemInfo.is64Bit, which alone chooses the library to load.
	 */
	public native boolean isWow64();

}
