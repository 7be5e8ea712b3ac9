package com.ixdaria.afc.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

public class ReadAheadInputStreamTest {
	/** A stream longer than the blocks read ahead at creation ends once its reader thread is done. */
	@Test(timeout = 10000)
	public void aLongStreamIsReadToItsEnd() throws Exception {
		byte[] data = new byte[1024 * 1024 + 123];
		new Random(1).nextBytes(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ReadAheadInputStream.create(new ByteArrayInputStream(data))) {
			byte[] buf = new byte[10000];
			for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
				out.write(buf, 0, n);
			}
		}
		assertArrayEquals(data, out.toByteArray());
	}
}
