package com.ixdaria.obc.core.bset.file;

/**
 * Marks a backup job that runs as continuous data protection.
 */
public interface CdpJob
{
}
