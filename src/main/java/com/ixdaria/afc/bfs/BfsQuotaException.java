package com.ixdaria.afc.bfs;

/**
 * Thrown when adding a file breaks the rules on what a backup set may hold.
 */
public class BfsQuotaException extends BfsException
{
	public BfsQuotaException( String message )
	{
		super( message );
	}

	public BfsQuotaException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsQuotaException
