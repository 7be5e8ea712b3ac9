package com.ixdaria.afc.bfs;

/**
 * Marks the classes of the backup file system that count or hold backup file entries.
 */
public interface IConstant
{
}
