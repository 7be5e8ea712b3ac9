/*
 * Looks up icons and display names for files, folders and drives. When AppResources supplies a
 * registry helper, that helper is asked first for library icons, volume labels and drive types.
 * Otherwise, or when the helper gives no answer, the Swing file chooser is used, and the bundled
 * images are the last resort. Generic folder, file and extension icons come from the system icon
 * of a real folder or an empty placeholder file inside a temporary directory under the user's
 * home. That directory, the chooser and the generic icons are created lazily and kept in static
 * fields.
 */
package com.ixdaria.afc.ui;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.ani.util.FileEntry;
import com.alrero.backup.AppResources;
import com.alrero.backup.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/** Generate an icon from system meta data
 *
 */
public class SystemFileIcons
{
	public static final Icon COMPUTER_ICON = new ImageIcon(SystemFileIcons.class.getResource("/images/system/fs16_computer.png"));

	public static final Icon FILE_ICON = new ImageIcon(SystemFileIcons.class.getResource("/images/system/fs16_file.png"));

	public static final Icon DIR_ICON = new ImageIcon(SystemFileIcons.class.getResource("/images/system/fs16_dir.gif"));

	public static final Icon OPEN_DIR_ICON = new ImageIcon(SystemFileIcons.class.getResource("/images/system/fs16_dir-open.png"));

	public static final Icon NET_DIR_ICON = new ImageIcon(SystemFileIcons.class.getResource("/images/system/fs16_netdir.png"));

	public static final Icon ROOT_ICON = new ImageIcon(SystemFileIcons.class.getResource("/images/system/fs16_root.png"));

	public static final Icon SERVER_ICON = new ImageIcon(SystemFileIcons.class.getResource("/images/system/fs16_server.png"));

	private static JFileChooser fileChooser = null;

	private static FileSystemView fileSystemView = null;

	private static Icon dirIcon = null;

	private static Icon fileIcon = null;

	/**
	 * Records that the default temporary directory was already tried, so a failed creation is not
	 * retried and getTempDir then returns null.
	 */
	private static boolean tempDirInitialized = false;

	private static File tempDir = null;

