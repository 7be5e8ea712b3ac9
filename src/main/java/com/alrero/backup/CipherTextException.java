package com.alrero.backup;

/**
 * A block to decrypt is not valid cipher text.
 */
public class CipherTextException extends CryptoException
{
	public CipherTextException()
	{
		super();
	}

	public CipherTextException(String message)
	{
		super(message);
	}
}
