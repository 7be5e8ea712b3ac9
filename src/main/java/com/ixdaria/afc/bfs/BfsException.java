package com.ixdaria.afc.bfs;

/**
 * Thrown for failures of the backup file system.
 */
public class BfsException extends java.io.IOException
{
	public BfsException( String message )
	{
		super( message );
	}

	public BfsException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsException
