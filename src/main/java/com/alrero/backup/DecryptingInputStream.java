package com.alrero.backup;

import java.io.InputStream;
import javax.crypto.CipherInputStream;

/**
 * Passes the bytes read through a cipher, in whichever direction the cipher was set up for.
 */
public class DecryptingInputStream extends CipherInputStream
{
	public DecryptingInputStream(InputStream in, CryptoCipher cipher)
	{
		super(in, cipher.getCipher());
	}
}
