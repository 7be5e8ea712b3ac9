package com.alrero.backup;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;

/**
 * PKCS#12 key derivation over SHA-1.
 */
public class Pkcs12Generator extends PbeGenerator
{
	public Pkcs12Generator()
	{
		super(new PKCS12ParametersGenerator(new SHA1Digest()));
	}
}
