package com.alrero.backup;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The encoding parameter of an asymmetric padding. A cipher in ECB mode is set up without it.
 */
public class PaddingParameter implements AlgorithmParameterSpec
{
	private final byte[] value;

	public PaddingParameter(byte[] value)
	{
		this.value = value != null ? value.clone() : new byte[0];
	}
}
