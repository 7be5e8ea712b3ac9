package com.ixdaria.afc.cloud;

/**
 * Failed to login to the cloud service with the credentials provided.
 */
public class LoginFailedException extends CloudFatalException
{
	public LoginFailedException(IAccessInfo ai)
	{
		this(ai, null);
	}
	
	public LoginFailedException(IAccessInfo ai, Throwable e)
	{
		// The access info is not used; the message is fixed for every caller.
		super("[CloudException.LoginFailedExpt] Failed to login to cloud service with the credentials provided", 
				e);	
	
	}
}
