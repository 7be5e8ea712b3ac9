package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class RecordFileReaderTest
{
	private static byte[] checksum(int b)
	{
		byte[] c = new byte[ChecksumPair.CHECKSUM_LENGTH];
		c[0] = (byte) b;
		return c;
	}

	@Test
	public void recordsWithoutMarkerAreReadAsIntRecords() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		new IntChecksumPair(7, checksum(1), 0L, 0).writeTo(out);
		new IntChecksumPair(9, checksum(2), 100L, 0).writeTo(out);

		RecordFileReader reader = new RecordFileReader();
		reader.readAll(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(2, reader.size());
		assertEquals(7L, ((ChecksumPair) reader.getItem(0)).getKey());
		assertEquals(9L, ((ChecksumPair) reader.getItem(1)).getKey());
	}

	@Test
	public void markerFileIsFollowedByLongRecordsAndTheMarkerIsNotKept() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ChecksumPair.MIN_PAIR.writeTo(out);
		new LongChecksumPair(1L << 40, checksum(3), 0L, 0).writeTo(out);

		RecordFileReader reader = new RecordFileReader();
		reader.readAll(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(1, reader.size());
		assertEquals(1L << 40, ((ChecksumPair) reader.getItem(0)).getKey());
	}
}
