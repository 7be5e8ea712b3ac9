package com.ixdaria.obc.core.bset.file;

/**
 * A volume shadow copy could not be made or used; the message tells why.
 */
public class ShadowExpt extends Exception
{
	public ShadowExpt(String message)
	{
		super(message);
	}
}
