package com.alrero.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class Pkcs5Scheme2GeneratorTest
{
	@Test
	public void derivedKeyIsPbkdf2OfThePassword() throws Exception
	{
		byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
		PbeGenerator generator = new Pkcs5Scheme2Generator(new Digest256());
		generator.init(new PbeKey("secret".toCharArray()).getEncoded(), salt, 1000);
		KeyParam key = (KeyParam) generator.generateDerivedParameters(128);

		byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
			.generateSecret(new PBEKeySpec("secret".toCharArray(), salt, 1000, 128)).getEncoded();
		assertArrayEquals(expected, key.getKey());
	}

	@Test
	public void keyAndIvComeTogetherWhenAnIvIsAsked()
	{
		PbeGenerator generator = new Pkcs5Scheme2Generator(new RipemdDigest());
		generator.init("pw".getBytes(), new byte[8], 10);
		ParametersWithIv params = (ParametersWithIv) generator.generateDerivedParameters(128, 64);
		assertEquals(16, ((KeyParam) params.getParameters()).getKey().length);
		assertEquals(8, params.getIV().length);
	}
}
