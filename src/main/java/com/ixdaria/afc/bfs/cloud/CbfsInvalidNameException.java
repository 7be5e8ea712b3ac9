package com.ixdaria.afc.bfs.cloud;

/** An exception generated when an object name is not valid. */
public final class CbfsInvalidNameException extends CbfsException
{
	/** Constructs a CbfsInvalidNameException.
		@param sReason a String describing the specific reason.
	*/
	public CbfsInvalidNameException(String sReason)
	{
		// Only a message is kept; no cause is attached.
		super(sReason);
	}
}
