package com.ixdaria.afc.bfs;

/**
 * Thrown when reading or writing the files of a backup set fails.
 */
public class BfsIoException extends BfsException
{
	public BfsIoException( String message )
	{
		super( message );
	}

	public BfsIoException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsIoException
