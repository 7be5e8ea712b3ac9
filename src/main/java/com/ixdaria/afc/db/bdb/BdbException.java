package com.ixdaria.afc.db.bdb;

/**
 * Thrown for failures of a blocks database (B+ tree block file, its nodes and values).
 */
public class BdbException extends java.io.IOException
{
	public BdbException( String message )
	{
		super( message );
	}

	public BdbException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BdbException
