package com.alrero.backup;

import javax.crypto.spec.IvParameterSpec;

/**
 * The initialisation vector of a block cipher in a chaining mode.
 */
public class IvParameter extends IvParameterSpec
{
	public IvParameter(byte[] iv)
	{
		super(iv);
	}
}
