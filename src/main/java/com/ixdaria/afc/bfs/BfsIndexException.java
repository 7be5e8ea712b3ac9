package com.ixdaria.afc.bfs;

/**
 * Thrown when the index of a backup set cannot be used (e.g. its rebuild was interrupted).
 */
public class BfsIndexException extends BfsException
{
	public BfsIndexException( String message )
	{
		super( message );
	}

	public BfsIndexException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsIndexException
