package com.alrero.backup;

/**
 * Names and file names of the licence parts.
 */
public final class LicenseMessages
{
	public static final String LICENSE_FILE_NAME = "license.properties";
	public static final String REQUEST_FILE_NAME = "license-request.xml";
	public static final String MODULE_GROUP_NAME = "Module License";
	public static final String BASIC_GROUP_NAME = "Basic License";
	public static final String FULL_GROUP_NAME = "Full License";
	public static final String TRIAL_NAME = "Trial License";
	public static String productName = "Backup Client";
	public static final String pathSeparator = java.io.File.separator;

	private LicenseMessages()
	{
	}
}
