package com.alrero.backup;

/** SHA-256, used to turn passwords and names into keys. */
public final class HashDigest extends BlockCipher
{
	public HashDigest()
	{
		super("SHA-256");
	}
}
