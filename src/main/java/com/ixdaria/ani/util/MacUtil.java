package com.ixdaria.ani.util;

import java.io.IOException;

/**
 * Utilities specific to Mac OS X, implemented by the native library "MacUtil". The library is
 * not part of this source tree: when it cannot be loaded, supported is false and the
 * constructor throws, so callers fall back to java.io.
 */
public class MacUtil
{
	public static final boolean supported;

	static
	{
		boolean loaded = false;
		String osname = System.getProperty("os.name");
		if (osname != null && osname.startsWith("Mac"))
		{
			try
			{
				System.loadLibrary("MacUtil");
				loaded = true;
			}
			catch (Throwable t)
			{
				loaded = false;
			}
		}
		supported = loaded;
	}

	public MacUtil()
	{
		if (!supported)
		{
			throw new UnsatisfiedLinkError("[MacUtil] Native library MacUtil is not available");
		}
	}

	public native String getVersion() throws IOException;

	public native String getSystemModel();

	public native String getCpuModel();

	public native String getMotherboardUUID() throws IOException;

	public native void getHardDiskSN(ComputerInfo2 info) throws IOException;

	public native String getUsername();

	public native void getAllVolume(MacFileList list);

	public native void getAllForks(String path, MacFileList list);

	public native MacFileList.MacFile createMacFile(String path);

	public native boolean doesExistAtPath(String path);

	public native boolean delete(String path);

	public native boolean mkdir(String parent, String name, boolean deleteIfExist);

	public native boolean createSymbolicLink(String link, String target);

	public native boolean createNamepipe(String path);

	public native byte getTypeAtTargetPath_ofSymlinkFilePath_(String target, String path);

	public native byte[] getInfo(String path) throws IOException;

	public native void setInfo(String path, byte[] info, boolean deleteIfEmpty) throws IOException;

	public native long getDataSize(String path);

	public native long openFile(String path) throws IOException;

	public native int read(long ref, byte[] buffer, int off, int len) throws IOException;

	public native long skip(long ref, long len) throws IOException;

	public native void closeFile(long ref) throws IOException;

	public static native boolean createFile(String parent, String name);

	public static native boolean copyFile(String src, String target);

	public native String getLocationCode();

	public native long getResourceSize(String path);

	public native void setFork(String path, long size) throws IOException;

	/**
	 * Compares two Finder info records, optionally ignoring the read-only flag and the attributes.
	 */
	public static native boolean isInfoEqual(byte[] info1, byte[] info2, boolean ignoreReadOnly, boolean checkAttributes);
}
