/*
 * Answers questions about files, such as whether they exist, whether they are directories or
 * volume roots, whether they are symbolic links and what a link points to. It prefers a native
 * helper loaded once for the platform and otherwise falls back to java.io.File. The static block
 * tries the Windows, Unix/OpenBSD and Mac helpers in that order and loads at most one of them. It
 * swallows load failures, so every method also has to work when all three helpers are null.
 */
package com.ixdaria.ani.util;

import com.ixdaria.ani.util.nix.NixFileList.NixFile;
import com.ixdaria.ani.util.nix.NixUtil;
import com.alrero.backup.SystemInfo;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * Helper class for retrieving file link details.
 * </p>
 */
public class FileUtil
{
	/**
	 * Both flags are read once, at class load, from system properties; only the value true, in any
	 * letter case, turns a flag on.
	 */
	protected final static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.FileUtil.debug") );
	protected final static boolean skipWinUtil = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.FileUtil.skipWinUtil") );

	private static NixUtil nixUtil = null;

	private static WindowsUtil winUtil = null;

	private static MacUtil macUtil = null;

	static
	{
		if (WindowsUtil.supported && !skipWinUtil)
		{
			try
			{
				winUtil = new WindowsUtil();
			}
			catch (Throwable e)
			{
				if (debug)
				{
					System.out.println("[info][FileUtil.init] Unable to load WindowsUtil.dll");
					e.printStackTrace();
				}
			}
		}
		else if (SystemInfo.isUnix || SystemInfo.isOpenBsd)
		{
			try
			{
				nixUtil = NixUtil.getInstance();
			}
			catch (Throwable e)
			{
				if (debug)
				{
					System.out.println("[info][FileUtil.init] NixUtil.getInstance() failed");
					e.printStackTrace();
				}
			}
		}
		else if (MacUtil.supported)
		{
			try
			{
				macUtil = new MacUtil();
			}
			catch (Throwable e)
			{
				if (debug)
				{
					System.out.println("[info][FileUtil.init] Unable to load MacUtil");
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean isVolumeRoot(String absolutePath)
	{
		if (SystemInfo.isMac)
		{
			if ("/".equals(absolutePath) || "/Volumes/".equals(absolutePath)) 
			{
				return true;
			}

			// a directory directly beneath /Volumes/ is a volume root
			String trimmedPath = StringUtil.trimTrailing(absolutePath, "/");

			// Example: /Volumes/Data/ trims to /Volumes/Data, which is longer than the 9-character
			// prefix and has no slash from index 10 on, so it counts as a root if it is an
			// existing directory; /Volumes/Data/x has a further slash and does not count.
			if (trimmedPath.startsWith("/Volumes/") && trimmedPath.length() > 9 && trimmedPath.indexOf("/", 9 + 1) == -1)
			{
				File f = new File(absolutePath);
				if (f.isDirectory()) return true;
			}
		}
		// Paths starting with \\?\ are not treated as UNC here. Example: \\server\share\ trims to
		// server\share, whose single backslash makes it a root; server\share\dir has two
		// backslashes and is not a root.
		if (SystemInfo.isWindows && absolutePath.startsWith("\\\\") && !absolutePath.startsWith("\\\\?\\"))
		{
			// UNC root: \\server or \\server\share
			absolutePath = StringUtil.trimLeading(absolutePath, "\\\\");
			absolutePath = StringUtil.trimTrailing(absolutePath, "\\");
			int index = absolutePath.indexOf("\\");
			if (index == -1) return true;
			if (absolutePath.indexOf("\\", index + 1) == -1) return true;
			return false;
		}
		return false;
	}

	/**
	 * @param file a File object
	 * @return boolean true if the file exist, false otherwise
	 */
	public static boolean fileExists(File file)
	{
		if (file == null)
			return false;

		boolean result = file.exists();

		// Order matters: on NT-family hosts the Windows helper replaces File.exists unless the
		// path ends with a backslash, and a loaded Unix or Mac helper overrides everything before
		// it.
		if (SystemInfo.isWindowsNt2000Xp && (!file.getAbsolutePath().endsWith("\\")))
		{
			if (winUtil != null)
			{
				result = winUtil.exists(file.getAbsolutePath());
			}
		}

		if (nixUtil != null)
		{
			return nixUtil.isFileExist(file.getAbsolutePath());
		}
		else if (macUtil != null)
		{
			return macUtil.doesExistAtPath(file.getAbsolutePath());
		}

		return result;
	}

	public static boolean isNotDirectory(File file)
	{
		boolean isDirectory = false;

		if (SystemInfo.isWindowsNt2000Xp)
		{
			// Drive roots ending in :\ go straight to File.isDirectory; UNC server or share paths
			// whose split on the separator gives at most four parts count as directories without
			// asking the helper.
			if (!file.getAbsolutePath().endsWith(":\\"))
			{
				if (file.getAbsolutePath().startsWith("\\\\") && StringUtil.split(file.getAbsolutePath(), File.separator).length <= 4)
				{
					isDirectory = true;
				}
				else if (winUtil != null)
					isDirectory = winUtil.isDir(file.getAbsolutePath());
				else
					isDirectory = file.isDirectory();

			}
			else
				isDirectory = file.isDirectory();
		}
		else
		{
			isDirectory = file.isDirectory();
		}

		// When File.isDirectory decides, a path that does not exist also gives true.
		if (!isDirectory)
		{
			return true;
		}
		return false;
	}

	/**
	 * Split a String into String[] with the splitter
	 * 
	 * @param string
	 *        the String to be split
	 * @param delimiter
	 *        the splitter
	 * @return String[] component strings
	 */
	public static final String[] split(String string, String delimiter)
	{
		Vector<String> vector = new Vector<String>(16, 16);
		int pos = 0;

		// A null string, or a null or empty delimiter, returns a one-element array that holds the
		// string as it is, even if it is null.
		if (string == null || delimiter == null || delimiter.equals(""))
		{
			return new String[] { string };
		}

		// Example: split("a,,b,", ",") gives a, empty, b, empty; empty parts between or after
		// delimiters are kept, and a string without the delimiter gives one element.
		while (true)
		{
			int i = string.indexOf(delimiter, pos);

			if (i != -1)
			{
				vector.addElement(string.substring(pos, i));
				pos = i + delimiter.length();
			}
			else
			{
				vector.addElement(string.substring(pos));
				break;
			}
		}

		String[] strings = new String[vector.size()];

		for (int j = 0; j < vector.size(); j++)
		{
			strings[j] = vector.elementAt(j);
		}

		return strings;
	}

	/**
	 * @param file a File object
	 * @return byte the linked type of the file
	 */
	public static byte getLinkTargetType(File file)
	{
		// Windows entries carry their own final target type; when the Windows helper is loaded,
		// any other File type skips the branches below and gets 1.
		if (winUtil != null && file instanceof WinFileList.WinFile)
		{
			return ((WinFileList.WinFile)file).getFinalTargetType();
		}
		else if (nixUtil != null)
		{
			if (file instanceof NixFile)
			{
				// The link's absolute path is normalized by hand. Each separator closes a segment,
				// which is kept with its trailing separator; . is dropped; .. removes the last
				// kept segment but never the first; and an empty segment is kept only as the
				// leading root.
				String tempPath = nixUtil.getLinkAbsolutePath((NixFile)file);

				// remove the e.g. '..\' or '../'
				char[] path = tempPath.toCharArray();
				int x = -1;
				List<String> v = new ArrayList<String>(100);
				StringBuffer sb = new StringBuffer(50);
				while (++x < path.length)
				{
					if ((path[x] == File.separatorChar))
					{
						String hold = sb.toString();
						sb.setLength(0);

						if (hold.equals(".."))
						{
							if (v.size() > 1)
								v.remove(v.size() - 1);
						}
						else if (!hold.equals("."))
						{
							if (hold.equals(""))
							{
								// With a backslash separator, a second empty segment turns a
								// leading \ into \\, and the next name is merged into that
								// segment, so \\server\ stays one root segment.
								if (v.size() == 1 && path[x] == '\\') // for UNC path || network computer
								{
									if ((v.get(0)).equals("\\"))
									{
										v.set(0, "\\\\");
									}
									else
									{
										if (v.size() == 0)
											v.add(hold + path[x]);
									}
								}
								else
								{
									if (v.size() == 0)
										v.add(hold + path[x]);
								}
							}
							else
							{
								if (v.size() == 1)
								{
									if ((v.get(0)).equals("\\\\"))
									{
										v.set(0, "\\\\" + hold + path[x]);
									}
									else
										v.add(hold + path[x]);
								}
								else
									v.add(hold + path[x]);
							}
						}
					}
					else
					{
						sb.append(path[x]);
					}
				}
				// Example on a Unix host: /a/b/../c gives the segments /, a/ and b/, then .. drops
				// b/ and the trailing c is added, giving /a/c. A final .. removes a segment only
				// when more than two are kept.
				if (sb.length() > 0)
				{
					String hold = sb.toString();
					sb.setLength(0);
					if (hold.equals(".."))
					{
						if (v.size() > 2)
							v.remove(v.size() - 1);
					}
					else if (!hold.equals("."))
					{
						v.add(hold);
					}
				}

				// The kept segments are copied back into the same char array; then a trailing
				// separator is dropped and a drive letter before a colon is upper-cased.
				int length = 0;
				String tempString;
				char[] tempBuffer;
				for (int i = 0; i < v.size(); i++)
				{
					tempString = v.get(i);
					tempBuffer = tempString.toCharArray();
					System.arraycopy(tempBuffer, 0, path, length, tempBuffer.length);
					length += tempBuffer.length;
				}
				if (path[length - 1] == File.separatorChar)
					--length;
				if ((length >= 2) && (path[1] == ':') && Character.isLetter(path[0]))
				{
					path[0] = Character.toUpperCase(path[0]);
				}

				// 0 = directory, 1 = broken, 2 = file, 34 = named pipe
				tempPath = new String(path, 0, length);
				// A path that does not exist is broken; a link is followed by the helper; a path
				// that matches none of the checks falls through to 1.
				boolean pathExist = nixUtil.isFileExist(tempPath);
				if (!pathExist)
					return 1;
				if (nixUtil.getIsPathLink(tempPath))
					return nixUtil.getFinalTargetType(tempPath);
				else if (nixUtil.getIsPathDir(tempPath))
					return 0;
				else if (nixUtil.getIsPathFile(tempPath))
					return 2;
				else if (nixUtil.getIsPathNamedPipe(tempPath))
					return 34;
			}
		}
		else if (macUtil != null)
		{
			if (file instanceof MacFileList.MacFile)
			{
				MacFileList.MacFile macFile = (MacFileList.MacFile) file;
				return macUtil.getTypeAtTargetPath_ofSymlinkFilePath_(macFile.getCanonicalPath(), macFile.getPath());
			}
		}
		else if (file instanceof PlainFileEntry)
		{
			// no native helper: resolve through the plain file entry
			return ((PlainFileEntry) file).resolveType();
		}

		// Also the result when no branch applies, such as for a File type that no helper knows.
		return 1;
	}

	public static boolean isSymbolicLink(File file)
	{
		try
		{
			// A native link check answers first; if the Unix helper's native method is not linked,
			// the path comparison below is used instead.
			if (winUtil != null)
			{
				return winUtil.isLink(file.getAbsolutePath());
			}
			else if (nixUtil != null)
			{
				try
				{
					return nixUtil.isLink(file.getAbsolutePath());
				}
				catch (UnsatisfiedLinkError e)
				{
					// fall through and use the other method
				}
			}
			// Without a native answer, a link is assumed when the canonical path differs from the
			// absolute path, so any other difference in canonical form also counts as a link.
			String absolutePath = file.getAbsolutePath();
			String canonicalPath = file.getCanonicalPath();

			// on NetWare, compare ignoring case and a trailing backslash
			if (SystemInfo.isNetWare)
			{
				// Example on NetWare: absolute SYS:\dir and canonical sys:\dir\ match once case is
				// ignored and a trailing backslash is allowed, so the result is not a link.
				return !absolutePath.equalsIgnoreCase(canonicalPath) && !canonicalPath.equalsIgnoreCase(absolutePath + "\\") && !absolutePath.equalsIgnoreCase(canonicalPath + "\\");
			}
			else
			{
				return !absolutePath.equals(canonicalPath);
			}
		}
		catch (IOException _ex)
		{
			// A failure to get the canonical path is reported as not a link.
			return false;
		}
	}

	public static String resolveCanonicalPath(String path) throws IOException
	{
		return new File(path).getCanonicalPath();
	}
}
