package com.alrero.backup;

/**
 * Cipher parameters (a key) together with the initial vector to use with them.
 */
public class ParametersWithIv extends CipherParams
{
	private final CipherParams parameters;

	public ParametersWithIv(CipherParams parameters, byte[] iv)
	{
		super(iv, 0, iv.length);
		this.parameters = parameters;
	}

	public CipherParams getParameters()
	{
		return parameters;
	}
}
