package com.ixdaria.obc.core.rset.file;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.zip.CRC32;

import org.junit.Test;

public class ChecksumInputStreamTest
{
	@Test
	public void countsAllBytesAndChecksumsOnlyThoseAfterEnableCrc() throws Exception
	{
		byte[] data = "headerbody of the restored file".getBytes("UTF-8");
		ChecksumInputStream in = new ChecksumInputStream(new ByteArrayInputStream(data));
		in.read(new byte[6]);
		in.enableCrc();
		byte[] rest = new byte[64];
		int n = in.read(rest);

		CRC32 expected = new CRC32();
		expected.update(data, 6, data.length - 6);
		assertEquals(data.length - 6, n);
		assertEquals(data.length, in.getBytesRead());
		assertEquals(expected.getValue(), in.getCrcValue());
	}
}
