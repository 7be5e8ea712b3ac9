/*
 * Builds and holds the per-installation context for backup work. It resolves the application home,
 * a setting home with its config, log, temp and ipc folders, and a user profile whose class
 * depends on the product code in config.ini. It then lazily creates and caches the license,
 * report, update and related managers, each of which obtains the shared system logger. A static
 * initializer picks platform helpers once per class load, and those helpers drive the location ID,
 * the common application folder and Mac folder access. The constructor runs in a fixed order:
 * paths and config, then profile, then the home.txt list of setting homes, and only then does it
 * publish the instance to ProjectContext.
 */
package com.ixdaria.obc.core;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.CodeLookup;
import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.obc.core.bset.file.BackupFileSystemFactory;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.BackupSetRegistry;
import com.ixdaria.obc.core.profile.ConfigFile;
import com.ixdaria.obc.core.profile.FreeUserProfile;
import com.ixdaria.obc.core.profile.HomeUserProfile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckManager;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BuyManager;
import com.alrero.backup.CloudBackupRunner;
import com.alrero.backup.DefaultBackupSetCmd;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.License;
import com.alrero.backup.LicenseException;
import com.alrero.backup.LicenseManager2;
import com.alrero.backup.LicenseMessages;
import com.alrero.backup.LicenseServerException;
import com.alrero.backup.LocalizedResources;
import com.alrero.backup.NamePair;
import com.alrero.backup.NotificationSettings;
import com.alrero.backup.PlatformFlags;
import com.alrero.backup.ReminderManager;
import com.alrero.backup.ReportManager;
import com.alrero.backup.ReportScheduler;
import com.alrero.backup.SchedulerIpcThread;
import com.alrero.backup.SettingEntry;
import com.alrero.backup.SpaceFreeUpManager;
import com.alrero.backup.UpdateManager;
import com.alrero.backup.VMHostType;
import com.alrero.backup.VmConstants;
import com.alrero.backup.VmException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

public class ProjectInfo
{
	/**
	 * Created once at class load and shared by every caller, independent of any ProjectInfo
	 * instance.
	 */
	public static final BackupFileSystemFactory fileStore = new BackupFileSystemFactory();
	
	/**
	 * Field initializers and static blocks run in source order, so this null initializer must stay
	 * above the static block or it would reset the helper the block assigns.
	 */
	private static MacDiskUtil macUtil = null;
	
	private static NixUtil nixUtil = null;
	
	private static FileSystemStat fileSystemStat = null;
	
	/**
	 * Chooses one platform helper per class load: the registry helper on Windows, the disk helper
	 * on Mac, NixUtil elsewhere; the other helpers stay null and callers test for null to pick a
	 * path.
	 */
	static
	{
		GeneralEvent ge = new GeneralEvent();
		try
		{
			fileSystemStat = FileSystemStat.getInstance();
			if (PlatformFlags.isWindows)
			{
				if (WindowsRegistryUtil.isWindowsPlatform)
					wu = new WindowsRegistryUtil();
			}
			else if (PlatformFlags.isMac)
			{
				// Set before any folder iteration on Mac so the folder iterator reads this
				// property and takes its Java-only path.
				System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
				if (MacDiskUtil.isMacOsPlatform)
					macUtil = new MacDiskUtil();
			}
			else
			{
				nixUtil = NixUtil.getInstance();
			}
		}
		catch (Throwable t)
		{
			// Any Throwable is swallowed so that loading the class still succeeds; helpers not yet
			// assigned stay null and the getters below fall back to their non-native branches.
			if (DebugLog.debugEnabled)
				t.printStackTrace();
		}
	}
	
	private URL serverUrl = null;
	private String serverName = null;
	private String secretKey = null;
	private String accessToken = null;
	private String appHomePath = null;
	private ConfigFile configIniFile;
	private CustomInfo customInfo;
	private String customSettingHome = null;
	private String settingHomePath = null;
	private UserProfile profile;
	/**
	 * Static, so the edition is shared by all instances and set by whichever instance last ran
	 * initProfile; it is null until the first constructor reaches initProfile, and
	 * getDefaultSettingHome, isCBP and the manager getters dereference it.
	 */
	private static Edition constant = null;
	private BackupSetRegistry defaultBackupSets = null;
	private ReportScheduler systemLogger = null;
	private BuyManager buyManager = null;
	private IntegrityCheckManager integrityCheckManager = null;
	private LicenseManager2 licenseManager = null;
	private ReminderManager reminderManager = null;
	private ReportManager reportManager = null;
	private CloudBackupRunner surveyManager = null;
	/**
	 * Only getReportManager synchronizes on this lock; the other lazy getters check and assign
	 * their fields without locking.
	 */
	private Object reportManagerLock = new Object();
	private SpaceFreeUpManager spaceFreeUpManager;
	private UpdateManager updateManager = null;
	private boolean isGuiMode = false;
	private boolean forceLicenseCheck = false;
	/**
	 * Initialized after the static block has run, so getLocationID already sees wu and macUtil;
	 * placed above that block it would only ever reach the time zone or -1 fallback.
	 */
	private static final WebUrlBuilder webConstant = new WebUrlBuilder(getLocationID());
	
	/**
	 * Stays null when creating it fails in the constructor, and uploadSurveyInfo then does
	 * nothing.
	 */
	private SchedulerIpcThread commonAppLock = null;
	
	/**
	 * Has no initializer, so declaring it below the static block does not overwrite the value the
	 * block assigns.
	 */
	private static WindowsRegistryUtil wu;

	/**
	 * The shorter constructors all funnel into the eight-argument one, defaulting to the default
	 * setting home, no server details, non-GUI mode and no forced license check.
	 */
	public ProjectInfo(String appHome) throws IOException, SAXException
	{
		this(appHome, false, false);
	}

