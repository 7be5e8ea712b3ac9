import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.bset.file.BackupFileTask;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ConfigFile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetCmd;
import com.alrero.backup.CloudBackupSetCmd;
import com.alrero.backup.Environment;
import com.alrero.backup.LotusBackupBase;
import com.alrero.backup.MAPIMailBackupFileHandler;
import com.alrero.backup.NamePair;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.io.File;
import java.util.EventListener;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Command-line entry point that checks the arguments, loads libraries from APP_HOME and runs one
 * backup job for one backup set.
 */
public class RunBackupSet extends ClasspathLoader {
	/**
	 * Dialogs and the Windows look and feel are used only when the environment is a GUI and the
	 * system property com.AlreRo.UI equals "true" in any case; otherwise all output goes to
	 * the console.
	 */
	private final static boolean uiEnabled = Environment.isGUI && "true".equalsIgnoreCase(System.getProperty("com.AlreRo.UI"));

	private Locale locale = Locale.getDefault();
	private boolean timestampEnabled = true;
	private BackupSet backupSet = null;
	private TimeZone timeZone = null;
	/**
	 * Shared by the outer event and by every event of the backup command, so one listener prints
	 * log, skip and complete events in the same format.
	 */
	private EventListener listener = new EventAdapter() {
		public final void onLog(final FiredEvent evt) {
			logEvent2(evt);
		}

		public final void onSkip(final FiredEvent evt) {
			logEvent2(evt);
		}

		public final void onComplete(final FiredEvent evt) {
			logEvent2(evt);
		}

		private void logEvent2(FiredEvent evt) {
			// Scheduled runs print nothing here, so event output on the console comes only from
			// runs started by hand.
			if (!BackupSetCmd.isScheduled) {
				String logTimestamp = LogUtil.formatTimestamp(locale, timestampEnabled);
				System.out.println(logTimestamp + " " + evt.toString());
			}
		}
	};

	/**
	 * Asks for the backup type when none was given: a dialog in UI mode, otherwise the console
	 * helper.
	 */
	private static String selectBackupType(BackupSet backupSet) throws Exception {
		if (uiEnabled) {
			BackupSet BSet = backupSet;
			ObcRes obcRes = ProjectInfo.getResource();
			NamePair[] types = BSet.getBackupTypes();
			// The array is sized before the null check, so a null type list throws a
			// NullPointerException here rather than returning "".
			String[] choice = new String[types.length];
			if (types != null && types.length > 0) {
				for (int i = 0; i < types.length; i++) {
					choice[i] = types[i].getValue();
				}

				// The dialog returns the index of the chosen button, used to look up the type
				// name. If the dialog is closed it returns -1, which throws
				// ArrayIndexOutOfBoundsException.
				return types[JOptionPane.showOptionDialog(null, obcRes.getMessage("UI_M_INF_SELECTTYPE"), BSet.getName(), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, choice,
							new Integer(0))].getName();

			} else {
				// No backup types means an empty string, which is passed on as the backup type.
				return "";

			}

		} else {
			return BackupSetActions.selectBackupType(backupSet);
		}
	}

