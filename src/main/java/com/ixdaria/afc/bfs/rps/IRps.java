package com.ixdaria.afc.bfs.rps;

import java.io.File;

/**
 * Settings of the replication handlers, read from system properties.
 */
public interface IRps
{
	/**
	 * Home folder of the replication server; its "conf" folder holds the configuration unless
	 * "tc.obs.conf.path" names another.
	 */
	public static final File HOME_DIR = new File(System.getProperty("tc.obs.home", System.getProperty("user.dir")));

	public static final boolean DEBUG_TIME_USED = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.rps.debugTimeUsed"));

	public static final boolean DEBUG_LOCAL_FILE_LIST = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.rps.debugLocalFileList"));

	/**
	 * Pauses a second after each batch of files added to the remote file list.
	 */
	public static final boolean DEBUG_SLOW_DOWN = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.rps.debugSlowDown"));
}