	public ProjectInfo(String appHome, boolean isGuiMode, boolean forceLicenseCheck) throws IOException, SAXException
	{
		this(appHome, null, isGuiMode, forceLicenseCheck);
	}

	public ProjectInfo(String appHome, String customSettingHome) throws IOException, SAXException
	{
		this(appHome, customSettingHome, false, false);
	}

	public ProjectInfo(String appHome, String customSettingHome, boolean isGuiMode, boolean forceLicenseCheck)
									throws IOException, SAXException
	{
		this(appHome, customSettingHome, null, null, null, null, isGuiMode, forceLicenseCheck);
	}

	/**
	 * The one constructor that passes server details, and it always runs in GUI mode without the
	 * forced license check.
	 */
	public ProjectInfo(String appHome, URL serverUrl, String serverName, String secretKey, String accessToken)
									throws IOException, SAXException
	{
		this(appHome, null, serverUrl, serverName, secretKey, accessToken, true, false);
	}

	public ProjectInfo(String appHome, String customSettingHome, URL serverUrl, String serverName, String secretKey,
										String accessToken, boolean isGuiMode, boolean forceLicenseCheck)
									throws IOException, SAXException
	{
		File appHomeFile = new File(appHome);
		// The canonical form resolves relative parts, so every later path built from getAppHome is
		// absolute; it throws IOException when the path cannot be resolved.
		this.appHomePath = appHomeFile.getCanonicalPath();
		if (customSettingHome != null)
		{
			this.customSettingHome = customSettingHome;
		}
		this.isGuiMode = isGuiMode;
		this.forceLicenseCheck = forceLicenseCheck;
		this.serverUrl = serverUrl;
		this.serverName = serverName;
		this.secretKey = secretKey;
		this.accessToken = accessToken;
		try
		{
			// A failure to create the lock is ignored on purpose, leaving commonAppLock null
			// rather than aborting construction.
			File commonAppDir = getCommonAppFolder(appHomeFile);
			commonAppLock = new SchedulerIpcThread(commonAppDir);
		}
		catch(Throwable exception){}
		// The cbf edition uses a built-in config named "cbf" and a default CustomInfo instead of
		// reading custom.xml and config.ini from the application home.
		if (EnvironmentFlags.cbfEdition)
		{
			this.customInfo = new CustomInfo();
			this.configIniFile = new ConfigFile("cbf");
		}
		else
		{
			File customFile = new File(appHomeFile, "custom.xml");
			this.customInfo = new CustomInfo(customFile);
			File configIniFile = getDefaultConfiginiFile(this.getAppHome());
			this.configIniFile = new ConfigFile(configIniFile);
		}

		// Must follow the config load because it reads the product name from configIniFile, and
		// must precede updateHomeFile, which needs settingHomePath.
		initProfile();

		// home.txt lists each setting home in use, whose running backups hold a software update
		updateHomeFile();

		// Done last so ProjectContext only receives an instance whose profile and paths are set.
		ProjectContext.setProjectInfo(this);
	}

	/**
	 * Tries sources in order: the Windows registry helper, then the Mac location code mapped
	 * through CodeLookup, then the default time zone ID if the platform flag allows it; -1 means
	 * no location, also returned on any Throwable.
	 */
	public static int getLocationID()
	{
		try
		{
			if (wu != null)
			{
				return wu.getLocationID();
			}
			else if (macUtil != null)
			{
				return CodeLookup.getKeyByValue(macUtil.getLocationCode());
			}
			else if (PlatformFlags.useTimeZoneLocation)
				return CodeLookup.getCodeOrDefault(TimeZone.getDefault().getID());
			else
				return -1;
		}
		catch (Throwable e)
		{
			if (DebugLog.debugEnabled)
			{
				e.printStackTrace();
			}
		}
		return -1;
	}

	public static final File getHomeFile(File appHomeFile)
	{
		// Null-safe: a null folder gives null rather than a home.txt path.
		return appHomeFile == null ? null: new File(appHomeFile, "home.txt");
	}
	
	/**
	 * On Windows with the registry helper, appends the application folder's own name to the folder
	 * path the helper returns for this code, so C:\Apps\X with a helper path of D:\Data gives
	 * D:\Data\X; an empty helper path and all other platforms use the application home itself.
	 */
	public static File getCommonAppFolder(File appHomeFile)
	{
		if (wu != null)
		{
			String commonAppFolder = wu.getSHfolderPath((short) 0x23);
			if (!"".equals(commonAppFolder))
			{
				String appFolderName = appHomeFile.getName();
				return new File(commonAppFolder+File.separator+appFolderName);
			}
			else
			{
				return appHomeFile;
			}
		}
		else
		{
			return appHomeFile;
		}
	}
	
	public boolean isGui()
	{
		return isGuiMode;
	}

	/**
	 * Reads home.txt from the common application folder, keeping each distinct line once in order
	 * of first appearance; duplicates are matched exactly, case included.
	 */
	public static ArrayList<String> readHomeTextFile(File appHome) throws IOException
	{

		File si_new = getCommonAppFolder(appHome);
		File siFile = getHomeFile(si_new);

		ArrayList<String> mFile = new ArrayList<String>();
		if (!siFile.exists())
		{

			// A missing file is created empty, so the next write finds it, and an empty list is
			// returned; this throws IOException if the folder itself does not exist.
			siFile.createNewFile();

			return mFile;
		}

		BufferedReader br = new BufferedReader(new FileReader(siFile.getAbsolutePath()));

		try
		{

			String line = null;

			while ((line = br.readLine()) != null)
			{
				if (!mFile.contains(line))
				{
					mFile.add(line);
				}

			}

		}
		finally
		{
			br.close();
		}

		return mFile;

	}

