package com.alrero.backup;

import java.io.IOException;

/**
 * Encrypted data cannot be read back with the key given: the key is not the one it was written
 * with.
 */
public class IncorrectKeyException extends IOException
{
	public IncorrectKeyException(String message)
	{
		super(message);
	}
}
