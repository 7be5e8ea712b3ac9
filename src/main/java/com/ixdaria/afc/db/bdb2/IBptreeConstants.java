package com.ixdaria.afc.db.bdb2;

/**
 * Trace switches of the journaled blocks database, read once from system properties.
 */
public interface IBptreeConstants
{
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.db.bdb2.debug"));

	/**
	 * One line per call; on whenever debug is on.
	 */
	public static final boolean info = debug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.db.bdb2.info"));

	/**
	 * Rows and counts after each change.
	 */
	public static final boolean detail = debug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.db.bdb2.detail"));

	/**
	 * Time used by each call.
	 */
	public static final boolean perform = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.db.bdb2.perform"));
}
