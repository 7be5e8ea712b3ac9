package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.io.BackupInputStream;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.io.EfsInputStream;
import com.ixdaria.afc.io.CheckedReader;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.bset.file.BackupSrcShortCutManager;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.AbstractCDPSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.EncryptionSettings;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.FilterSettings;
import com.ixdaria.obx.cxp.cloud.Pattern;
import com.ixdaria.obx.cxp.cloud.ReminderSettings;
import com.ixdaria.obx.cxp.cloud.ScheduleSettings;
import com.alrero.backup.BackupIpcThread;
import com.alrero.backup.ChunkedInputStream2;
import com.alrero.backup.DigestingInputStream;
import com.alrero.backup.Environment;
import com.alrero.backup.ExchangeBackupHandler;
import com.alrero.backup.HyperVBackupMgr;
import com.alrero.backup.LotusDominoBackup;
import com.alrero.backup.LotusNotesBackup;
import com.alrero.backup.MAPIMailBackupFileHandler;
import com.alrero.backup.MySQLBackupMgr;
import com.alrero.backup.NamePair;
import com.alrero.backup.OracleDbBackupSet;
import com.alrero.cb.SQLServerVSSBackup;
import com.alrero.backup.SystemStateBackupHandler;
import com.alrero.backup.SystemStateBackupSet;
import com.alrero.backup.TarStream;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VmConnector;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Data profile for backup set
 */
public class BackupSet extends com.ixdaria.obx.cxp.cloud.BackupSet
{

	/**
	 * The different types of backup possible
	 */
	//
	// File backup set type
	public static final MessageItem fileType = new MessageItem("FILE", "BSETTYPE_FILE", true);

	public static final MessageItem lotusDominoType = new MessageItem("Lotus Domino", "BSETTYPE_LOTUS_DOMINO", Environment.isVmwareEdition ? false : !Environment.isVmwareEdition);

	public static final MessageItem lotusNotesType = new MessageItem("Lotus Notes", "BSETTYPE_LOTUS_NOTES", Environment.isWindows);

	public static final MessageItem msExchangeServerType = new MessageItem("Microsoft Exchange Server", "BSETTYPE_MSEX", Environment.isWindows);

	static
	{
		new MessageItem("Microsoft Exchange Mail", "BSETTYPE_MSEX_MAIL", Environment.isWindows);
	}

	public static final MessageItem msExchangeMapiType = new MessageItem("Microsoft Exchange Mail (MAPI)", "BSETTYPE_MSEX_MAPIMAIL", Environment.isWindows);

	public static final MessageItem msSqlType = new MessageItem("Microsoft SQL Server", "BSETTYPE_MSSQL", Environment.isWindows);

	public static final MessageItem msSystemBackupType = new MessageItem("Microsoft Windows System Backup", "BSETTYPE_MSSYSTEM", SystemStateBackupHandler.isSupportedOs());

	public static final MessageItem systemStateType = new MessageItem("System State", "BSETTYPE_MSSYSTATE", SystemStateBackupSet.isPlatformSupported() ? true : SystemStateBackupHandler.isServerBackupAvailable());

	public static final MessageItem msHyperVType = new MessageItem("Microsoft Windows Virtualization", "BSETTYPE_MSHYPERV", Environment.isWindows);

	public static final MessageItem mySqlType = new MessageItem("MySQL", "BSETTYPE_MYSQL", true);

	public static final MessageItem oracleType = new MessageItem("Oracle Database Server", "BSETTYPE_ORACLE", Environment.isWindows);

	static
	{
		new MessageItem("ShadowProtect Bare Metal", "BSETTYPE_SHADOWPROTECT", Environment.isWindows);
	}

	public static final MessageItem vmwareType = new MessageItem("VMware Virtualization", "BSETTYPE_VMWARE", Environment.isWindows ? true : Environment.isVmwareHost ? true : Environment.isVmwareEdition);

	/**
	 * The types above in the order they are declared, as the editions list them: the Lite types
	 * and the further types of Pro
	 */
	public static final MessageItem PRO_FIRST_TYPE = lotusDominoType;
	public static final MessageItem LITE_FIRST_TYPE = lotusNotesType;
	public static final MessageItem PRO_SECOND_TYPE = msExchangeServerType;
	public static final MessageItem PRO_THIRD_TYPE = msExchangeMapiType;
	public static final MessageItem PRO_FOURTH_TYPE = msSqlType;
	public static final MessageItem LITE_SECOND_TYPE = msSystemBackupType;
	public static final MessageItem PRO_FIFTH_TYPE = systemStateType;
	public static final MessageItem PRO_SIXTH_TYPE = msHyperVType;
	public static final MessageItem PRO_SEVENTH_TYPE = mySqlType;
	public static final MessageItem PRO_EIGHTH_TYPE = oracleType;
	public static final MessageItem PRO_NINTH_TYPE = vmwareType;

