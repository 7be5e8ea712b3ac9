/*
 * Implements BackupFileIndex for one backup set, but can only be constructed on Windows 2000, XP
 * or 2003 when a search for ntbackup.exe returns a path; otherwise the constructor throws
 * SystemStateNotAvailable. The public constructor runs these checks through the private one before
 * binding the set that isApplicable compares against. setTimestamp stores a stamp that
 * appendTimestamp formats onto paths.
 */
package com.alrero.backup;

import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.Collection;

public final class SystemStateBackupSet implements BackupFileIndex {
    /**
     * Loaded once with the class; supplies the text of the not-found error.
     */
    private static final ObcRes resource = ProjectInfo.getResource();
    private FileUtil formatter = new FileUtil();
    private long timestamp;
    private BackupSet backupSet = null;
    private WindowsRegistryUtil windowsUtil = null;
    /**
     * Same value as REGISTRY_FILE_NAME, but not final, so it can be reassigned.
     */
    public static String backupFileName = "SystemState.bkf";
    /** Source path that stands for the system state in a backup set's selection. */
    public static final String SYSTEM_STATE_PATH = "SystemState";
    /** Name of the system state file a backup writes. */
    public static final String REGISTRY_FILE_NAME = "SystemState.bkf";

    /**
     * bset must not be null; backupSet is set only after both checks pass, since a throw from
     * this(...) ends construction.
     */
    public SystemStateBackupSet(BackupSet bset) throws SystemStateExpt.SystemStateNotAvailable {
        this(bset.getProjectInfo());
        this.backupSet = bset;
    }

    private SystemStateBackupSet(ProjectInfo projectInfo) throws SystemStateExpt.SystemStateNotAvailable {
        boolean removeWow64Redirection;
        String filePath;
        // With no ProjectInfo no helper is fetched, and the tool check below then fails.
        this.windowsUtil = projectInfo != null ? ProjectInfo.getWindowsUtil() : null;
        if (!isPlatformSupported()) {
            throw new SystemStateExpt.SystemStateNotAvailable();
        }
        boolean isNtbackupAvailable = false;
        if (this.windowsUtil != null) {
            // WOW64 redirection is turned off while searching for ntbackup.exe and restored afterwards
            if (this.windowsUtil.loadLibrary()) {
                removeWow64Redirection = this.windowsUtil.setWow64Redirection(false);
            } else {
                removeWow64Redirection = false;
            }
            filePath = this.windowsUtil.searchPathFromLibrary("ntbackup.exe");
            // Turns redirection back on only when the earlier call returned true.
            if (removeWow64Redirection) {
                this.windowsUtil.setWow64Redirection(true);
            }
            isNtbackupAvailable = !"".equals(filePath);
        }
        if (!isNtbackupAvailable) {
            throw new SystemStateExpt.SystemStateNotAvailable(resource.getMessage("BS_SYSTEMSTATE_MODULE_NOT_FOUND"));
        }
    }

    public final synchronized void setTimestamp(String bakJobID, long stamp) {
        this.timestamp = stamp;
    }

    /**
     * Before any setTimestamp call the stamp is 0, so that is the value formatted.
     */
    public final String appendTimestamp(String path) {
        return new StringBuffer().append(path).append(FileUtil.formatTimestamp(this.timestamp)).toString();
    }

    @Override
    public final boolean isApplicable(BackupSet bset) {
        // Equality with the set given to the public constructor decides the result.
        return this.backupSet.equals(bset);
    }

    @Override
    public final Collection<String> listPaths(String path) {
        return null;
    }

    @Override
    public final void reset() {
    }

    public static NamePair[] getOptions() {
        return new NamePair[0];
    }

    /**
     * Set to skip the checks of a system state backup set's settings.
     */
    public static boolean isVerificationDisabled() {
        // Any value other than true, in any case, or an unset property gives false.
        return "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.microsoft.SystemState.SkipVerify"));
    }

    public static boolean isPlatformSupported() {
        if (Environment.IS_WINDOWS_2000 || Environment.IS_WINDOWS_XP || Environment.IS_WINDOWS_2003) {
            return true;
        }
        return false;
    }
}