	/**
	 * Rewrites the whole home.txt in the common application folder, ending every entry, the last
	 * included, with Edition.lineSeparator; an empty list leaves an empty file.
	 */
	public static void writeHomeTextFile(ArrayList<String> mFile, File appHome) throws FileNotFoundException
	{

		File si_new = getCommonAppFolder(appHome);
		File siFile = getHomeFile(si_new);

		StringBuffer sb = new StringBuffer(200);
		for (String element : mFile)
		{

			sb.append(element + Edition.lineSeparator);
		}

		FileOutputStream fos = new FileOutputStream(siFile.getAbsolutePath());
		PrintStream ps = new PrintStream(fos);

		try
		{
			ps.print(sb);
		}
		finally
		{
			ps.close();

		}
	}

	private void initProfile() throws IOException, SAXException
	{
		// Reassigns the static edition from this instance's config, which also affects other
		// instances that read getConstant.
		constant = Edition.forCode(this.configIniFile.getProductName());

		File settingHome = null;
		String settingHomePath = customSettingHome;
		// A null or empty custom home selects the default: with user.home /home/u and product code
		// "cbp", this gives /home/u/.cbp, created if absent.
		if (settingHomePath == null || "".equals(settingHomePath))
		{
			settingHomePath = getDefaultSettingHome();
			settingHome = new File(settingHomePath).getCanonicalFile();
			settingHomePath = settingHome.getAbsolutePath();
			if (!settingHome.exists())
			{
				FileUtil.makeDirectories(settingHome, true);
				setFolderChildInherit(settingHome.getAbsolutePath());
				// If the folder still does not exist after trying to create it, settings fall back
				// to the application home; a custom setting home is used as given, without
				// canonicalizing or creating it.
				if (!settingHome.exists())
				{
					settingHomePath = this.appHomePath;
				}
			}
		}
		this.settingHomePath = settingHomePath;

		// Needs this.settingHomePath assigned just above, since getSettingHome reads it.
		ensureHomeDirs();
		
		UserProfile p = null;
		File profileFile = getProfileFile();
		// The product code picks the profile class; only the cbf profile receives the server URL,
		// name, secret key and access token passed to the constructor.
		if ("cbf".equals(constant.getProductCode()))
		{
			p = new FreeUserProfile(this, profileFile, serverUrl, serverName, secretKey, accessToken);
		}
		else if ("cbh".equals(constant.getProductCode()))
		{
			HomeUserProfile profile = new HomeUserProfile(this, profileFile);
			// A home profile without a cbf user ID takes its language from config.ini's
			// app.system.conf.language.
			if(profile.getCbfUserId() == null || "".equals(profile.getCbfUserId()))
			{
				profile.setLanguage(configIniFile.getProperty("app.system.conf.language"));
			}
			p = profile;
		}
		else
		{
			p = new UserProfile(this, profileFile);
		}

		this.profile = p;

		// Reads the field assigned just above, not the local declared inside the cbh branch.
		if (!EnvironmentFlags.cbfEdition)
		{
			LocalizedResources.setLanguage(profile.getLanguage());
		}
	}

	/**
	 * Keeps the in-memory language across the reload and saves it back, so a language chosen in
	 * this session is not replaced by the one on disk.
	 */
	public void reloadProfile() throws IOException, SAXException
	{
		String language = profile.getLanguage();
		profile.reload();
		profile.setLanguage(language);
		profile.save();
	}

	/**
	 * Creates no folders; it loads option files from the setting home first and then from the
	 * application home.
	 */
	private synchronized void ensureHomeDirs()
	{
		File settingHome = getSettingHome();
		File appHome = getAppHome();
		ConfigLoader.loadOptionFiles(settingHome);
		ConfigLoader.loadOptionFiles(appHome);
	}

	public boolean isEnabledRunningConcurrentJob()
	{
		return false;
	}

	public FileSystemStat getFileSystemStatUtil()
	{
		return fileSystemStat;
	}
	
	public static WindowsRegistryUtil getWindowsUtil()
	{
		return wu;
	}
	
	public static MacDiskUtil getMacUtil()
	{
		return macUtil;
	}
	
	public static NixUtil getNixUtil()
	{
		return nixUtil;
	}
	
	/**
	 * Combines user.home with a dot and the product code, and requires initProfile to have set the
	 * edition first.
	 */
	public String getDefaultSettingHome()
	{
		String userHome = System.getProperty("user.home");
		String productCode = constant.getProductCode();
		return userHome + File.separator + "." + productCode;
	}

	public static ObcRes getResource()
	{
		return ObcRes.RESOURCES;
	}

	private static final File toFile(String path)
	{
		return path == null ? null : new File(path);
	}

	public final File getAppHome()
	{
		return toFile(appHomePath);
	}

	public final File getSettingHome()
	{
		// Throws NullPointerException if settingHomePath is still null, so it is only usable once
		// initProfile has run.
		return new File(settingHomePath);
	}

	public final File getHomeFile()
	{
		// The same home.txt that readHomeTextFile and writeHomeTextFile use, located under the
		// common application folder.
		return getHomeFile(getCommonAppFolder(getAppHome()));
	}

	/**
	 * The settings.sys, cbhlogon.sys, BsList.ini, Language.ini, LogoutBset.ini, OfflineBset.ini
	 * and license files below all sit here; for setting home /home/u/.cbp the profile is
	 * /home/u/.cbp/config/settings.sys.
	 */
	public final File getConfigHome()
	{
		File settingHome = getSettingHome();
		return new File(settingHome, "config");
	}

	public final File getProfileFile()
	{
		File configHome = getConfigHome();
		return new File(configHome, "settings.sys");
	}

	public final File getCbhLogonFile()
	{
		File configHome = getConfigHome();
		return new File(configHome, "cbhlogon.sys");
	}

	public final File getBackupSetListFile()
	{
		File configHome = getConfigHome();
		return new File(configHome, "BsList.ini");
	}

