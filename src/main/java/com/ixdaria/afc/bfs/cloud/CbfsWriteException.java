package com.ixdaria.afc.bfs.cloud;

/** An exception generated when writing file content errors occur. */
public final class CbfsWriteException extends CbfsException
{
	/** Constructs a CbfsWriteException with a message describing the error.
		@param sReason a String describing the reason for this error.
	*/
	public CbfsWriteException(String sReason)
	{
		super(sReason); 
	}

	/** Constructs a CbfsWriteException with a message describing the error.
		@param sReason a String describing the reason for this error.
		@param e the cause of this error.
	*/
	public CbfsWriteException(String sReason, Throwable e)
	{
		// Keeps the underlying write error as the cause so callers can see what failed.
		super(sReason, e);
	}
}