	/**
	 * Creates an empty placeholder that is deleted at JVM exit. Any error is ignored, so callers
	 * must cope with the file being absent.
	 */
	private static void touchFile(File f)
	{
		try
		{
			if ((f != null) && (!f.exists()))
			{
				f.createNewFile();
				f.deleteOnExit();
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	private static JFileChooser getFileChooser()
	{
		if (fileChooser == null)
		{
			fileChooser = new JFileChooser();
		}
		return fileChooser;
	}

	public static FileSystemView getFileSystemView()
	{
		if (fileSystemView == null) fileSystemView = FileSystemView.getFileSystemView();
		return fileSystemView;
	}

	private static File getTempDir()
	{
		if (tempDir != null) return tempDir;
		if (!tempDirInitialized)
		{
			setTempDir(new File(System.getProperty("user.home"), ".temp"));
			tempDirInitialized = true;
		}
		return tempDir;
	}

	/**
	 * Accepts the directory only if it exists or can be created. Otherwise, including on null, the
	 * previous value is kept.
	 */
	public static void setTempDir(final File tempDir)
	{
		try
		{
			if (!tempDir.exists())
			{
				if (!tempDir.mkdirs()) return;
			}
		}
		catch (Exception e)
		{
			return;
		}
		SystemFileIcons.tempDir = tempDir;
	}

	/**
	 * Returns the text after the last separator, or "" when the value is empty, lacks the
	 * separator or ends with it. For example, "a/b.txt" with "." gives "txt", and "a." gives "".
	 */
	private static String substringAfterLast(String value, String separator)
	{
		if (value == null || "".equals(value)) return "";
		if (separator == null || "".equals(separator)) return value;
		int pos = value.lastIndexOf(separator);
		if (pos == -1) return "";
		if ((pos + separator.length()) >= value.length()) return "";
		return value.substring(pos + separator.length());
	}

	/**
	 * Uses the system icon of the temporary directory as the generic folder icon, falls back to
	 * DIR_ICON, and caches whichever is chosen.
	 */
	private static Icon getDirIcon()
	{
		if (dirIcon != null) return dirIcon;
		File d = null;
		d = getTempDir();
		if (d != null) dirIcon = getIconForFile(d);
		if (dirIcon == null)
		{
			dirIcon = DIR_ICON;
		}
		return dirIcon;
	}

	/**
	 * Yields null without a registry helper or when the icon bytes cannot be decoded into an
	 * image, so the caller can use the chooser's icon instead.
	 */
	private static Icon loadLibraryIcon(File file)
	{
		WindowsRegistryUtil registry = null;
		registry = AppResources.getWindowsRegistryUtil();
		if (registry == null) return null;
		byte[] data = null;
		data = registry.getLibraryIcon(file.getPath());
		try
		{
			ByteArrayInputStream is = null;
			is = new ByteArrayInputStream(data);
			BufferedImage bufferedImage = ImageIO.read(is);
			Icon icon = null;
			icon = new ImageIcon(bufferedImage);
			return icon;

		}
		catch (Exception e)
		{
			// unable to read the icon data, return null
		}
		return null;
	}

	private static Icon getIconForFile(File file)
	{
		try
		{
			// Missing files give null rather than a chooser default, so each caller can substitute
			// its own fallback.
			if (file == null || !file.exists()) return null;
			WindowsRegistryUtil registry = null;
			registry = AppResources.getWindowsRegistryUtil();
			if (registry != null)
			{
				if (registry.isLibrary(file.getPath()))
				{
					Icon libraryIcon = null;
					libraryIcon = loadLibraryIcon(file);
					if (libraryIcon != null) return libraryIcon;
				}
			}
			return getFileChooser().getIcon(file);
		}
		catch (Throwable t)
		{
			// do nothing (return null)
			return null;
		}
	}

	private static Icon getIconForPath(String iconPath)
	{
		Icon icon = null;
		if (iconPath == null || "".equals(iconPath)) return null;
		icon = getIconForFile(new File(iconPath));
		return icon;
	}

	/**
	 * Uses the system icon of an empty placeholder named "a", which has no extension, as the
	 * generic file icon. Falls back to FILE_ICON and caches the result.
	 */
	private static Icon getDefaultFileIcon()
	{
		if (fileIcon != null) return fileIcon;
		File d = null;
		d = getTempDir();
		if (d != null)
		{
			File dir = null;
			dir = new File(d, "a");
			touchFile(dir);
			fileIcon = getIconForFile(dir);
		}
		if (fileIcon == null)
		{
			fileIcon = FILE_ICON;
		}
		return fileIcon;
	}

	private static Icon getFileIconOrDefault(File f, Icon def)
	{
		Icon ret = null;
		ret = getIconForFile(f);
		if (ret != null) return ret;
		return def;
	}

	private static Icon getPathIconOrDefault(String iconPath, Icon def)
	{
		if (iconPath == null || "".equals(iconPath)) return null;
		return getFileIconOrDefault(new File(iconPath), def);
	}

	// looks up the icon of a temporary file with the same extension as the given name
	private static Icon getIconForName(String name)
	{
		if (name == null) name = "";
		File d = null;
		d = getTempDir();
		if (d == null || name == null || "".equals(name)) return getDefaultFileIcon();
		String ext = "";
		String tmpName = name != null && !"".equals(name) ? name : "";
		tmpName = (tmpName != null && !"".equals(tmpName)) ? tmpName : "";
		String name2 = tmpName;
		String name3 = substringAfterLast(name2, "/");
		if (!"".equals(name3)) tmpName = name3;
		String name4 = substringAfterLast(tmpName, "\\");
		if (!"".equals(name4)) tmpName = name4;
		String ext1 = substringAfterLast(tmpName, ".");
		// The extension must leave at least one character before the dot. So ".bashrc" (length 7,
		// extension length 6) counts as having no extension, while "C:\docs\report.pdf" reduces to
		// "report.pdf" and gives "pdf".
		if (!"".equals(ext1) && tmpName.length() > 1 + ext1.length()) ext = ext1;
		ext = (ext == null || "".equals(ext)) ? "" : ext;
		if (ext == null || "".equals(ext)) return getDefaultFileIcon();
		Icon ret = null;
		// Every name with the same extension probes the same empty file, for example a.pdf, so all
		// of them share the system's icon for that type.
		File fTmp = new File(d, "a." + ext);
		touchFile(fTmp);
		ret = getIconForFile(fTmp);
		if (ret == null) ret = getDefaultFileIcon();
		return ret;
	}

	public static Icon getDirectoryIcon(String path)
	{
		Icon ret = null;
		ret = getIconForPath(path);
		if (ret != null) return ret;
		return getDirIcon();
	}

	public static Icon getIconForPathOrName(String iconPath)
	{
		Icon ret = null;
		ret = getIconForPath(iconPath);
		if (ret != null) return ret;
		// When the path does not exist, the icon is chosen from the name's extension alone.
		return getIconForName(iconPath);
	}

	public static Icon getIconForFileOrDefault(File file)
	{
		// A null file gets the generic file icon. Otherwise, if the system gives no icon, the
		// lookup falls back to the extension of the file's path.
		if (file == null) return getDefaultFileIcon();
		Icon ret = null;
		ret = getIconForFile(file);
		if (ret != null) return ret;
		if (file.isDirectory())
		{
			ret = getDirIcon();
		}
		return getIconForName(file.getPath());
	}

	public static long getFileSize(File f)
	{
		if (f == null) return 0;
		return FileUtil.getFileSize(f);
	}

	public static String getDisplayName(File file)
	{
		if (file == null) return "";
		String filePath = file.getPath();
		// A path of two backslashes or a single slash is returned unchanged.
		if ("\\\\".equals(filePath) || "/".equals(filePath)) return filePath;
		WindowsRegistryUtil registry = null;
		String path = file.getPath();
		// Paths with the \\?\ prefix are named by the registry helper's volume label. Without a
		// helper they fall through to the chooser.
		if (path != null && path.startsWith("\\\\?\\"))
		{
			registry = AppResources.getWindowsRegistryUtil();
			if (registry != null)
			{
				return registry.getVolumeLabelForPath(path);
			}
		}
		try
		{
			return getFileChooser().getName(file);
		}
		catch (Throwable t)
		{
			return "";
		}
	}

	public static Icon getNetDirIcon(String path)
	{
		return getPathIconOrDefault(path, NET_DIR_ICON);
	}

	public static Icon getRootIcon(File f)
	{
		Icon ret;
		ret = getFileIconOrDefault(f, ROOT_ICON);
		return ret;
	}

	public static Icon getRootIconFor(String rootDirPath)
	{
		Icon ret = null;
		ret = getPathIconOrDefault(rootDirPath, ROOT_ICON);
		return ret;
	}

	public static File[] filterFiles(File[] root)
	{
		return filterFiles(root, false);
	}

	/**
	 * Returns the roots that pass a test, or null when the input is null or empty or nothing
	 * passes. Without a registry helper, a root passes when its chooser type description equals
	 * that of C:\; if C:\ is absent or has no description, the input is returned as it is. With a
	 * helper, a root passes when its drive type is 3, or 1 if filterRemote is set.
	 */
	public static File[] filterFiles(File[] root, boolean filterRemote)
	{
		File[] ret = null;
		JFileChooser fc = null;
		fc = getFileChooser();
		if (fc == null || root == null || root.length <= 0) return ret;
		WindowsRegistryUtil registry = null;
		registry = AppResources.getWindowsRegistryUtil();
		String desc = null;
		if (registry == null)
		{
			String cName = null;
			File sysDrive = null;
			sysDrive = new File("C:\\");
			try
			{
				if (!sysDrive.exists()) return root;
			}
			catch (Throwable t)
			{
				return root;
			}
			cName = fc.getTypeDescription(sysDrive);
			if (cName == null || "".equals(cName)) return root;
			desc = cName;
		}
		else
		{
			desc = "";
		}
		ArrayList fileList = new ArrayList();
		for (int i = 0; i < root.length; i++)
		{
			if (registry == null)
			{
				if (desc.equals(fc.getTypeDescription(root[i])))
				{
					fileList.add(root[i]);
				}
			}
			else
			{
				int driveType;
				driveType = registry.getDriveType(root[i].getPath());
				if (driveType == 3
					|| (filterRemote && driveType == 1))
				{
					fileList.add(root[i]);
				}
			}
		}
		if (fileList.size() <= 0) return ret;
		ret = new File[fileList.size()];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (File) fileList.get(i);
		}
		return ret;
	}

	public static File[] getRootDrives()
	{
		return filterFiles(File.listRoots());
	}

	public static boolean isAvailable(File f)
	{
		if (f != null && FileUtil.exists(f)) return true;
		return false;
	}

	public static boolean isSupportedLink(File f)
	{
		// Missing files never count; when link checks are disabled, every existing file counts.
		if (!isAvailable(f)) return false;
		if (!Environment.linkCheckEnabled) return true;
		FileEntry fe = FileUtil.getFileStat(f.getPath(), false);
		String path = null;
		path = fe.getPath();
		String canonicalPath = null;
		canonicalPath = fe.getCanonicalPath();
		if (Environment.debug)
		{
			System.out.println("[SystemFile.isSupportedLink(File)] Path: " + path
					+ "; Canonical Path (Native): " + canonicalPath);
		}
		// Only when the native canonical path is known and differs from the path does the file
		// count as a supported link.
		if (canonicalPath == null || canonicalPath.equals(path)) return false;
		return true;
	}

}
