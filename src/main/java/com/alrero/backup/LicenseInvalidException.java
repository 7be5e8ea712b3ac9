package com.alrero.backup;

/**
 * The licence is not valid.
 */
public class LicenseInvalidException extends LicenseException
{
	public LicenseInvalidException(String message, License license)
	{
		super(message, license);
	}
}
