package com.ixdaria.afc.bfs;

/**
 * Thrown when access to a backup set is denied.
 */
public class BfsAccessException extends BfsException
{
	public BfsAccessException( String message )
	{
		super( message );
	}

	public BfsAccessException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsAccessException
