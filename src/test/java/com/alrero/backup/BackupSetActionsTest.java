package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackupSetActionsTest
{
	@Test
	public void octalFieldReadsBackWhatWasWritten()
	{
		byte[] header = new byte[8];
		BackupSetActions.writeOctal(0755, header, 0, 8);
		assertEquals(0755, BackupSetActions.parseOctal(header, 0, 8));
	}

	@Test
	public void encodedNamesAreDecodedToBytes()
	{
		assertEquals("Mail box/é", new String(BackupSetActions.decodeName("Mail+box%2f%c3%a9"), java.nio.charset.StandardCharsets.UTF_8));
	}

	@Test
	public void junctionsLinksAndPipesAreLinks()
	{
		assertTrue(BackupSetActions.isLink((byte) 16));
		assertTrue(BackupSetActions.isLink((byte) 50));
		assertFalse(BackupSetActions.isLink((byte) 0));
	}
}
