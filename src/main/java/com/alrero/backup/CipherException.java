package com.alrero.backup;

/**
 * A cipher cannot be set up or cannot process its data.
 */
public class CipherException extends java.security.GeneralSecurityException
{
	public CipherException()
	{
		super();
	}

	public CipherException(String message)
	{
		super(message);
	}

	public CipherException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
