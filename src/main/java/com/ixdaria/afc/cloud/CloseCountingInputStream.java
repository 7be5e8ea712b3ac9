package com.ixdaria.afc.cloud;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that only closes its underlying InputStream after close() has been called more
 * than twice.
 */
public final class CloseCountingInputStream
extends FilterInputStream
{
	// number of close operations ignored before the underlying stream is closed
	private int closesRemaining = 2;

	/**
	 * cloudManager is accepted but not stored.
	 */
	protected CloseCountingInputStream(RestCloudManager cloudManager, InputStream inputStream)
	{
		super(inputStream);
	}

	/**
	 * Closes this InputStream but only closes the underlying InputStream when it is closed for the
	 * third time or more.
	 */
	@Override
	public final void close() throws IOException
	{
		// The counter starts at 2, so the first two close() calls do nothing and the third and
		// each later call close the wrapped stream.
		if (closesRemaining >= 0)
			--closesRemaining;
		if (closesRemaining < 0)
			in.close();
	}
}
