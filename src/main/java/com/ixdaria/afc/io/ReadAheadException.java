package com.ixdaria.afc.io;

import java.io.IOException;

/**
 * Exception thrown by the ReadAheadInputStream reader when waiting
 *  for a block exceeds the read timeout.
 */
public final class ReadAheadException extends IOException
{
	public ReadAheadException(final String message) {
		super(message);
	}
}
