package com.alrero.backup;

/**
 * A saved configuration of a distributed virtual switch.
 */
public interface DvsConfigSource
{
}
