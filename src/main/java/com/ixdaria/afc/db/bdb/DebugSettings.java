package com.ixdaria.afc.db.bdb;

/**
 * Switches for the trace output of the blocks database, read once from system properties.
 */
public interface DebugSettings
{
	public static final boolean logDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.db.bdb.debug"));

	public static final boolean logRemoves = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.db.bdb.removes"));

	public static final boolean timing = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.db.bdb.timing"));

	public static final boolean traceErrors = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.db.bdb.errors"));
}
