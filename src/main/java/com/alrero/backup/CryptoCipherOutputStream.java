package com.alrero.backup;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import javax.crypto.CipherOutputStream;

/**
 * Encrypts the bytes written with a password cipher. The constructor names the failures of
 * setting a cipher up, which its callers report.
 */
public final class CryptoCipherOutputStream extends CipherOutputStream
{
	public CryptoCipherOutputStream(OutputStream out, CryptoCipher cipher)
		throws CipherLengthException, InvalidKeyException, CipherParameterException, CipherStateException,
		PaddingUnavailableException, NoSuchAlgorithmException, CipherPaddingException, NoSuchProviderException
	{
		super(out, cipher.getCipher());
	}
}
