package com.alrero.backup;

/** MD5. */
public final class Md5Digest extends BlockCipher
{
	public Md5Digest()
	{
		super("MD5");
	}
}
