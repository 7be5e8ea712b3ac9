package com.ixdaria.afc.bfs.cloud;

/** An exception relating to errors opening the index. */
public class IndexOpenException extends CbfsException
{
	/** Constructs an IndexOpenException.
		@param sReason a String describing the problem.
		@param rootCause a Throwable encapsulating the root cause problem.
	*/
	public IndexOpenException(String sReason, final Throwable rootCause)
	{
		// Callers catch this separately from IndexException to tell a failed open from a failed
		// operation.
		super(sReason, rootCause);
	}

	/** Constructs an IndexOpenException.
		@param sReason a String describing the problem.
	*/
	public IndexOpenException(String sReason)
	{
		super(sReason);
	}
}