	/**
	 * Arguments are positional: APP_HOME, BACKUP_SET, BACKUP_TYPE, SETTING_HOME, DELTA_MODE,
	 * CLEANUP_MODE, DEBUG_MODE, job name and CDP max file time. Any error is shown as a dialog in
	 * UI mode, otherwise printed to stderr.
	 */
	public static void main(final String[] args) {
		RunBackupSet cls = new RunBackupSet();
		String METHOD_TAG = "[RunBackupSet.main]";

		try {
			if (uiEnabled) {
				UIManager.setLookAndFeel(new WindowsLookAndFeel());
			}
		} catch (UnsupportedLookAndFeelException e) {
		}

		// Set before the try block so the error handler can read config.ini from the same folder
		// to style its dialog.
		String homeFolder = "";

		try {
			//
			// _-*PREREQUISITES*-_
			//

			//
			// Check command syntax
			//
			if (args.length == 1 && "--help".equals(args[0].toLowerCase())) {
				System.out.println();
				System.out.println("Usage: RunBackupSet APP_HOME [BACKUP_SET [BACKUP_TYPE [SETTING_HOME [DELTA_MODE [CLEANUP_MODE [DEBUG_MODE]]]]]]");
				System.out.println("   or: RunBackupSet --help");
				System.out.println("Run a backup job of BACKUP_SET.");
				System.out.println("In the --help form, display this help and exit.");
				System.out.println();
				System.out.println("  APP_HOME       specify the DIRECTORY of application installation location");
				System.out.println("  BACKUP_SET     specify the BACKUP SET NAME, or ID");
				System.out.println("  BACKUP_TYPE    specify the BACKUP TYPE");
				System.out.println("                 FILE:         File backup");
				System.out.println("                 DATABASE:     Full database backup");
				System.out.println("                 DIFFERENTIAL: Differential database backup");
				System.out.println("                 LOG:          Log database backup");
				System.out.println("                 For Microsoft Exchange 2010,");
				System.out.println("                 DATABASE:     Full database backup");
				System.out.println("                 DIFFERENTIAL: Differential database backup");
				System.out.println("                 LOG:          Incremental database backup");
				System.out.println("                 COPY:         Copy database backup");
				System.out.println("  SETTING_HOME   specify the DIRECTORY of user settings location");
				System.out.println("                 (e.g., the default location is C:\\Users\\%USERNAME%\\.obm)");
				System.out.println("  DELTA_MODE     specify the IN-FILE DELTA MODE");
				System.out.println("                 F:  Full File backup");
				System.out.println("                 D:  Differential In-file Delta backup");
				System.out.println("                 I:  Incremental In-file Delta backup");
				System.out.println("                 \"\": using backup set in-file delta setting");
				System.out.println("  CLEANUP_MODE   you can enable the CLEANUP MODE to remove obsolete files from your backup destinations after backup");
				System.out.println("                 ENABLE-CLEANUP:  enable CLEANUP");
				System.out.println("                 DISABLE-CLEANUP: disable CLEANUP");
				System.out.println("  DEBUG_MODE     specify the DEBUG MODE");
				System.out.println("                 ENABLE-DEBUG:  enable DEBUG");
				System.out.println("                 DISABLE-DEBUG: disable DEBUG");
				return;
			}
			// Retrieve parameters
			//

			// args[0]: Retrieve path of APP_HOME, and check the integrity.
			//
			File fileObj = null;
			// getting parameter of alrero product folder
			if (args.length > 0) {
				String sProductHome = args[0];
				homeFolder = sProductHome;
				fileObj = new File(sProductHome);
				if (!fileObj.isDirectory()) {
					throw new Exception(METHOD_TAG + " The specified application installation location (APP_HOME) '" + fileObj.getAbsolutePath() + "' does not exist.");
				}
			} else {
				// Without APP_HOME the parent of the working directory is used, and it is not
				// checked to be a directory.
				homeFolder = "..";
			}
			//
			// Populate classpath of relevant libraries
			//
			addLibrariesFrom(homeFolder);

			// args[1]: Retrieve BACKUP_SET - default is empty
			String sBackupSetName = "";
			// get the backup set name or ID
			if (args.length > 1) {
				sBackupSetName = args[1];
			}
			// args[2]: get the backup type
			String sBackupType = "";
			if (args.length > 2) {
				sBackupType = args[2];
			}
			// Compared in upper case, so "file" and "FILE" are treated the same; the upper-case
			// form is what is passed on.
			String sBackupType_CAPITAL = sBackupType.toUpperCase();
			if (!"".equals(sBackupType_CAPITAL) && !"FILE".equals(sBackupType_CAPITAL) && !"CDP".equals(sBackupType_CAPITAL) && !"DATABASE".equals(sBackupType_CAPITAL) && !"DIFFERENTIAL".equals(sBackupType_CAPITAL) && !"LOG".equals(sBackupType_CAPITAL)
					&& !"COPY".equals(sBackupType_CAPITAL) && !"POWEROFF".equals(sBackupType_CAPITAL) && !"SKIP".equals(sBackupType_CAPITAL)) {
				throw new Exception(METHOD_TAG + " The specified BACKUP TYPE '" + sBackupType + "' is invalid");
			}

			// args[3]: Retrieve SETTING_HOME, and check the integrity.
			// getting parameter of alrero user profile folder
			String sProfileHome = "";
			if (args.length > 3) {
				sProfileHome = args[3];
				// An empty SETTING_HOME is allowed and skips the directory check.
				if (!"".equals(sProfileHome)) {
					fileObj = new File(sProfileHome);
					if (!fileObj.isDirectory()) {
						throw new Exception(METHOD_TAG + " The specified user settings location (SETTING_HOME) '" + fileObj.getAbsolutePath() + "' does not exist.");
					}
				}
			}

			// args[4]: Retrieve DELTA_MODE, and check the validity.
			String sDeltaMode = "";
			if (args.length > 4) {
				sDeltaMode = args[4];
			}
			String sDeltaMode_CAPITAL = sDeltaMode.toUpperCase();
			if (!"".equals(sDeltaMode_CAPITAL) && !"F".equals(sDeltaMode_CAPITAL) && !"D".equals(sDeltaMode_CAPITAL) && !"I".equals(sDeltaMode_CAPITAL)) {
				throw new Exception("The specified IN-FILE DELTA MODE '" + sDeltaMode + "' is invalid");
			}

			// args[5]: get the CLEANUP_MODE
			boolean bIsCleanupEnabled = (args.length > 5 && "ENABLE-CLEANUP".equals(args[5].toUpperCase()));

			// args[6]: get the DEBUG_MODE
			boolean bIsDebugEnabled = (args.length > 6 && "ENABLE-DEBUG".equals(args[6].toUpperCase()));

			// args[7]: Retrieve schedule job name
			String sBackupJob = "";
			if (args.length > 7) {
				sBackupJob = args[7];
			}
			// args[8]: Retrieve lCdpMaxFileTime
			long lCdpMaxFileTime = 0;
			if (args.length > 8) {
				try {
					// Not range-checked; a value above zero makes runBackup treat the job as CDP.
					lCdpMaxFileTime = Long.parseLong(args[8]);
				} catch (NumberFormatException e) {
					throw new Exception("Invalid lCdpMaxFileTime");
				}
			}

			boolean isSupportedPlatform = false;
			ProjectInfo projectInfo = new ProjectInfo(homeFolder, sProfileHome, false, true);
			isSupportedPlatform = projectInfo.isSupportedPlatform();
			if (!isSupportedPlatform) {
				throw new Exception("This platform is not supported.");
			}

			//
			// _-*EXECUTION*-_
			//

			cls.runBackup(projectInfo, sBackupSetName, sBackupJob, sBackupType_CAPITAL, sDeltaMode_CAPITAL, bIsCleanupEnabled, bIsDebugEnabled, lCdpMaxFileTime);
		} catch (Throwable t) {
			String msg = t.getMessage();
			if (uiEnabled) {
				boolean isDisplayedAsDialog = false;
				if (homeFolder != null && !"".equals(homeFolder)) {
					try {
						File applicationPath = null;
						String productHome = null;
						// The edition read from config.ini sets the dialog colour; if any step
						// fails, the plain dialog below is used instead.
						if ((productHome = (applicationPath = new File(homeFolder)).getCanonicalPath()) != null) {
							File configFile = new File(productHome, "config.ini");
							Edition prodEdition = Edition.forCode(new ConfigFile(configFile).getProductName());
							JMessageDialog.showMessage(JOptionPane.ERROR_MESSAGE, "Error", msg, prodEdition.getMainBackgroundColor());
							isDisplayedAsDialog = true;
						}
					} catch (Throwable ex) {
					}
				}
				if (!isDisplayedAsDialog) {
					JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				System.err.println(msg);
			}
		} finally {
			// For these backup set types the JVM is forced to exit after a 10 second wait, so that
			// lingering threads cannot keep the process alive. Other types return normally.
			if (cls.backupSet != null && ("VMware Virtualization".equals(cls.backupSet.getType()) || !Environment.isMapiSupported && "Microsoft Exchange Mail (MAPI)".equals(cls.backupSet.getType()) || "Microsoft Windows Virtualization".equals(cls.backupSet.getType()))) {
				new SignalGate().await(10000L);
				System.exit(0);
			}

		}
	}

	/**
	 * Convenience overload with cleanup enabled and no CDP limit; errors are printed, not thrown.
	 */
	public void runBackup(String appHome, String settingHome, String sBackupSetName, String sBackupType) {
		try {
			runBackup(appHome, settingHome, sBackupSetName, sBackupType, true, 0L);
		} catch (Throwable t) {
			String msg = t.getMessage();
			System.err.println(msg);
		}
	}

	/**
	 * Errors are printed to stderr instead of thrown, so callers do not see whether the backup
	 * failed.
	 */
	public void runBackup(String appHome, String settingHome, String sBackupSetName, String sBackupType, boolean bIsCleanupEnabled, long lCdpMaxFileTime) {
		try {
			runBackup(new ProjectInfo(appHome, settingHome, false, true), sBackupSetName, "", sBackupType, "", bIsCleanupEnabled, false, lCdpMaxFileTime);
		} catch (Throwable t) {
			String msg = t.getMessage();
			System.err.println(msg);
		}
	}

	public void runBackup(ProjectInfo projectInfo, // ProjectInfo object
			String sBackupSetName, // BackupSetName
			String sBackupJob, // BackupJob
			String sBackupType, // BackupType
			String sDeltaMode, // DeltaMode
			boolean bIsCleanupEnabled, // IsCleanupEnabled
			boolean bIsDebugEnabled, // IsDebugEnabled
			long lCdpMaxFileTime // lCdpMaxFileTime
	) throws Exception {
		// The profile language is used only in UI mode; console output always uses English.
		String lang = "en";
		if (uiEnabled) {
			lang = projectInfo.getProfile().getLanguage();
		}
		ObcRes.setLanguage(lang);

		// The server log events are overridden to do nothing, so only locally fired events reach
		// the listener.
		BackupSetEvent evt = new BackupSetEvent() {
			public final synchronized void fireLogServerInfoEvent(Object obj) {
			}

			public final synchronized void fireLogServerWarnEvent(Object obj) {
			}

			public final synchronized void fireLogServerErrorEvent(Object obj) {
			}
		};
		evt.addListener(listener);

		try {
			timestampEnabled = projectInfo.getConfigurationIniFile().isTimestampEnabled();
			// Called for its side effect before the static time zone is read, since the result is
			// discarded.
			projectInfo.getProfile();
			timeZone = UserProfile.getDefaultTimeZone();

			// Retrieve the backup set by backup set name/id
			backupSet = findBackupSet(projectInfo, sBackupSetName);
			if (backupSet == null) {
				System.out.println("Failed to get Backup Set '" + sBackupSetName + "'.");
				return;
			}

			String sBSetName = backupSet.getName();
			String machineID = Environment.getMachineID();
			// A positive CDP time, or the set's own CDP setting, skips the check that schedules
			// run only on this machine.
			boolean bIsRunCdpOnThisComputer = (lCdpMaxFileTime > 0 || backupSet.isRunCdpOnThisComputer());

			if (!bIsRunCdpOnThisComputer) {
				if (BackupSetCmd.isScheduled) {
					if (!backupSet.isRunScheduleOnThisComputer()) {
						System.out.println("Scheduled backup is not enabled to run on this machine, '" + machineID + "'.");
						return;
					}
				}
			}

			// Return value is ignored; the call is made only for its side effect.
			BackupFileTask.isBackupPrivilegeEnabled();

			DebugLog.debugEnabled = bIsDebugEnabled;
			if (bIsDebugEnabled) {
				DebugLog.debug("RunBackupSet.runBackupJob", "sBSetName: " + sBSetName);
				DebugLog.debug("RunBackupSet.runBackupJob", "sBackupJob: " + sBackupJob);
				DebugLog.debug("RunBackupSet.runBackupJob", "sBackupType: " + sBackupType);
				DebugLog.debug("RunBackupSet.runBackupJob", "sDeltaMode: " + sDeltaMode);
				DebugLog.debug("RunBackupSet.runBackupJob", "bIsCleanupEnabled: " + bIsCleanupEnabled);
			}

			// backupSet cannot be null here, since that case already returned earlier.
			if (backupSet == null || backupSet.isNoBackupSourceSelected()) {
				String msg = "There are no files selected in backup set '" + sBSetName + "'";
				if (uiEnabled) {
					JMessageDialog.showMessage(JOptionPane.ERROR_MESSAGE, "Error", msg, ProjectInfo.getConstant().getMainBackgroundColor());
					return;
				} else {
					System.err.println(msg);
					return;
				}
			}

			// ##############################################
			// Do the backup
			DebugLog.debug("RunBackupSet", "Running [" + backupSet.getName() + "] ");
			if (sBackupType == null || "".equals(sBackupType)) {
				sBackupType = selectBackupType(backupSet);
			}
			if (sBackupJob == null || "".equals(sBackupJob.trim())) {
				// A blank job name is replaced by one generated from the backup set in the user's
				// time zone.
				sBackupJob = backupSet.getBackupJobName(timeZone);
			}

			BackupFileIndex manager = backupSet.getApplicationManager();
			// Mail managers must create their backup manager before the command is built.
			if (manager instanceof MAPIMailBackupFileHandler) {
				((MAPIMailBackupFileHandler) manager).createManager(null, null);
			} else if (manager instanceof LotusBackupBase) {
				((LotusBackupBase) manager).createBackupManager(projectInfo.getAppHome(), backupSet, null);
			}
			try {
				CloudBackupSetCmd cls = new CloudBackupSetCmd(manager, backupSet, sBackupJob, sBackupType, sDeltaMode, bIsCleanupEnabled, lCdpMaxFileTime);

				for (BackupSetEvent evt1 : cls.getEventList()) {
					evt1.addListener(listener);
				}

				try {
					cls.run();
				} finally {
					// Waits in one-second steps until the command's threads finish, so listeners
					// are not removed while those threads can still fire events.
					while (cls.hasPendingThreads()) {
						new SignalGate().await(1000L);
					}
					for (BackupSetEvent evt1 : cls.getEventList()) {
						evt1.removeListener(listener);
					}
				}
			} finally {
				// Reset even when the run throws, so the manager is not left holding state from
				// this run.
				if (manager != null)
					manager.reset();
			}
			// ##############################################
		} finally {
			evt.removeListener(listener);
		}
	}

	/**
	 * The backup set of the profile with the given name, or else the one with the given ID.
	 */
	private static BackupSet findBackupSet(ProjectInfo projectInfo, String sBackupSetName) {
		UserProfile profile = projectInfo.getProfile();
		for (Object o : profile.getBackupSets()) {
			if (sBackupSetName.equals(((BackupSet) o).getName())) {
				return (BackupSet) o;
			}
		}
		return profile.getBackupSetById(sBackupSetName);
	}
}