	static
	{
		// The values of these properties are not used by this class
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.gcs"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.as3"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.ftp"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.concurrency.sequential"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local2"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local3"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local4"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local5"));
	}

	private static boolean usePlainFileInputStream = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.profile.BackupSet.usePlainFileInputStream"));

	private static boolean spoolVmwareStagingFile = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.profile.BackupSet.VMware.spoolStagingFile"));

	private static String pagefileNames[] = {"Pagefile.sys",};

	private CryptoConfig crypto = null;

	private static ArrayList<Filter> systemExcludeFilters = new ArrayList<Filter>(64);

	private String notesDataDir = null;

	private ProjectInfo projectInfo = null;

	private boolean backupSetInitiated = false;

	// Profile variables
	private boolean runCdpOnThisComputer = false;

	private boolean runScheduleOnThisComputer = false;

	private boolean showLogoutBackupReminderOnThisComputer = false;

	private boolean showOfflineBackupReminderOnThisComputer = false;

	/**
	 * Constructor
	 */
	protected BackupSet()
	{
	}

	/**
	 * Constructor
	 *
	 * @param projectInfo ProjectInfo
	 */
	public BackupSet(ProjectInfo projectInfo) { this.projectInfo = projectInfo; }

	/**
	 * Calculate the file status for a file
	 *
	 * @param file        String
	 * @param filterList  ArrayList
	 * @param caseSenSrc  boolean
	 *
	 * @return Status. 0 if not filtered, 1 if filtered, otherwise unknown.
	 */
	public int calculateFilStatus(String file, ArrayList<Filter> filterList, boolean caseSenSrc)
	{
		int status = 0;

		// Lotus paths arrive under a virtual data root; they are rewritten onto the real Notes
		// data directory so that filters written against real paths can match them.
		if ("Lotus Domino".equals(getType()))
		{
			// Example: a path under LotusFile.DOMINO_DATA_PATH loses that prefix and its leading
			// separator, and then notesDataDir is put in front of the rest.
			String newFile = StringUtil.removeLeading(file, LotusFile.DOMINO_DATA_PATH);
			newFile = StringUtil.removeLeading(newFile, File.separator);
			try
			{
				// notesDataDir is resolved once per instance and is copied by clone(). A set that
				// changes between Domino and Notes keeps the first directory it resolved.
				if (notesDataDir == null)
				{
					notesDataDir = LotusBackupManager.getNotesDataDir(getLotusDominoNotesIniPath());
				}
				newFile = notesDataDir + File.separator + newFile;
			}
			catch (Throwable ex)
			{
				// If the ini lookup fails, the path stays relative to the data root and is
				// filtered in that form.
				ex.printStackTrace();
			}

			status = Filter.getStatus(filterList, new File(newFile), caseSenSrc);
		}
		else if ("Lotus Notes".equals(getType()))
		{
			String newFile = StringUtil.removeLeading(file, LotusFile.NOTES_DATA_PATH);
			newFile = StringUtil.removeLeading(newFile, File.separator);
			try
			{
				if (notesDataDir == null)
				{
					notesDataDir = LotusBackupManager.getNotesDataDir(getLotusNotesNotesIniPath());
				}
				newFile = notesDataDir + File.separator + newFile;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}

			status = Filter.getStatus(filterList, new File(newFile), caseSenSrc);
		}
		else
		{
			status = Filter.getStatus(filterList, new File(file), caseSenSrc);
			// A drive-root page file counts as filtered (status 1) even when no user filter
			// excludes it.
			if ((status != 1) && isSystemPagefile(file))
			{
				status = 1;
			}
		}
		return status;
	}	// End of calculateFilStatus

	/**
	 * Make a copy of this instance and return it.
	 *
	 * @return Clone of this instance.
	 */
	public BackupSet clone_3()
	{
		// The copy starts from the protected no-argument constructor, so projectInfo is set only
		// by the field copy in clone(BackupSet).
		return (BackupSet) clone(new BackupSet());
	}

	/**
	 * Copy the fields of this instance into the specified backup set.
	 *
	 * @return The specified backup set, or null if it is null.
	 */
	public BackupSet clone(BackupSet backupSet)
	{
		if (backupSet == null)
			return null;

		// The base class copies its own settings first. The fields below are only those this
		// subclass adds. crypto is not copied, so the copy builds its own CryptoConfig on first
		// use.
		super.clone(backupSet);

		//
		// Copy over fields here.
		//
		backupSet.projectInfo = projectInfo;

		// Profile variables
		backupSet.runCdpOnThisComputer = runCdpOnThisComputer;
		backupSet.runScheduleOnThisComputer = runScheduleOnThisComputer;
		backupSet.showLogoutBackupReminderOnThisComputer = showLogoutBackupReminderOnThisComputer;
		backupSet.showOfflineBackupReminderOnThisComputer = showOfflineBackupReminderOnThisComputer;
		// Copying the resolved directory spares the copy another Notes ini lookup.
		backupSet.notesDataDir = notesDataDir;

		return backupSet;
	}

	/**
	 * Deselect all sources.
	 * Clear the source list and the deselect source list.
	 */
	public void deselectAll()
	{
		getSelectedSourceList().clear();
		getDeselectedSourceList().clear();
	}	// End of deselectAll

	/**
	 * Deselect all of a file and its children from backup.
	 *
	 * @param file   Name of file to deselect.
	 */
	public void deselectAll(File file)
	{
		if (file == null)
			return;

		deselectAll(file.getPath(), null);
	}	// End of deselectAll

	/**
	 * Deselect all of a file and its children from backup.
	 *
	 * @param fileName      Name of file to deselect.
	 * @param appManager    Application manager used to list children, or null for the file system.
	 */
	public void deselectAll(String fileName, BackupFileIndex appManager)
	{
		// The deselection is done by toggling with doUserSelect. The number of toggles depends on
		// the current selected and partial state.
		boolean selected = isSelected(fileName, Environment.isWindows);
		boolean partial = isPartial(fileName, Environment.isWindows);

		if (!partial && !selected)
		{
			return;	// Nothing is done here
		}

		// Fully selected: a single toggle clears the selection.
		if (!partial && selected)
		{
			doUserSelect(fileName, appManager);
		}
		else if (partial && !selected)
		{
			doUserSelect(fileName, appManager);
		}
		else if (partial && selected)
		{
			// Partially selected and selected: the first toggle expands the children. If that
			// leaves the path partial and unselected, a second toggle clears what is left.
			doUserSelect(fileName, appManager);
			boolean isSelect = isSelected(fileName, Environment.isWindows);
			boolean isPartia = isPartial(fileName, Environment.isWindows);
			if (isPartia && !isSelect)
			{
				doUserSelect(fileName, appManager);
			}
		}
	}	// End of deselectAll

	/**
	 * Returns true, if the filter status of the specified file is not filtered, otherwise false.
	 * Does not go down to the directory tree.
	 *
	 * @param fileName  Name of the file in question.
	 *
	 * @return True if this is not filtered, otherwise false.
	 */
	public boolean doesPassDeselFilter(String fileName, boolean caseSenSrc)
	{
		int status = calculateFilStatus(fileName, getEffectiveFilterList(), caseSenSrc);

		// 0 means a filter includes the file and 1 means a filter excludes it. Any other status
		// falls through to the deselected list.
		if (status == 0) return true;
		else if (status == 1) return false;

		// else must be unknown
		String deselAncestor = "";
		boolean[] isDeselect = new boolean[1];

		isDeselect[0] = true;

		// Only the deselected list is checked here. The file passes unless it or one of its
		// ancestors is deselected, because the flag starts as true.
		is_foundInDeselectSrc_(fileName, getDeselectedSourceList(), deselAncestor, isDeselect, caseSenSrc);

		return isDeselect[0];
	}	// End of doesPassDeselFilter

	/**
	 * Switch the selection status (selection-deselection) of a file.
	 *
	 * @param fileName Name of file to switch select status for.
	 */
	public void doUserSelect(String fileName, BackupFileIndex appManager)
	{
		boolean isDrive = false;
		if (Environment.isWindows)
		{
			// A drive root such as "C:\" keeps its trailing separator, and so do the UNC root "\\"
			// and "/". Any other trailing separator is removed so the path matches list entries.
			if (fileName.endsWith(":\\"))
			{
				isDrive = true;
			}
		}

		if (!isDrive && !fileName.equals("\\\\") && !fileName.equals("/"))
		{
			if (fileName.endsWith("\\"))
			{
				fileName = fileName.substring(0, fileName.lastIndexOf("\\"));
			}
			else if (fileName.endsWith("/"))
			{
				fileName = fileName.substring(0, fileName.lastIndexOf("/"));
			}
		}

		applySelection(fileName, appManager, Environment.isWindows);
	}	// End of doUserSelect

	/**
	 * Switch the selection status (selection-deselection) of a file.
	 *
	 * @param file     Name of file to switch select status for.
	 */
	public void doUserSelect(File file)
	{
		doUserSelect(file.getPath(), null);
	}	// End of doUserSelect

	/**
	 * Switches the selection state of a file in the selected and deselected source lists.
	 *
	 * @param file - The file to switch select status
	 * @param appManager - Application manager used to list children, or null for the file system
	 * @param caseSenSrc - Boolean true if source is case sensitive or false if source is not case sensitive
	 */
	private void applySelection(String file, BackupFileIndex appManager, boolean caseSenSrc)
	{
		// A blank path, including one that becomes blank after trim, is ignored. Otherwise it
		// would be added as a source.
		if (file == null || "".equals((file = file.trim())))	return;

		// Get current selection status
		boolean isSelected = isSelected(file, caseSenSrc);
		boolean isPartialSelected = isPartial(file, caseSenSrc);

		ArrayList<String> listSelFile = getSelectedSourceList();
		ArrayList<String> listDeselFile = getDeselectedSourceList();

		// If neither selected or deselected, add to selected list
		if (!isPartialSelected && !isSelected)
		{
			int i = indexOfPath(listDeselFile, file, caseSenSrc);
			if (i == -1)
			{
				listSelFile.add(file);
			}
			else
			{
				listDeselFile.remove(i);
			}
		}
		else if (!isPartialSelected && isSelected)
		{
			int i = indexOfPath(listSelFile, file, caseSenSrc);
			if (i == -1)
			{
				listDeselFile.add(file);
			}
			else
			{
				listSelFile.remove(i);
			}
		}
		else if (isPartialSelected && !isSelected)
		{
			// Remove the children from the list of selected files, except entries that only share the parent
			for (int i = 0; i < listSelFile.size(); i++)
			{
				String tmpFile = listSelFile.get(i);

				if (isPathPrefixOf(tmpFile, file, caseSenSrc) && tmpFile.length() >= file.length())
				{
					boolean sameParentOnly = false;
					if (!StringUtil.isEqual(file, tmpFile, caseSenSrc))
					{
						String oldDir = FileUtil.getParentPath(file);
						String newDir = FileUtil.getParentPath(tmpFile);
						if (oldDir != null && newDir != null && StringUtil.isEqual(oldDir, newDir, caseSenSrc))
						{
							sameParentOnly = true;
						}
					}
					if (!sameParentOnly)
					{
						listSelFile.remove(i);
						// The index goes back one step after a removal so the next entry, which
						// has moved into this slot, is not skipped.
						i--;
					}
				}
			}	// End of for, for the selected list

			// Remove the children from the deselected list, except entries that only share the parent
			for (int i = 0; i < listDeselFile.size(); i++)
			{
				String tmpFile = listDeselFile.get(i);

				if (isPathPrefixOf(tmpFile, file, caseSenSrc) && tmpFile.length() >= file.length())
				{
					boolean sameParentOnly = false;
					if (!StringUtil.isEqual(file, tmpFile, caseSenSrc))
					{
						String oldDir = FileUtil.getParentPath(file);
						String newDir = FileUtil.getParentPath(tmpFile);
						if (oldDir != null && newDir != null && StringUtil.isEqual(oldDir, newDir, caseSenSrc))
						{
							sameParentOnly = true;
						}
					}
					if (!sameParentOnly)
					{
						listDeselFile.remove(i);
						i--;
					}
				}
			}	// End of for, for the deselected list

			// If the file is still selected through a parent, add it to the deselected list
			boolean isSuperParentSelected = isSelected(file, caseSenSrc);
			if (isSuperParentSelected)
			{
				listDeselFile.add(file);
			}
		}
		else if (isPartialSelected && isSelected)
		{
			// Add all immediate children to the selected list if the file is not in the deselected list
			try
			{
				if (appManager == null)
				{
					File theDir = new File(file);
					// listFiles() returns null for files and for unreadable directories. The loop
					// guard treats that as having no children.
					File[] allChildrenList = theDir.listFiles();
					for (int i = 0; allChildrenList != null && i < allChildrenList.length; i++)
					{
						String tmpFile = allChildrenList[i].getPath();
						int k = indexOfPath(listDeselFile, tmpFile, caseSenSrc);

						if (k != -1)
						{
							listDeselFile.remove(k);
						}
						else
						{
							listSelFile.add(tmpFile);
						}
					}
				}
				else
				{
					Collection<String> allChildrenList = appManager.listPaths(file);
					for (String childPath : allChildrenList)
					{
						int k = indexOfPath(listDeselFile, childPath, caseSenSrc);

						if (k != -1)
						{
							listDeselFile.remove(k);
						}
						else
						{
							listSelFile.add(childPath);
						}
					}
				}

				// Check if the partial selected file is itself a selected backup source
				String superParentDir = getSelectedAncestor(file, caseSenSrc);
				// The entry is removed only when the nearest selected ancestor is the path itself,
				// compared by length. If the selection is inherited, the path is deselected
				// instead.
				if (superParentDir != null && superParentDir.length() == file.length())
				{
					listSelFile.remove(superParentDir);
				}
				else
				{
					listDeselFile.add(file);
				}
			}
			catch (Exception e)
			{
			}
		}
	}	// End of applySelection

	/**
	 * Returns whether prefix is considered a prefix of path or not. Prefix in this case is defined as
	 * the prefix consists of whole directory/file names and path consists of the same directory names
	 * up to length of the prefix. e.g. "/root/docs/" is a prefix of "/root/docs/paris/hotel"
	 *
	 * @param path - The first file/directory path to check if it should be considered a prefix.
	 * @param prefix - The second file/directory path to check if prefix is a prefix.
	 * @param caseSenSrc - Boolean true if source is case sensitive or false if source is not case sensitive
	 *
	 * @return true if parent is consider part of the full path, otherwise false
	 */
	private final boolean isPathPrefixOf(final String path, final String prefix, final boolean caseSenSrc)
	{
		// A prefix longer than the path can never match, so the loop below may index both arrays
		// up to the prefix length.
		if (path == null || prefix == null || prefix.length() > path.length())
		{
			return false;
		}

		char[] thisChars = path.toCharArray();
		char[] prefix_chars = prefix.toCharArray();
		char c1;
		char c2;
		int val;

		int max1 = path.length();
		int max2 = prefix.length();
		int max = 0;

		if (max1 < max2)
		{
			max = max1;
		}
		else
		{
			max = max2;
		}

		for (int i = 0; i < max; i++)
		{
			c1 = thisChars[i];
			c2 = prefix_chars[i];

			// When caseSenSrc is false, any character difference fails the match. When it is true,
			// ASCII letters that differ only by case still match, for example 'A'(65)+32 =
			// 'a'(97). Other characters must be identical.
			if (c1 != c2)
			{
				if (!caseSenSrc)
				{
					return false;
				}
				else
				{
					val = c1 + 32;
					if (val == c2 && ('A' <= c1) && (c1 <= 'Z') && ('a' <= c2) && (c2 <= 'z'))
					{
						// Same letter in a different case
					}
					else
					{
						val = c2 + 32;

						if (val == c1 && ('A' <= c2) && (c2 <= 'Z') && ('a' <= c1) && (c1 <= 'z'))
						{
							// Same letter in a different case
						}
						else
						{
							return false;
						}
					}
				}
			}
		}	// End of loop

		// Matching characters alone are not enough. isParentPath also has to accept the prefix, so
		// that the prefix ends on a whole path component.
		if (!isParentPath(path, prefix, caseSenSrc))
		{
			return false;
		}

		return true;
	}	// End of isPathPrefixOf

	/**
	 * Returns the crypto configuration of this backup set, created on first use.
	 *
	 * @return CryptoConfig
	 */
	public synchronized CryptoConfig getCrypto()
	{
		if (crypto != null)
			return crypto;

		EncryptionSettings encryptionSettings = getEncryptionSettings();

		CryptoConfig crypto = new CryptoConfig(encryptionSettings.getKey(),	//
																					 encryptionSettings.getAlgorithm(),	//
																					 encryptionSettings.getMode(), "PKCS7Padding", encryptionSettings.getKeyLength());

		// Without a ProjectInfo, GZIP default compression is always used.
		if (projectInfo == null)
		{
			// Default to GZIP compression
			crypto.setCompressType("GzipDefaultCompression");
		}
		else
		{
			// This property turns off both encryption and compression for every backup set with a
			// ProjectInfo.
			if (usePlainFileInputStream)
			{
				crypto.setEncryptAlgorithm("");
				crypto.setCompressType("");
			}
			else if (projectInfo.isCBP())
			{
				// CBP
				crypto.setCompressType(getCompressType());
			}
			else
			{
				crypto.setCompressType("GzipBestSpeedCompression");
			}
		}
		this.crypto = crypto;
		return crypto;
	}	// End of getCrypto

	/**
	 * Picks the raw source stream for a file according to the backup set type. baseDir must not be
	 * null; "" selects the plain backup stream.
	 */
	public InputStream getInputStream(String file, boolean isVss, VMHostBase vmware, StagingSpooler stagingSpooler, final String baseDir)
			throws IOException
	{
		InputStream in = null;

		if ("Microsoft Windows System Backup".equals(getType()) || ("System State".equals(getType()) && SystemStateBackupHandler.isServerBackupAvailable()))
		{
			// The delta and checksum temp files are always read directly. Other system backup
			// files are read through a tar stream.
			if (file.endsWith("delta.tmp") || file.endsWith("chk.tmp"))
			{
				in = BackupInputStream.open(file, false);
			}
			else
			{
				in = getTarInputStream(file);
			}
		}
		else if ("VMware Virtualization".equals(getType()))
		{
			if (isVss || file.endsWith("delta.tmp") || file.endsWith("chk.tmp"))
			{
				in = BackupInputStream.open(file, false);
			}
			else
			{
				// Spooling happens only when a spooler is given and the system property is set. If
				// spool returns null, a new stream is opened from the host.
				if (stagingSpooler != null && spoolVmwareStagingFile)
				{
					in = vmware.openInputStream(file);
					in = stagingSpooler.spoolStream(in, file);
					if (in != null)
					{
						return in;
					}
				}
				in = vmware.openInputStream(file);
			}
		}
		else
		{
			if (isVss)
			{
				in = EfsInputStream.open(file);
			}
			else
			{
				// A non-empty baseDir means the file is read in chunks from that directory.
				if(!"".equals(baseDir))
				{
					in = ChunkedInputStream2.open(file, baseDir);
				}
				else
				{
					in = BackupInputStream.open(file, false);
				}
			}
		}
		return in;
	}	// End of getInputStream

	public TarStream getTarInputStream(String file)
	{
		File theFile = new File(file);
		// The tar stream buffer is 8 * 1024 = 8192 bytes.
		return new TarStream(theFile, 8 * 1024);
	}	// End of getTarInputStream

	/**
	 * The IPC directory of this backup set:
	 * settingHome/ipc/BackupSet/BackupSetID
	 *
	 * @return The IPC directory.
	 */
	public final File getIpcDir()
	{
		// projectInfo must be set, because there is no null check here.
		File settingHomeDir = projectInfo.getSettingHome();
		File ipcDir = new File(settingHomeDir, "ipc");

		ipcDir = new File(ipcDir, "BackupSet");
		ipcDir = new File(ipcDir, getID());

		return ipcDir;
	}

	/**
	 * The running file:
	 * settingHome/ipc/BackupSet/BackupSetID/running
	 *
	 * @return The running file.
	 */
	public File getRunningIpcFile()
	{
		File runningFile = new File(getIpcDir(), "running");
		return runningFile;
	}

	/**
	 * The stop file:
	 * settingHome/ipc/BackupSet/BackupSetID/stop
	 *
	 * @return The stop file.
	 */
	public File getStopIpcFile()
	{
		File stopFile = new File(getIpcDir(), "stop");
		return stopFile;
	}

	/**
	 * For this backup set, returns the project info of the owner project.
	 *
	 * @return Project info of the owner project.
	 */
	public ProjectInfo getProjectInfo()
	{
		return projectInfo;
	}	// End of getProjectInfo

	/**
	 * Returns true if the backup set has a CDP job currently running, otherwise false.
	 *
	 * @param ipcThread BackupIpcThread
	 *
	 * @return True if the CDP job is currently running, otherwise false.
	 */
	public boolean isCdpJobRunning(BackupIpcThread ipcThread)
	{
		try
		{
			// An IOException from the status query counts as not running.
			if ("BACKUP_CDP_RUNNING_STATUS".equals(ipcThread.getStatus()))
			{
				return true;
			}
		}
		catch (IOException e)
		{
		}
		return false;
	}	// End of isCdpJobRunning

	/**
	 * Stops the CDP job of the backup set.
	 *
	 * @param ipcThread BackupIpcThread
	 *
	 * @return True if successful, otherwise return false
	 */
	public boolean stopCdpJob(BackupIpcThread ipcThread)
	{
		// A job that is not running counts as already stopped.
		if (!isCdpJobRunning(ipcThread))
			return true;

		try
		{
			// Sends at most 10 stop requests, one second apart, while the IPC thread runs, and
			// then waits 5 more seconds. Success is not confirmed after the wait; true only means
			// no exception was thrown.
			for (int i = 0; ipcThread.isRunning() && i < 10; i++)
			{
				ipcThread.sendStopRequest("CDP");
				SignalGate gate = new SignalGate();
				gate.await(1000);
			}

			SignalGate gate = new SignalGate();
			gate.await(5000);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}	// End of stopCdpJob

	/**
	 * Set the project info
	 *
	 * @param projectInfo Param to set
	 */
	public void setProjectInfo(ProjectInfo projectInfo)
	{
		this.projectInfo = projectInfo;
	}	// End of setProjectInfo

	/**
	 * @param caseSenSrc  true if the backup source is case sensitive, false otherwise
	 *
	 * @return root sources
	 */
	public ArrayList<String> getRootSources(boolean caseSenSrc)
	{
		ArrayList<String> selectedSrcList = this.getSelectedSourceList();
		ArrayList<String> rootSources = new ArrayList<String>(128);

		for (String curFile : selectedSrcList)
		{
			File curF = new File(curFile);
			// Selected sources that do not exist on disk are left out. A selected file adds its
			// parent directory as the root.
			if (FileUtil.exists(curF))
			{
				String topDir = curFile;
				if (FileUtil.isFile(curF))
					topDir = curF.getParent();

				// On Windows the roots are made canonical so that different spellings of one path
				// collapse in removeDuplicate.
				if (Environment.isWindows)
				{
					try
					{
						curF = new File(topDir);
						topDir = curF.getCanonicalPath();
					}
					catch (IOException ex)
					{
						System.out.println(ex.getMessage());
					}
				}
				rootSources.add(topDir);
			}
		}

		ArrayList<Filter> filterSrcList = getEffectiveFilterList();
		for (Filter curFilter : filterSrcList)
		{
			String topDir = curFilter.getTopDir();

			try
			{
				// An unresolvable top directory is used as written.
				topDir = FileUtil.resolveWindowsPath(topDir);
			} 
			catch(FileNotFoundException fne)
			{
			}
			ArrayList<String> drive = null;

			// An empty filter top directory applies to every drive, so each drive becomes a root.
			if ("".equals(topDir))
			{
				drive = DiskUtil.getDriveList();
			}
			else
			{
				drive = new ArrayList<String>();
				drive.add(topDir);
			}

			for (String curDir : drive)
			{
				File curDirF = new File(curDir);
				File parentCurDir = curDirF.getParentFile();
				// The trailing separator is stripped only from paths that have a parent, so drive
				// roots keep theirs.
				if (parentCurDir != null)
				{
					if (curDir.endsWith(File.separator))
						curDir = curDir.substring(0, (curDir.length() - 1));
				}
				// A bare UNC root or a server name such as "\\host" is skipped as a root. Only
				// share paths and deeper UNC paths are kept.
				if (curDir.startsWith("\\\\")
						&& ("\\\\".equals(curDir) || new File(curDir).getParent().equals("\\\\")))
				{
					continue;
				}
				curDirF = new File(curDir);
				if (Environment.isWindows)
				{
					try
					{
						curDir = curDirF.getCanonicalPath();
					}
					catch (Exception ex)
					{
						curDir = curDirF.getAbsolutePath();
					}
				}
				rootSources.add(curDir);
			}
		}
		// Overlapping roots are collapsed so that each tree is walked only once.
		removeDuplicate(rootSources, caseSenSrc);
		return rootSources;
	}	// End of getRootSources

	/**
	 * Returns the nearest entry in the selected list that is this path or one of its ancestors, or
	 * null if the path is not selected at all.
	 */
	private String getSelectedAncestor(String file, boolean caseSeenSrc)
	{
		char separatorChar = File.separatorChar;

		if (!isSelected(file, caseSeenSrc))
		{
			return null;
		}

		String parent = null;	// The closest selected parent
		ArrayList<String> thisSelectedFilesList = getSelectedSourceList();

		for (int i = 0; i < thisSelectedFilesList.size(); i++)
		{
			String tmpSelectedFile = thisSelectedFilesList.get(i);
			
			// An exact entry wins at once over any ancestor.
			if (StringUtil.isEqual(file, tmpSelectedFile, caseSeenSrc))
			{
				return tmpSelectedFile;
			}

			else if (isPathPrefixOf(file, tmpSelectedFile, caseSeenSrc) && file.length() >= tmpSelectedFile
							.length() && (parent == null || parent.length() < tmpSelectedFile.length()))
			{
				if (file.length() == tmpSelectedFile.length()) // Special case
				{
					parent = tmpSelectedFile;
				}
				else if (file.charAt(tmpSelectedFile.length()) == separatorChar)
				{
					parent = tmpSelectedFile;
				}
			}
		}

		return parent;
	}	// End of getSelectedAncestor

	public ArrayList<MAPINodes.MAPIUserNode> getTotalMAPIMailBox(MAPIExMessageBackupManager appManager)
	{
		ArrayList<MAPINodes.MAPIUserNode> mapiMailList = new ArrayList<MAPINodes.MAPIUserNode>();
		// Types other than MAPI mail return an empty list, never null.
		if (!getType().equals("Microsoft Exchange Mail (MAPI)"))
		{
			return mapiMailList;
		}

		MAPINodes all = appManager.getAllUsers();

		Iterator it = all.iterator();
		while (it.hasNext())
		{
			MAPINodes.MAPIUserNode userNode = (MAPINodes.MAPIUserNode) it.next();

			String filePath = userNode.getPath();

			boolean isSelected = isSelected(filePath, Environment.isWindows);
			boolean isPartial = isPartial(filePath, Environment.isWindows);

			// A mailbox counts if any part of it is selected.
			boolean isIncluded = isSelected || isPartial;
			if (isIncluded)
			{
				mapiMailList.add(userNode);
			}
		}
		return mapiMailList;

	}	// End of getTotalMAPIMailBox

	public CheckedReader getUserInputStream(String file, long fileLenEstimate, boolean isDataVerified, boolean isVss, VMHostBase vmware,
															StagingSpooler stagingSpooler, String baseDir) throws IOException, InterruptedException
	{
		// A null digest stream means no digesting; del is not used then.
		return getUserInputStream(file, fileLenEstimate, null, 0, isDataVerified, isVss, vmware, stagingSpooler, baseDir);
	}

	public CheckedReader getUserInputStream(String file, long fileLenEstimate, DataOutputStream dosDigest, int del, boolean isDataVerified, boolean isVss,
			VMHostBase vmware, StagingSpooler stagingSpooler, String baseDir) throws IOException, InterruptedException
	{
		InputStream in = getInputStream(file, isVss, vmware, stagingSpooler, baseDir);
		if (in == null)
			return null;

		// For chunked input the real length replaces the caller's estimate.
		if (in instanceof ChunkedInputStream2)
		{
			fileLenEstimate = ((ChunkedInputStream2) in).getLength();
		}

		return getUserInputStream(in, fileLenEstimate, dosDigest, del, isDataVerified);
	}

	public CheckedReader getUserInputStream(InputStream in, long fileLenEstimate, DataOutputStream dosDigest, int del,
			boolean isDataVerified) throws IOException, InterruptedException
	{
		CryptoConfig crypto = getCrypto();

		// The verification flag is set only until both initialized and verified are true. After
		// that, a later false does not clear it.
		if (!crypto.isInitialized() || !crypto.isDataVerified())
		{
			crypto.setDataVerified(isDataVerified);
		}

		// The digest is taken from the raw bytes, before crypto and compression wrap the stream.
		if (dosDigest != null)
			in = new DigestingInputStream(in, dosDigest, del);

		return crypto.createInputStream(in, fileLenEstimate);
	}	// End of getUserInputStream

	/**
	 * @return the system exclude filter
	 */
	public ArrayList<Filter> getSystemExcludeFilter()
	{
		// The list is static, so it is shared by every backup set and built only once per process.
		// If no registry helper is available it stays empty, and the build is tried again on the
		// next call.
		if (systemExcludeFilters.isEmpty())
		{
			ArrayList<Filter> filterList = systemExcludeFilters;
			WindowsRegistryUtil windowsUtil = ProjectInfo.getWindowsUtil();
			if (windowsUtil != null)
			{
				ArrayList<String> excludeFolderList = windowsUtil.getExcludeFolderList();

				for (int i = 0; i < excludeFolderList.size(); i++)
				{
					String excludeFolder = (String) excludeFolderList.get(i);

					// Each filter name is generated against the list built so far, which keeps the
					// names unique inside it.
					String filterName1 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
					StartWithFilter sysFilter = new StartWithFilter(filterName1, excludeFolder, true);

					sysFilter.setType("START_WITH");
					sysFilter.getPatterns().add(new Pattern("*"));

					filterList.add(sysFilter);
				}

				ArrayList<String> driveList = DiskUtil.getDriveList();

				String recycleBinFolder = "";
				if (Environment.isWindows)
				{
					// The recycle bin folder name depends on the Windows version. On other
					// platforms it stays "", so the recycle filter covers the whole drive root.
					if (Environment.isWindowsNt60 || Environment.isWindowsNt61 || Environment.isWindowsNt62)
						recycleBinFolder = "$Recycle.Bin";
					else if (Environment.isWindowsNt50 || Environment.isWindowsNt51 || Environment.isWindowsNt52)
						recycleBinFolder = "RECYCLER";
					else
						recycleBinFolder = "RECYCLED";

				}
				for (int i = 0; i < driveList.size(); i++)
				{
					String curDrive = (String) driveList.get(i);
					String curDriveRoot = curDrive;

					String filterName2 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
					// The drive strings are expected to end with a separator, because file names
					// are appended to them directly.
					StartWithFilter pagefileFilter = new StartWithFilter(filterName2, curDriveRoot + "Pagefile.sys",
																											true);

					pagefileFilter.setType("START_WITH");
					pagefileFilter.getPatterns().add(new Pattern("*"));
					pagefileFilter.setApplyToDir(false);
					pagefileFilter.setApplyToFile(true);

					filterList.add(pagefileFilter);

					String filterName3 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
					StartWithFilter hiberfilFilter = new StartWithFilter(filterName3, curDriveRoot + "hiberfil.sys",
																											true);

					hiberfilFilter.setType("START_WITH");
					hiberfilFilter.getPatterns().add(new Pattern("*"));
					hiberfilFilter.setApplyToDir(false);
					hiberfilFilter.setApplyToFile(true);

					filterList.add(hiberfilFilter);

					String filterName4 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
					StartWithFilter tmpFilter = new StartWithFilter(filterName4, curDriveRoot, true);

					tmpFilter.setType("END_WITH");
					tmpFilter.getPatterns().add(new Pattern("*.tmp"));
					tmpFilter.getPatterns().add(new Pattern("*.part"));
					tmpFilter.setApplyToDir(false);
					tmpFilter.setApplyToFile(true);

					filterList.add(tmpFilter);

					String filterName5 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
					StartWithFilter volumeSysFilter = new StartWithFilter(filterName5, curDriveRoot
							+ "System Volume Information", true);
					volumeSysFilter.setType("START_WITH");
					volumeSysFilter.getPatterns().add(new Pattern("*"));
					volumeSysFilter.setApplyToDir(true);
					volumeSysFilter.setApplyToFile(false);

					filterList.add(volumeSysFilter);

					String filterName6 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
					StartWithFilter RecycleFilter = new StartWithFilter(filterName6, curDriveRoot + recycleBinFolder,
																										 true);

					RecycleFilter.setType("START_WITH");
					RecycleFilter.getPatterns().add(new Pattern("*"));
					RecycleFilter.setApplyToDir(true);

					RecycleFilter.setApplyToFile(false);

					filterList.add(RecycleFilter);

				}

				// The folder ID 35 is passed to the registry helper as it stands. Each of the
				// vendor subfolders below is excluded under that path.
				String ProgramFilePath = windowsUtil.getSHfolderPath((short) 35);

				String filterName7 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				StartWithFilter SysFilter = new StartWithFilter(filterName7, ProgramFilePath +
																																			File.separator
																																			+ "Microsoft",
																															 true);
				SysFilter.setType("START_WITH");
				SysFilter.getPatterns().add(new Pattern("*"));
				SysFilter.setApplyToDir(true);

				SysFilter.setApplyToFile(false);
				filterList.add(SysFilter);

				String filterName8 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				SysFilter = new StartWithFilter(filterName8, ProgramFilePath +
																													 File.separator
																													 + "Kaspersky Lab", true);
				SysFilter.setType("START_WITH");
				SysFilter.getPatterns().add(new Pattern("*"));
				SysFilter.setApplyToDir(true);

				SysFilter.setApplyToFile(false);
				filterList.add(SysFilter);

				String filterName9 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				SysFilter = new StartWithFilter(filterName9, ProgramFilePath +
																													 File.separator
																													 + "Symantec", true);
				SysFilter.setType("START_WITH");
				SysFilter.getPatterns().add(new Pattern("*"));
				SysFilter.setApplyToDir(true);

				SysFilter.setApplyToFile(false);
				filterList.add(SysFilter);

				String filterName10 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				SysFilter = new StartWithFilter(filterName10, ProgramFilePath +
																													 File.separator
																													 + "Avg7", true);
				SysFilter.setType("START_WITH");
				SysFilter.getPatterns().add(new Pattern("*"));
				SysFilter.setApplyToDir(true);

				SysFilter.setApplyToFile(false);
				filterList.add(SysFilter);

				String filterName11 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				SysFilter = new StartWithFilter(filterName11, ProgramFilePath +
																													 File.separator
																													 + "Avg8", true);
				SysFilter.setType("START_WITH");
				SysFilter.getPatterns().add(new Pattern("*"));
				SysFilter.setApplyToDir(true);

				SysFilter.setApplyToFile(false);
				filterList.add(SysFilter);

				String filterName12 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				SysFilter = new StartWithFilter(filterName12, ProgramFilePath +
																													 File.separator
																													 + "McAfee", true);
				SysFilter.setType("START_WITH");
				SysFilter.getPatterns().add(new Pattern("*"));
				SysFilter.setApplyToDir(true);

				SysFilter.setApplyToFile(false);
				filterList.add(SysFilter);

				String filterName13 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				SysFilter = new StartWithFilter(filterName13, ProgramFilePath +
																													 File.separator
																													 + "McAfee.com", true);
				SysFilter.setType("START_WITH");
				SysFilter.getPatterns().add(new Pattern("*"));
				SysFilter.setApplyToDir(true);

				SysFilter.setApplyToFile(false);
				filterList.add(SysFilter);

				String filterName14 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				SysFilter = new StartWithFilter(filterName14, ProgramFilePath +
																													 File.separator
																													 + "Sophos", true);
				SysFilter.setType("START_WITH");
				SysFilter.getPatterns().add(new Pattern("*"));
				SysFilter.setApplyToDir(true);

				SysFilter.setApplyToFile(false);
				filterList.add(SysFilter);

				String filterName15 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				// A top directory of "*" makes the filter apply under any root.
				StartWithFilter TmeFilter = new StartWithFilter(filterName15, "*", true);

				TmeFilter.setType("START_WITH");
				TmeFilter.getPatterns().add(new Pattern("ntuser.dat"));

				TmeFilter.setApplyToDir(false);
				TmeFilter.setApplyToFile(true);

				filterList.add(TmeFilter);

				String filterName16 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				StartWithFilter IeFilter = new StartWithFilter(filterName16, "*", true);

				// CUSTOM patterns are regular expressions, which is why backslashes are doubled
				// for both Java and the regex.
				IeFilter.setType("CUSTOM");
				// Exclude the Mozilla Data folder
				IeFilter.getPatterns().add(new Pattern(".*\\\\Application Data\\\\Mozilla($|\\\\.*)"));
				// Exclude Macromedia Folder
				IeFilter.getPatterns().add(new Pattern(".*\\\\Application Data\\\\Macromedia($|\\\\.*)"));

				IeFilter.setApplyToDir(true);
				IeFilter.setApplyToFile(false);

				// AppData profile folders
				if (Environment.isWindowsNt60 || Environment.isWindowsNt61)
				{
					IeFilter.getPatterns().add(new Pattern(".*\\\\AppData\\\\Local\\\\Microsoft($|\\\\.*)"));
					IeFilter.getPatterns().add(new Pattern(".*\\\\AppData\\\\Local\\\\Temp($|\\\\.*)"));
					IeFilter.getPatterns().add(new Pattern(".*\\\\AppData\\\\Roaming\\\\Microsoft($|\\\\.*)"));
				}
				// Local Settings profile folder
				else
					IeFilter.getPatterns().add(new Pattern(".*\\\\Local Settings\\\\Application Data\\\\Microsoft($|\\\\.*)"));

				// Temp, Temporary Internet Files, History folder
				IeFilter.getPatterns().add(new Pattern(".*\\\\Local Settings\\\\(Temp|Temporary Internet Files|History)($|\\\\.*)"));
				// This matches the 8.3 short name form of the same Local Settings folders.
				IeFilter.getPatterns().add(new Pattern(".*\\\\LOCALS\\~1\\\\(Temp|Tempor\\~1|History)($|\\\\.*)"));

				filterList.add(IeFilter);

				String filterName17 = Filter.uniqueName(filterList, "CdpExcludeFilter-");
				StartWithFilter MsOfficeFilter = new StartWithFilter(filterName17, "*", true);
				MsOfficeFilter.setType("CUSTOM");
				// Exclude the Ms office temp files
				MsOfficeFilter.getPatterns().add(new Pattern(
						"^\\~\\$.*\\.(doc|dot|ppt|xls|DOC|DOT|PPT|XLS)$"));
				MsOfficeFilter.setApplyToDir(false);
				MsOfficeFilter.setApplyToFile(true);

				filterList.add(MsOfficeFilter);

				// The debug output is split: the header goes to DebugLog and the patterns go to
				// stdout.
				if (DebugLog.debugEnabled)
				{
					Iterator<Filter> it = filterList.iterator();
					
					while (it.hasNext())
					{
						Filter tmpFilter1 = (Filter) it.next();

						DebugLog.debug("BackupSet", "[" + tmpFilter1.getName() + "]"
								+ " Path='" + tmpFilter1.getTopDir() + "'" + " Type='"
								+ tmpFilter1.getType() + "'" + " Pattern='");
						for (Pattern p : tmpFilter1.getPatterns())
						{
							System.out.print(p.toString());
						}
						System.out.println("'");
					}
				}
			}
		}
		return systemExcludeFilters;
	}	// End of getSystemExcludeFilter

	/**
	 * Returns the index of path in list, if found. Returns -1 otherwise.
	 *
	 * @param list  The list to search through.
	 * @param path  The path to search for.
	 *
	 * @return The index of the matching path if found, -1 if not.
	 */
	private static int indexOfPath(ArrayList<String> list, String path, boolean caseSenSrc)
	{
		// A null or empty list gives -1, so callers can pass either.
		if (list == null || list.isEmpty())
		{
			return -1;
		}

		for (int i = 0; i < list.size(); i++)
		{
			if (StringUtil.isEqual(path, list.get(i), caseSenSrc))
			{
				return i;
			}
		}
		return -1;
	}	// End of indexOfPath

	/**
	 * Verify whether the current path belongs to one of these items in the
	 * selected source list.
	 *
	 * @param curPath
	 *            - The path which we need to check if it belongs to one of the
	 *            selected sources.
	 * @param selectedSrcList
	 *            - The selectedSourceFile list which we need to check
	 *
	 * @param outParentDir
	 *            - The first index is for the return top-parent directory, which we use it for
	 * 						finding the path of the deselected file which we can compare to the current file path.
	 *
	 * @param caseSenSrc
	 *            - Boolean true if source is case sensitive or false if source is
	 *            not case sensitive
	 *
	 * @return true if it is, otherwise false.
	 */
	public boolean is_foundInSelectSrc_(String curPath, ArrayList<String> selectedSrcList, String outParentDir[],
			boolean caseSenSrc)
	{
		boolean is_found = false;

		String parent = "";	// The closest selected parent
		if (selectedSrcList != null)
		{
			for (String fileName : selectedSrcList)
			{
				// Only entries longer than the best parent found so far are tried, so the result
				// is the nearest selected ancestor.
				if (isPathPrefixOf(curPath, fileName, caseSenSrc) && curPath.length() >= fileName.length() && parent.length() < fileName.length())
				{
					String tmpFile2 = curPath;

					// The loop walks up the parents of curPath until it reaches the entry or runs
					// out of parents. This confirms the entry is a real ancestor.
					while (tmpFile2 != null)
					{
						// When caseSenSrc is true the comparison ignores case, and when it is
						// false it is exact.
						if(caseSenSrc)
						{
							if (tmpFile2.equalsIgnoreCase(fileName))
							{
								parent = fileName;

								is_found = true;
								break;
							}
						}
						else
						{
							if (tmpFile2.equals(fileName))
							{
								is_found = true;

								parent = fileName;
								break;
							}
						}
						tmpFile2 = FileUtil.getParentPath(tmpFile2);
					}	// End of while loop for checking whether tmpFile2 equals fileName
				}
			}	// End of for loop for checking tmpFile2 selection file in selectedSourceSrc
		}
		// outParentDir must have at least one element. It receives "" when nothing was found.
		outParentDir[0] = parent;

		return is_found;
	}	// End of is_foundInSelectSrc_

	/*
	 * Verify whether the current path or one of its parents belongs to the deselected
	 * source list.
	 * 
	 * @param Tmpfile1: The current path.
	 * 
	 * @param deselectedSrc : The deselected source to check
	 * 
	 * @param topParent : The selected parent found for the current path
	 * 
	 * @param tmpBoolen : The first element is set to false if the Tmpfile1 belongs to the
	 * deselected source
	 * 
	 * @param caseSenSrc : true if source is case sensitive or false if source is
	 * not case sensitive
	 * 
	 */
	public void is_foundInDeselectSrc_(String Tmpfile1, ArrayList<String> deselectedSrc, String topParent, boolean tmpBoolen[], boolean caseSenSrc)
	{
		if (deselectedSrc == null)	return;

		for (String fileName : deselectedSrc)
		{
			// Only deselected entries longer than topParent count. A deselection above the
			// selected ancestor does not override the nearer selection.
			if (isPathPrefixOf(Tmpfile1, fileName, caseSenSrc)
							&& Tmpfile1.length() >= fileName.length() && topParent.length() < fileName.length())
			{
				String tmpFile2 = Tmpfile1;

				while (tmpFile2 != null)
				{
					if (StringUtil.isEqual(tmpFile2, fileName, caseSenSrc))
					{
						// topParent is a local copy, so raising it here affects only later entries
						// in this loop and not the caller.
						topParent = fileName;
						tmpBoolen[0] = false;

						break;
					}
					tmpFile2 = FileUtil.getParentPath(tmpFile2);
				}	// End of for checking whether current file path belong to this deselected source
			}
		}	// End of for check whether there is any deselected source list
	}	// End of is_foundInDeselectSrc_

	public boolean isBackupSetInitiate()
	{
		return false;
	}	// End of isBackupSetInitiate

	public boolean isEnableDeltaMerge()
	{
		return false;
	}	// End of isEnableDeltaMerge

	/**
	 * Returns true if the file is a page file in the root of a drive.
	 *
	 * @param file  The path to check.
	 *
	 * @return True if the file is a system page file, otherwise false.
	 */
	private static boolean isSystemPagefile(String file)
	{
		if (!Environment.isWindows)
		{
			return false;
		}

		ArrayList<String> driveList = DiskUtil.getDriveList();
		for (int i = 0; i < driveList.size(); i++)
		{
			String curDrive = (String) driveList.get(i);
			for (int j = 0; j < pagefileNames.length; j++)
			{
				// The drive string and the page file name are joined directly, and compared
				// without case to the whole path.
				String pagefile = curDrive + pagefileNames[j];
				if (pagefile.equalsIgnoreCase(file))
				{
					return true;
				}
			}
		}
		return false;
	}	// End of isSystemPagefile

	public boolean isFiltered(File file)
	{
		return isFiltered(file, Environment.isWindows);
	}	// End of isFiltered

	public boolean isFiltered(File file, boolean caseSenSrc)
	{
		for (Filter filter : getEffectiveFilterList())
		{
			// A missing or null file is never filtered. The loop runs once per filter, but the
			// existence check does not depend on the filter.
			if (file != null && FileUtil.exists(file))
			{
				int status = filter.getStatus(file, caseSenSrc);
				// Statuses 0 and 1 both count as filtered, because any decision by a filter does.
				// Status 2 counts only for directories under a directory filter.
				if (status == 0 || status == 1)
				{
					return true;
				}
				if (status == 2 && file.isDirectory() && filter.getApplyToDir())
				{
					return true;
				}
			}
		}
		return false;
	}	// End of isFiltered

	public boolean isPartial(String fileName)
	{
		return isPartial(fileName, Environment.isWindows);
	}	// End of isPartial

	public boolean isPartial(String fileName, boolean caseSenSrc)
	{
		// An empty filter list means filters cannot make the path partial here.
		return isPartial(fileName, getSelectedSourceList(), getDeselectedSourceList(), new ArrayList<Filter>(), caseSenSrc);
	}	// End of isPartial

	public boolean isPartial(String fileName, ArrayList<String> selectedSrcList, ArrayList<String> deselectedSrcList, ArrayList<Filter> filterList)
	{
		return isPartial(fileName, selectedSrcList, deselectedSrcList, filterList, Environment.isWindows);
	}	// End of isPartial

	/**
	 * Returns true if some, but not necessarily all, of the children of the file are selected or deselected.
	 */
	public boolean isPartial(String fileName, ArrayList<String> selectedSrcList, ArrayList<String> deselectedSrcList, ArrayList<Filter> filterList,
			boolean caseSenSrc)
	{
		boolean isDrive = Environment.isWindows && fileName.endsWith(":\\");

		if (!isDrive && !fileName.equals("\\\\") && !fileName.equals("/"))
		{
			if (fileName.endsWith("\\"))
			{
				fileName = fileName.substring(0, fileName.lastIndexOf("\\"));
			}
			else if (fileName.endsWith("/"))
			{
				fileName = fileName.substring(0, fileName.lastIndexOf("/"));
			}
		}

		if (DebugLog.debugEnabled)
		{
			DebugLog.printDebug("BackupSet", "isPartial", fileName);
		}

		int status = calculateFilStatus(fileName, filterList, caseSenSrc);
		// Status 2 from the filters settles the path as not partial.
		if (status == 2)
		{
			if (DebugLog.debugEnabled)
			{
				DebugLog.printDebug("BackupSet", "isPartial", fileName + " is NOT partial");
			}
			return false;
		}

		// A filter below this file makes it partial
		for (Filter filter : filterList)
		{
			// The path is partial if it is a strict ancestor of some filter's top directory.
			for (String parent = FileUtil.getParentPath(filter.getTopDir()); parent != null; parent = FileUtil.getParentPath(parent))
			{
				if (StringUtil.isEqual(parent, fileName, caseSenSrc))
				{
					if (DebugLog.debugEnabled)
					{
						DebugLog.printDebug("BackupSet", "isPartial", fileName + " is partial");
					}
					return true;
				}
			}
		}

		// A selected source below this file makes it partial
		for (String selectedFile : selectedSrcList)
		{
			// A strictly deeper selected or deselected entry under this path makes it partial.
			if (isPathPrefixOf(selectedFile, fileName, caseSenSrc) && selectedFile.length() > fileName.length())
			{
				for (String parent = selectedFile; parent != null; parent = FileUtil.getParentPath(parent))
				{
					DebugLog.debugFiltered("BackupSet", "isPartial : alselected selected parent", parent);
					if (StringUtil.isEqual(parent, fileName, caseSenSrc))
					{
						if (DebugLog.debugEnabled)
						{
							DebugLog.printDebug("BackupSet", "isPartial", fileName + " is partial");
						}
						return true;
					}
				}
			}
		}

		// A deselected source below this file makes it partial
		for (String deselectedFile : deselectedSrcList)
		{
			if (isPathPrefixOf(deselectedFile, fileName, caseSenSrc) && deselectedFile.length() > fileName.length())
			{
				for (String parent = deselectedFile; parent != null; parent = FileUtil.getParentPath(parent))
				{
					if (StringUtil.isEqual(parent, fileName, caseSenSrc))
					{
						if (DebugLog.debugEnabled)
						{
							DebugLog.printDebug("BackupSet", "isPartial", fileName + " is partial");
						}
						return true;
					}
				}
			}
		}

		if (DebugLog.debugEnabled)
		{
			DebugLog.printDebug("BackupSet", "isPartial", fileName + " is NOT partial");
		}
		return false;
	}	// End of isPartial

	public boolean isRelated(String fileName)
	{
		return isRelated(fileName, Environment.isWindows);
	}	// End of isRelated

	public boolean isRelated(String fileName, boolean caseSenSrc)
	{
		// The system state pseudo path is never related for these two types.
		if (StringUtil.isEqual(fileName, SystemStateBackupSet.SYSTEM_STATE_PATH, caseSenSrc)
				&& ("System State".equals(getType()) || "Microsoft Exchange Server".equals(getType())))
		{
			return false;
		}

		if (!isPartial(fileName, caseSenSrc) && !isSelected(fileName, caseSenSrc))
		{
			return false;
		}
		return true;
	}	// End of isRelated

	public boolean isSelected(String fileName)
	{
		return isSelected(fileName, Environment.isWindows);
	}	// End of isSelected

	public boolean isSelected(String fileName, boolean caseSenSrc)
	{
		// A decision by an effective filter overrides the source lists. Only an undecided file is
		// checked against them.
		int status = calculateFilStatus(fileName, getEffectiveFilterList(), caseSenSrc);

		if (status == 0) return true;
		else if (status == 1) return false;

		// An empty filter list is passed so the filters are not applied twice.
		return isSelected(fileName, getSelectedSourceList(), getDeselectedSourceList(), new ArrayList<Filter>());
	}	// End of isSelected

	public boolean isSelected(String fileName, ArrayList<String> selectedSrcList, ArrayList<String> deselectedSrcList, ArrayList<Filter> filterList)
	{
		return isSelected(fileName, selectedSrcList, deselectedSrcList, filterList, Environment.isWindows);
	}	// End of isSelected

	public boolean isSelected(String fileName, ArrayList<String> selectedSrcList, ArrayList<String> deselectedSrcList, ArrayList<Filter> filterList,
			boolean caseSenSrc)
	{
		boolean isDrive = Environment.isWindows && fileName.endsWith(":\\");

		if (!isDrive && !fileName.equals("\\\\") && !fileName.equals("/"))
		{
			if (fileName.endsWith("\\"))
			{
				fileName = fileName.substring(0, fileName.lastIndexOf("\\"));
			}
			else if (fileName.endsWith("/"))
			{
				fileName = fileName.substring(0, fileName.lastIndexOf("/"));
			}
		}

		int status = calculateFilStatus(fileName, filterList, caseSenSrc);
		if (status == 0)
		{
			if (DebugLog.debugEnabled)
			{
				DebugLog.printDebug("BackupSet", "isSelected", fileName + " is selected");
			}
			return true;
		}
		if (status == 1)
		{
			if (DebugLog.debugEnabled)
			{
				DebugLog.printDebug("BackupSet", "isSelected", fileName + " is NOT selected");
			}
			return false;
		}

		String[] selectedParent = new String[1];
		boolean isFound = is_foundInSelectSrc_(fileName, selectedSrcList, selectedParent, caseSenSrc);
		String topParent = selectedParent[0];

		// The deselected pass starts from the result of the selected pass. It can only turn true
		// into false.
		boolean[] isSelect = {isFound};
		is_foundInDeselectSrc_(fileName, deselectedSrcList, topParent, isSelect, caseSenSrc);
		boolean selected = isSelect[0];

		if (DebugLog.debugEnabled)
		{
			if (selected)
			{
				DebugLog.printDebug("BackupSet", "isSelected", fileName + " is selected");
			}
			else
			{
				DebugLog.printDebug("BackupSet", "isSelected", fileName + " is NOT selected");
			}
		}
		return selected;
	}	// End of isSelected
	
	/**
	 * Remove all cases when one backup source covers all or some
	 * part(file/directory) of another backup source
	 *
	 * @param fileList the list of directories and files
	 * @param caseSenSrc  true if the backup source is case sensitive, false otherwise
	 */
	public void removeDuplicate(List fileList, boolean caseSenSrc)
	{
		for (int i = 0; i < fileList.size(); i++)
		{
			for (int j = i + 1; j < fileList.size(); j++)
			{
				String path1 = (String) fileList.get(i);
				String path2 = (String) fileList.get(j);

				File tmpFile1 = new File(path1);
				File tmpFile2 = new File(path2);

				// File.equals compares paths under the platform's case rules.
				if (tmpFile1.equals(tmpFile2))
				{
					fileList.remove(j);
					removeDuplicate(fileList, caseSenSrc);
					return;
				}

				File parent1 = null;
				File parent2 = null;

				// if path1 starts with path2
				if (isPathPrefixOf(path1, path2, caseSenSrc))
				{
					parent2 = tmpFile2.getParentFile();
					parent1 = tmpFile1.getParentFile();

					// Entries with the same parent are siblings that only share text, such as
					// "/a/doc" and "/a/docs". Both are kept.
					if (parent2 == null || parent1 == null || !parent1.equals(parent2))
					{
						fileList.remove(i);
						removeDuplicate(fileList, caseSenSrc);
						return;
					}
				}
				// else if path2 starts with path1
				else if (isPathPrefixOf(path2, path1, caseSenSrc))
				{
					parent2 = tmpFile2.getParentFile();
					parent1 = tmpFile1.getParentFile();

					if (parent2 == null || parent1 == null || !parent1.equals(parent2))
					{
						fileList.remove(j);
						removeDuplicate(fileList, caseSenSrc);
						return;
					}
				}
			}	// End of for, inner loop
		}	// End of for, outer loop
	}	// End of removeDuplicate()

	/**
	 * Select a file and all of its children.
	 *
	 * @param fileName Name of the file in question.
	 * @param appManager Application manager used to list children, or null for the file system.
	 */
	public void selectAll(String fileName, BackupFileIndex appManager)
	{
		boolean selected = isSelected(fileName, Environment.isWindows);
		boolean partial = isPartial(fileName, Environment.isWindows);

		// file already selected, no ops	
		if (!partial && selected)
		{
			return;
		}
		else if (!partial && !selected)
		{
			doUserSelect(fileName, appManager);
		}
		else if (partial && !selected)
		{
			doUserSelect(fileName, appManager);
			doUserSelect(fileName, appManager);
		}
		else if (partial && selected)
		{
			doUserSelect(fileName, appManager);
			doUserSelect(fileName, appManager);
			doUserSelect(fileName, appManager);
		}
	}	// End of selectAll

	/**
	 * Select a file and all of its children.
	 *
	 * @param file     The file to select.
	 */
	public void selectAll(File file)
	{
		if (file == null)
			return;

		selectAll(file.getPath(), null);
	} // End of selectAll

	/**
	 * @return True if there is no backup souce in the backup set, otherwise
	 *         false;
	 */
	public boolean isNoBackupSourceSelected()
	{
		// An empty source list still counts as having a source for system state, for Exchange with
		// system state, and for file sets with a source shortcut.
		if (getSelectedSourceList().isEmpty() && getEffectiveFilterList().isEmpty())
		{
			String type = getType();
			if ("System State".equals(type))
				return false;
			if ("Microsoft Exchange Server".equals(type) && isMSExchangeBackupIncludeSystemState())
				return false;
			if ("FILE".equals(type))
			{
				AbstractApplicationSettings applicationSettings = this.getApplicationSettings();
				if (applicationSettings == null)
					return true;
				if (applicationSettings instanceof FileSettings)
				{
					FileSettings fileSettings = (FileSettings) applicationSettings;

					if (BackupSrcShortCutManager.hasShortCut(fileSettings)) // the type is FILE, and contains backup source shortcut
						return false;
				}
			}
			return true;
		}
		return false;
	}	// End of isNoBackupSourceSelected()

	public TimeZone getTimeZone()
	{
		if (projectInfo != null)
		{
			// The profile is fetched but not used. The time zone is the static default from
			// UserProfile.
			projectInfo.getProfile();
			return UserProfile.getDefaultTimeZone();
		}

		// Without a ProjectInfo the time zone is null, and it is passed on as null to the schedule
		// overloads.
		return null;
	}	// End of getTimeZone

	public AbstractSchedule.StartStop atScheduledTime()
	{
		return atScheduledTime(getTimeZone());
	}	// End of atScheduledTime

	public String getBackupJobName()
	{
		return getBackupJobName(getTimeZone());
	}	// End of getBackupJobName

	public String getDeltaType()
	{
		return getDeltaType(getTimeZone());
	}	// End of getDeltaType

	public Collection getNextStartStops()
	{
		return getNextStartStops(getTimeZone());
	}	// End of getNextStartStops()

	public Collection getNextStartStops(ArrayList<? extends AbstractSchedule> scheduleList)
	{
		return getNextStartStops(scheduleList, getTimeZone());
	}	// End of getNextStartStops

	public AbstractSchedule.StartStop isScheduledTime()
	{
		return isScheduledTime(getTimeZone());
	}	// End of isScheduledTime

	public boolean isRunOnMultipleComputersSupported()
	{
		return false;
	}	// End of isRunOnMultipleComputersSupported 

	public boolean isRunCdpOnThisComputer()
	{
		return runCdpOnThisComputer;
	}	// End of isRunCdpOnThisComputer

	public void setRunCdpOnThisComputer(boolean runCdp)
	{
		this.runCdpOnThisComputer = runCdp;
	}	// End of setRunCdpOnThisComputer

	public boolean isRunScheduleOnThisComputer()
	{
		return runScheduleOnThisComputer;
	}	// End of isRunScheduleOnThisComputer

	public void setRunScheduleOnThisComputer(boolean runSchedule)
	{
		this.runScheduleOnThisComputer = runSchedule;
	}	// End of setRunScheduleOnThisComputer

	public boolean isShowLogoutBackupReminderOnThisComputer()
	{
		return showLogoutBackupReminderOnThisComputer;
	}	// End of isShowLogoutBackupReminderOnThisComputer

	public void setShowLogoutBackupReminderOnThisComputer(boolean show)
	{
		this.showLogoutBackupReminderOnThisComputer = show;
	}	// End of setShowLogoutBackupReminderOnThisComputer

	public boolean isShowOfflineBackupReminderOnThisComputer()
	{
		return showOfflineBackupReminderOnThisComputer;
	}	// End of isShowOfflineBackupReminderOnThisComputer

	public void setShowOfflineBackupReminderOnThisComputer(boolean show)
	{
		this.showOfflineBackupReminderOnThisComputer = show;
	}	// End of setShowOfflineBackupReminderOnThisComputer

	
	/**
	 * Copy the profile variables to the settings before writing.
	 */
	protected void preWrite()
	{
		ScheduleSettings scheduleSettings = getScheduleSettings();
		if (scheduleSettings != null)
		{
			String scheduleComputerName = getEffectiveComputerName(isRunScheduleOnThisComputer(), scheduleSettings.getComputerName(), isRunOnMultipleComputersSupported());
			scheduleSettings.setComputerName(scheduleComputerName);
		}

		AbstractCDPSettings cdpSettings = getCdpSettings();
		if (cdpSettings != null)
		{
			String cdpComputerName = getEffectiveComputerName(isRunCdpOnThisComputer(), cdpSettings.getComputerName(), isRunOnMultipleComputersSupported());
			cdpSettings.setComputerName(cdpComputerName);
		}

		ReminderSettings reminderSettings = getReminderSettings();
		if (reminderSettings != null)
		{
			String logMsgOutReminderName = getEffectiveComputerName(isShowLogoutBackupReminderOnThisComputer(), reminderSettings.getLogoutReminderComputerName(), isRunOnMultipleComputersSupported());
			reminderSettings.setLogoutReminderComputerName(logMsgOutReminderName);

			String offlineBackupReminderName = getEffectiveComputerName(isShowOfflineBackupReminderOnThisComputer(), reminderSettings.getOfflineBackupComputerName(), isRunOnMultipleComputersSupported());
			reminderSettings.setOfflineBackupComputerName(offlineBackupReminderName);
		}

		super.preWrite();
	} // end of preWrite

	/**
	 * Returns the effective computer name for schedule or CDP.
	 *
	 * @param isRunOnThisComputer true to include, otherwise false
	 * @param computerList the computer name to exclude or include
	 * @param isRunOnMultipleComputersSupported true to extracted the computerList based on isRunOnThisComputer field; otherwise, return computerList
	 * @return the effective computer name for schedule or CDP.
	 */
	public static String getEffectiveComputerName(boolean isRunOnThisComputer, String computerList, boolean isRunOnMultipleComputersSupported)
	{
		String thisComputerName = Environment.getComputerName();
		if (thisComputerName != null)
		{
			thisComputerName = thisComputerName.trim();
		}
		if (!isRunOnMultipleComputersSupported)
		{
			if ((thisComputerName == null) || ("".equals(thisComputerName)))
			{
				// An unknown name becomes "*", which is the marker for any computer.
				thisComputerName = "*";
			}
			if (isRunOnThisComputer)
			{
				return thisComputerName;
			}
			else
			{
				if ((!"*".equals(computerList)) && (!thisComputerName.equalsIgnoreCase(computerList)))
				{
					return computerList;
				}
				else
				{
					return null;
				}
			}
		}

		// In multi-computer mode, an unknown name leaves the list unchanged.
		if ((thisComputerName == null) || ("".equals(thisComputerName)))
		{
			return computerList;
		}

		// Multi-computer example: with this computer "B" and list "A,B", the result is "B,A" when
		// the flag is on and "A" when it is off. This computer alone gives "B" or null.
		String[] computers = StringUtil.split(computerList, ",");
		// This computer's name is found in the list ignoring case.
		int i = StringUtil.indexOf(computers, thisComputerName, true);
		String returnComputerList = null;
		if (i != -1)
		{
			// Remove this computer from the computer list
			String[] computerList2 = StringUtil.remove(computers, i, 1);
			if ((computerList2 != null) && (computerList2.length > 0))
			{
				returnComputerList = StringUtil.join(computerList2, ",");
			}
		}
		else
		{
			returnComputerList = computerList;
		}

		if (!isRunOnThisComputer)
		{
			return returnComputerList;
		}

		if (returnComputerList != null)
		{
			// Append this computer's name to the front of the list.
			String[] computerList3 = { thisComputerName, returnComputerList };
			return StringUtil.join(computerList3, ",");
		}

		return thisComputerName;
	} // End of getEffectiveComputerName

	public static BackupSet getInstance(ProjectInfo info, com.ixdaria.obx.cxp.cloud.BackupSet backupSetBase)
	{
		if (backupSetBase == null)
			return null;

		BackupSet backupSet = new BackupSet(info);
		// The base settings are copied into a new instance, and then the flags for this computer
		// are worked out from the stored computer names.
		backupSet = (BackupSet) backupSetBase.clone(backupSet);

		// Profile variables
		ScheduleSettings scheduleSettings = backupSet.getScheduleSettings();
		if (scheduleSettings != null)
		{
			backupSet.setRunScheduleOnThisComputer(backupSet.isEnabledForThisComputer(scheduleSettings.getComputerName()));
		}

		AbstractCDPSettings cdpSettings = backupSet.getCdpSettings();
		if (cdpSettings != null)
		{
			backupSet.setRunCdpOnThisComputer(backupSet.isEnabledForThisComputer(cdpSettings.getComputerName()));
		}

		ReminderSettings reminderSettings = backupSet.getReminderSettings();
		if (reminderSettings != null)
		{
			backupSet.setShowLogoutBackupReminderOnThisComputer(backupSet.isEnabledForThisComputer(reminderSettings.getLogoutReminderComputerName()));
			backupSet.setShowOfflineBackupReminderOnThisComputer(backupSet.isEnabledForThisComputer(reminderSettings.getOfflineBackupComputerName()));
		}

		return backupSet;
	}	// End of getInstance

	private boolean isEnabledForThisComputer(String computerList)
	{
		return isEnabledOnThisComputer(computerList, isRunOnMultipleComputersSupported() );
	}

	public static boolean isEnabledOnThisComputer(String computerList, boolean isRunOnMultipleComputersSupported)
	{
		return isEnabledOnComputer(Environment.getComputerName(), computerList, isRunOnMultipleComputersSupported);
	}	// End of isEnabledOnThisComputer

	public static boolean isEnabledOnComputer(String computerName, String computerList, boolean isRunOnMultipleComputersSupported)
	{
		if (!isRunOnMultipleComputersSupported)
			return isEnabledForComputer(computerName, computerList);

		String computers[] = null;
		if (computerList != null)
		{
			computers = StringUtil.split(computerList, ",");
		}

		// A null list disables the setting. Each name in the list is then checked on its own.
		if (computers == null)
		{
			return false;
		}

		for (String computer : computers)
		{
			if (isEnabledForComputer(computerName, computer))
			{
				return true;
			}
		}

		return false;
	} // End of isEnabledOnComputer

	private static boolean isEnabledForComputer(String computerName, String computerList)
	{
		// A blank or null list means disabled. "*" enables every computer, and otherwise the names
		// are compared ignoring case after trimming.
		if (computerList == null || "".equals((computerList = computerList.trim())))
			return false;

		if ((computerList.equals("*") || (computerName != null && computerList.equalsIgnoreCase(computerName
																																															.trim()))))
		{
			return true;
		}
		else
		{
			return false;
		}
	}	// End of isEnabledForComputer

	public String getRelativeTempFolder(AbstractDestination destination, String tmpRoot)
	{
		String tempFolder = null;

		if (destination == null)
		{
			return tmpRoot;
		}

		// Example: the root "/tmp" with destination "Cloud" and id "7" gives "/tmp" + separator +
		// "Cloud@7".
		tempFolder = tmpRoot + File.separator + destination.getName() + "@" + destination.getId();

		return tempFolder;
	}	// End of getRelativeTempFolder

	/**
	 * Returns the list of effective filter.
	 * If the filter settings is configured but not enabled, an empty effective filter list is returned.
	 *
	 * @return The list of effective filter.
	 */
	public ArrayList<Filter> getEffectiveFilterList()
	{
		FilterSettings filterSettings = getFilterSettings();
		if (filterSettings != null && filterSettings.getEnabled())
		{
			// This is the filter settings' own list, not a copy, so changes to it affect the
			// settings.
			return filterSettings.getFilters();
		}
		else
		{
			return new ArrayList<Filter>();
		}
	}	// End of getEffectiveFilterList

	public AbstractDestination getDestination(String id)
	{
		// The ID is trimmed before the lookup. A blank or unknown ID throws rather than returning
		// null.
		if (id == null || "".equals((id = id.trim())))
		{
			throw new RuntimeException("[BackupSet.getDestination] Invalid destination ID: " + id);
		}

		DestinationSettings destinationSettings = getDestinationSettings();
		AbstractDestination dest = destinationSettings == null ? null : destinationSettings.findDestinationById(id);
		if (dest == null)
		{
			throw new RuntimeException("[BackupSet.getDestination] Destination not found, ID: " + id);
		}

		return dest;
	}	// End of getDestination

	public IAccessInfo getAccessInfo(String destinationId)
	{
		AbstractDestination dest = getDestination(destinationId);

		EncryptionSettings encryptionSettings = getEncryptionSettings();
		UserProfile userProfile = projectInfo != null ? projectInfo.getProfile() : null;

		IAccessInfo accessInfo = dest.getAccessInfo(encryptionSettings == null ? null : encryptionSettings.getKey(),
				userProfile == null ? null : userProfile.getProxySettings());

		return accessInfo;
	}

	public BackupFileIndex getApplicationManager() throws Exception
	{
		BackupFileIndex appManager = null;
		String type = getType();

		if ("Microsoft Exchange Server".equals(type))
		{
			appManager = new ExchangeBackupHandler(this);
		}
		else if ("Microsoft Exchange Mail".equals(type) || "Microsoft Exchange Mail (MAPI)".equals(type))
		{
			appManager = new MAPIMailBackupFileHandler(this);
		}
		else if ("Microsoft SQL Server".equals(type))
		{
			appManager = new SQLServerVSSBackup(this);
		}
		else if ("Oracle Database Server".equals(type))
		{
			appManager = OracleDbBackupSet.fromBackupSet(this);
		}
		else if ("MySQL".equals(type))
		{
			appManager = new MySQLBackupMgr(this);
		}
		else if ("Lotus Domino".equals(type))
		{
			appManager = new LotusDominoBackup();
		}
		else if ("Lotus Notes".equals(type))
		{
			appManager = new LotusNotesBackup();
		}
		else if ("Microsoft Windows Virtualization".equals(type))
		{
			appManager = new HyperVBackupMgr(this);
		}
		else if ("VMware Virtualization".equals(type))
		{
			appManager = new VmConnector(this);
		}
		else if ("System State".equals(type))
		{
			if (SystemStateBackupSet.isPlatformSupported())
			{
				appManager = new SystemStateBackupSet(this);
			}
			else if (SystemStateBackupHandler.isServerBackupAvailable())
			{
				appManager = new SystemStateBackupHandler(this);
			}
		}
		else if ("Microsoft Windows System Backup".equals(type))
		{
			appManager = new SystemStateBackupHandler(this);
		}

		// Types not listed here, including FILE, give null. For system state it is also null when
		// neither handler is available.
		return appManager;
	}

	public NamePair[] getBackupTypes()
	{
		NamePair backupTypes[] = null;
		String type = getType();

		if ("Microsoft Exchange Server".equals(type))
		{
			backupTypes = ExchangeBackupHandler.getBackupTypes();
		}
		else if ("Microsoft Exchange Mail".equals(type) || "Microsoft Exchange Mail (MAPI)".equals(type))
		{
			backupTypes = new NamePair[0];
		}
		else if ("Microsoft SQL Server".equals(type))
		{
			backupTypes = SQLServerVSSBackup.getBackupTypes();
		}
		else if ("Oracle Database Server".equals(type))
		{
			backupTypes = OracleDbBackupSet.getLogfileNames();
		}
		else if ("MySQL".equals(type))
		{
			backupTypes = MySQLBackupMgr.getOptions();
		}
		else if ("Lotus Domino".equals(type))
		{
			backupTypes = LotusDominoBackup.getMessages();
		}
		else if ("Lotus Notes".equals(type))
		{
			backupTypes = LotusNotesBackup.getBackupTypes();
		}
		else if ("Microsoft Windows Virtualization".equals(type))
		{
			backupTypes = HyperVBackupMgr.getEmptyArray();
		}
		else if ("VMware Virtualization".equals(type))
		{
			backupTypes = new NamePair[0];
		}
		else if ("System State".equals(type))
		{
			backupTypes = SystemStateBackupSet.getOptions();
		}
		else if ("Microsoft Windows System Backup".equals(type))
		{
			backupTypes = SystemStateBackupHandler.getSupportedFeatures();
		}

		// An unknown type, or a helper that returns null, gives an empty array.
		if (backupTypes == null)
		{
			backupTypes = new NamePair[0];
		}
		return backupTypes;
	}

	public boolean isRunWinAuthenBackupSet()
	{
		// Windows authentication applies if the schedule runs on this computer or the base class
		// asks for it.
		if (!isRunScheduleOnThisComputer() && !super.isRunWinAuthenBackupSet())
		{
			return false;
		}
		return true;
	} // end of isRunWinAuthenBackupSet

	/**
	 * Returns the backup source shortcut paths of the file settings.
	 *
	 * @return the backup source shortcut paths
	 */
	public ArrayList<String> getBackupSrcShortCutPath() throws Exception
	{
		AbstractApplicationSettings appSettings = getApplicationSettings();

		if (appSettings != null && appSettings instanceof FileSettings)
		{
			FileSettings fileSettings = (FileSettings) appSettings;
			return BackupSrcShortCutManager.getShortCutPaths(fileSettings);
		}
		else
		{
			throw new Exception("FileSettings = NULL");
		}

	} // end of getBackupSrcShortCutPath

	public boolean isRestoreRawSupported()
	{
		// getApplicationSettings() must not be null here.
		return isRestoreRawSupported(getType(), getApplicationSettings().getVersion());
	}	// End of isRestoreRawSupported

	public static boolean isRestoreRawSupported(String type, String settingsVersion)
	{
		return "Lotus Domino".equals(type) || "Lotus Notes".equals(type) || "Microsoft Exchange Server".equals(type) || "Microsoft SQL Server".equals(type) || "Microsoft Windows Virtualization".equals(type) || "MySQL".equals(type) || "Oracle Database Server".equals(type) || ("VMware Virtualization".equals(type) && VMHostBase.isSupportedHostType(settingsVersion));
	}	// End of isRestoreRawSupported

	public boolean isSearchSupported()
	{
		return isSearchSupported(getType(), getApplicationSettings().getVersion());
	}	// End of isSearchSupported

	public static boolean isSearchSupported(String type, String settingsVersion)
	{
		// The ternary binds last, so the result is false for both Exchange mail types and for
		// VMware with raw restore, and true for all other types.
		return "Microsoft Exchange Mail".equals(type) || "Microsoft Exchange Mail (MAPI)".equals(type) || ("VMware Virtualization"
																																																				 .equals(type) && VMHostBase
																																																				 .isSupportedHostType(settingsVersion)) ? false : true;
	}	// End of isSearchSupported

	public boolean isUploadPermission()
	{
		// The VMware edition always has upload permission.
		return Environment.isVmwareEdition ? true : super.isUploadPermission();
	}	// End of isUploadPermission

	@Override
	public com.ixdaria.obx.cxp.cloud.BackupSet newClone()
	{
		return this.clone_3();
	}

	@Override
	public BackupSet clone()
	{
		return this.clone_3();
	}
}
