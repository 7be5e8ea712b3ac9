package com.alrero.backup;

/**
 * Holds the version strings as static fields.
 */
public final class Version
{
	public static String majorVersion = "1";
	private static String fullVersion = "9.2.22";

	// Builds the combined version string; the result is not kept.
	static
	{
		new StringBuilder().append(majorVersion).append(".").append(fullVersion);
	}

	public Version()
	{
	}
}
