package com.alrero.backup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digest over the JDK's MessageDigest: feed bytes with update, take the hash with
 * doFinal, which also resets the digest.
 */
public abstract class BlockCipher
{
	private final MessageDigest digest;

	protected BlockCipher(String algorithm)
	{
		try
		{
			digest = MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("[BlockCipher] No digest " + algorithm, e);
		}
	}

	public final String getAlgorithmName()
	{
		return digest.getAlgorithm();
	}

	public final int getDigestSize()
	{
		return digest.getDigestLength();
	}

	public final void update(byte b)
	{
		digest.update(b);
	}

	public final void update(byte[] in, int off, int len)
	{
		digest.update(in, off, len);
	}

	/** Writes the hash to out at outOff and returns its length. */
	public final int doFinal(byte[] out, int outOff)
	{
		byte[] hash = digest.digest();
		System.arraycopy(hash, 0, out, outOff, hash.length);
		return hash.length;
	}

	public final void reset()
	{
		digest.reset();
	}
}
