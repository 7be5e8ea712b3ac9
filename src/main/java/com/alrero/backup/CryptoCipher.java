package com.alrero.backup;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A cipher named by "algorithm/mode/padding", done by the JDK's own javax.crypto.Cipher, or by
 * Bouncy Castle for the ciphers the JDK lacks. PKCS7Padding is taken as PKCS5Padding, which is
 * the same padding for these block sizes.
 * Opmode 1 encrypts, 2 decrypts.
 */
public class CryptoCipher
{
	private static final java.security.Provider BOUNCY_CASTLE = new org.bouncycastle.jce.provider.BouncyCastleProvider();

	private final Cipher cipher;
	private final boolean ecb;

	protected CryptoCipher(Cipher cipher, String transformation)
	{
		this.cipher = cipher;
		this.ecb = transformation.toUpperCase().indexOf("/ECB/") != -1;
	}

	/** @throws IllegalArgumentException when the JDK has no such cipher */
	public static CryptoCipher getInstance(String transformation)
	{
		return new CryptoCipher(create(transformation), transformation);
	}

	protected static Cipher create(String transformation)
	{
		try
		{
			return Cipher.getInstance(transformation.replace("PKCS7Padding", "PKCS5Padding"));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Ciphers the JDK lacks (Twofish, IDEA) come from Bouncy Castle.
			try
			{
				return Cipher.getInstance(transformation, BOUNCY_CASTLE);
			}
			catch (NoSuchAlgorithmException | NoSuchPaddingException e2)
			{
				throw new IllegalArgumentException("[CryptoCipher.getInstance] No such cipher: " + transformation, e);
			}
		}
		catch (NoSuchPaddingException e)
		{
			throw new IllegalArgumentException("[CryptoCipher.getInstance] No such padding: " + transformation, e);
		}
	}

	/** The JDK cipher doing the work. */
	public final Cipher getCipher()
	{
		return cipher;
	}

	public final int getBlockSize()
	{
		return cipher.getBlockSize();
	}

	public final void init(int opmode, Key key)
		throws NoSuchAlgorithmException, NoSuchProviderException, CryptoException, InvalidKeyException, CipherException
	{
		cipher.init(opmode, key);
	}

	/**
	 * Sets the cipher up with key and parameters (the IV); an ECB cipher takes no IV, so the
	 * parameters are not used for it.
	 * @throws IllegalArgumentException when the key or the parameters do not suit the cipher
	 */
	public final void init(int opmode, Key key, AlgorithmParameterSpec params)
	{
		try
		{
			if (params instanceof CipherParams)
			{
				byte[] iv = ((CipherParams) params).getIV();
				params = iv == null ? null : new IvParameterSpec(iv);
			}
			if (ecb || params == null)
			{
				cipher.init(opmode, key);
			}
			else
			{
				cipher.init(opmode, key, params);
			}
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new IllegalArgumentException("[CryptoCipher.init] " + e.getMessage(), e);
		}
	}

	public final byte[] update(byte[] input, int offset, int length)
	{
		return cipher.update(input, offset, length);
	}

	public final byte[] doFinal(byte[] input, int offset, int length) throws CipherException
	{
		try
		{
			return cipher.doFinal(input, offset, length);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new CipherException("[CryptoCipher.doFinal] " + e.getMessage(), e);
		}
		catch (BadPaddingException e)
		{
			throw new CipherException("[CryptoCipher.doFinal] " + e.getMessage(), e);
		}
	}
}
