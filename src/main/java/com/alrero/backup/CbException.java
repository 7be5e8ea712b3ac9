package com.alrero.backup;

/**
 * A record of a backup destination file list cannot be read or written.
 */
public class CbException extends BaseCbException
{
	public CbException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
