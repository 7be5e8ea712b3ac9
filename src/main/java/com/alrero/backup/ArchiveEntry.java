package com.alrero.backup;

/**
 * An entry of an archive (a tar entry).
 */
public interface ArchiveEntry
{
}
