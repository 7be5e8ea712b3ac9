package com.alrero.backup;

/**
 * The licence has expired or is not activated.
 */
public class LicenseActivationException extends LicenseException
{
	public LicenseActivationException(String message, License license)
	{
		super(message, license);
	}
}
