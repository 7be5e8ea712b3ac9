package com.alrero.backup;

/**
 * A RestoreException subtype that adds no state beyond its message.
 */
public final class RestoreFailedException extends RestoreException
{
	public RestoreFailedException(String msg)
	{
		super(msg);
	}
}
