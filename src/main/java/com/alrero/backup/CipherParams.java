package com.alrero.backup;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of a cipher. Made with an array it holds the initial vector: len bytes of iv from
 * off. The other kinds of parameters extend it.
 */
public class CipherParams implements AlgorithmParameterSpec
{
	private byte[] iv;

	protected CipherParams()
	{
	}

	public CipherParams(byte[] iv, int off, int len)
	{
		this.iv = new byte[len];
		System.arraycopy(iv, off, this.iv, 0, len);
	}

	/** The initial vector, or null when these parameters hold none. */
	public byte[] getIV()
	{
		return iv == null ? null : (byte[]) iv.clone();
	}
}
