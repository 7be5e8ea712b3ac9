package com.ixdaria.afc.bfs.cloud;

/** Generated when access to a file is denied. */
public final class CbfsAccessDeniedException extends CbfsException
{
	/** Constructs a CbfsAccessDeniedException with a message describing the error.
	 * @param sReason a String describing the reason for this error.
	 */
	public CbfsAccessDeniedException(String sReason)
	{
		// Only a message is kept; no cause is attached.
		super(sReason);
	}
}
