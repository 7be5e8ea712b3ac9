package com.ixdaria.afc.cloud;

/**
 * Failed to login to cloud service with the configured user credentials, i.e. username and password
 */
public final class CloudLoginFailedException extends LoginFailedException
{
	public CloudLoginFailedException(IAccessInfo ai, String errMsg)
	{
		this(ai, errMsg, null);
	}
	
	public CloudLoginFailedException(IAccessInfo ai, String errMsg, Throwable localCause)
	{
		// The error message is discarded; only the access info and cause reach the parent.
		super(ai, localCause);
	}
}
