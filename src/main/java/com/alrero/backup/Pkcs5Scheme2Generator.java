package com.alrero.backup;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;

/**
 * PKCS#5 scheme 2 key derivation over the given digest.
 */
public class Pkcs5Scheme2Generator extends PbeGenerator
{
	public Pkcs5Scheme2Generator(BlockCipher digest)
	{
		super(new PKCS5S2ParametersGenerator(toDigest(digest)));
	}
}
