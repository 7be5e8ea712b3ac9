package com.alrero.backup;

/**
 * A cipher is used before it is set up.
 */
public class CipherStateException extends CipherException
{
	public CipherStateException()
	{
		super();
	}

	public CipherStateException(String message)
	{
		super(message);
	}
}
