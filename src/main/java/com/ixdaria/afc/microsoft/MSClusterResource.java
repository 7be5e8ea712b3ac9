package com.ixdaria.afc.microsoft;

/**
 * Marks a manager whose resources can stand in a Windows failover cluster.
 */
public interface MSClusterResource
{
}
