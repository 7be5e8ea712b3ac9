package com.alrero.backup;

import java.security.Provider;

/**
 * Security provider registered by the encryption settings. The ciphers and digests come from the
 * JDK's own providers, so it adds no services.
 */
public final class CryptoProvider extends Provider
{
	public CryptoProvider()
	{
		super("CryptoProvider", "1.0", "Backup encryption provider (uses the JDK's ciphers)");
	}
}
