package com.alrero.backup;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** RIPEMD-160, which the JDK lacks; it comes from the Bouncy Castle provider. */
public final class RipemdDigest extends BlockCipher
{
	static
	{
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public RipemdDigest()
	{
		super("RIPEMD160");
	}
}
