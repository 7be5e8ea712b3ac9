package com.alrero.backup;

/**
 * The in-file delta settings of a backup set: block size, minimum file size, ratio and schedules.
 */
public interface IInFileDeltaSettings
{
}
