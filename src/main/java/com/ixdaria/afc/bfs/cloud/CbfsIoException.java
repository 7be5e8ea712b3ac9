package com.ixdaria.afc.bfs.cloud;

/** Generated when an I/O error occurs. */
public final class CbfsIoException extends CbfsException
{
	/** Constructs a CbfsIoException with a message describing the error.
	 * @param sReason a String describing the reason for this error.
	 */
	public CbfsIoException(String sReason)
	{
		// Only a message is kept; there is no constructor that takes a cause.
		super(sReason);
	}
}
