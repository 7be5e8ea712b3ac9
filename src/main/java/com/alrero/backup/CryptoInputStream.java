package com.alrero.backup;

import java.io.InputStream;

/**
 * Passes the bytes of an encrypted file block through its cipher.
 */
public final class CryptoInputStream extends DecryptingInputStream
{
	public CryptoInputStream(InputStream in, CryptoCipher cipher)
	{
		super(in, cipher);
	}
}
