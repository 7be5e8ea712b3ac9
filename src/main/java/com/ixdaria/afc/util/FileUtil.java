/*
 * Wraps java.io file operations so that each call goes to the one native helper picked when the
 * class loads: the Windows registry helper, the Unix helper or the Mac disk helper, with
 * java.io.File used when none is loaded. It offers existence checks, deletion, directory creation,
 * links and named pipes, timestamps, file stat entries and recursive copy, and string handling for
 * drive, UNC, long-prefix and Unix paths. Higher-level methods are built from the lower ones. Copy
 * combines isDirectory2, getSize (which removes a directory in the way), exists, makeDirectories
 * and setLastModified, and deleteDir and clearDir recurse through each other. The only shared
 * state is the three helper fields, which the static initializer sets and every platform branch
 * reads; the instance methods use no instance state.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.io.BackupInputStream;
import com.ixdaria.afc.io.RestoreOutputStream;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.ani.util.MacFileList;
import com.ixdaria.ani.util.MacFileList.MacFile;
import com.ixdaria.ani.util.PlainFileEntry;
import com.ixdaria.ani.util.WinFileList;
import com.ixdaria.ani.util.WinFileList.WinFile;
import com.ixdaria.ani.util.nix.NixFileList;
import com.ixdaria.ani.util.nix.NixFileList.NixFile;
import com.ixdaria.ani.util.nix.NixUtil;
import com.alrero.backup.Environment;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class FileUtil extends com.ixdaria.ani.util.FileUtil
{
	/**
	 * At most one of these three helpers is non-null, because the static initializer tries them in
	 * an if/else-if chain, and each method's null checks pick the platform branch from that.
	 */
	private static NixUtil nixUtil= null;
    private static WindowsRegistryUtil windowsUtil = null;
    private static MacDiskUtil macUtil = null;

	/**
	 * Windows is tried first, then Linux or Unix, then Mac. Any Throwable, including a missing
	 * native library, is caught and leaves the field null, so later calls fall back to
	 * java.io.File.
	 */
	static
    {
        if (WindowsRegistryUtil.supported && !skipWinUtil)
        {
            try
            {
                windowsUtil = new WindowsRegistryUtil();
            }
            catch (Throwable t)
            {
                if (debug)
                {
                    System.out.println("[info][FileUtil.init] Unable to load WindowsUtil.dll");
                    t.printStackTrace();
                }
            }
        }
        else if (Environment.isLinux || Environment.isUnix)
        {
			try
			{
				nixUtil = NixUtil.getInstance();
			}
			catch (Throwable t)
			{
				if (debug)
				{
					System.out.println("[info][FileUtil.init] NixUtil.getInstance() failed");
					t.printStackTrace();
				}
            }
        }
        else if (MacDiskUtil.supported)
        {
            try
            {
            	macUtil = new MacDiskUtil();
            }
            catch (Throwable t)
            {
                if (debug)
                {
                    System.out.println("[info][FileUtil.init] Unable to load MacUtil");
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the named file or tree as it sums (see getSize(File)).
     */
    public static long getSize(String fileName)
    {
        return getSize(new File(fileName));
    }

    /**
     * Walks the tree bottom-up, deleting every entry it sums, and returns the bytes of the files
     * it removed. A null or missing file gives 0. copyRecursive calls it to clear a directory that
     * sits where a file must go.
     */
    public static long getSize(File file)
    {
        long size = 0;

        if ( (file == null) || !file.exists())
        {
            return 0;
        }

        if (file.isFile())
        {
			size = file.length();
			
			// A file counts only when its deletion succeeds: a 500-byte file that cannot be
			// deleted adds 0.
			if( delete(file) == true )
				return size;
			else
				return 0;
        }

        // A directory that cannot be listed gives null, so the loop is skipped. The delete below
        // is still tried, and its result does not change the returned sum.
        String fileList[] = file.list();

        for (int i = 0; fileList != null && i < fileList.length; i++)
        {
            File f = new File(file, fileList[i]);

            size += getSize(f);
        }

        // after sum up, delete the file
        delete(file);
        return size;
    }

    /**
     * Both overloads copy a file, or a directory tree entry by entry, with plain (non-aligned)
     * input, and give the target the source's modification time.
     */
    public static void copy(String source, String target)
    {
        copyRecursive(new File(source), new File(target), false);
    }

    public static void copy(File source, File target)
    {
        copyRecursive(source, target, false);
    }

    @SneakyThrows
    private static void copyRecursive(File source, File target, boolean useAlignedIo)
    {
        boolean nioFailed = false;

        // A null source or target makes the call a no-op, not an error.
        if ( (source == null) || (target == null))
        {
            return;
        }

        if (isDirectory2(source))
        {
            // A file with the target's name is removed, so that the children's parent folder can
            // be created under that name.
            if (isNotDirectory2(target))
            {
            	delete(target);
			}

            // Recursively copy all sub-dirs && files
            String[] list = source.list();

            // Target folders are created only as parents of copied files, so an empty source
            // directory produces nothing in the target.
            for (int i = 0; list != null && i < list.length; i++)
            {
                copyRecursive(new File(source, list[i]), new File(target, list[i]), useAlignedIo);
            }
            return;
        }
        else
        {
            // A directory in the target's place is removed first
            if (isDirectory2(target))
            {
                getSize(target);
            }

            // Taking the absolute file first gives even a relative target such as "x.txt" a parent
            // folder to create.
            File path = target.getAbsoluteFile().getParentFile();

            if (!exists(path))
            {
                // makeDirectories returns false when the folder already exists, so existence is
                // checked again before the failure is reported.
                if (!makeDirectories(path, false) && !exists(path))
                {
                    throw new IOException("Fail to create directory " + path.getAbsolutePath());
                }
            }
        }
        
        // The Mac helper does the whole copy and returns here, so setLastModified below is not
        // called on this path.
        if (macUtil != null)
        {
            String spathString = source.getAbsolutePath();
            String targetPath = target.getAbsolutePath();
            
            macUtil.copyFileTo (spathString, targetPath);
            return;
        }

        // Aligned input is used only on Windows, whatever the caller asks.
        boolean useAlignedInput = useAlignedIo && Environment.isWindows;

        // Copy through java.nio channels, looked up by reflection
        if (!useAlignedInput && (Environment.javaVersion.compareTo("1.4") < 0))
        {
            // This branch runs only when aligned input is off and Environment.javaVersion compares
            // below "1.4" as a string. Channels, size and transferTo are all reached by
            // reflection, so no java.nio type appears in this code.
            FileInputStream src = null;

            src = new FileInputStream(source);
            try
            {
                FileOutputStream dst = new FileOutputStream(target);

                try
                {
                    // A null parameter list asks for the no-argument getChannel.
                    Method getSrcChannelMethod = src.getClass().getMethod("getChannel", null);
                    Method getDstChannelMethod = dst.getClass().getMethod("getChannel", null);

                    if ( (getDstChannelMethod != null) && (getSrcChannelMethod != null))
                    {
                        Object srcChannel = getSrcChannelMethod.invoke(src, null);
                        Object dstChannel = getDstChannelMethod.invoke(dst, null);
                        Method dstSizeMethod = srcChannel.getClass().getMethod("size", null);

                        // This works on java 1.4 or above
                        Long srcSize = (Long) dstSizeMethod.invoke(srcChannel, null);
                        Class[] params = new Class[3];
                        params[0] = Long.TYPE;
                        params[1] = Long.TYPE;
                        params[2] = Class.forName("java.nio.channels.WritableByteChannel");
                        Method transferTo = srcChannel.getClass().getMethod("transferTo", params);

                        // Copies srcSize bytes from position 0 in one transferTo call.
                        transferTo.invoke(srcChannel, new Object[]{new Long(0), srcSize, dstChannel});
                    }
                }
                finally
                {
                    // The target is closed even when the transfer throws. The exception then
                    // reaches the catch below, which falls back to the stream copy.
                    dst.close();
                }
                setLastModified(target, source.lastModified());
                return;
            }
            catch (Exception t)
            {
                // Control leaves this block after the finally closes the source and goes on to the
                // stream copy, which writes the target again from the start.
                nioFailed = true; // set that nio use failed.

                if (debug)
                {
                    t.printStackTrace(System.err);
                    System.err.println("[FileUtil.copy] Failed copying '" + source.getPath() + "' to '" + target.getPath() + "' using java.nio.channels. Will try again using InputStream/OutputStream instead.");
                }
            }
            finally
            {
                src.close();
            }
        }

        // Stream copy, also used as retry after a java.nio failure
        InputStream input = null;
        OutputStream output = null;

        try
        {
        	if (useAlignedInput)
        		input = BackupInputStream.open(source.getAbsolutePath(), true);
        	else
        		input = new FileInputStream(source);
			
            // A 32 KiB buffer on the input side, matching the buffer size passed to
            // RestoreOutputStream and the copy buffer.
            input = new BufferedInputStream(input, 32768);

            output = RestoreOutputStream.open(target.getAbsolutePath(), 167772160, false, 32768);

            byte[] buffer = new byte[32768];

            int n;

            // Each pass writes exactly the n bytes read, so a short read does not copy stale
            // buffer bytes; -1 ends the loop.
            while ( (n = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, n);
            }
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
            if (output != null)
            {
                output.close();
            }
        }
        // The time is set after both streams are closed, so no further write to the target follows
        // it.
        setLastModified(target, source.lastModified());

        if (debug && nioFailed)
        {
            System.err.println("[FileUtil.copy] Successful copied '" + source.getPath() + "' to '" + target.getPath() + "' using InputStream/OutputStream in retry.");
        }
    }

    /**
     * A null file is ignored. A file with no parent, such as a relative "x", throws an
     * IOException, as does a parent that is still missing after makeDirectories.
     */
    public static void ensureParentExists(File f) throws IOException
    {
        if (f == null)
        {
            return;
        }

        File transured_f = f.getParentFile();

        if (transured_f == null)
        {
            throw new IOException("Invalid path: " + f.getPath());
        }

        File parent = transured_f;

        if ( (parent != null) && !parent.exists())
        {
            // Passes true for allowLink, so the Unix and Mac helpers may create the folder through
            // links.
            FileUtil.makeDirectories(parent, true); // allow links

            // some times the parent file may fail to be created,
            // we left the return value check here
            if (!parent.exists())
            {
                throw new IOException("Cannot create directory: " + parent.getPath());
            }
        }
    }

    /**
     * Uses the Windows helper when it is loaded, otherwise File.setLastModified by reflection.
     * Every exception is swallowed and nothing is returned, so callers cannot tell whether the
     * time was set.
     */
    public static void setLastModified(File file, long time)
    {
        try
        {
            if (windowsUtil != null)
            {
                windowsUtil.setLastModified(file.getAbsolutePath(), time);
            }
            else
            {
                Method m = file.getClass().getMethod("setLastModified", new Class[]
                                                     {
                                                     Long.TYPE
                });
                m.invoke(file, new Object[]
                         {
                         new Long(time)
                });
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Asks the Windows or Unix helper when one is loaded. Otherwise it compares the absolute and
     * canonical paths, and any difference counts as a link. An IOException from canonicalization
     * gives false.
     */
    public static boolean isLink(File file)
    {
        try
        {
			if (windowsUtil != null)
			{
				return windowsUtil.isLink(file.getAbsolutePath());
			}
			else if (nixUtil != null)
			{
				// An UnsatisfiedLinkError from the Unix helper's native code is swallowed, and the
				// check falls through to the path comparison below.
				try
				{
					return nixUtil.isLink(file.getAbsolutePath());
				}
				catch (UnsatisfiedLinkError e)
				{
				}
			}

            String absolutePath = file.getAbsolutePath();
            String canonicalPath = file.getCanonicalPath();
            if (Environment.isWindowsLike)
            {
                // Windows-like paths compare without case, so "C:\Dir" against a canonical
                // "C:\dir" is not a link.
                boolean diff = !absolutePath.equalsIgnoreCase(canonicalPath);

                if (diff) // obvious difference
                {
                    // A single trailing backslash on either side is not a difference: "C:\"
                    // against "C:" gives false.
                    if ((canonicalPath.equalsIgnoreCase(absolutePath + "\\")) || (absolutePath.equalsIgnoreCase(canonicalPath + "\\")))
                    {
                        diff = false;
					}
                }

                return diff;
            }
            else
            {
                // getCanonicalPath also resolves "." and ".." and symlinked parent folders. So
                // "/a/../b", or a file inside a symlinked folder, reports true here.
                return !absolutePath.equals(canonicalPath);
            }
        }
        catch (IOException ioe)
        {
        }
        return false;
    }

    /**
     * Only the Windows helper can detect a shortcut; without it the answer is always false.
     */
    public static boolean isShortcut(File file)
    {
        if (file == null)
        {
            return false;
        }

        if ( (windowsUtil != null) && windowsUtil.isShortcut(file.getAbsolutePath()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A path starting with '/' is split at its last slash; any other at its last backslash, or at
     * its last slash when it has none, as getParentPath does. For example "/a/b", "a/b" and
     * "C:\a\b" give "b". Without a separator the whole string is returned, and null or empty
     * input gives null.
     */
    public static String getFileName(String filePath)
    {
        if ( (filePath == null) || (filePath.length() == 0))
        {
            return null;
        }

        if (filePath.charAt(0)=='/')
        {
            	return filePath.substring(filePath.lastIndexOf('/') + 1);
		}
		else
		{
            	int ix = filePath.lastIndexOf('\\');
            	return filePath.substring((ix != -1 ? ix : filePath.lastIndexOf('/')) + 1);
		}
    }

    /**
     * The part of filePath after the last separator, or all of it without one; null or empty
     * input gives null.
     */
    public static String getFileName(String filePath, String separator)
    {
        if ( (filePath == null) || (filePath.length() == 0))
        {
            return null;
        }
        int i = filePath.lastIndexOf(separator);
        return i < 0 ? filePath : filePath.substring(i + separator.length());
    }

    /**
     * "/a" with "b" gives "/a/b", and "C:\a\" with "b" gives "C:\a\b" with no doubled separator.
     * An empty path gives just the file name.
     */
    public static String joinPath(String path, String file)
    {
        StringBuffer buf = new StringBuffer(path.length() + 1 + file.length());

        buf.append(path);

        // The separator comes from the path, not from the platform, so Unix-style paths joined on
        // Windows keep '/'.
        char separator = FileUtil.getSeparator(path);

        if ( (!"".equals(path)) && (path.charAt(path.length() - 1) != separator))
        {
            buf.append(separator);
        }

        buf.append(file);

        return buf.toString();
    }

    /**
     * Deletes files whose modification time is more than 100 ms earlier than lastModified. When
     * checkLastModiified is true it also walks directories and tries to remove them afterwards.
     */
    public static void removeOlderFiles(File file, long lastModified, boolean checkLastModiified)
    {
        if (file == null)
        {
            return;
        }

        if (debug)
        {
            System.out.println("[FileUtil.removeOlderFiles] File='" + file.getPath() + "' Time=" + LogUtil.formatDate(new Date(lastModified)) + "'");
        }

        if (file.isFile())
        {
            long t = lastModified - file.lastModified();

            // With lastModified 10000, a file stamped 9950 gives t=50 and is kept, while one
            // stamped 9800 gives t=200 and is deleted.
            if (t > 100) // 100 ms tolerance
            {
                if (debug)
                {
                    System.out.println("[FileUtil.removeOlderFiles] Deleting " + file.getPath() + "' LastModified='" + LogUtil.formatDate(new Date(lastModified)) + "'");
                }
                file.delete();
            }
            return;
        }
        // With the flag false a directory is left alone entirely; only a plain file passed in
        // directly can be removed.
        if ( !checkLastModiified )
        {
            return;
        }

        String fileList[] = file.list();

        for (int i = 0; fileList != null && i < fileList.length; i++)
        {
            File subFile = new File(file, fileList[i]);

            removeOlderFiles(subFile, lastModified, checkLastModiified);
        }

        if (debug)
        {
            System.out.println("[FileUtil.removeOlderFiles] Deleting " + file.getPath() + "'");
        }
        // File.delete removes only an empty directory, so a folder that still holds newer files
        // survives.
        file.delete();
    }

    /**
     * Returns the parent for drive, UNC, Unix and relative forms, or null for a root or a bare
     * name. For example "C:\a\b" gives "C:\a", "/a" gives "/" and "a\b" gives "a".
     */
    public static String getParentPath(String path)
    {
        if ( (path == null) || (path.length() == 0))
        {
            return null;
        }

        if ( (path.length() > 2) &&
            (path.charAt(1) == ':') &&
            (path.charAt(2) == '\\'))
        {
            if (path.length() == 3)
            {
                return null;
            }
            else
            {
                int ix = path.lastIndexOf('\\');

                if (ix != -1)
                {
                    String ret = path.substring(0, ix);

                    // The parent of "C:\a" is "C:"; the separator is put back so the result is the
                    // drive root "C:\".
                    if (ret.length() == 2)
                    {
                        ret += "\\";
                    }
                    return ret;
                }
                else
                {
                    return null;
                }
            }
        }
        else if ( (path.length() == 2) &&
                 (path.charAt(1) == ':'))
        {
            // A bare drive such as "C:" has no parent.
            return null;
        }
        else if ( (path.charAt(0) == '\\') &&
                 (path.charAt(1) == '\\'))
        {
            if (path.length() == 2)
            {
                return null;
            }
            else
            {
                int ix = path.lastIndexOf('\\');

                // "\\host" has its last backslash at index 1, so its parent is the UNC root "\\".
                // "\\host\share" gives "\\host".
                if (ix == 1)
                {
                    return "\\\\";
                }
                else
                {
                    return path.substring(0, ix);
                }
            }
        }
        else if (path.charAt(0) == '/')
        {
            if (path.length() == 1)
            {
                return null;
            }
            else
            {
                int ix = path.lastIndexOf('/');

                // "/a" gives "/", and "/a/b" gives "/a".
                if (ix == 0)
                {
                    return "/";
                }
                else
                {
                    return path.substring(0, ix);
                }
            }
        }
        else
        {
        	 // A relative path prefers the last backslash: "a/b\c" gives "a/b". Only without any
        	 // backslash is the last slash used.
        	 int ix = path.lastIndexOf('\\');
            if (ix != -1)
            {
               return path.substring(0, ix);
            }
            ix = path.lastIndexOf('/');
            if (ix != -1)
            {
               return path.substring(0, ix);
            }
            return null;
        }
    }
	
	/**
	 * Gives the last path element. "C:\a\b" and "\\host\share" split at backslashes, "/a/b" splits
	 * at slashes, and other forms use the last backslash, else the last slash.
	 */
	public static String getBaseName(String path)
    {
        if ( (path == null) || (path.length() == 0))
        {
            return null;
        }

        // The || binds loosest, so any path starting with "\\" takes this branch whatever its
        // second character.
        if ( (path.length() > 2) &&
            (path.charAt(1) == ':') &&
            (path.charAt(2) == '\\') || (path.startsWith("\\\\")))
        {
            return path.substring(path.lastIndexOf('\\') + 1);
        }
        else if (path.charAt(0) == '/')
        {
            return path.substring(path.lastIndexOf('/') + 1);
        }
        else
        {
        	 int ix = path.lastIndexOf('\\');
            if (ix != -1)
            {
               return path.substring(ix + 1);
            }
            ix = path.lastIndexOf('/');
            if (ix != -1)
            {
               return path.substring(ix + 1);
            }
            // A path with no separator is already a base name and is returned whole.
            return path;
        }
    }

/**
 * Get the path separator for a given path
 * @param	path - The given path
 * @return	the path separator for a given path
 */
    public static char getSeparator(String path)
    {
        if (path == null || "".equals(path))
        {
            return '\\';
        }
	    //Windows local absolute path, e.g. c:\path\
        if ( (path.length() > 2) &&
            (path.charAt(1) == ':') &&
            (path.charAt(2) == '\\') || (path.startsWith("\\\\")))
        {
            return '\\';
        }
	    //unix absolute path
        else if (path.charAt(0) == '/')
        {
            return '/';
        }
        //relative Windows path or could be unix path
        else
        {
            //In Windows, it can contain :\ for absolute path or could just contains a drive letter
            if (path.indexOf(":\\") != -1 || path.endsWith(":"))
            {
                return '\\';
            }
            //check if the path contains \ (windows) or / (unix)
            if (path.indexOf('\\') != -1)
            {
                return '\\';
            }
            else if (path.indexOf('/') != -1)
            {
                return '/';
            }
			//could be windows path if nothing matches
            return '\\';
        }              
    }

/**
 * Get the path separator for a given path
 * @param	path - The given path
 * @return	the path separator for a given path, in a String
 */
    public static String getSeparatorString(String path)
    {
        StringBuffer buf = new StringBuffer(2);
        buf.append(getSeparator(path));
        return buf.toString();
    }
    /**
     * This method is used for removing the "." and ".." in the path
     * In Mac Os, the path "folder1/folder2/folder3/.", after this method the path will become: folder1/folder2/folder3/
     * In Mac Os, the path "folder1/folder2/folder3/..", after this method the path will become: folder1/folder2/
     * @param path windows is "\", mac os is "/"
     */

    public static String normalizePath( String path )
    {
		if (path == null)
		{
			return null;
		}

   	    // The separator comes from getSeparator, so the ".." and "." patterns below match only
   	    // that separator.
   	    char separator = FileUtil.getSeparator(path);

        String strSep     = new StringBuffer(1).append(separator).toString(); //windows: "\"    mac os: "/"
        String strRefPath = new StringBuffer(5).append(separator).append("..").append(separator).toString(); //windows: "\..\"    mac os: "/../"
        String strSelf    = new StringBuffer(5).append(separator).append(".").append(separator).toString();  //windows: "\.\"     mac os: "/./"

		int pos;
		String result = path;

		// A trailing "." or ".." gets a separator appended, so the patterns below, which need a
		// separator on both sides, also match at the end. These two checks test '/' and '\\'
		// literally, whatever separator was chosen.
		if( (result.endsWith("/.")) || (result.endsWith("/..")))
		{
			result += "/";
		}

		if( (result.endsWith("\\.")) || (result.endsWith("\\..")) )
		{
			result += "\\";
		}
		while ((pos = result.indexOf(strRefPath)) != -1)
		{

			// The first lookup finds the separator that starts the ".." pattern, at pos itself.
			// The second finds the separator before the parent element.
			int posTmp = result.lastIndexOf(strSep,pos);
			posTmp = result.lastIndexOf(strSep, posTmp - 1);
			
			if ((posTmp == -1) || pos == -1)
			{
				break; // no parent folder to remove
			}
			// For "a\b\c\..\", pos is 5 and posTmp is 3. The result is "a\b" plus the text from
			// pos+3, a single "\", giving "a\b\". The separator after ".." is kept.
			result = result.substring(0, posTmp) + result.substring(pos + 3);
		}

		// Each "\.\" collapses to "\", so "a\.\b" becomes "a\b".
		while ((pos = result.indexOf(strSelf)) != -1)
		{
			result = StringUtil.replace(result, strSelf, strSep);
		}

		return result;
	}

    /**
     * Shifts base.1 through base.9 up by one, replacing any file already at the next number, then
     * renames the base file to base.1. Working from 9 down moves each file before its slot is
     * taken. For "log", log.9 becomes log.10 and log becomes log.1.
     */
    public static void rotateFiles(File baseFile, int keep)
    {
        String basePath = baseFile.getPath();

        for (int i = 9; i > 0; --i)
        {
            File lastFile = new File(basePath + "." + Integer.toString(i));
            File nextFile = new File(basePath + "." + Integer.toString(i + 1));

            if (lastFile.exists())
            {
                if (nextFile.exists())
                {
                    nextFile.delete();
                }
                lastFile.renameTo(nextFile);
            }
        }

        File firstFile = new File(basePath + ".1");
        baseFile.renameTo(firstFile);
    }

    /**
     * Asks the loaded helper, or File.exists when there is none. On Windows a path ending in "\\",
     * such as "C:\", skips the Windows helper and is checked by the next available helper or by
     * File.exists.
     */
    public static boolean exists(File f)
    {
        if (f == null)
            return false;
        if (Environment.isWindowsFamily && !f.getAbsolutePath().endsWith("\\") && (windowsUtil != null))
        {
            return windowsUtil.exists(f.getAbsolutePath());
        }
        else if (nixUtil != null)
        {
            return nixUtil.isFileExist(f.getAbsolutePath());
        }
        else if (macUtil != null)
        {
            return macUtil.doesExistAtPath(f.getAbsolutePath());
        }
        else
        {
            return f.exists();
        }
    }

    /**
     * Paths ending in a backslash, and platforms without the Windows helper, use File.renameTo.
     */
    public static boolean renameTo(File src, File dest)
    {
        if (Environment.isWindowsFamily && !src.getAbsolutePath().endsWith("\\") && windowsUtil != null)
        {
            return windowsUtil.renameTo(src.getAbsolutePath(), dest.getAbsolutePath());
        }
        return src.renameTo(dest);
    }

    /**
     * Off Windows this is File.isDirectory. On Windows, drive roots use File.isDirectory, and
     * short UNC paths are taken as directories without touching the disk.
     */
    public static boolean isDirectory2(File dir)
    {
        if (!Environment.isWindowsFamily)
        {
           return dir.isDirectory();
        }

        if (dir.getAbsolutePath().endsWith(":\\"))
        {
            return dir.isDirectory();
        }

        // A UNC path that StringUtil.split breaks into at most four parts, such as a host or share
        // path, is reported as a directory without any lookup.
        if ( (dir.getAbsolutePath().startsWith("\\\\")) &&
          (StringUtil.split(dir.getAbsolutePath(), File.separator).length <= 4)
          )
        {
            return true;
        }
        else
        {
            if (windowsUtil != null)
            {
                return windowsUtil.isDir(dir.getAbsolutePath());
            }
            else
            {
                return dir.isDirectory();
            }
        }
    }

    public static boolean isNotDirectory2(File f)
    {
        if (!isDirectory2(f))
            return true;
        return false;
    }

    /**
     * Tries File.delete first and turns to a native helper only when that fails. The static
     * initializer sets at most one helper, so at most one of the three branches below can run.
     */
    public static boolean delete(File f)
    {
        boolean ret_result = f.delete();
        if (!ret_result)
        {
            if ( (Environment.isWindowsFamily) && (windowsUtil != null) && !f.getAbsolutePath().endsWith("\\"))
            {
                // The Windows helper is used only for an entry that exists and is not a directory.
                if (exists(f) && isNotDirectory2(f))
                {
                    ret_result = windowsUtil.delete(f.getAbsolutePath());
                }
            }
            
			if ( (macUtil != null) && exists(f))
            {
                ret_result = macUtil.delete(f.getAbsolutePath());
            }
            
           		if ( (nixUtil != null) && exists(f))
            {
                ret_result = nixUtil.delete(f.getAbsolutePath());
            }
        }
        return ret_result;
    }

    /**
     * On Windows, a path ending in a backslash falls to the else branch and takes its time from
     * the file stat entry. A stat entry of null falls back to File.lastModified.
     */
    public static long getLastModified(File f)
    {
        if (Environment.isWindowsFamily && !f.getAbsolutePath().endsWith("\\"))
        {
            if (windowsUtil != null)
            {
                return windowsUtil.lastModified(f.getAbsolutePath());
            }
            else
            {
                return f.lastModified();
            }
        }
        else
        {
            FileEntry entry = getFileStat(f.getAbsolutePath(), false);
            if (entry != null)
            {
                return entry.getLastModified();
            }
            return f.lastModified();
        }
    }

    /**
     * Creates one directory and reports whether this call created it. A null file, an existing
     * directory, or a Windows path ending in "." gives false.
     */
    public static boolean makeDirectory(File f, boolean allowLink) // allow handling symlink
    {
		boolean result = false;
        String f_to_string = null;
        
        if  (f == null)
        {
        	if (debug)
        	{
        			if (result)
                        System.out.println("[mkdir] \"" + f + "\" was created successfully.");
                    else
                        System.out.println("[mkdir] Failed to create \"" + f + "\".");
            }
            return false;
        }
        
        try
        {
            f_to_string = f.getAbsolutePath();
            // The Windows branch returns the helper's result directly, without the exists check
            // below, so the helper decides how an existing folder is reported.
            if (windowsUtil != null)
            {
                if (!f_to_string.endsWith(".")) // paths ending with "." are not created
                {
                    // strip the trailing \
                    if (f_to_string.endsWith("\\"))
                    {
                        f_to_string = f_to_string.substring(0, f_to_string.length() - 1);
                    }
                    result = windowsUtil.mkdir(f_to_string);
                    return result;  // return will run finally block
                }
                return result;
            }
            
            // An existing entry gives false, the same as a failure. makeDirectories and
            // copyRecursive check exists again to tell the two apart.
            if (exists(f))
            {
                return false; // return will run finally block
            }
            
            if (nixUtil != null)
            {
                result = nixUtil.mkdir(f_to_string, allowLink);
            }
            
            else if (macUtil != null)
            {
                result = macUtil.makeDirectory(f_to_string, allowLink);
            }
          
            else
            {
                result = f.mkdir();
            }
       }
       finally
       {
       		if (debug)
       		{
       				if (result)
                        System.out.println("[mkdir] \"" + f + "\" was created successfully.");
                    else
                        System.out.println("[mkdir] Failed to create \"" + f + "\".");
            }
       }
       return result;
    }

    /**
     * Despite its name this also creates missing parents, with allowLink false.
     */
    public static boolean makeDirectory(File f)
    {
        return makeDirectories(f, false);
    }

    /**
     * Creates the missing ancestors first, then f. For "/a/b/c" with only "/a" present, it creates
     * "/a/b" and then "/a/b/c". Returns false when f already exists or has no parent.
     */
    public static boolean makeDirectories(File f, boolean allowLink) // allow handling symlink
    {
        if ( (f == null) || exists(f))
        {
            return false;
        }

        String f_to_string = f.getAbsolutePath();
        if (debug)
        {
            System.out.println("[mkdirs] \"" + f_to_string + "\"");
        }

        File parent = f.getParentFile();
        if (parent == null)
        {
            if (debug)
            {
                System.out.println("[mkdirs] Parent path of \"" + f_to_string + "\" is null.");
            }
            return false;
        }

        String parent_to_string = parent.getAbsolutePath();
        if (exists(parent)) // exists() allows handling symlink
        {
            if (debug)
            {
                System.out.println("[mkdirs] Parent path \"" + parent_to_string + "\" exists.");
            }
        }
        else
        {
            // The parent's result is ignored; the final makeDirectory call alone decides the
            // return value.
            makeDirectories(parent, allowLink);
        }
        return makeDirectory(f, allowLink); // allow handling symlink
    }

    /**
     * True for a bare host such as "\\host" or "\\host\". False for "\\", for the long "\\?\"
     * prefix, and for anything with a share such as "\\host\share".
     */
    public static boolean isUncHostOnly(String path)
    {
        if (path == null)
            return false;
        if (path.equals("\\\\"))
            return false;
        if (!path.startsWith("\\\\"))
            return false;
        if (path.startsWith("\\\\?\\"))
            return false;
        // Trailing backslashes are removed first, so "\\host\" counts as a bare host.
        String temp = StringUtil.removeTrailing(path, "\\");
        int pos = temp.indexOf("\\", 2);
        if (pos != -1)
            return false;
        return true;
    }

    /**
     * "\\host\share\x" gives "\\host", and "\\host" is returned as is. The UNC root and
     * long-prefix paths give null.
     */
    public static String getUncHost(String path)
    {
        if (path == null)
            return null;
        if (path.equals("\\\\"))
            return null;
        if (!path.startsWith("\\\\"))
            return null;
        if (path.startsWith("\\\\?\\"))
            return null;
        int pos = path.indexOf("\\", 2);
        if (pos == -1)
            return path;
        return path.substring(0, pos);
    }

    /**
     * "\\host\share\x" gives "\\host\share", and "\\host\share" is returned as is. "\\host" gives
     * null.
     */
    public static String getUncShare(String path)
    {
        if (path == null)
            return null;
        if (!path.startsWith("\\\\"))
            return null;
        if (path.startsWith("\\\\?\\"))
            return null;
        int pos = path.indexOf("\\", 2);
        if (pos == -1)
            return null;
        pos = path.indexOf("\\", pos + 1);
        if (pos == -1)
            return path;
        return path.substring(0, pos);
    }

    /**
     * On Mac, "/", "/Volumes/" and a single existing folder under "/Volumes/" are roots. On
     * Windows only a bare UNC share is a root. Every other case gives false.
     */
    public static boolean isVolumeRoot2(String path)
    {
        if (path == null)
            return false;

        if (Environment.isMac)
        {
            if ("/".equals(path) || "/Volumes/".equals(path))
            {
                return true;
            }
            String temp; 
            temp = StringUtil.removeTrailing(path, "/");
            // "/Volumes/Data" or "/Volumes/Data/" is a root when it is a directory;
            // "/Volumes/Data/x" has a slash after the volume name and is not.
            if (temp.startsWith("/Volumes/") && (temp.length() > 9))
            {
                int pos = temp.indexOf("/", 9 + 1);           
                if ((pos == -1) &&  (new File(path).isDirectory()))
                {
                    return true;
                }
            }
        }
              
        // "\\host\share" equals its own share and gives true. "\\host\share\" and "C:\" give
        // false, since their share is different or null.
        if (Environment.isWindows)
        {
            return path.equals(getUncShare(path));
        }
        else if (Environment.isWindowsLike)
        {
            return false;
        }
        else if (Environment.isLinux)
        {
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds the stat entry through the loaded helper, or from java.io.File when there is none. If
     * anything throws, it falls back to a plain entry built from java.io.File.
     */
    public static FileEntry getFileStat(String pc, boolean backupLocation)
    {
        FileEntry entry = null;
        File f = new File(pc);

        try
        {
            if (windowsUtil != null)
            {
                entry = windowsUtil.WinFile(pc, backupLocation);
            }
            else if (nixUtil != null)
            {
                entry = nixUtil.getFileStat(pc);
            }
			else if(macUtil != null)
            {
                entry = macUtil.getMacFile(pc);
            }
            else
            {
                // The fallback type bytes match those getLinkTargetType2 returns, 0 for a
                // directory and 2 for anything else. The link case uses 33, the type that
                // createLink's Unix branch accepts, and records the canonical path as the target.
                if (isLink(f))
                {
                    entry = new PlainFileEntry(f.getAbsolutePath(), f.isDirectory(), f.length(), f.lastModified(), (byte) 33, f.getCanonicalPath());
                }
                else
                {
                    entry = new PlainFileEntry(f.getAbsolutePath(), f.isDirectory(), f.length(), f.lastModified(), f.isDirectory() ? (byte) 0 : (byte) 2, "");
                }
            }
        }
        catch (Exception ex)
        {
        	 if (debug)
        	 {
       		 	ex.printStackTrace();
       		}

            // The UNC root, a bare UNC host and a volume root are flagged as directories even when
            // File.isDirectory says otherwise. The type byte still follows File.isDirectory.
            boolean isDir = f.isDirectory() || pc.equals("\\\\") || FileUtil.isUncHostOnly(pc) || FileUtil.isVolumeRoot2(pc);
            entry = new PlainFileEntry(f.getAbsolutePath(), isDir, f.length(), f.lastModified(), f.isDirectory() ? (byte) 0 : (byte) 2, "");
        }

        return entry;
    }

    /**
     * The accepted type bytes depend on the helper. Windows takes 17 for a file symlink, 18 for a
     * directory symlink and 16 for a junction. Unix takes 33, and Mac takes 50 for a symlink or 49
     * for a named pipe. Any other type, or no helper, throws.
     */
    public static void createLink(byte type, String symLinkFile, String targetDir) throws Exception
    {
        if (windowsUtil != null)
        {
            if (17 == type)
            {
                windowsUtil.createFileSymbolicLink(symLinkFile, targetDir);
            }
            else if (18 == type)
            {
                windowsUtil.createDirectorySymbolicLink(symLinkFile, targetDir);
            }
            else if (16 == type)
            {
                if (windowsUtil.createJunctionPoint(symLinkFile, targetDir) == false)
                {
                    throw new Exception("[FileUtil] [setLink] Failed to create link '" + symLinkFile + "' -> '" + targetDir + "'");
                }
            }
            else
            {
                throw new Exception("Wrong link type");
            }
        }
        else if (nixUtil != null)
        {
            // The Unix branch also needs both paths to be non-null; otherwise it throws the
            // wrong-type exception.
            if (type == 33 && symLinkFile != null && targetDir != null)
            {
                boolean result = nixUtil.createSymbolicLink(symLinkFile, targetDir);
                if (!result)
                {
                    throw new Exception("[FileUtil] [setLink] Symlink in Path \"" + symLinkFile + "\" cannot be created.");
                }
            }
            else
            {
                throw new Exception("[FileUtil] [setLink] Wrong File Type.");
            }
        }
        else if (macUtil != null)
        {
            if(type == 50)
            {
                boolean symlinkCreationStatus = macUtil.createSymbolicLink(symLinkFile, targetDir);
                if(debug)
                    System.out.println("FileUtil: setlink(): isSymlinkSuccessfullyCreated:" + symlinkCreationStatus);
                if(!symlinkCreationStatus)      
                {
                    throw new Exception("[FileUtil] [setLink] Symlink in Path \"" + symLinkFile + "\" cannot be created.");
                }
            }
            else if(type == 49)
            {
                boolean namepipeCreationStatus = macUtil.createNamepipe(symLinkFile);
                if(debug)
                    System.out.println("FileUtil: setlink(): isNamepipeSuccessfullyCreated:" + namepipeCreationStatus);
                if(!namepipeCreationStatus)      
                {
                    throw new Exception("[FileUtil] [setLink] Symlink in Path \"" + symLinkFile + "\" cannot be created.");
                }

            }
            else
            {
                throw new Exception("[FileUtil] [setLink] Wrong File Type.");
            }

        }
        else
        {
            // With no native helper loaded, every request fails.
            throw new Exception("[FileUtil] [setLink] Failed to create link " + symLinkFile + " -> " + targetDir);
        }
    }

    /**
     * Unix accepts type 34 and throws for any other type. Mac accepts 49. On any other
     * combination, including Windows or a Mac call with another type, the method returns without
     * doing anything or reporting it.
     */
    public static void createNamedPipe(byte type, String fileName) throws Exception
    {
        if (nixUtil != null)
        {
            if (type == 34 && fileName != null)
            {
                boolean result = nixUtil.createNamedPipe(fileName);
                if (!result)
                {
                    throw new Exception("[FileUtil] [setNamedPipe] Named pipe in Path \"" + fileName + "\" cannot be created.");
                }
            }
            else
            {
                throw new Exception("[FileUtil] [setNamedPipe] Wrong File Type.");
            }
        }
         else if(macUtil != null && type == 49)
            {
                boolean namepipeCreationStatus = macUtil.createNamepipe(fileName);
                if(debug)
                    System.out.println("FileUtil: setlink(): isNamepipeSuccessfullyCreated:" + namepipeCreationStatus);
                if(!namepipeCreationStatus)      
                {
                    throw new Exception("[FileUtil] [setLink] Symlink in Path \"" + fileName + "\" cannot be created.");
                }
            }
        return;
    }

    /**
     * Returns 1 when the final target cannot be found or matches none of the checks below. On Unix
     * the link path is normalized by canonicalPath() before its target is inspected. When neither
     * the Windows nor the Unix branch applies and there is no Mac helper, a PlainFileEntry
     * resolves its own type and any other file gives 1.
     */
    public static byte getLinkTargetType2(File f)
    {
        if ((windowsUtil != null) && (f instanceof WinFileList.WinFile))
        {
            WinFileList.WinFile finalFile = (WinFileList.WinFile) f;

            return finalFile.getFinalTargetType();
        }
        else if (nixUtil != null)
        {
            if (f instanceof NixFileList.NixFile)
            {
                NixFileList.NixFile fixFile = (NixFileList.NixFile)f;
                // The link's absolute path is normalized lexically by canonicalPath before the
                // helper inspects it.
                String symlinkPath = nixUtil.getLinkAbsolutePath(fixFile);
                String canonicalPath = canonicalPath(symlinkPath);
                if (!nixUtil.isFileExist(canonicalPath))
                {
                    return 1;
                }
                else
                {
                    if (nixUtil.getIsPathLink(canonicalPath))
                    {
                        // When the normalized path is itself a link, the helper follows the chain
                        // and returns the final target's type.
                        return nixUtil.getFinalTargetType(canonicalPath);
                    }
                    else if (nixUtil.getIsPathDir(canonicalPath))
                    {
                        return 0;
                    }
                    else if (nixUtil.getIsPathFile(canonicalPath))
                    {
                        return 2;
                    }
                    else if (nixUtil.getIsPathNamedPipe(canonicalPath))
                        {
                        return 34;
                    }
                }
            }
        }
        else if (macUtil == null && f instanceof PlainFileEntry)
        {
            return ((PlainFileEntry) f).resolveType();
        }
        else
        {
            if(f instanceof MacFileList.MacFile)
            {
                MacFileList.MacFile macfile = (MacFileList.MacFile) f;
                byte returnType= macUtil.getTypeAtTargetPath_ofSymlinkFilePath_(macfile.getCanonicalPath(),macfile.getPath());
                return returnType;
            }
            else
            {
                // Any other file object, including a WinFile without the Windows helper, gives 1.
                return 1;
            }
        }
        return 1;
    }

    /**
     * Normalizes a path by text alone, without touching the disk. It splits at File.separatorChar,
     * drops "." and empty elements, lets ".." remove the previous element but never the root,
     * removes a trailing separator and upper-cases a drive letter. On a '/' system "/a/./b/../c"
     * gives "/a/c".
     */
    public static String canonicalPath(String p)
    {
        char[] path = p.toCharArray(); // can modify upper case character

        int n = -1; // index of current char
        List<String> stack = new ArrayList<String>(100);
        StringBuffer link = new StringBuffer(50);
        // split path into links
        while (n < path.length - 1)
        {
            char c = path[++n];

            if (c == File.separatorChar)
            {
                String s = link.toString();
                link.setLength(0);
                // handle special folders
                if (s.equals(".."))
                {
                    // The first stack element is the root, so ".." directly under the root is
                    // dropped rather than removing it.
                    if (stack.size() > 1) // "\\" cannot be removed from stack
                    {
                        stack.remove(stack.size() - 1);
					}
                    continue;
                }
                else if (s.equals("."))
                {
                    continue;
				}
                else if (s.equals(""))
                {
                    // Empty tokens come from repeated separators and are skipped. The only
                    // exceptions are a leading separator, which becomes the root element, and,
                    // when the separator is '\\', a second leading backslash, which turns the root
                    // into "\\\\".
                    if ((stack.size() == 1) && (c == '\\'))
                    {
                        String tmp = stack.get(0);

                        if (tmp.equals("\\"))
                        {
                            stack.set(0, "\\\\");
						}
                        else if (stack.size()==0)
                        {
                            stack.add(s + c);
                        }
                        continue;
                    }
                    else
                    {
                        if (stack.size()==0)
                        {
                            stack.add(s + c);
                        }
                        continue;
                    }
                }
                else if (stack.size() == 1)
                {
                    String tmp = stack.get(0);

                    // The host joins the UNC root as one element: "\\host\share\x" stacks as
                    // "\\host\", "share\" and "x", so ".." cannot climb above the host.
                    if (tmp.equals("\\\\"))
                    {
                        stack.set(0, "\\\\" + s + c);
                        continue;
                    }
                }

                stack.add(s + c);
            }
            else
            {
                link.append(c);
            }
        }
        if (link.length() > 0)
        {
            String s = link.toString();
            link.setLength(0);
            // handle special folders
            if (s.equals(".."))
            {
                // The last token is "..", so it removes an element only when more than two are
                // stacked, keeping the root and the element after it.
                if (stack.size() > 2) // "\\" cannot be removed from stack
                {
                    stack.remove(stack.size() - 1);
                }
            }
            else if (!s.equals("."))
            {
                stack.add(s);
            }
        }

        // rebuild the canonical path in place
        int count = 0;
        // The result is written back into the input array. It cannot be longer than the input,
        // because each kept element is made of input characters.
        for (int i = 0; i < stack.size(); i++)
        {
            String s = (String) stack.get(i);
            char[] sb = s.toCharArray();
            System.arraycopy(sb, 0, path, count, sb.length);
            count += sb.length;
        }

        // A trailing separator is dropped, so "/a/" gives "/a".
        if (path[count - 1] == File.separatorChar)
            count--;

        // "c:\x" becomes "C:\x".
        if ( (count >= 2) && (path[1] == ':'))
        {
            if (Character.isLetter(path[0]))
            {
                // UPPER case
                path[0] = Character.toUpperCase(path[0]);
            }
        }

        String resultPath = new String(path, 0, count);

        return resultPath;
    }

    /**
     * Off Windows the path is returned unchanged. On Windows slashes become backslashes, and each
     * element is then matched without case against the real folder listing to recover its stored
     * spelling.
     */
    public static String resolveWindowsPath(String windowsPath) throws FileNotFoundException
{
    	if (!Environment.isWindows)
    	{
    		return windowsPath;
    	}
	    
        //
        // Use strict Windows style path
        //
        String windowsStylePath = StringUtil.replace(windowsPath, "/", "\\");

        //
        // Directory name should ends with "\", strip it off except in the case of "D:\" or "\\"
        //
        if (windowsStylePath.endsWith("\\") &&
            !windowsStylePath.endsWith(":\\") &&
            !windowsStylePath.endsWith("\\\\"))
        {
            windowsStylePath = StringUtil.removeTrailing(windowsStylePath, "\\");
        }

        return resolveCaseInsensitive(windowsStylePath, false);
    }

    /**
     * Resolves the parent first, then looks for the base name without case in the parent's
     * listing. For "c:\temp\logs" the root becomes "C:\", "temp" matches "Temp", then "logs"
     * matches "Logs", giving "C:\Temp\Logs".
     */
    private static String resolveCaseInsensitive(String windowsPath, boolean appendBackSlash) throws FileNotFoundException
    {
        String parentWindowsPath = getParentPath(windowsPath);
        if (parentWindowsPath == null)
        {
            // A root is upper-cased, and a bare drive gets its backslash: "c:" gives "C:\".
            if (!windowsPath.endsWith("\\") && windowsPath.endsWith(":"))
                windowsPath += "\\";

            return windowsPath.toUpperCase(Locale.US);
        }
        else
        {
            // For UNC, avoid resolving the share name
            if (parentWindowsPath.startsWith("\\\\"))
            {
                // When the parent is a bare UNC host, the path is a share and is returned
                // unresolved, so "\\host\share" keeps its spelling and only deeper elements are
                // matched.
                int invalidDirPos = parentWindowsPath.indexOf("\\", 2); // avoid resolving the share name
                if (invalidDirPos == -1)
                {
                    return appendBackSlash ? windowsPath + "\\" : windowsPath;
                }
            }

            String part = getBaseName(windowsPath).toLowerCase(Locale.US);

            // The parent is resolved with a trailing separator, so a matched name can be appended
            // directly.
            String resolvedParentWindowsPath = resolveCaseInsensitive(parentWindowsPath, true);
            Iterator iterator = FolderIterator.iterate(parentWindowsPath);

            while (iterator.hasNext())
            {
                String name = (String) iterator.next();
                if (name.toLowerCase(Locale.US).equals(part))
                {
                    String resolvedWindowsPath = resolvedParentWindowsPath + name;
                    return appendBackSlash ? resolvedWindowsPath + File.separator : resolvedWindowsPath;
                }
            }

            // No element matched the base name, even ignoring case.
            throw new FileNotFoundException("Path '" + windowsPath + "' not found");
        }
    }

    /**
     * Reads a text record holding "OS=WIN", then "ATTR=" followed by a decimal number, then "SD=".
     * It is true when that number has bit 0x4000 set: "OS=WINATTR=16384SD=x" gives true. Other OS
     * tags give false.
     */
    public static boolean isDirectoryAttribute(String osAndAttr)
	{
		int indexOfOSAttr = osAndAttr.indexOf("OS=") + 3;
		
		if(osAndAttr.length() < indexOfOSAttr + 3) return false;
		
		String osAttSource = osAndAttr.substring(indexOfOSAttr, indexOfOSAttr+3);
		
		if("WIN".equals(osAttSource))
		{
			try
			{
				int indexOfAttr = osAndAttr.indexOf("ATTR=") + 5;
				int indexOfSD = osAndAttr.indexOf("SD=");
				if(indexOfAttr < 0 || indexOfSD < 0)
				return false;
				
				// The text between "ATTR=" and "SD=" must be only digits. Anything else makes
				// parseInt throw, and the swallowed exception ends in false.
				String attr = osAndAttr.substring(indexOfAttr, indexOfSD);
				int attrNum = 0;
				if(attr == null || "".equals(attr)) attrNum = 0;
				else attrNum = Integer.parseInt(attr);
				if((attrNum & 0x4000) != 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch(Exception ex)
			{
			}
		}
		return false;
	}
	
    /**
     * On Windows, "C:\x", "C:x", "\\?\C:\x" and a bare UNC share are not relative, while "x\y" is.
     * On Windows-like systems only a ":\" marks an absolute path. Elsewhere a leading "/" does.
     * Null gives false.
     */
    public static boolean isRelativePath(String path)
	{
		if ( path == null )
			return false;
		
		if ( Environment.isWindows )
        {
            // a path with a drive letter is not relative
            if ((path.length() > 1) && (path.charAt(1) == ':'))
            {
                return false;
            }

            // extended length path
            if (path.startsWith("\\\\?\\"))
            {
                return false;
            }

            // a volume root such as a UNC share is not relative
            if (isVolumeRoot2(path))
            {
                return false;
            }
        }
        else if (Environment.isWindowsLike)
        {
            // Check if windows path
            if (path.indexOf(":\\") != -1)
            {
                return false;
            }
        }
        else if (path.startsWith("/"))   // check if unix path
        {
            return false;
		}
		
		return true;
	}
	
	// characters not allowed in Windows file names
	private static char[] illegalPathChars = { '<', '>', ':', '"', '/', '\\', '|', '?', '*' };
	
	/**
	 * Only on Windows, each character in illegalPathChars becomes "%" followed by its decimal
	 * code, so "a<b" gives "a%60b". Elsewhere the path is returned unchanged.
	 */
	public static String escapePath(String path)
	{
		if ( Environment.isWindows )
		{
			for (char find : illegalPathChars)
			{
				final String escapedChar = "%" + (find < 10 ? "0" : "") + (int)find;
				path = path.replace(String.valueOf(find), escapedChar);
			}
		}
		return path;
	}

	// ///////////////////////////////////////////////////
	// Further file tools that callers use

	public static boolean ensureDir(String path)
	{
		return makeDirectories(new File(path), false);
	}

	/**
	 * True for an existing entry that is not a directory.
	 */
	public static boolean isFile(File f)
	{
		return exists(f) && isNotDirectory2(f);
	}

	/**
	 * Deletes f when it exists; true only when it existed and was deleted.
	 */
	public static boolean isDeleted(File f)
	{
		return exists(f) && delete(f);
	}

	public static long getFileSize(File f)
	{
		return f.length();
	}

	/**
	 * Tries up to iTries times, a second apart, to delete f.
	 */
	public static boolean deleteFile(File f, int iTries)
	{
		// True as soon as the delete succeeds or the file is already gone. Zero or fewer tries
		// give false. An interrupt ends the wait with false and keeps the thread's interrupt flag
		// set.
		for (int i = 0; i < iTries; i++)
		{
			if (delete(f) || !exists(f))
			{
				return true;
			}
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/**
	 * Deletes f and, for a directory, everything below it; links are deleted, not followed.
	 */
	public static boolean deleteDir(File f)
	{
		// A link to a directory skips clearDir and is deleted as a single entry, so the folder it
		// points to is not emptied.
		if (exists(f) && isDirectory2(f) && !isLink(f))
		{
			clearDir(f, true);
		}
		return delete(f);
	}

	public static boolean deleteDir(String path)
	{
		return deleteDir(new File(path));
	}

	/**
	 * Deletes the contents of dir, with sub-directories when bRecursive, and keeps dir itself.
	 */
	public static void clearDir(File dir, boolean bRecursive)
	{
		// A folder that cannot be listed is left as is.
		File[] children = dir.listFiles();
		if (children == null)
		{
			return;
		}
		for (int i = 0; i < children.length; i++)
		{
			// Links to directories fall to the else branch and are deleted as entries. Without
			// bRecursive, real subdirectories are kept whole.
			if (isDirectory2(children[i]) && !isLink(children[i]))
			{
				if (bRecursive)
				{
					deleteDir(children[i]);
				}
			}
			else
			{
				delete(children[i]);
			}
		}
	}

	/**
	 * Total size of the files below dir; links are not followed.
	 */
	public static long getDirectorySize(File dir)
	{
		// Sums File.length over the files, recursing into real directories and counting links by
		// their own length.
		long total = 0L;
		File[] children = dir.listFiles();
		if (children == null)
		{
			// A path that cannot be listed counts its own length when it is not a directory, so a
			// file passed in directly gives its size.
			return isNotDirectory2(dir) ? dir.length() : 0L;
		}
		for (int i = 0; i < children.length; i++)
		{
			if (isDirectory2(children[i]) && !isLink(children[i]))
			{
				total += getDirectorySize(children[i]);
			}
			else
			{
				total += children[i].length();
			}
		}
		return total;
	}

	/**
	 * Renames source to target, or copies it and deletes source when the rename fails (e.g.
	 * across volumes).
	 */
	public static boolean moveFile(File source, File target)
	{
		// When the rename fails and copy throws, the exception propagates unchecked (see
		// copyRecursive), and source is not deleted.
		if (renameTo(source, target))
		{
			return true;
		}
		copy(source, target);
		return delete(source);
	}

	public static boolean isNetworkPath(String path)
	{
		// Treats both "\\host" and "//host" forms as network paths; null gives false.
		return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
	}

	/**
	 * Reverses escapePath: each "%" followed by the decimal code of an illegal character becomes
	 * that character again.
	 */
	public static String decodePath(String path)
	{
		if (path == null)
		{
			return null;
		}
		for (char find : illegalPathChars)
		{
			// Codes are matched as written by escapePath, so "a%60b" gives "a<b" and "%92" gives a
			// backslash.
			path = path.replace("%" + (int) find, String.valueOf(find));
		}
		return path;
	}

	/**
	 * Replaces each character not allowed in Windows file names by '_'.
	 */
	public static String toValidFileName(String name)
	{
		// "a:b?c" gives "a_b_c".
		for (char find : illegalPathChars)
		{
			name = name.replace(find, '_');
		}
		return name;
	}

	public static String getQuotedFileName(String name)
	{
		return "'" + name + "'";
	}

	/**
	 * True when a Windows permission string carries encrypted file (EFS) data, "EFS=...".
	 */
	public static boolean isEfsPermission(String permission)
	{
		return permission != null && permission.indexOf("EFS=") >= 0;
	}

	// ---- file tools used by the backup jobs on their spool and working folders ----

	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd-HH-mm-ss";

	/**
	 * The time as appended to spool and working file names, e.g. "2012-03-04-05-06-07".
	 */
	public static String formatTimestamp(long lTime)
	{
		return LogUtil.formatDate(new Date(lTime), TIMESTAMP_FORMAT);
	}

	/**
	 * The path with the formatted time appended directly, so one source keeps a file per backup.
	 */
	public String toTimeStampedPath(String sPath, long lTime)
	{
		return sPath + formatTimestamp(lTime);
	}

	/**
	 * The file when it can be read, else null.
	 */
	public static File getReadableFile(String sPath)
	{
		File f = new File(sPath);
		// A missing file gives null too, since canRead is false for it.
		return f.canRead() ? f : null;
	}

	/**
	 * The entries of dir, one level down, as ScannedFile: folders always, files only when modified
	 * at or after lModifiedSince. A folder that cannot be listed gives an empty list.
	 */
	public Collection listFiles(File dir, long lModifiedSince)
	{
		ArrayList list = new ArrayList();
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			// Directories pass whatever their time. Files need a time from getLastModified at or
			// after the limit.
			if (isDirectory2(children[i]) || getLastModified(children[i]) >= lModifiedSince)
			{
				list.add(new ScannedFile(children[i]));
			}
		}
		return list;
	}

	/**
	 * The files directly in dir modified at or after lTime, as FileEntry.
	 */
	public Collection listModifiedSince(File dir, long lTime)
	{
		ArrayList list = new ArrayList();
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			// Only non-directories are listed, each built by getFileStat with backupLocation
			// false.
			if (isNotDirectory2(children[i]) && getLastModified(children[i]) >= lTime)
			{
				list.add(getFileStat(children[i].getAbsolutePath(), false));
			}
		}
		return list;
	}

	/**
	 * The path as a ScannedFile; local names are not split, so its file name is the path given.
	 */
	public ScannedFile splitFileName(String sPath)
	{
		return new ScannedFile(new File(sPath), sPath);
	}

	public ScannedFile toFilePath(String sPath)
	{
		return new ScannedFile(new File(sPath));
	}

	/**
	 * Unlike the static overload, a missing file is reported with FileNotFoundException. Other
	 * failures to set the time are still swallowed.
	 */
	public void setLastModified(String sPath, long lTime) throws IOException
	{
		File f = new File(sPath);
		if (!exists(f))
		{
			throw new FileNotFoundException("[FileUtil.setLastModified] File not found: " + sPath);
		}
		setLastModified(f, lTime);
	}

	/**
	 * Removes the files under dir older than lTime (see removeOlderFiles).
	 */
	public static void clean(File dir, boolean bWalkDirs, long lTime)
	{
		// bWalkDirs is passed as removeOlderFiles' directory flag. When it is false, a directory
		// given here is not touched.
		removeOlderFiles(dir, lTime, bWalkDirs);
	}

	/**
	 * Creates the missing parent folder of f, so the file can be written.
	 */
	public static void checkFile(File f)
	{
		// The absolute file is used so a bare name such as "out.txt" still has a parent to check.
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null && !exists(parent))
		{
			makeDirectories(parent, false);
		}
	}

	/**
	 * The path with forward slashes, as the disk library takes it.
	 */
	public static String convertPath(String sPath)
	{
		return sPath == null ? null : sPath.replace('\\', '/');
	}

	/**
	 * "\\host\share\x" in the long form "\\?\UNC\host\share\x".
	 */
	public static String convertUncPath(String sPath)
	{
		if (sPath == null || !sPath.startsWith("\\\\") || sPath.startsWith("\\\\?\\"))
		{
			return sPath;
		}
		// "\\host\share\x" gives "\\?\UNC\host\share\x". Paths already in long form, and non-UNC
		// paths, are returned unchanged.
		return "\\\\?\\UNC\\" + sPath.substring(2);
	}

	/**
	 * The path as shown to a user, without the long path prefix: "\\?\UNC\host\x" gives
	 * "\\host\x" and "\\?\C:\x" gives "C:\x".
	 */
	public static String getDisplayPath(String sPath)
	{
		if (sPath == null)
		{
			return null;
		}
		// The 8-character "\\?\UNC\" prefix is replaced by the two leading backslashes of a UNC
		// path.
		if (sPath.startsWith("\\\\?\\UNC\\"))
		{
			return "\\\\" + sPath.substring(8);
		}
		if (sPath.startsWith("\\\\?\\"))
		{
			return sPath.substring(4);
		}
		return sPath;
	}

	/**
	 * The text after the last '.' of the last path element, or "" when there is none.
	 */
	public static String getExtension(String sPath)
	{
		// "C:\a\file.tar.gz" gives "gz". "/x.y/z" gives "" because only the last element is
		// examined.
		String sName = getFileName(sPath);
		int i = sName == null ? -1 : sName.lastIndexOf('.');
		return i < 0 ? "" : sName.substring(i + 1);
	}

	/**
	 * The name of the user folder that rootPath stands for, null without one.
	 */
	public static String getUserHome(String rootPath)
	{
		// "/home/user1/" gives "user1": trailing separators are trimmed before the last element is
		// taken.
		return rootPath == null ? null : getFileName(trimSeparator(rootPath));
	}

	/**
	 * Stops at one character, so "/" and "\" are not trimmed to nothing.
	 */
	private static String trimSeparator(String sPath)
	{
		while (sPath.length() > 1 && (sPath.endsWith("/") || sPath.endsWith("\\")))
		{
			sPath = sPath.substring(0, sPath.length() - 1);
		}
		return sPath;
	}

	/**
	 * True for a network path that lists nothing (not connected or empty).
	 */
	public static boolean isEmptyNetworkDrive(String sPath)
	{
		if (!isNetworkPath(sPath))
		{
			return false;
		}
		// A path that cannot be listed gives null and counts as empty, just like a folder with no
		// entries.
		String[] list = new File(sPath).list();
		return list == null || list.length == 0;
	}

	/**
	 * Compared by file name only, case-insensitively, through isSystemFile.
	 */
	private static final String[] SYSTEM_FILES = {"pagefile.sys", "hiberfil.sys", "swapfile.sys"};

	/**
	 * True for the Windows paging and hibernation files, which no shadow copy holds.
	 */
	public static boolean isSystemFile(String sPath)
	{
		// Only the last element counts, without case, so "C:\PAGEFILE.SYS" matches.
		String sName = getFileName(sPath);
		for (int i = 0; sName != null && i < SYSTEM_FILES.length; i++)
		{
			if (SYSTEM_FILES[i].equalsIgnoreCase(sName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The path without its root: "C:\a\b" gives "a\b" and "/a/b" gives "a/b".
	 */
	public static String toRelativePath(String sPath)
	{
		if (sPath == null)
		{
			return null;
		}
		int i = 0;
		// A drive letter and its colon are skipped before the leading separators are stripped, so
		// "C:\a" gives "a" and "\\host\x" gives "host\x".
		if (sPath.length() >= 2 && sPath.charAt(1) == ':')
		{
			i = 2;
		}
		while (i < sPath.length() && (sPath.charAt(i) == '/' || sPath.charAt(i) == '\\'))
		{
			i++;
		}
		return sPath.substring(i);
	}

	/**
	 * A host path as a relative local path: "[datastore1] vm1/a" gives "datastore1/vm1/a", and
	 * any other path loses its root ("C:\vm1" gives "C/vm1").
	 */
	public static String toDatastorePath(String sPath)
	{
		if (sPath == null)
		{
			return null;
		}
		// The bracketed store name becomes the first element. "[ds] C:\vm\a" gives "ds/vm/a",
		// since the rest is trimmed and made relative.
		int iEnd = sPath.indexOf(']');
		if (sPath.startsWith("[") && iEnd > 0)
		{
			return sPath.substring(1, iEnd) + "/" + toRelativePath(sPath.substring(iEnd + 1).trim()).replace('\\', '/');
		}
		String sRest = toRelativePath(sPath).replace('\\', '/');
		// A drive letter is kept as the first element, and the drive's colon is dropped.
		return (sPath.length() >= 2 && sPath.charAt(1) == ':') ? sPath.substring(0, 1) + "/" + sRest : sRest;
	}

	/**
	 * The entry of a path to back up. The path given already points into the shadow copy when
	 * one is used, so it is read like any other path.
	 */
	public static FileEntry createNativeFile(String sPath, boolean bShadowCopy)
	{
		return getFileStat(sPath, false);
	}
}
