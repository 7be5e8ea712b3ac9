package com.alrero.backup;

/**
 * The system time does not agree with the licence.
 */
public class LicenseStateException extends LicenseException
{
	public LicenseStateException(String message, License license)
	{
		super(message, license);
	}
}
