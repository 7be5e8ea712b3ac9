package com.alrero.backup;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Derives keys (and initial vectors) from a password, a salt and an iteration count. The schemes
 * are done by the Bouncy Castle generators; sizes are in bits.
 */
public abstract class PbeGenerator
{
	private final PBEParametersGenerator generator;

	protected PbeGenerator(PBEParametersGenerator generator)
	{
		this.generator = generator;
	}

	/** The Bouncy Castle digest of the same algorithm as the given one. */
	protected static Digest toDigest(BlockCipher digest)
	{
		String name = digest.getAlgorithmName().toUpperCase().replace("-", "");
		if ("MD5".equals(name))
			return new MD5Digest();
		if ("SHA1".equals(name))
			return new SHA1Digest();
		if ("SHA256".equals(name))
			return new SHA256Digest();
		if ("RIPEMD160".equals(name))
			return new RIPEMD160Digest();
		throw new IllegalArgumentException("[PbeGenerator] Unsupported digest " + digest.getAlgorithmName());
	}

	public final void init(byte[] password, byte[] salt, int iterationCount)
	{
		generator.init(password, salt, iterationCount);
	}

	public final CipherParams generateDerivedParameters(int keySize)
	{
		return toParams(generator.generateDerivedParameters(keySize));
	}

	public final CipherParams generateDerivedParameters(int keySize, int ivSize)
	{
		return toParams(generator.generateDerivedParameters(keySize, ivSize));
	}

	private static CipherParams toParams(CipherParameters params)
	{
		if (params instanceof ParametersWithIV)
		{
			ParametersWithIV withIv = (ParametersWithIV) params;
			return new ParametersWithIv(toParams(withIv.getParameters()), withIv.getIV());
		}
		return new KeyParam(((KeyParameter) params).getKey());
	}
}
