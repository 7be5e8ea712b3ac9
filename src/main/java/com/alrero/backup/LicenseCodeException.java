package com.alrero.backup;

/**
 * A licence code was refused; the count tells how many refusals there were in the current window.
 */
public class LicenseCodeException extends LicenseException
{
	public LicenseCodeException(int failureCount)
	{
		super("The licence code was refused (" + failureCount + ").");
	}
}
