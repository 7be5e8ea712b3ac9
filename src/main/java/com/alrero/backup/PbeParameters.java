package com.alrero.backup;

/**
 * The salt and iteration count of a password based key derivation.
 */
public class PbeParameters extends CipherParams
{
	private final byte[] salt;
	private final int iterationCount;

	public PbeParameters(byte[] salt, int iterationCount)
	{
		this.salt = (byte[]) salt.clone();
		this.iterationCount = iterationCount;
	}

	public byte[] getSalt()
	{
		return (byte[]) salt.clone();
	}

	public int getIterationCount()
	{
		return iterationCount;
	}
}
