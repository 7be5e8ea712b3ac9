package com.ixdaria.afc.bfs.cloud;

/** Generated when attempting to access a file that no longer exists on disk. */
public final class CbfsFileNotFoundException extends CbfsException
{
	/** Constructs a CbfsFileNotFoundException with a message indicating which file was not found.
	 * @param sReason a String describing which file is not found.
	 */
	public CbfsFileNotFoundException(String sReason)
	{
		// Only a message is kept; no file reference or cause is attached.
		super(sReason);
	}
}
