package com.ixdaria.afc.bfs.rps;

import com.alrero.backup.CloudException;

/**
 * The class <code>RpsException</code> reports errors of the RPS handlers.
 */
public final class RpsException extends CloudException
{
	private static final RpsKeys keys = new RpsKeys();
	
	public RpsException()
	{
		// The message comes from the default resource key when none is given.
		this(keys.getMessage(RpsKeys.defaultKey));
	}

	public RpsException(String sMsg)
	{
		super(sMsg);
	}
}
