package com.ixdaria.obc.core.profile;

/** 
 * This class represents occurrence of error during calculation of quota.
 */
public class QuotaException extends Exception
{
	public QuotaException(String reason)
	{
		super(reason);
	}
}
