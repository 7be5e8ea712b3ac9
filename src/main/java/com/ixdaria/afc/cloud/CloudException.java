/*
 * Checked IOException for cloud operations; the no-argument constructor supplies a fixed default
 * message.
 */
package com.ixdaria.afc.cloud;

import java.io.IOException;

/**
 * A class for I/O exception with cloud operations.
 */
public class CloudException
extends IOException
{
	public CloudException()
	{
		this("[CloudException] No exception messages defined");
	}

	public CloudException(String message)
	{
		super(message);
	}

	public CloudException(String message, Throwable cause)
	{
		super(message);
		// The cause is set only when non-null, otherwise it stays unset.
		if (cause != null) initCause(cause);
	}
}
