package com.alrero.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CryptoCipherTest
{
	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[32], "AES");
	private static final byte[] IV = new byte[16];

	private static CryptoCipher cipher(int mode)
	{
		CryptoCipher c = CryptoCipher.getInstance("AES/CBC/PKCS7Padding");
		c.init(mode, KEY, new CipherParams(IV, 0, c.getBlockSize()));
		return c;
	}

	@Test
	public void decryptsWhatItEncrypts() throws Exception
	{
		byte[] plain = "backup set data".getBytes("UTF-8");
		byte[] enc = cipher(1).doFinal(plain, 0, plain.length);
		assertEquals(16, enc.length);
		assertFalse(Arrays.equals(plain, Arrays.copyOf(enc, plain.length)));
		assertArrayEquals(plain, cipher(2).doFinal(enc, 0, enc.length));
	}

	@Test
	public void streamsRoundTrip() throws Exception
	{
		byte[] plain = new byte[5000];
		Arrays.fill(plain, (byte) 42);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new CryptoCipherOutputStream(bytes, cipher(1));
		out.write(plain);
		out.close();

		InputStream in = new CryptoCipherInputStream(new ByteArrayInputStream(bytes.toByteArray()), cipher(2));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		byte[] buf = new byte[700];
		for (int n; (n = in.read(buf)) != -1;)
		{
			back.write(buf, 0, n);
		}
		assertArrayEquals(plain, back.toByteArray());
	}

	@Test
	public void cipherMissingFromJdkComesFromBouncyCastle() throws Exception
	{
		SecretKeySpec key = new SecretKeySpec(new byte[16], "Twofish");
		CryptoCipher enc = CryptoCipher.getInstance("Twofish/CBC/PKCS7Padding");
		enc.init(1, key, new CipherParams(IV, 0, enc.getBlockSize()));
		byte[] plain = "twofish".getBytes("UTF-8");
		byte[] data = enc.doFinal(plain, 0, plain.length);
		CryptoCipher dec = CryptoCipher.getInstance("Twofish/CBC/PKCS7Padding");
		dec.init(2, key, new CipherParams(IV, 0, dec.getBlockSize()));
		assertArrayEquals(plain, dec.doFinal(data, 0, data.length));
	}

	@Test
	public void digestsGiveShaSizes()
	{
		Digest256 d = new Digest256();
		byte[] out = new byte[d.getDigestSize()];
		d.update(new byte[] { 1 }, 0, 1);
		assertEquals(32, d.doFinal(out, 0));
		assertEquals(64, new Digest512().getDigestSize());
	}
}
