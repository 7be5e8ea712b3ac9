package com.alrero.backup;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Decrypts a password encrypted stream while it is read. The constructor names the failures of
 * setting a cipher up, which its callers report.
 */
public final class CryptoCipherInputStream extends DecryptingInputStream
{
	public CryptoCipherInputStream(InputStream in, CryptoCipher cipher)
		throws CipherLengthException, InvalidKeyException, CipherParameterException, CipherStateException,
		PaddingUnavailableException, NoSuchAlgorithmException, CipherPaddingException, NoSuchProviderException
	{
		super(in, cipher);
	}
}
