package com.ixdaria.afc.cloud;

/**
 * A class for exceptions with cloud cache operations.
 */
public final class CacheException
extends CloudFatalException
{
	public CacheException()
	{
		// The no-arg form supplies a fixed message so the exception never has a null message.
		this("[CacheExpt] No exception messages defined");
	}

	public CacheException(String message)
	{
		this(message, null);
	}

	public CacheException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
