/*
 * Checked exception for a rejected random number request, with a fixed default message.
 */
package com.alrero.backup;

public final class InvalidRandomNumberRequestException extends Exception
{
	public InvalidRandomNumberRequestException()
	{
		this("[InvaludRequestExpt.RandomNumberExpt] Invalid request !");
	}

	public InvalidRandomNumberRequestException(String pMessage)
	{
		super(pMessage);
	}
}
