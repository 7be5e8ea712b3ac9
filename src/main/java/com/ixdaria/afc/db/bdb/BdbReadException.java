/*
 * Signals a failed read as a BdbException, with an optional cause.
 */
package com.ixdaria.afc.db.bdb;

public final class BdbReadException extends BdbException
{

	public BdbReadException( String message )
	{
		super( message );
	}
	
	public BdbReadException( String message, Throwable throwable )
	{
		super( message, throwable );
	}



} // end BdbReadException
