package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.sun.security.auth.module.UnixSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import lombok.SneakyThrows;

/**
 * Objects the whole client shares: the message texts and look of its windows, and the
 * application manager (the BackupFileIndex of Exchange, SQL Server, Lotus, VMware... sets) of each
 * backup set, made on first use and kept while it still suits the set.
 */
public final class AppResources
{
	public static final FreeSpaceMessages messages = UIResources.resources;

	public static final FreeSpaceMessages resources = messages;

	public static final Font defaultFont = new Font("Dialog", Font.PLAIN, 12);

	private static final HashMap<String, BackupFileIndex> managers = new HashMap<String, BackupFileIndex>();

	private static final HashSet<String> verifiedConnections = new HashSet<String>();

	private AppResources()
	{
	}

	/**
	 * The application manager of the backup set; a kept manager that no longer suits the set's
	 * settings is reset and made again. Null for a set type without one (FILE). A new mail (MAPI)
	 * or Lotus manager creates its backup manager first, as RunBackupSet does, and the host's
	 * error when that fails is thrown as it stands.
	 */
	@SneakyThrows
	public static synchronized BackupFileIndex getBackupFileIndex(BackupSet backupSet)
	{
		BackupFileIndex manager = managers.get(backupSet.getID());
		if (manager != null && manager.isApplicable(backupSet))
		{
			return manager;
		}
		if (manager != null)
		{
			manager.reset();
			managers.remove(backupSet.getID());
			verifiedConnections.remove(backupSet.getID());
		}
		try
		{
			manager = backupSet.getApplicationManager();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("[AppResources.getBackupFileIndex] " + e.getMessage(), e);
		}
		if (manager instanceof MAPIMailBackupFileHandler)
		{
			((MAPIMailBackupFileHandler) manager).createManager(null, null);
		}
		else if (manager instanceof LotusBackupBase)
		{
			((LotusBackupBase) manager).createBackupManager(backupSet.getProjectInfo().getAppHome(), backupSet, null);
		}
		if (manager != null)
		{
			managers.put(backupSet.getID(), manager);
		}
		return manager;
	}

	public static BackupFileIndex getHandler(BackupSet backupSet)
	{
		return getBackupFileIndex(backupSet);
	}

	public static BackupFileIndex getManager(BackupSet backupSet)
	{
		return getBackupFileIndex(backupSet);
	}

	public static BackupFileIndex getBackupManager(BackupSet backupSet)
	{
		return getBackupFileIndex(backupSet);
	}

	/** Makes the manager of a Lotus set ready before its backup or restore. */
	public static void initLotusSet(BackupSet backupSet)
	{
		getBackupFileIndex(backupSet);
	}

	/** True when a manager is kept for the set and still suits its settings. */
	public static synchronized boolean isApplicable(BackupSet backupSet)
	{
		BackupFileIndex manager = managers.get(backupSet.getID());
		return manager != null && manager.isApplicable(backupSet);
	}

	public static boolean isBackupSetLoaded(BackupSet backupSet)
	{
		return isApplicable(backupSet);
	}

	/** A restore works on the set's data itself, so the kept manager is let go first. */
	public static synchronized void beforeRestore(BackupSet backupSet)
	{
		BackupFileIndex manager = managers.remove(backupSet.getID());
		verifiedConnections.remove(backupSet.getID());
		if (manager != null)
		{
			manager.reset();
		}
	}

	/** Lets go of every kept manager. */
	public static synchronized void release()
	{
		for (Iterator<BackupFileIndex> it = managers.values().iterator(); it.hasNext();)
		{
			it.next().reset();
		}
		managers.clear();
		verifiedConnections.clear();
	}

	public static synchronized boolean isConnectionVerified(BackupSet backupSet)
	{
		return verifiedConnections.contains(backupSet.getID()) && isApplicable(backupSet);
	}

	/**
	 * Connects to the VMware host of the set.
	 * @throws Exception when the host cannot be reached or logged in to
	 */
	public static synchronized void verifyConnection(BackupSet backupSet) throws Exception
	{
		BackupFileIndex manager = getBackupFileIndex(backupSet);
		if (manager instanceof VmConnector && ((VmConnector) manager).getError() != null)
		{
			Exception error = ((VmConnector) manager).getError();
			beforeRestore(backupSet);
			throw error;
		}
		verifiedConnections.add(backupSet.getID());
	}

	/**
	 * True when a manager is kept for the set but no longer suits its settings, so views built on
	 * the manager must be made again.
	 */
	public static synchronized boolean isModified(BackupSet backupSet)
	{
		BackupFileIndex manager = managers.get(backupSet.getID());
		return manager != null && !manager.isApplicable(backupSet);
	}

	/** The user running the client on Unix-like systems; null elsewhere. */
	public static UnixSystem getCurrentUser()
	{
		try
		{
			return new UnixSystem();
		}
		catch (LinkageError e)
		{
			return null;
		}
	}

	/** Header of the login panel. */
	public static String getLoginHeader()
	{
		return messages.getMessage("LOGIN");
	}

	/** The default settings of a backup set type, or null. */
	public static BackupSet findBackupSet(ProjectInfo projectInfo, String backupSetType)
	{
		return projectInfo.getDefaultBackupSet(backupSetType);
	}

	public static WindowsRegistryUtil getWindowsRegistryUtil()
	{
		return ProjectInfo.getWindowsUtil();
	}

	public static WindowsRegistryUtil getRegistryUtil()
	{
		return getWindowsRegistryUtil();
	}

	/** Base folder for temporary files. */
	public static String getTempBase()
	{
		return System.getProperty("java.io.tmpdir");
	}

	/** Folder of the settings of the client, or null before a profile is open. */
	public static String getDataDir()
	{
		ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
		return projectInfo == null ? null : projectInfo.getSettingHome().getPath();
	}

	/** True when the user's locale writes times in 24-hour form. */
	public static boolean is24HourFormat()
	{
		DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
		return !(format instanceof SimpleDateFormat) || ((SimpleDateFormat) format).toPattern().indexOf('a') == -1;
	}

	public static boolean isTwentyFourHour()
	{
		return is24HourFormat();
	}

	public static boolean is24HourClock()
	{
		return is24HourFormat();
	}

	public static String getDateFormat()
	{
		return "yyyy-MM-dd";
	}

	public static String getDateTimeFormat()
	{
		return "yyyy-MM-dd HH:mm:ss";
	}

	public static Color getDefaultColor()
	{
		return new Color(0x33, 0x66, 0x99);
	}

	public static Color getDefaultSectionColor()
	{
		return getDefaultColor();
	}

	// The product images are not part of the sources: blank placeholders stand in for them.

	public static Icon getSplashImage()
	{
		return new ImageIcon(new BufferedImage(400, 250, BufferedImage.TYPE_INT_ARGB));
	}

	public static Icon getLogoIcon()
	{
		return new ImageIcon(new BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB));
	}

	public static Image getAppIcon()
	{
		return new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
	}
}
