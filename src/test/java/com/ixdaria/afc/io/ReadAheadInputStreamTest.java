package com.ixdaria.afc.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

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

	/** close() from another thread fails a read that waits for a block not loaded yet with an IOException. */
	@Test(timeout = 20000)
	public void closeEndsAWaitingReadWithAnIOException() throws Exception {
		final byte[] data = new byte[4 * 65536];
		final CountDownLatch release = new CountDownLatch(1);
		// After its data the source waits, as a network source does, until the test ends.
		InputStream source = new ByteArrayInputStream(data) {
			@Override
			public int read(byte[] b, int off, int len) {
				if (available() == 0) {
					try {
						release.await();
					} catch (InterruptedException e) {
					}
					return -1;
				}
				return super.read(b, off, len);
			}
		};
		final ReadAheadInputStream in = ReadAheadInputStream.create(source);
		try {
			final byte[] buf = new byte[data.length];
			for (int total = 0; total < data.length;) {
				total += in.read(buf, total, data.length - total);
			}
			final Throwable[] failure = new Throwable[1];
			Thread reader = new Thread(() -> {
				try {
					in.read(buf, 0, 1);
				} catch (Throwable t) {
					failure[0] = t;
				}
			});
			reader.start();
			Thread.sleep(500);
			in.close();
			reader.join();
			assertTrue(String.valueOf(failure[0]), failure[0] instanceof IOException);
		} finally {
			release.countDown();
		}
	}
}
