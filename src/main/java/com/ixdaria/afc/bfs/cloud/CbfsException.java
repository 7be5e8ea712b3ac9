package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BfsException;

/**
 * A generic exception used within the the package. Used to to capture error situations not strongly related to business rules.
 */
public class CbfsException extends BfsException
{
	/** Constructs a generic CbfsException.*/
	public CbfsException()
	{
		super("Unspecified [CbfsException]");
	}

	/** Constructs a CbfsException with a message describing the reason for throwing this exception.
		@param sReason a String describing the cause of this error.
	*/
	public CbfsException(String sReason)
	{
		super(sReason);
	}

	/** Constructs a CbfsException with a message describing the reason for throwing this exception and specify the cause of this exception in another Throwable object.
		@param sReason a String describing the cause of this error.
		@param cause a Throwable object representing the enclosed cause of this exception.
	*/
	public CbfsException(String sReason, Throwable cause)
	{
		// The cause is attached with initCause, since the superclass constructor takes only a
		// message.
		super(sReason);
		initCause(cause);
	}
}
