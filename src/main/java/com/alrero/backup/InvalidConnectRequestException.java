/*
 * Checked exception for a rejected connect request, with a fixed default message.
 */
package com.alrero.backup;

public final class InvalidConnectRequestException extends Exception
{
	public InvalidConnectRequestException()
	{
		this("[InvaludRequestExpt.ConnectExpt] Invalid request !");
	}

	public InvalidConnectRequestException(String pMessage)
	{
		super(pMessage);
	}
}
