package com.alrero.backup;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * MD5 computed in plain Java, for a runtime whose MessageDigest has no MD5: feed bytes with
 * update, take the hash with digest, which also resets it.
 */
public final class SoftDigest
{
	private final MD5Digest md5 = new MD5Digest();

	public final void update(byte[] in, int off, int len)
	{
		md5.update(in, off, len);
	}

	/** Writes the 16-byte hash to out at off. */
	public final void digest(byte[] out, int off)
	{
		md5.doFinal(out, off);
	}

	public final void reset()
	{
		md5.reset();
	}
}
