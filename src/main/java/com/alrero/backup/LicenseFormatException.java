package com.alrero.backup;

/**
 * The licence data cannot be read.
 */
public class LicenseFormatException extends LicenseException
{
	public LicenseFormatException(String message, License license)
	{
		super(message, license);
	}
}
