package com.alrero.backup;

/**
 * The parameters (IV) given to a cipher are not valid.
 */
public class CipherParameterException extends java.security.InvalidAlgorithmParameterException
{
	public CipherParameterException()
	{
		super();
	}

	public CipherParameterException(String message)
	{
		super(message);
	}
}
