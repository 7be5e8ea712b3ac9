package com.alrero.backup;

/**
 * The cipher of the password based encryption helpers: a CryptoCipher.
 */
public final class CipherEngine extends CryptoCipher
{
	private CipherEngine(String transformation)
	{
		super(create(transformation), transformation);
	}

	public static CipherEngine getInstance(String transformation)
	{
		return new CipherEngine(transformation);
	}
}
