package com.alrero.backup;

/**
 * The padding asked of a cipher is not available.
 */
public class PaddingUnavailableException extends javax.crypto.NoSuchPaddingException
{
	public PaddingUnavailableException()
	{
		super();
	}

	public PaddingUnavailableException(String message)
	{
		super(message);
	}
}
