package com.ixdaria.obc.core.rset.file;

/**
 * Settings shared by the restore commands.
 */
public final class RestoreSettings {

	/** Prints each restored file set when the system property of this class's name + ".debug" is "true". */
	public static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.RestoreSettings.debug"));

	private RestoreSettings() {
	}
}
