package com.alrero.backup;

/**
 * The licence runs on its grace period. A retryable one may pass once the licence server is
 * reached again; otherwise the grace period has to be extended.
 */
public class LicenseGraceException extends LicenseException
{
	private final boolean retryable;

	public LicenseGraceException(String message, License license, boolean retryable)
	{
		super(message, license);
		this.retryable = retryable;
	}

	public final boolean isRetryable()
	{
		return retryable;
	}
}