	public final File getLanguageFile()
	{
		File configHome = getConfigHome();
		return new File(configHome, "Language.ini");
	}

	public final File getLogoutSettingFile()
	{
		File configHome = getConfigHome();
		return new File(configHome, "LogoutBset.ini");
	}

	public final File getOfflineSettingFile()
	{
		File configHome = getConfigHome();
		return new File(configHome, "OfflineBset.ini");
	}

	public final File getLicenseFile()
	{
		File configHome = getConfigHome();

		return new File(configHome, LicenseMessages.LICENSE_FILE_NAME);
	}

	public final File getLogHome()
	{
		File settingHome = getSettingHome();
		return new File(settingHome, "log");
	}

	public final File getBackupSetLogHome(String backupSetName)
	{
		File logHome = getLogHome();
		return new File(logHome, backupSetName);
	}

	public final UserProfile getProfile()
	{
		return profile;
	}

	public final CustomInfo getCustomInfo()
	{
		return customInfo;
	}

	public final File getRestoreListingFile(String filename)
	{
		// Builds <setting home>/ipc/RestoreSet/<filename> without creating any folder; the decrypt
		// variant below differs only in the DecryptSet folder.
		File ipcHome = new File(getSettingHome(), "ipc");
		File restoreListingDir = new File(ipcHome, "RestoreSet");
		return new File(restoreListingDir, filename);
	}

	public final File getDecryptListingFile(String filename)
	{
		File ipcHome = new File(getSettingHome(), "ipc");
		File restoreListingDir = new File(ipcHome, "DecryptSet");
		return new File(restoreListingDir, filename);
	}

	public static final File getDefaultConfiginiFile(File configIniFile_path) throws IOException
	{
		// Canonicalizes the folder first, so a relative folder still gives an absolute config.ini
		// path; throws IOException when resolution fails.
		String configIniFilePath = configIniFile_path.getCanonicalPath();

		return new File(configIniFilePath, "config.ini");
	}

	public final ConfigFile getConfigurationIniFile()
	{
		return this.configIniFile;
	}

	public static Edition getConstant()
	{
		return constant;
	}

	public boolean isForceImpersonation()
	{
		return customInfo.isForceImpersonation();
	}

	public boolean isCBP()
	{
		return "cbp".equals(constant.getProductCode());
	}

	public String getLanguage()
	{
		return getProfile().getLanguage();
	}

	public void reload() throws IOException, SAXException
	{
		// Unlike reloadProfile, this re-resolves the setting home, reloads option files and builds
		// a new profile object, so the language is taken from the reloaded profile.
		initProfile();
	}

	public File getTmpDir()
	{
		File settingHome = getSettingHome();
		return new File(settingHome, "temp");
	}

	/**
	 * Loads the default backup set registry once through DefaultBackupSetCmd and caches it; an
	 * unknown type returns null.
	 */
	public BackupSet getDefaultBackupSet(String type)
	{
		if (defaultBackupSets == null)
		{
			DefaultBackupSetCmd cmd = new DefaultBackupSetCmd(this);
			defaultBackupSets = cmd.getProfile();
		}

		BackupSet bs = defaultBackupSets.getBackupSet(type);
		if (bs != null)
		{
			if ("VMware Virtualization".equals(type))
			{
				// VMware defaults are written onto the registry's own entry before clone_3 is
				// called, so they remain on that entry for later calls.
				BackupSet vbs = bs;

				if ((vbs != null) && ("VMware Virtualization".equals(vbs.getType())))
				{
					String hostType = vbs.getApplicationVersion();
					String vm_username = vbs.getVMwareUsername();
					String vm_host_port = vbs.getVMwarePort();
					String vm_host_ssh_port = vbs.getVMwareSSHPort();

					int vmApp_i = 0;
					try
					{
						// An empty host type selects index 0, sets the first known version and
						// treats the user name and both ports as blank, so every default for index
						// 0 applies: the user name if isEsxiLike[0], defaultPorts[0] and SSH port
						// "22" if supportsReboot[0].
						if ("".equals(hostType))
						{
							vbs.setApplicationVersion(VmConstants.APP_VERSIONS[0].getName());
							vm_username = "";
							vm_host_port = "";
							vm_host_ssh_port = "";
						}
						else
						{
							VMHostType vmHostType = VMHostType.fromAppVersion(hostType);
							// The host type's ordinal indexes the VmConstants default arrays; if a
							// VmException is thrown here, none of the defaults below are applied.
							vmApp_i = vmHostType.ordinal();
						}

						if (VmConstants.isEsxiLike[vmApp_i] && "".equals(vm_username))
						{
							vbs.setVMwareUsername(VmConstants.defaultUser[vmApp_i]);
						}
						if ("".equals(vm_host_port))
						{
							vbs.setVMwarePort(VmConstants.defaultPorts[vmApp_i]);
						}
						if (VmConstants.supportsReboot[vmApp_i] && "".equals(vm_host_ssh_port))
						{
							vbs.setVMwareSSHPort(Integer.toString(22));
						}
					}
					catch (VmException e)
					{}
				}

			}

			bs = bs.clone_3();
		}

		return bs;
	}

	public NamePair[] getSupportLanguages(boolean getNativeNames)
	{
		// Uses the profile's language as the session locale, so the current language is never left
		// out.
		return getSupportLanguages(getNativeNames, getLanguage(), getCustomInfo());
	}

