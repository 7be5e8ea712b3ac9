package com.alrero.backup;

/**
 * Too many refused licence requests in a short time; further requests wait for the window to end.
 */
public class RequestLimitException extends LicenseException
{
	public RequestLimitException()
	{
		super("Too many failed licence requests. Please try again later.");
	}
}
