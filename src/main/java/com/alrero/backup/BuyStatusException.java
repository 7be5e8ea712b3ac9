/*
 * Checked exception for a purchase status error; the no-argument form builds its message from a
 * tagged resource text.
 */
package com.alrero.backup;

public final class BuyStatusException extends Exception
{
	public BuyStatusException()
	{
		this((new StringBuffer()).append("[BuyException.ErrorStatusExpt]").append(ObcResourceHolder.resource.getMessage("BUY_UNSPEC_ERROR_STATUS")).toString());
	}

	public BuyStatusException(String pMessage)
	{
		super(pMessage);
	}
}
