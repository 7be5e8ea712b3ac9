/*
 * Checks that this machine can run a Windows system or system-state backup and that the configured
 * target drive is usable, then answers path, folder and volume-report queries for the backup run.
 * The constructor runs the checks in a fixed order: operating system first, then wbadmin.exe on
 * client editions or the server backup feature on servers. After that it reads the target from the
 * backup set's settings, and validateTarget tests it as a local drive, against the selected
 * sources and against free space. Static helpers serve callers that have no handler, and
 * enableSystemStateAnyVolume writes the registry value that validateTarget reads for a C:\
 * system-state target.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.ani.util.WinServerFeature;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JFileChooser;

/**
 * Handles Microsoft Windows System Backup and Microsoft Windows Server Backup backup sets.
 */
public final class SystemStateBackupHandler
	implements BackupFileIndex
{
	/**
	 * The set type and the index file name prefix must both match; either one alone gives false.
	 */
	public static boolean isSystemStateBackupFile(String backupSetType, File indexFile)
	{
		if ("Microsoft Windows System Backup".equals(backupSetType) || "System State".equals(backupSetType))
		{
			String indexName = indexFile.getName();

			if (indexName.startsWith("Microsoft_Windows_System_Backup") || indexName.startsWith("Microsoft_Win2008_Sysstate_Backup"))
			{
				return true;
			}
		}

		return false;
	}

	public static String getDefaultTarget()
	{
		/*
		 * NOT supported for MS Windows System Backup
		 * User has to define a target drive first.
		 */
		return null;
	}
	
	/**
	 * Either the global debug log or the property turns on the printed feature list in
	 * hasWindowsServerBackupFeature.
	 */
	private static boolean debug = (DebugLog.debugEnabled || "true".equalsIgnoreCase(System.getProperty("MSWindowsBackup.debug")));
	private static final ObcRes resource = ProjectInfo.getResource();
	/**
	 * Shared by all handlers; built on the first space shortage with at most one fraction digit.
	 */
	private static NumberFormat numberFormat = null; // lazily created in validateTarget
	/**
	 * Public and non-final, so callers can replace the message key thrown for a C:\ system-state
	 * target.
	 */
	public static String unsupportedVolumeMessage = "Sys_State_To_Any_Vol_Not_Supported";
	
	private String targetPath;
	private JFileChooser TheJFileChooser;
	private BackupSet backupSet;
	private WindowsRegistryUtil windowsUtil = null;
	private FileSystemStat fileSystemStat = null;

	public SystemStateBackupHandler(BackupSet bset)
	throws Exception
	{
		ProjectInfo proj = bset.getProjectInfo();
		// Both helpers stay null when the set has no project info; validateTarget then reads the
		// registry value as 0, and getVolumeInfo reports zero sizes.
		windowsUtil = (proj != null) ? ProjectInfo.getWindowsUtil() : null;
		fileSystemStat = (proj != null) ? proj.getFileSystemStatUtil() : null;
		if (!isSupportedOs())
		{
			throw new WindowsServerBackupNotSupportedException(resource.getMessage("BS_MSWIN_SYSTEM_OS_NOT_SUPPORTED"));
		} 
		else if (PlatformFlags.isWindowsClient) 
		{
			//---------------------
			// Check wbadmin.exe
			//---------------------
			boolean checkResult = false;
			WindowsRegistryUtil winUtil = ProjectInfo.getWindowsUtil();
			if (winUtil != null) 
			{
				// Under WOW64, redirection is turned off around the search so it sees the native
				// system folders, and it is turned back on only if turning it off succeeded.
				boolean disabledWow64 = winUtil.isWow64();
				boolean turnedOff = false;
				if (disabledWow64)
				{
					turnedOff = winUtil.setWow64FsRedirection(false);
				}
				String path = winUtil.searchPathFromLibrary("wbadmin.exe");
				if (turnedOff )
				{
					winUtil.setWow64FsRedirection(true);
				}
				// An empty result path counts as not found.
				checkResult = (!"".equals(path));
			}
			if (checkResult == false)
			{
				throw new BackupException("wbadmin.exe not found on this computer");
			}
		} 
		else if (! hasWindowsServerBackupFeature()) 
		{
			throw new BackupException(resource.getMessage("BS_MSWIN_SYSTEM_BACKUP_MODULE_NOT_FOUND"));
		}
		//----------------------------
		// Get backup target setting
		//----------------------------
		AbstractApplicationSettings appSet = bset.getApplicationSettings();
		String target = null;
		if (appSet instanceof MSWindowsSystemStateSettings)
		{
			MSWindowsSystemStateSettings setting = (MSWindowsSystemStateSettings) appSet;
			target = setting.getBackupTarget();
		}
		// The assignment trims in place, so a target of only spaces counts as undefined.
		if (target == null || "".equals(target = target.trim()))
		{
			throw new BackupException(resource.getMessage("VERIFY_MGR_BACKUP_TARGET_NOT_DEFINED"));
		} 
		else 
		{
			// Both fields must be set before validateTarget, which reads backupSet for the type
			// and targetPath for its error message.
			targetPath = target;
			backupSet = bset;
			validateTarget(target);
		}
		TheJFileChooser = null; // lazy creation
		try 
		{
			// If building fails the chooser stays null, and getVolumeInfo then uses the drive root
			// as the display name.
			TheJFileChooser = new JFileChooser();
		} 
		catch (Throwable e) 
		{
			//Cannot create file chooser
		}
	}
	public final String getTargetPath()
	{
		return targetPath;
	}
	public final String getTargetRoot()
	{
		// Removes one trailing separator only, so "D:\" becomes "D:".
		return targetPath.endsWith(File.separator) ? targetPath.substring(0, targetPath.length()-1) : targetPath;
	}
	public final String getBackupFolderName()
	{
		String folderName = null;
		// These names are the same prefixes isSystemStateBackupFile accepts on index files.
		if ("Microsoft Windows System Backup".equals(backupSet.getType()))
		{
			folderName = "Microsoft_Windows_System_Backup";
		}
		else if ("System State".equals(backupSet.getType()))
		{
			folderName = "Microsoft_Win2008_Sysstate_Backup";
		}
		return new StringBuffer().append(folderName).toString();
	}
	public final String getSourceVolumeReport()
	{
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw, 8192);
		CsvWriter csv = new CsvWriter(bw);
		ArrayList<String> selectedSourceList = backupSet.getSelectedSourceList();
		// Each source becomes one field holding its own CSV record from getVolumeInfo, all in one
		// outer record; "D:\" is trimmed to "D". Write failures are dropped, so fields can be
		// missing.
		for (String srcPath : selectedSourceList)
		{
			if ("[-allCritical]".equals(srcPath))
				continue;
			if (srcPath.endsWith(File.separator))
			{
				srcPath = srcPath.substring(0, srcPath .length()-1);
			}
			if (srcPath.endsWith(":"))
			{
				srcPath = srcPath.substring(0, srcPath.length()-1);
			}
			try
			{
				csv.writeField(getVolumeInfo(srcPath));
			}
			catch(IOException ioe)
			{
			}
		}
		
		try
		{
			csv.endRecord();
		}
		catch(IOException ioe)
		{
		}
		return sw.getBuffer().toString();
	}
	
	/**
	 * Builds one record of drive letter, display name, capacity and used bytes for the root "X:\".
	 */
	private String getVolumeInfo(final String driveLetter) 
	{
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw, 8192);
		CsvWriter csv = new CsvWriter(bw);
		try
		{
			csv.writeField(driveLetter);
		}
		catch(IOException ioe)
		{
		}
		String path = new StringBuffer().append(driveLetter).append(":\\").toString();
		long capacity = 0L;
		long used = 0L;
		String displayName = "";
		if (TheJFileChooser != null) 
		{
			File volume = new File(path);
			String name = TheJFileChooser.getName(volume);
			int i = name.lastIndexOf("(");
			int j = name.lastIndexOf(")");
			// Accepts names such as "Local Disk (C:)", where the parentheses are 3 apart, giving
			// "Local Disk"; other shapes leave the name empty.
			if ((j - i) == 3 && i >= 0) 
			{
				try 
				{
					displayName = name.substring(0, i).trim();
				}
				catch (Exception igore) 
				{
				}
			}
		}
		else
		{
			displayName = path;
		}
		if (fileSystemStat != null) 
		{
			try 
			{
				capacity = fileSystemStat.getTotalSpace(path);
				// A runtime failure keeps what was computed before it; for example, capacity is
				// kept and used stays 0 if the free-space read fails.
				used = capacity -fileSystemStat.getFreeSpace(path);
			}
			catch (RuntimeException ioe) 
			{
			}
		}
		try
		{
			csv.writeField(displayName);
			csv.writeField(Long.toString(capacity));
			csv.writeField(Long.toString(used));
			csv.endRecord();
		}
		catch(IOException ioe)
		{
		}
		return sw.getBuffer().toString();
	}
	public final String getWindowsImageBackupPath()
	{
		return appendWindowsImageBackup(targetPath);
	}
	private static String appendWindowsImageBackup(String path)
	{
		// Adds a separator only when missing, so "E:" and "E:\" both give "E:\WindowsImageBackup".
		if (!path.endsWith(File.separator))
		{
			path = new StringBuffer().append(path).append(File.separator).toString();
		}
		return new StringBuffer().append(path).append("WindowsImageBackup").toString();
	}
	public static File getWindowsImageBackupDir(File nonexistentFile)
	{
		String exPath = nonexistentFile.getAbsolutePath();
		// Keeps the absolute path up to its first separator: "D:\a\b" gives
		// "D:\WindowsImageBackup"; no separator gives null.
		int index = exPath.indexOf(File.separator);
		if (index >= 0)
		{
			return new File(new StringBuffer().append(exPath.substring(0, index+1)).append("WindowsImageBackup").toString());
		}
		return null;
	}
	public final boolean isTargetEmpty()
	{
		File imageBackup = new File(appendWindowsImageBackup(targetPath));
		long size = FileUtil.getDirectorySize(imageBackup);
		// Empty means the image folder measures zero bytes.
		return (size == 0) ? true : false;
	}
	public static boolean isSupportedOs()
	{
		return ((PlatformFlags.isWindows7 ||
					PlatformFlags.isWindowsVista ||
					PlatformFlags.isWindows2008 ||
					PlatformFlags.isWindows2008R2 ||
					PlatformFlags.isWindows2012 ||
					PlatformFlags.isWindows8));
	}
	public final void validateTarget(String target)
	throws Exception
	{
		// On a platform that allows system state only on local targets, a System State set must
		// name a local drive even when the target is a UNC path.
		boolean isVRandVADP = PlatformFlags.isSystemStateLocalOnly
			&& "System State".equals(backupSet.getType());
		if (isVRandVADP || !BackupSet.isUNCPath(target))
		{
			// the target has to be a logical drive of this computer
			String drive = target;
			boolean isLogicalDrive = false;
			// Normalises "X:", "X:\" and a double-backslash ending to "X:\"; any other form leaves
			// isLogicalDrive false and fails below.
			if (drive.endsWith(":\\") || drive.endsWith(":") || drive.endsWith(":\\\\"))
			{
				if (!drive.endsWith(":\\"))
				{
					if (drive.endsWith(":\\\\"))
					{
						drive = drive.replace(":\\\\", ":\\"); 
					}
					else if (drive.endsWith(":"))
					{
						drive = new StringBuffer().append(drive).append("\\").toString(); // full dir
					}
				}
				if ("System State".equals(this.backupSet.getType()))
				{
					// A system-state target on C:\ needs the registry value to be exactly 1.
					if (drive.equalsIgnoreCase("C:\\"))
					{
						long value = 0;
						if (this.windowsUtil != null)
						{
							value = this.windowsUtil.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\wbengine\\SystemStateBackup\\AllowSSBToAnyVolume");
						}
						if (value != 1L)
						{
							throw new Exception(unsupportedVolumeMessage);
						}
					}
				}
				else
				{
					// For other set types, the target drive cannot also be a selected source.
					if (this.backupSet.isSelected(drive))
					{
						throw new Exception(resource.getMessage("BS_MSWIN_SYSTEM_SRC_TMP_SAME_DRIVE", drive));
					}
				}
				String drives[] = DiskUtil.listLogicalDrives();
				for (int i = 0; i < drives.length; i++)
				{
					// Both sides pass through DiskUtil.getUncPath before comparing; the first
					// match ends the search.
					String uncDrive = DiskUtil.getUncPath(drives[i]);
					drive = DiskUtil.getUncPath(drive);
					if (uncDrive.equals(drive))
					{
						isLogicalDrive = true;
						break;
					}
				}
			}
			if (!isLogicalDrive)
			{
				throw new Exception(resource.getMessage("BS_BSET_DEST_INVALID", drive));
			}
		}
		// System State sets skip the source-overlap and free-space checks.
		if ("System State".equals(backupSet.getType()))
		{
			return;
		}
		if (this.backupSet.isSelected(target))
		{
			throw new Exception(resource.getMessage("WIN_SYS_SOURCE_CANNOT_INCLUDE_BACKUP_TARGET", target));
		}
		if (!PlatformFlags.isWindows)
		{
			System.out.println("Unable to calculate free space for Non-Windows");
			return;
		}
		long targetSize = 0L;
		long totalSize = 0L;
		boolean hasAllCritical = false;
		boolean includeC = false;
		// Required space is the used space of each selected source, plus 100 MB and the used space
		// of C:\ when [-allCritical] is selected and C:\ is not. For example, [-allCritical] with
		// D:\ using 20 GB and C:\ using 30 GB needs about 50.1 GB.
		try
		{
			FileSystemStat stat = FileSystemStat.getInstance();
			totalSize = stat.getFreeSpace(target);
			Iterator list = this.backupSet.getSelectedSourceList().iterator();
			while(list.hasNext())
			{ 
				String path = (String)list.next(); 
				if (path.equals("[-allCritical]"))
				{
					// reserve 100 MB plus the used space of C:\
					hasAllCritical = true;
					targetSize += 100*1024*1024L;
					continue;
				}
				if (path.equalsIgnoreCase("C:\\"))
				{
					// C:\ is already counted for allCritical
					includeC = true;
				}
				long size;
				try
				{
					size = stat.getTotalSpace(path) - stat.getFreeSpace(path);
				}
				catch (Exception e)
				{
					// One unreadable source counts as zero rather than failing the check.
					size = 0; // ignore
				}
				targetSize += size;
			}
			if (hasAllCritical && !includeC)
			{
				// add up C partition
				String path = "C:\\";
				long size;
				try
				{
					size = stat.getTotalSpace(path) - stat.getFreeSpace(path);
				}
				catch (Exception e)
				{
					size = 0; // ignore
				}
				targetSize += size;
			}											
		}
		catch (Exception e)
		{
			// A failure to read the target's free space or the source list is reported as an
			// invalid destination.
			throw new Exception(resource.getMessage("BS_BSET_DEST_INVALID", this.targetPath));
		}
		
		// Free space exactly equal to the requirement also fails.
		if (totalSize <= targetSize)
		{
			long requireSize = targetSize;
			String sizeStr;                                
			if (numberFormat == null) 
			{                            
				numberFormat = NumberFormat.getInstance();
				numberFormat.setMaximumFractionDigits(1);                
			}
			// For example, 1610612736 bytes gives "1.5 GB"; the KB branch divides as integers
			// first, so 1536 bytes gives "1 KB".
			if (Math.abs(requireSize) >= (1024 * 1024 * 1024))
			{
				sizeStr = new StringBuffer().append(numberFormat.format(requireSize/(float)(1024 * 1024 * 1024))).append(" GB").toString();
			}
			else if (Math.abs(requireSize) >= (1024 * 1024))
			{
				sizeStr = new StringBuffer().append(numberFormat.format(requireSize/(float)(1024 * 1024))).append(" MB").toString();
			}
			else if (Math.abs(requireSize) >= 1024)
			{
				sizeStr = new StringBuffer().append(numberFormat.format((float)(requireSize/1024L))).append(" KB").toString();
			}
			else
			{
				String unit = " byte";
				// Only counts above 1 are plural, so 0 and 1 both print "byte".
				if (requireSize > 1)
				{
					unit += "s";
				}
				sizeStr = new StringBuffer().append(Long.toString(requireSize)).append(unit).toString();
			}
			throw new Exception(resource.getMessage("WIN_SYS_TEMP_DIR_NOT_ENOUGH_SPACE", sizeStr));
		}
	}
	public static boolean isServerBackupAvailable()
	{
		// Needs a supported OS and a non-client edition.
		return (SystemStateBackupHandler.isSupportedOs() && !PlatformFlags.isWindowsClient);
	}
	/**
	 * True when a System State set is backed up through this handler (Windows Server Backup),
	 * whose backups go in rolling units; the older platforms use SystemStateBackupSet instead.
	 */
	public static boolean isRollingUnitSupported()
	{
		return !SystemStateBackupSet.isPlatformSupported() && isServerBackupAvailable();
	}
	/**
	 * Removes the WindowsImageBackup folder an earlier run left in the target, so the next backup
	 * writes a fresh image.
	 */
	public final void prepareRun()
	{
		FileUtil.deleteDir(getWindowsImageBackupPath());
	}
	private static boolean hasWindowsServerBackupFeature()
	{
		boolean result = false;
		WindowsRegistryUtil winUtil = ProjectInfo.getWindowsUtil();
		if (winUtil != null)
		{
			ArrayList<WinServerFeature> features = new ArrayList<WinServerFeature>();
			winUtil.getWindowsInstalledFeatures(features);
			if (debug)
			{
				System.out.println("Features installed on this computer:");
			}
			for (WinServerFeature item : features)
			{
				if (debug)
				{
					System.out.println(new StringBuffer().append("ID: ").append(item.getID()).append(", Parent ID: ").append(item.getParentID()).append(", Name: ").append(item.getName()).toString());
				}
				// Returns at the first feature with this ID; a missing registry helper or no match
				// gives false.
				if (item.getID() == 296)
				{
					if (debug)
					{
						System.out.println("Features installed on this computer [STOP] - Windows Server Backup feature is found.");
					}
					return true;
				}
			}
			if (debug)
			{
				System.out.println("Features installed on this computer [END] - Windows Server Backup feature is not installed.");
			}
		}
		return result;
	}
	public static NamePair[] getSupportedFeatures()
	{
		NamePair[] pairs = new NamePair[0];
		return pairs;
	}
	public final Collection<String> listPaths(String debugMsg)
	{
		// Offers every partition DiskUtil lists, not only the selected sources.
		Collection<String> list = DiskUtil.listPartitions();
		return list;
	}
	public final void reset()
	{
	}
	public final boolean isApplicable(BackupSet set)
	{
		// Applies only to a set equal to the one this handler was built for.
		return backupSet.equals(set);
	}
	public static void enableSystemStateAnyVolume()
	throws IOException
	{
		// Writes the same value validateTarget checks for a C:\ system-state target; a missing
		// helper or a failed write throws IOException.
		WindowsRegistryUtil winUtil = ProjectInfo.getWindowsUtil();
		if (winUtil != null)
		{
			if (winUtil.setRegistryDWORD("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\wbengine\\SystemStateBackup\\AllowSSBToAnyVolume", 1L))
			{
				return; // OK
			}
		}
		throw new IOException("Cannot set registry HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\wbengine\\SystemStateBackup\\AllowSSBToAnyVolume");
	}
}
