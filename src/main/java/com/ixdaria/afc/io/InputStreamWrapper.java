package com.ixdaria.afc.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Hands every call on to the wrapped stream, so a caller can stack further streams on a response
 * stream without reaching its own type.
 */
public class InputStreamWrapper extends FilterInputStream
{
	public InputStreamWrapper(InputStream in)
	{
		super(in);
	}
}
