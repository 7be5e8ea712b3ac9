package com.ixdaria.ani.fsutil;

/**
 * Loads the native file system library once and tells which platform reader can use it. The
 * library is not part of this source tree: when it cannot be loaded every platform flag is false,
 * so FileSystemStat falls back to its unsupported-OS reader.
 */
final class NativeLibLoader
{
	static final boolean windows;
	static final boolean linux;
	static final boolean freeBsd;
	static final boolean openBsd;
	static final boolean solaris;
	static final boolean mac;

	private static final boolean loaded;

	static
	{
		boolean ok;
		try
		{
			System.loadLibrary("FsUtil");
			ok = true;
		}
		catch (Throwable t)
		{
			ok = false;
		}
		loaded = ok;
		String os = System.getProperty("os.name", "").toLowerCase();
		windows = loaded && os.startsWith("windows");
		linux = loaded && os.startsWith("linux");
		freeBsd = loaded && os.startsWith("freebsd");
		openBsd = loaded && os.startsWith("openbsd");
		solaris = loaded && (os.startsWith("sunos") || os.startsWith("solaris"));
		mac = loaded && os.startsWith("mac");
	}

	private NativeLibLoader()
	{
	}

	/**
	 * Throws UnsatisfiedLinkError when the library could not be loaded.
	 */
	static void load()
	{
		if (!loaded)
		{
			throw new UnsatisfiedLinkError("[NativeLibLoader.load] Native library FsUtil is not available");
		}
	}
}
