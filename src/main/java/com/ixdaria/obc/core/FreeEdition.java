/*
 * Free edition: it takes Home's behaviour with its own names and code "cbf", and decides the
 * license check from an environment flag instead of Lite's platform test.
 */
package com.ixdaria.obc.core;

import com.alrero.backup.EnvironmentFlags;

public final class FreeEdition extends HomeEdition
{
	public final String getLocalizedName()
	{
		return selectByLanguage("Acme Backup Free", "\u300c\u793a\u4f8b\u5907\u4efd\u300d\u514d\u8d39\u7248",
		                        "\u300c\u793a\u4f8b\u5099\u4efd\u300d\u514d\u8cbb\u7248");
	}

	public final String getProductName()
	{
		return "Acme Backup Free";
	}

	public final String getProductCode()
	{
		return "cbf";
	}

	public final boolean isLicenseCheckEnabled()
	{
		return EnvironmentFlags.licenseCheck;
	}
}
