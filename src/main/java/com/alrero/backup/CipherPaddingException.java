package com.alrero.backup;

/**
 * The padding of decrypted data is not valid.
 */
public class CipherPaddingException extends javax.crypto.BadPaddingException
{
	public CipherPaddingException()
	{
		super();
	}

	public CipherPaddingException(String message)
	{
		super(message);
	}
}
