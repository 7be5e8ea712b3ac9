package com.alrero.backup;

/**
 * Failure of a cryptographic operation or of setting one up.
 */
public class CryptoException extends EncryptionException
{
	public CryptoException()
	{
		super((String) null);
	}

	public CryptoException(String message)
	{
		super(message);
	}

	public CryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
