/*
 * Base for cloud errors kept apart from CloudFatalException; each constructor chains to the
 * two-argument one, which hands message and cause to CloudException.
 */
package com.ixdaria.afc.cloud;

public class NonFatalException extends CloudException
{
	public NonFatalException()
	{
		this("[CloudException.NonFatalExpt] No exception messages defined");
	}

	public NonFatalException(String errMessage)
	{
		this(errMessage, null);
	}
	
	public NonFatalException(String errMessage, Throwable localCause)
	{
		super(errMessage, localCause);
	}
}
