package com.alrero.backup;

/**
 * A licence check failed. It carries the licence it was made for, when there is one, so callers
 * can still show it.
 */
public class LicenseException extends Exception
{
	private final License license;

	public LicenseException(String message)
	{
		this(message, null);
	}

	public LicenseException(String message, License license)
	{
		super(message);
		this.license = license;
	}

	public final License getLicense()
	{
		return license;
	}
}
