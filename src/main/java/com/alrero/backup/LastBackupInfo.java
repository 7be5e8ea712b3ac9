package com.alrero.backup;

/**
 * The last backup of a backup set, as listed by the missed backup reminder.
 */
public final class LastBackupInfo
{
}