	public static NamePair[] getSupportLanguages(boolean getNativeNames, String sessionLocale, CustomInfo customInfo)
	{
		ArrayList<NamePair> mAL = new ArrayList<NamePair>();

		// A null CustomInfo yields an empty array.
		if (customInfo != null)
		{
			//============ English ============//
			String code = "en";
			// English is listed when it is the session locale or is not disabled.
			if (!code.equals(sessionLocale) && customInfo.isEnglishDisabled())
			{
				// Skip including English into drop list
			}
			else
			{
				String name = (getNativeNames ? LocalizedResources.getLanguageNativeName(code)
												: LocalizedResources.getLanguageName(code));
				mAL.add(new NamePair(code, name));
			}
			//============ English end ============//

			String codes[] = {"en", "zh_CN", "zh_TW"};
			// Only the codes in this array are considered; the chain below maps each one to its
			// disable flag.
			for (int i = 0; i < codes.length; i++)
			{
				code = codes[i];
				// Skip en because English is handled above
				if ("en".equals(code))
				{
					continue;
				}

				// The current language is always listed; others are left out when disabled
				boolean isBackup = !code.equals(sessionLocale);
				// isBackup true means the code is left out: for zh_CN with session locale "en", it
				// is listed only when simplified Chinese is not disabled; the two-flag codes are
				// left out only when both flags are set.
				if (isBackup && "bg".equals(code))
				{
					isBackup = customInfo.isBulgarianDisabled();
				}
				else if (isBackup && "ca".equals(code))
				{
					isBackup = customInfo.isCatalanDisabled();
				}
				else if (isBackup && "cs".equals(code))
				{
					isBackup = customInfo.isCzechDisabled();
				}
				else if (isBackup && "da".equals(code))
				{
					isBackup = customInfo.isDanishDisabled();
				}
				else if (isBackup && "de".equals(code))
				{
					isBackup = customInfo.isGermanDisabled();
				}
				else if (isBackup && "el".equals(code))
				{
					isBackup = customInfo.isGreekDisabled();
				}
				else if (isBackup && "es".equals(code))
				{
					isBackup = customInfo.isSpanishDisabled();
				}
				else if (isBackup && "eu".equals(code))
				{
					isBackup = customInfo.isBasqueDisabled();
				}
				else if (isBackup && "fi".equals(code))
				{
					isBackup = customInfo.isFinnishDisabled();
				}
				else if (isBackup && "fr".equals(code))
				{
					isBackup = customInfo.isFrenchDisabled();
				}
				else if (isBackup && "iw".equals(code))
				{
					isBackup = customInfo.isHebrewDisabled() && customInfo.isHebrewIwDisabled();
				}
				else if (isBackup && "hu".equals(code))
				{
					isBackup = customInfo.isHungarianDisabled();
				}
				else if (isBackup && "is".equals(code))
				{
					isBackup = customInfo.isIcelandicDisabled();
				}
				else if (isBackup && "it".equals(code))
				{
					isBackup = customInfo.isItalianDisabled();
				}
				else if (isBackup && "ja".equals(code))
				{
					isBackup = customInfo.isJapaneseDisabled();
				}
				else if (isBackup && "ko".equals(code))
				{
					isBackup = customInfo.isKoreanDisabled();
				}
				else if (isBackup && "lt".equals(code))
				{
					isBackup = customInfo.isLithuanianDisabled();
				}
				else if (isBackup && "nl".equals(code))
				{
					isBackup = customInfo.isDutchDisabled();
				}
				else if (isBackup && "no".equals(code))
				{
					isBackup = customInfo.isNorwegianDisabled();
				}
				else if (isBackup && "pl".equals(code))
				{
					isBackup = customInfo.isPolishDisabled();
				}
				else if (isBackup && "pt_BR".equals(code))
				{
					isBackup = customInfo.isPortugueseBrazilDisabled();
				}
				else if (isBackup && "pt_PT".equals(code))
				{
					isBackup = customInfo.isPortuguesePortugalDisabled();
				}
				else if (isBackup && "ro".equals(code))
				{
					isBackup = customInfo.isRomanianDisabled();
				}
				else if (isBackup && "ru".equals(code))
				{
					isBackup = customInfo.isRussianDisabled();
				}
				else if (isBackup && "sl".equals(code))
				{
					isBackup = customInfo.isSlovenianDisabled();
				}
				else if (isBackup && "sv".equals(code))
				{
					isBackup = customInfo.isSwedishDisabled();
				}
				else if (isBackup && "th_TH".equals(code))
				{
					isBackup = customInfo.isThaiDisabled() && customInfo.isThaiThDisabled();
				}
				else if (isBackup && "tr".equals(code))
				{
					isBackup = customInfo.isTurkishDisabled();
				}
				else if (isBackup && "uk".equals(code))
				{
					isBackup = customInfo.isUkrainianDisabled();
				}
				else if (isBackup && "zh_CN".equals(code))
				{
					isBackup = customInfo.isSimplifiedChineseDisabled();
				}
				else if (isBackup && "zh_TW".equals(code))
				{
					isBackup = customInfo.isTraditionalChineseDisabled();
				}
				else
				{
					// Either the code is the session locale or it has no branch above, and both
					// cases are listed.
					isBackup = false;
				}

				if (!isBackup)
				{
					String name = (getNativeNames ? LocalizedResources.getLanguageNativeName(code)
													: LocalizedResources.getLanguageName(code));
					mAL.add(new NamePair(code, name));
				}
			}
		}
		// Names come from LocalizedResources, native or localized as getNativeNames chooses.
		return mAL.toArray(new NamePair[mAL.size()]);
	}

	public String getProductName()
	{
		return this.getConfigurationIniFile().getProductName();
	}

