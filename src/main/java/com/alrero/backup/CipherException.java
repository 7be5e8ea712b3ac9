package com.alrero.backup;

/**
 * A cipher cannot be set up or cannot process its data.
 */
public class CipherException extends EncryptionException
{
	public CipherException()
	{
		super((String) null);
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
