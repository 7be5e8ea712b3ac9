/*
 * Two encryption paths. A password-based AES cipher uses a digest over the password and salt as
 * its key, and aesDecrypt runs it over blobs laid out as IV, salt and payload. Text can also be
 * RSA-encrypted under a public key built from fixed literals, in blocks that are joined and
 * returned as text. newIv and randomBytes return 16 fresh bytes from one shared SecureRandom.
 * Checked failures in aesCipher are rethrown through sneakyThrow, so callers can receive
 * exceptions they never declared.
 */
package com.ixdaria.afc.util;

import com.alrero.backup.CipherEngine;
import com.alrero.backup.CipherException;
import com.alrero.backup.CryptoException;
import com.alrero.backup.HashDigest;
import com.alrero.backup.IvParameter;
import com.alrero.backup.LineCommandUtil;
import com.alrero.backup.PaddingParameter;
import com.alrero.backup.KeyParams;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public final class CryptoUtil
{

	private static String keyAlgorithm = StringUtil.decode( "+Pjt" );
	private static String cipherTransformation = StringUtil.decode( "+Pjtguvs8p783OTU0tPR190=" );

	private static final com.ixdaria.afc.io.CryptoConfig lock = new com.ixdaria.afc.io.CryptoConfig();

	private static String provider = "BC";

	private static final SecureRandom random = new SecureRandom();

	// ///////////////////////////////////////////////////

	public static CipherEngine aesCipher( String sPassword, byte[] salt, byte[] iv, int mode )
	{
		try
		{
			// A null password throws NullPointerException here, which the catch block rethrows
			// unchanged.
			byte[] keyBytes = sPassword.getBytes( "UTF-8" );

			// Each of the 64 rounds feeds the whole password and then the whole salt into one
			// running digest, and only a single digest is taken at the end, so changing the count
			// or the order changes every derived key.
			int numSaltRounds = 64;

			HashDigest hashEngine = new HashDigest();

			// hash our key the desired number of times
			for ( int i = 0; i < numSaltRounds; i++ )
			{
				hashEngine.update( keyBytes, 0, keyBytes.length );
				hashEngine.update( salt, 0, salt.length );
			}

			// extract hashed value into byte buffer
			byte[] sha = new byte[hashEngine.getDigestSize()];
			// The digest output is the key itself, so the key length equals getDigestSize().
			hashEngine.doFinal( sha, 0 );

			KeyParams key = new KeyParams( sha, "AES" );
			hashEngine = null;
			CipherEngine cipher = CipherEngine.getInstance( "AES/CBC/PKCS7Padding" );
			cipher.init( mode, key, new IvParameter( iv ) );

			return cipher;
		}
		catch ( Throwable t )
		{
			// checked exceptions are passed on to the caller without being declared
			throw sneakyThrow( t );
		}
	}

	// ///////////////////////////////////////////////////

	public static byte[] newIv()
	{
		return randomBytes();
	}

	public static byte[] randomBytes()
	{
		byte[] bytes = new byte[16];
		random.nextBytes( bytes );
		return bytes;
	}

	public static byte[] aesDecrypt( String password, byte[] iv_salt_data ) throws CryptoException, CipherException
	{
		// Expected layout is bytes 0-15 IV, 16-31 salt and 32 onward payload; an input shorter
		// than 32 bytes makes arraycopy throw an index exception.
		byte iv[] = new byte[16];
		System.arraycopy( iv_salt_data, 0, iv, 0, 16 );

		byte[] salt = new byte[16];
		System.arraycopy( iv_salt_data, 16, salt, 0, 16 );

		CipherEngine cipher = aesCipher( password, salt, iv, 2 );

		byte result[];

		result = cipher.doFinal( iv_salt_data, 32, iv_salt_data.length - 32 );

		return result;
	}

	public static final String rsaEncrypt( String text ) throws CryptoException, CipherException, UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeySpecException
	{
		String textEncoding = "UTF-8";
		// Null or empty text gives an empty string, as does a null result from the byte overload,
		// which happens only for null or empty input.
		if ( text == null || "".equals( text ) )
			return "";

		byte[] textInBytes = text.getBytes( textEncoding );
		textInBytes = rsaEncrypt( textInBytes );
		if ( textInBytes == null )
			return "";

		return LineCommandUtil.toText( textInBytes, 0, textInBytes.length );
	}

	private static byte[] rsaEncrypt( byte[] textInBytes ) throws CryptoException, CipherException, UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeySpecException
	{
		if ( textInBytes == null )
			return null;

		BigInteger publicExponent = new BigInteger( "10001", 16 );
		BigInteger modulus = new BigInteger(
				"88f07ed4cc3ffc7471515140c78510befc402d93939744aafd49b4e47d4d30b78ce551ac6625c51398bd17712dc2ae7608f929c77ed1a81076d695525ec3eb867c115461fb76e8fd92acf17f9e8981636dc5211d910892b41f219eb0ca589268183bda76b1c0bf41c0c0b98ee257f3f072020bda682c14ba345cfd7efdef95310da7649a58aa85041ead7048619706787b67c70540f05fe2fa5ad8e4f6b4bef527155c128b6136fd3a9ffc5a938b94df580f4a124a68411774ead9fd4350efe4484fbc560230f14c47347af1d7534ec3a8ec161eadd41df7855115800030db7b8d768c389d593ec0e4f9ef6bf14b3246722bfd01680131688461b6608db36eb3",
				16 );
		RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec( modulus, publicExponent );

		// Next, generate a public key from the encoded key contents.
		KeyFactory keyFactory = KeyFactory.getInstance( keyAlgorithm );
		RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic( publicKeySpec );

		CipherEngine cipher = CipherEngine.getInstance( cipherTransformation );
		cipher.init( 1, publicKey, new PaddingParameter( "+cjEyNzd2d/V".getBytes() ) );

		byte[] cipherBytes = null;
		int len = ( textInBytes != null ? textInBytes.length : 0 );
		// Input is cut into chunks of at most 245 bytes (256 - 11), each encrypted on its own; for
		// 600 bytes the offsets are 0, 245 and 490 with lengths 245, 245 and 110.
		for ( int offset = 0; offset < len; offset += 256 - 11 )
		{
			int nbytestoEncrypt = ( -11 + offset + 256 <= len ? -11 + 256 : len - offset );

			byte[] encrypted = cipher.doFinal( textInBytes, offset, nbytestoEncrypt );
			// append the encrypted block to the previous ones
			if ( cipherBytes == null )
			{
				// The first chunk's output becomes the buffer, and later outputs are appended by
				// copying into a new, longer array; a null later output is skipped.
				cipherBytes = encrypted;
			}
			else if ( encrypted != null )
			{
				byte[] joined = new byte[cipherBytes.length + encrypted.length];
				System.arraycopy( cipherBytes, 0, joined, 0, cipherBytes.length );
				System.arraycopy( encrypted, 0, joined, cipherBytes.length, encrypted.length );
				cipherBytes = joined;
			}
		}

		return cipherBytes;
	}

	/**
	 * The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
	 * return type only lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}
}
