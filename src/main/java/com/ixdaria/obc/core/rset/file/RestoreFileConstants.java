/*
 * Shared constants for restore-file code: aliases for three confirm options, a debug flag, and one
 * comparator that orders restore files by backup job.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.alrero.backup.ConfirmOption;
import com.ixdaria.obc.core.profile.QuotaTarget;

import java.util.Comparator;

public abstract interface RestoreFileConstants extends QuotaTarget
{
    public static final ConfirmOption NOT_DEFINED_OPTIONTYPE = ConfirmOption.UNKNOWN;
    public static final ConfirmOption YES_TO_ALL_OPTIONTYPE = ConfirmOption.YES_TO_ALL;
    public static final ConfirmOption NO_TO_ALL_OPTIONTYPE = ConfirmOption.NO_TO_ALL;
    /**
     * True only when the system property equals "true", ignoring case; an unset property gives
     * false.
     */
    public static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.debug"));
    public static final Comparator<RestoreFile> backupJobComparator = new BackupJobComparator();
}
