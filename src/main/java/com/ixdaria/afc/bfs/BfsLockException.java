package com.ixdaria.afc.bfs;

/**
 * Thrown when a backup file is still locked by a job that has not completed.
 */
public class BfsLockException extends BfsException
{
	public BfsLockException( String message )
	{
		super( message );
	}

	public BfsLockException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsLockException
