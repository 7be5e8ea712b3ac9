package com.ixdaria.obc.util.integritycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrero.backup.BytesBlocksList;

import org.junit.Test;

/**
 * The integrity check keeps one record per block file found at the destination in a
 * BytesBlocksList and marks a record when an index entry claims its block.
 */
public class ChecksumRecordTest {
	@Test
	public void markingARecordLeavesTheNextRecordIntact() {
		BytesBlocksList<ChecksumRecord> list = new BytesBlocksList<ChecksumRecord>(new ChecksumRecord());
		list.add(new ChecksumRecord("2026-12-12-20-38-01", 0, 96, (short) 0, 0));
		list.add(new ChecksumRecord("2026-12-12-20-38-07", 1, 64, (short) 0, 0));

		ChecksumRecord first = list.getItem(0);
		ChecksumRecord.enableCrc(first, true);
		list.setItem(0, first);

		ChecksumRecord second = list.getItem(1);
		assertEquals("2026-12-12-20-38-07", ChecksumRecord.getId(second));
		assertEquals(1, ChecksumRecord.getTimestamp(second));
		assertEquals(64, ChecksumRecord.getCrc(second));
		assertTrue(ChecksumRecord.isCrcEnabled(list.getItem(0)));
	}
}
