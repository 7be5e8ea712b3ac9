package com.alrero.backup;

/**
 * A table of a block database file is not valid.
 */
public class FileTableException extends Exception
{
	public FileTableException(String message)
	{
		super(message);
	}

	public FileTableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
