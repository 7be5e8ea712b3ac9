/*
 * Holds four setting-key strings as static, non-final fields.
 */
package com.alrero.backup;

public final class SettingKeys
{
	public static String keyType = "TYPE";
	public static String keyWrongKey = "WRONGKEY";
	public static String keyTrue = "TRUE";
	public static String keyJob = "JOB";
}
