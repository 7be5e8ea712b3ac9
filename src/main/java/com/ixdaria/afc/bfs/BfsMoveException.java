package com.ixdaria.afc.bfs;

/**
 * Thrown when moving a file in the backup file system fails.
 */
public class BfsMoveException extends BfsException
{
	public BfsMoveException( String message )
	{
		super( message );
	}

	public BfsMoveException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsMoveException
