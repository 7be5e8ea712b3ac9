package com.alrero.backup;

/** SHA-256. */
public final class Digest256 extends BlockCipher
{
	public Digest256()
	{
		super("SHA-256");
	}
}
