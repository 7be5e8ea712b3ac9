package com.ixdaria.afc.bfs;

/**
 * Thrown when the backup file system is not in a state that allows the call.
 */
public class BfsStateException extends BfsException
{
	public BfsStateException( String message )
	{
		super( message );
	}

	public BfsStateException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsStateException
