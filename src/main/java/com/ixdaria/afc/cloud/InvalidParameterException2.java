package com.ixdaria.afc.cloud;

/**
 * When an invalid parameter is passed to cloud API call, an InvalidParameterException2 is thrown.
 */
public final class InvalidParameterException2 extends CloudFatalException
{
	public InvalidParameterException2()
	{
		this("No exception messages defined");
	}
	
	public InvalidParameterException2(String errMsg)
	{
		this(errMsg, null);
	}

	private InvalidParameterException2(String errMsg, Throwable cause)
	{
		// The cause is dropped; only the tagged message is kept.
		super("[CloudException.InvalidParameterExpt] " + errMsg, null);
	}
}
