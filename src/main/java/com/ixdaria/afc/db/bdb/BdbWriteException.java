/*
 * Signals a failed write as a BdbException, with an optional cause.
 */
package com.ixdaria.afc.db.bdb;

public final class BdbWriteException extends BdbException
{

	public BdbWriteException( String message )
	{
		super( message );
	}
	
	public BdbWriteException( String message, Throwable throwable )
	{
		super( message, throwable );
	}

} // end BdbWriteException
