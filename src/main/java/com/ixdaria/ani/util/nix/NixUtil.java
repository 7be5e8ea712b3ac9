package com.ixdaria.ani.util.nix;

import com.ixdaria.ani.util.ComputerInfo2;
import com.ixdaria.ani.util.nix.NixFileList.NixFile;

import java.io.IOException;

/**
 * Utilities specific to Linux and Unix platforms, implemented by the native library "NixUtil".
 * The library is not part of this source tree: when it cannot be loaded, supported is false and
 * getInstance throws, so callers fall back to java.io.
 */
public class NixUtil
{
	public static final boolean supported;

	private static NixUtil instance = null;

	static
	{
		boolean loaded = false;
		String osname = System.getProperty("os.name");
		if (osname != null && !osname.startsWith("Windows") && !osname.startsWith("Mac"))
		{
			try
			{
				System.loadLibrary("NixUtil");
				loaded = true;
			}
			catch (Throwable t)
			{
				loaded = false;
			}
		}
		supported = loaded;
	}

	private NixUtil()
	{
	}

	public static synchronized NixUtil getInstance()
	{
		if (!supported)
		{
			throw new UnsatisfiedLinkError("[NixUtil.getInstance] Native library NixUtil is not available");
		}
		if (instance == null)
		{
			instance = new NixUtil();
		}
		return instance;
	}

	public native boolean isFileExist(String path);

	public native boolean isLink(String path);

	public native boolean getIsPathLink(String path);

	public native boolean getIsPathDir(String path);

	public native boolean getIsPathFile(String path);

	public native boolean getIsPathNamedPipe(String path);

	public native byte getFinalTargetType(String path);

	public native String getLinkAbsolutePath(NixFile file);

	public native NixFile getFileStat(String path);

	public native boolean delete(String path);

	public native boolean mkdir(String path, boolean allowLink);

	public native boolean createSymbolicLink(String link, String target);

	public native boolean createNamedPipe(String path);

	public native int getUID(String path);

	public native int getGUID(String path);

	public native int getMode(String path);

	public native boolean setFileModePermission(String path, int uid, int gid, int mode);

	public native String getSecurityContext(String path);

	public native boolean setSecurityContext(String path, String context);

	public native long getFreeDiskSpaceN(String path);

	public native long getTotalDiskSpaceN(String path);

	public native NixFileHandle openFile(String path) throws IOException;

	public native int read(NixFileHandle handle, byte[] buffer, int off, int len) throws IOException;

	public native long skip(NixFileHandle handle, long len) throws IOException;

	public native void closeFile(NixFileHandle handle) throws IOException;

	public native String getOSVersion() throws IOException;

	public native String getUBSVersion() throws IOException;

	public native String getSystemModel();

	public native String getCpuModel();

	public native String getMotherboardUUID() throws IOException;

	public native void getHardDiskSN(ComputerInfo2 info) throws IOException;
}
