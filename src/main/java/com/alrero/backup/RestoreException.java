package com.alrero.backup;

/**
 * Checked exception that carries only a text message.
 */
public class RestoreException extends Exception
{
	public RestoreException(String msg)
	{
		super(msg);
	}
}
