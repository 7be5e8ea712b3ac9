package com.ixdaria.afc.bfs.cloud;

/** An exception relating to a procesing errors of the index. */
public class IndexException extends CbfsException
{
	/** Constructs an IndexException.
		@param sReason a String describing the problem.
		@param rootCause a Throwable encapsulating the root cause problem.
	*/
	public IndexException(String sReason, final Throwable rootCause)
	{
		// Wraps a lower-level failure so it reaches callers as an index error.
		super(sReason, rootCause);
	}

	/** Constructs an IndexException.
		@param sReason a String describing the problem.
	*/
	public IndexException(String sReason)
	{
		super(sReason);
	}
}
