/*
 * Signals that a cloud operation was interrupted; every message gets the
 * "[CloudException.InterruptedExpt]" prefix, added once in the three-argument constructor.
 */
package com.ixdaria.afc.cloud;

/**
 * Cloud operation is interrupted
 */
public final class CloudInterruptedException extends CloudFatalException 
{
	public CloudInterruptedException() 
	{
		this("No exception messages defined");
	} 

	public CloudInterruptedException(String sMsg) 
	{
		this(sMsg, null);
	}

	public CloudInterruptedException(String sMsg, Throwable a_expt) 
	{
		super("[CloudException.InterruptedExpt] " + sMsg, a_expt);
	}

}
