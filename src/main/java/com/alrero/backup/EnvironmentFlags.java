package com.alrero.backup;

/**
 * Switches read once from system properties (com.ixdaria.*). Each one is off unless its property
 * is "true"; the licence check is always on.
 */
public final class EnvironmentFlags
{
	public static final boolean debug = isSet("com.ixdaria.debug");
	public static final boolean DEBUG = debug;

	/** Skip reports of skipped backups are not sent. */
	public static final boolean flag = isSet("com.ixdaria.skipReport.disabled");

	public static final boolean licenseCheck = true;

	public static final boolean cbfEdition = isSet("com.ixdaria.cbf");
	public static final boolean isFreeEdition = cbfEdition;
	public static final boolean isLiteBuild = isSet("com.ixdaria.lite");
	public static final boolean restricted = isSet("com.ixdaria.restricted");
	public static final boolean offline = isSet("com.ixdaria.offline");

	public static final boolean noNativeUi = isSet("com.ixdaria.noNativeUi");
	public static final boolean disableNativeIo = isSet("com.ixdaria.disableNativeIo");
	public static final boolean alignedIo = isSet("com.ixdaria.alignedIo");
	public static final boolean unsupportedOs = isSet("com.ixdaria.unsupportedOs");
	public static final boolean useSystemTempDir = isSet("com.ixdaria.useSystemTempDir");
	public static final boolean windowsAuthDisabled = isSet("com.ixdaria.windowsAuth.disabled");
	public static final boolean skipUncAuthCheck = isSet("com.ixdaria.skipUncAuthCheck");
	public static final boolean skipUserAuthCheck = isSet("com.ixdaria.skipUserAuthCheck");
	public static final boolean softwareUpdateDisabled = isSet("com.ixdaria.softwareUpdate.disabled");
	public static final boolean skipMapiLoad = isSet("com.ixdaria.skipMapiLoad");
	public static final boolean liveRestoreAvailable = isSet("com.ixdaria.liveRestore");
	public static final boolean compactWindow = isSet("com.ixdaria.compactWindow");
	public static final boolean vssDisabled = isSet("com.ixdaria.vss.disabled");

	private EnvironmentFlags()
	{
	}

	private static boolean isSet(String property)
	{
		return "true".equalsIgnoreCase(System.getProperty(property));
	}
}
