package com.alrero.backup;

import javax.crypto.spec.SecretKeySpec;

/**
 * The raw bytes of a secret key for the named cipher.
 */
public class KeyParams extends SecretKeySpec
{
	public KeyParams(byte[] key, String algorithm)
	{
		super(key, algorithm);
	}
}
