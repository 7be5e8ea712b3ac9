package com.ixdaria.afc.db.bdb;

/**
 * Thrown when the data of a blocks database is found corrupted or inconsistent.
 */
public class BdbDataException extends BdbException
{
	public BdbDataException( String message )
	{
		super( message );
	}

	public BdbDataException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BdbDataException
