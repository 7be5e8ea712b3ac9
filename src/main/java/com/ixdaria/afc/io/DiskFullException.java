package com.ixdaria.afc.io;

import java.io.IOException;

/**
 * Thrown when a write fails because the destination disk has no space left.
 */
public class DiskFullException extends IOException
{
	public DiskFullException(String sMsg)
	{
		super(sMsg);
	}
}
