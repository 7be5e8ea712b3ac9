package com.alrero.backup;

/**
 * Entry of the backup alert list for one backup set; the job comparator only tells its kind.
 */
public final class BackupSetSummary
{
}