	@SneakyThrows
	public String getWorkingDir(BackupSet bs, AbstractDestination dest)
	{
		// The temp folder is derived from the set's working dir plus its ID through
		// getRelativeTempFolder for this destination.
		String wd = bs.getWorkingDir();

		String temp = bs.getRelativeTempFolder(dest, new File(wd, bs.getID()).getAbsolutePath());
		File ftemp = new File(temp);
		try
		{
			if (!FileUtil.exists(ftemp))
			{
				FileUtil.makeDirectory(ftemp);
			}
			// Creating and deleting a temp file proves the folder is writable, not merely present.
			File f = File.createTempFile("CheckWritable", "tmp", ftemp);
			f.delete();
		}
		catch (Throwable t)
		{
			// Any failure becomes an IOException carrying the working dir and cause message;
			// SneakyThrows lets it leave this method without a throws clause.
			throw new IOException(getResource().getMessage("BS_TEMP_DIR_ERROR", wd, t.getMessage()), t);
		}

		return temp;
	}

	public String getCloudTopDir(IAccessInfo ai)
	{
		String topDir = "";
		// Only local destinations have a top dir, with backslashes turned into slashes; every
		// other access type gives an empty string.
		if (ai instanceof LocalAccessInfo)
		{
			topDir = StringUtil.replace(ai.getTopDir(), "\\", "/", Integer.MAX_VALUE, 2);
		}

		return topDir;
	}

	public CloudManager getCloudManager(BackupSet bs, IAccessInfo ai, AbstractDestination dest, CloudEventSource casource)
	{
		// Resolves and checks the working dir first, so an unwritable temp folder fails before any
		// connection is attempted.
		return getCloudManager(bs, ai, dest, casource, getWorkingDir(bs, dest));
	}

	@SneakyThrows
	public CloudManager getCloudManager(BackupSet bs, IAccessInfo ai, AbstractDestination dest,
										CloudEventSource casource, String tmpDir)
	{
		// Both checks run before connecting, so a null set or access info fails fast rather than
		// inside CloudManager.
		if (bs == null) throw new RuntimeException("[ProjectInfo.getCloudManager] Backup set cannot be null.");

		if (ai == null) throw new RuntimeException("[ProjectInfo.getCloudManager] AccessInfo cannot be null.");

		CloudManager cm = null;

		try
		{
			cm = CloudManager.create(ai, new File(tmpDir), casource, BackupSetActions.toBandwidthThrottle(bs
											.getBandwidthControlSettings()));
		}
		catch (ConnectFailedException e)
		{
			Throwable t = e;
			String msg = "";
			String backupDestName = "";

			// The error names the destination when one is given, otherwise the cloud name from the
			// access info.
			if (dest == null)
			{
				backupDestName = ai.getCloudName();
			}
			else
			{
				backupDestName = dest.getName();
			}

			t = e instanceof ConnectFailedException ? ((ConnectFailedException) e).getCause():t;
			// Uses the cause's message, or an empty string when there is no cause.
			String connectFailedMsg = t != null ? t.getMessage():"";

			msg = getResource().getMessage("CLOUD_CONNECT_FAILED", backupDestName, connectFailedMsg);

			throw new CloudException(msg);

		}
		catch (LoginFailedException e)
		{
			String msg = "";
			String backupDestName = "";

			if (dest == null)
			{
				backupDestName = ai.getCloudName();
			}
			else
			{
				backupDestName = dest.getName();
			}

			msg = getResource().getMessage("CLOUD_LOGIN_FAILED", backupDestName);

			// Connect and login failures both become CloudException with a localized message,
			// thrown past the missing throws clause by SneakyThrows.
			throw new CloudException(msg);

		}

		return cm;
	}

