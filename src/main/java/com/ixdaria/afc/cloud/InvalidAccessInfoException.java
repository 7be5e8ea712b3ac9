package com.ixdaria.afc.cloud;

/**
 * Thrown when a particular IAccessInfo is not valid.
 */
public final class InvalidAccessInfoException extends CloudFatalException 
{
	public InvalidAccessInfoException(IAccessInfo ai)
	{
		this(ai, null);
	}
	
	private InvalidAccessInfoException(IAccessInfo ai, Throwable a_expt)
	{
		// A null access info throws NullPointerException here, and no cause is attached.
		super("[CloudException.InvalidAccessInfoExpt] " + "Invalid access info '" + ai.toString() + "'", 
				null);
	}
}
