package com.alrero.backup;

/**
 * The licence server refused or could not be reached.
 */
public class LicenseServerException extends LicenseException
{
	public LicenseServerException(String message, License license)
	{
		super(message, license);
	}
}