	public CloudFileIndex getRemoteBDB(BackupSet bs, AbstractDestination dest, CloudEventSource casource)
	{
		// Supplies defaults for the longer overloads: no prefix, the start-download phase message,
		// a new event, a new event source and finally the checked working dir.
		return getRemoteBDB(bs, "", ObcRes.RESOURCES.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
										ObcRes.RESOURCES.getMessage("BS_START_DOWNLOAD_REMOTE_FILES")), new BackupSetEvent(),
										dest, casource);
	}

	public CloudFileIndex getRemoteBDB(BackupSet bs, String backupSetPrefix, String phase, BackupSetEvent bse,
										AbstractDestination dest)
	{
		return getRemoteBDB(bs, backupSetPrefix, phase, bse, dest, new CloudEventSource());
	}

	public CloudFileIndex getRemoteBDB(BackupSet bs, String backupSetPrefix, String phase, BackupSetEvent bse,
										AbstractDestination dest, CloudEventSource casource)
	{
		return getRemoteBDB(bs, backupSetPrefix, phase, bse, dest, casource, getWorkingDir(bs, dest));
	}

	@SneakyThrows
	public CloudFileIndex getRemoteBDB(BackupSet bs, String backupSetPrefix, String phase, BackupSetEvent bse,
										AbstractDestination dest, CloudEventSource casource, String tmpDir)
	{
		// dest must not be null since its ID is read here.
		CloudFileIndex noSpaceRedis = new CloudFileIndex(bs, dest.getId(), tmpDir, bse, backupSetPrefix, phase,
										casource);
		try
		{
			noSpaceRedis.open();
		}
		catch (BdbException e)
		{
			// A BdbException is rethrown unchanged so callers can tell index failures apart; any
			// other Throwable is printed and wrapped in CloudException.
			throw e;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			throw new CloudException("Failed to initialize RemoteBDB.Cloud. Error=" + e.getMessage(), e);
		}
		return noSpaceRedis;
	}

	public static ArrayList getAllUserHome(File appHomeFile)
	{
		// Unlike readHomeTextFile, this reads home.txt directly in the given folder, keeps
		// duplicates and returns whatever was read, possibly an empty list, on any exception.
		File siFile = getHomeFile(appHomeFile);

		ArrayList<String> mFile = new ArrayList<String>();
		try
		{

			if (!siFile.exists())
			{
				siFile.createNewFile();

				return mFile;
			}
			BufferedReader br = new BufferedReader(new FileReader(siFile.getAbsolutePath()));
			try
			{

				String line = null;

				while ((line = br.readLine()) != null)
				{
					mFile.add(line);
				}

			}
			finally
			{
				br.close();
			}
		}
		catch (Exception ex)
		{}
		return mFile;
	}

	public void updateHomeFile()
	{

		File appHome = this.getAppHome();
		try
		{
			String settingHome = this.getSettingHome().getCanonicalPath();

			ArrayList<String> userHomeList = readHomeTextFile(appHome);
			String currHome;
			// The index advances only when nothing is removed, so two adjacent matches are both
			// dropped.
			for (int count = 0; count < userHomeList.size();)
			{
				currHome = userHomeList.get(count);
				// Matching passes PlatformFlags.isWindows to StringUtil.isEqual; for [A, S, B]
				// with S this setting home, the result written is [A, B, S].
				if (StringUtil.isEqual(currHome, settingHome, PlatformFlags.isWindows))
				{
					userHomeList.remove(count);
				}
				else
				{
					++count;
				}
			}
			// The current setting home always ends up once at the end of the list.
			userHomeList.add(settingHome);

			writeHomeTextFile(userHomeList, appHome);
		}
		catch (Exception ex)
		{
			// A failure only prints a message, so construction is not stopped by an unwritable
			// home.txt.
			System.out.println("Cannot update \"home.txt\"");
		}
	}

	public void writeSettingFiles()
	{
		UserProfile userProfile = this.getProfile();
		if (userProfile != null)
		{
			// Does nothing until a profile exists.
			userProfile.saveSettingFiles();

		}
	}

	public BuyManager getBuyManager()
	{
		// Editions with reporting disabled get a RuntimeException rather than a license.
		if (!this.getConstant().isReportingEnabled())
		{
			throw new RuntimeException("[ProjectInfo.getBuyManager] License is not supported for "
											+ this.getConstant().getLocalizedName() + ".");
		}

		License license = null;
		try
		{
			license = this.getLicenseManager().getLicense();
		}
		catch (LicenseException e)
		{
			// An invalid license still yields the license carried by the exception, so a buy
			// manager can be built for it; null only when neither source has one.
			license = e.getLicense();
		}

		if (license == null)
		{
			return null;

		}

		// Rebuilds when the cached manager's user name or password no longer match the license's
		// machine serial or key, so a changed license gets a new manager.
		if (buyManager == null
			|| !StringUtil.equalsNullSafe(license.getMachineSerial(), buyManager.getUserName())
			|| !StringUtil.equalsNullSafe(license.getLicenseKey(), buyManager.getPassword()))
		{
			ProxySettings proxySettings = this.getProfile().getProxySettings();

			this.buyManager = new BuyManager(this.getProductName(), license.getMachineSerial(), license.getLicenseKey(),
											proxySettings, getSystemLogger());
		}

		return buyManager;
	}

	public IntegrityCheckManager getIntegrityCheckManager()
	{
		if (integrityCheckManager == null)
		{
			integrityCheckManager = new IntegrityCheckManager(getReportManager(), getSystemLogger());
		}

		return integrityCheckManager;
	}

	public LicenseManager2 getLicenseManager() throws LicenseServerException
	{
		if (!this.getConstant().isReportingEnabled())
		{
			throw new RuntimeException("[ProjectInfo.getLicenseManager] License is not supported for "
											+ this.getConstant().getLocalizedName() + ".");
		}

		if (licenseManager == null)
		{
			// Creating it first builds the system logger and the survey manager, which in turn
			// builds the report manager.
			licenseManager = new LicenseManager2(getAppHome(), getLicenseFile(), getProfile(), getSystemLogger(),
											getSurveyManager(), forceLicenseCheck);
		}

		return licenseManager;
	}

	public ReminderManager getReminderManager()
	{
		if (reminderManager == null)
		{
			reminderManager = new ReminderManager(getSystemLogger());
		}

		return reminderManager;
	}

	/**
	 * Get the report manager construct when first needed.
	 *
	 * @return The report manager
	 */
	public ReportManager getReportManager()
	{
		// The null check and creation share the lock so concurrent first callers build a single
		// ReportManager.
		synchronized (reportManagerLock)
		{
			if (reportManager == null)
			{
				reportManager = new ReportManager(getSystemLogger());
			}
		}

		return reportManager;
	}

	public SpaceFreeUpManager getSpaceFreeUpManager()
	{
		if (spaceFreeUpManager == null)
		{
			spaceFreeUpManager = new SpaceFreeUpManager(getReportManager(), getSystemLogger());
		}

		return spaceFreeUpManager;
	}

	public CloudBackupRunner getSurveyManager()
	{
		if (surveyManager == null)
		{
			// Receives the same forceLicenseCheck flag as the license manager.
			surveyManager = new CloudBackupRunner(getSystemLogger(), getReportManager(), forceLicenseCheck);
		}

		return surveyManager;
	}

	public ReportScheduler getSystemLogger()
	{
		// Created once from the profile's event log settings; later changes to those settings are
		// not read by this cached instance.
		if (systemLogger == null)
		{
			File sysLogHome = getSettingHome();

			// Requires a profile, so no manager can be created before initProfile.
			boolean isLogEnabled = getProfile().getWindowsEventLogSettings().isEnabled();

			NotificationSettings notifySetting = new NotificationSettings(isLogEnabled, getLogType(), getLogOption());

			systemLogger = new ReportScheduler(sysLogHome, notifySetting);
		}

		return systemLogger;
	}

	public ArrayList<SettingEntry> getLogType()
	{
		ArrayList<SettingEntry> logType = new ArrayList<SettingEntry>();

		// Entries come in a fixed order of ERROR, WARN, INFO, each with its enabled flag.
		logType.add(new SettingEntry("ERROR", getProfile().getWindowsEventLogSettings().isErrorEnabled()));
		logType.add(new SettingEntry("WARN", getProfile().getWindowsEventLogSettings().isWarnEnabled()));
		logType.add(new SettingEntry("INFO", getProfile().getWindowsEventLogSettings().isInfoEnabled()));

		return logType;
	}

	public ArrayList<SettingEntry> getLogOption()
	{
		ArrayList<SettingEntry> logOpt = new ArrayList<SettingEntry>();

		// Ten category entries in fixed order, each carrying the profile's enabled flag for that
		// category.
		logOpt.add(new SettingEntry("Profile", getProfile().getWindowsEventLogSettings().isProfileEnabled()));
		logOpt.add(new SettingEntry("Buy", getProfile().getWindowsEventLogSettings().isBuyEnabled()));
		logOpt.add(new SettingEntry("Utilities", getProfile().getWindowsEventLogSettings().isUtilitiesEnabled()));
		logOpt.add(new SettingEntry("Backup", getProfile().getWindowsEventLogSettings().isBackupEnabled()));
		logOpt.add(new SettingEntry("License", getProfile().getWindowsEventLogSettings().isLicenseEnabled()));
		logOpt.add(new SettingEntry("Login Logout", getProfile().getWindowsEventLogSettings().isLoginLogoutEnabled()));
		logOpt.add(new SettingEntry("Restore", getProfile().getWindowsEventLogSettings().isRestoreEnabled()));
		logOpt.add(new SettingEntry("Software Update", getProfile().getWindowsEventLogSettings().isSoftwareUpdateEnabled()));
		logOpt.add(new SettingEntry("Services", getProfile().getWindowsEventLogSettings().isServicesEnabled()));
		logOpt.add(new SettingEntry("Report", getProfile().getWindowsEventLogSettings().isReportEnabled()));

		return logOpt;
	}

	public UpdateManager getUpdateManager() throws LicenseException
	{
		String uuid = null;
		// With reporting, the machine serial of the license, or of the license carried by a
		// LicenseException, becomes the ID; no license returns null.
		if (getConstant().isReportingEnabled())
		{
			License license = null;
			try
			{
				license = this.getLicenseManager().getLicense();
			}
			catch (LicenseException e)
			{
				license = e.getLicense();
			}

			if (license == null)
			{
				return null;
			}
			uuid = license.getMachineSerial();
		}
		else
		{
			// Without reporting, the ID is the machine UID for the upper-cased product code.
			uuid = LicenseManager2.getMachineUID(getConstant().getProductCode().toUpperCase(), null);
		}

		// Rebuilds when the ID differs from what the cached manager's getVersion returns.
		if (updateManager == null || !StringUtil.equalsNullSafe(uuid, updateManager.getVersion()))
		{
			File appHome = getAppHome();
			// The home.txt file in the common application folder is passed as the user home
			// argument.
			File userHome = getHomeFile();

			ProxySettings proxySettings = this.getProfile().getProxySettings();
			updateManager = new UpdateManager(proxySettings, getSystemLogger(), uuid, appHome, userHome);
		}

		return updateManager;
	}

	public boolean isSupportedPlatform()
	{
		return this.getConstant().isLicenseCheckEnabled();
	}

	public static boolean isSupportedPlatform(String configFile) throws IOException
	{
		File configIniFilePath;
		// Reads config.ini from the given folder; a null path leads to a NullPointerException in
		// getDefaultConfiginiFile.
		File configIniFile = getDefaultConfiginiFile((configIniFilePath = toFile(configFile)));
		ConfigFile configFile_temp = new ConfigFile(configIniFile);
		return Edition.forCode((configFile_temp != null) ? configFile_temp.getProductName():null)
										.isLicenseCheckEnabled();
	}

	public static WebUrlBuilder getWebConstant()
	{
		return webConstant;
	}
	
	public boolean setFolderChildInherit(String dir)
	{
		boolean result = true;
		// Only the Mac helper changes access; elsewhere this returns true without doing anything.
		if (macUtil != null)
			result = macUtil.grantAccess(dir);
		
		return result;
	}

	public static boolean isJavaFXSupported()
	{
		// The platform check runs first so unsupported platforms never try to load the class.
		if (!isJavaFXSupportedPlatform())
		{
			return false;
		}

		final String dummyClassName = "javafx.embed.swing.JFXPanel";
		Class wrapperClass = null;
		try
		{
			// A successful load of this JavaFX class is the test; any Throwable from loading, such
			// as a missing class, means false.
			wrapperClass = Class.forName(dummyClassName);
			if (wrapperClass != null)
			{
				return true;
			}
		}
		catch (Throwable exception)
		{
			return false;
		}
		return false;
	}

	public static boolean isJavaFXSupportedPlatform()
	{
		// Windows or the platform flag suffices; on Mac a known, non-empty system model is needed
		// and the machine must not run on a virtualization platform; all others get false.
		if (PlatformFlags.isWindows || PlatformFlags.supportsJavaFX)
		{
			return true;
		}
		else if (PlatformFlags.isMac)
		{
			ComputerInfo ci = ComputerInfo.getInstance();
			String os = ci.getSystemModel();
			if (os != null && !"".equals(os) && !ci.isSystemRunOnVirtualizationPlatform())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	public void uploadSurveyInfo(String productName, String productVersion)
	{
		UserProfile profile = this.getProfile();
		CloudBackupRunner surveyManager = this.getSurveyManager();

		// Runs only with a lock that is not running, a profile, a survey manager and a zero total;
		// any error from the run is swallowed and printed only in debug mode.
		if (commonAppLock != null && !commonAppLock.isRunning2() && profile != null && surveyManager != null
										&& surveyManager.getTotal() == 0)
		{
			try
			{
				surveyManager.run(productName, productVersion, profile.getProxySettings(), profile.getBackupSets());
			}
			catch (Throwable e)
			{
				if (DebugLog.debugEnabled)
					e.printStackTrace();
			}
		}
	}
}
