package com.alrero.backup;

import org.bouncycastle.crypto.PBEParametersGenerator;

/**
 * A password to derive keys from. getEncoded gives a new copy of its bytes (PKCS#5: the low byte
 * of each character), which the caller may clear after use.
 */
public class PbeKey
{
	private final char[] password;

	public PbeKey(char[] password)
	{
		this.password = (char[]) password.clone();
	}

	public byte[] getEncoded()
	{
		return PBEParametersGenerator.PKCS5PasswordToBytes(password);
	}
}
