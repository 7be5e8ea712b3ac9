package com.alrero.backup;

import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;

/**
 * PKCS#5 scheme 1 key derivation over the given digest.
 */
public class Pkcs5Scheme1Generator extends PbeGenerator
{
	public Pkcs5Scheme1Generator(BlockCipher digest)
	{
		super(new PKCS5S1ParametersGenerator(toDigest(digest)));
	}
}
