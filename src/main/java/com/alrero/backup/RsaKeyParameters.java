package com.alrero.backup;

import java.math.BigInteger;

/**
 * An RSA key: the modulus with the public or the private exponent.
 */
public class RsaKeyParameters implements EventSource
{
	private final boolean privateKey;
	private final BigInteger modulus;
	private final BigInteger exponent;

	public RsaKeyParameters(boolean privateKey, BigInteger modulus, BigInteger exponent)
	{
		this.privateKey = privateKey;
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public BigInteger getModulus()
	{
		return modulus;
	}
}
