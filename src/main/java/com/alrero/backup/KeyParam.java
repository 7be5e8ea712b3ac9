package com.alrero.backup;

/**
 * The raw bytes of a symmetric key, as derived from a password.
 */
public class KeyParam extends CipherParams
{
	private final byte[] key;

	public KeyParam(byte[] key)
	{
		this.key = (byte[]) key.clone();
	}

	/** The key bytes themselves, so that callers such as DesParity can adjust them in place. */
	public byte[] getKey()
	{
		return key;
	}
}
