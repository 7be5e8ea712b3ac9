package com.alrero.backup;

/**
 * The data given to a cipher does not fill whole blocks.
 */
public class CipherLengthException extends javax.crypto.IllegalBlockSizeException
{
	public CipherLengthException()
	{
		super();
	}

	public CipherLengthException(String message)
	{
		super(message);
	}
}
