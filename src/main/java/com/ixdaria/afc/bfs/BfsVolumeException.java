package com.ixdaria.afc.bfs;

/**
 * Thrown when a backup file that a link refers to does not exist.
 */
public class BfsVolumeException extends BfsException
{
	public BfsVolumeException( String message )
	{
		super( message );
	}

	public BfsVolumeException( String message, Throwable cause )
	{
		super( message, cause );
	}
} // end BfsVolumeException
