package com.alrero.backup;

/** SHA-1. */
public final class Sha1Digest extends BlockCipher
{
	public Sha1Digest()
	{
		super("SHA-1");
	}
}
