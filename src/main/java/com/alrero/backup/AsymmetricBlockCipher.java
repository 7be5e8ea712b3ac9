package com.alrero.backup;

/**
 * A cipher that works on whole blocks with an asymmetric key (RSA and the paddings over it).
 */
public interface AsymmetricBlockCipher
{
	void init(boolean forEncryption, EventSource param);

	int getInputBlockSize();

	int getOutputBlockSize();

	byte[] processBlock(byte[] in, int inOff, int inLen) throws CipherTextException;
}
