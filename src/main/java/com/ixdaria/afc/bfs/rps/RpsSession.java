package com.ixdaria.afc.bfs.rps;

/**
 * Replication session of a backup set, giving the state of its sender.
 */
public interface RpsSession extends RpsSenderConfig
{
}
