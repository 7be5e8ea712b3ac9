/*
 * Signals a failed connection to the cloud service; each constructor chains to the last one, which
 * prefixes "[CloudException.ConnectFailedExpt]" and keeps the cause.
 */
package com.ixdaria.afc.cloud;

/**
 * When connecting to cloud service, it failed.
 */
public final class ConnectFailedException extends CloudFatalException
{
	public ConnectFailedException() 
	{
		this("No exception messages defined");
	}
	
	public ConnectFailedException(String sErrorMsg) 
	{
		this(sErrorMsg, null);
	}

	public ConnectFailedException(String sErrorMsg, Throwable a_expt) 
	{
		super("[CloudException.ConnectFailedExpt] " + sErrorMsg, a_expt);
	}
	
}
