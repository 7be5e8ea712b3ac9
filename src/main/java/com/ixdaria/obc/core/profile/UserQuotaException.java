/*
 * Quota exception subtype that hands its reason message straight to QuotaException.
 */
package com.ixdaria.obc.core.profile;

public final class UserQuotaException extends QuotaException
{
	public UserQuotaException(String reason)
	{
		super(reason);
	}
}
