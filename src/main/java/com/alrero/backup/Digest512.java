package com.alrero.backup;

/** SHA-512. */
public final class Digest512 extends BlockCipher
{
	public Digest512()
	{
		super("SHA-512");
	}
}
