package com.ixdaria.ani.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionInfoTest
{
	@Test
	public void onlyALogWithoutArchiveTimeIsCurrent()
	{
		String archived = VersionInfo.buildVersionString("1", "7", null, null, null, null, null, null, null, null, "/u01/arch_12.arc", "log", null, "2024-01-31-13-05-09", "12");
		String current = VersionInfo.buildVersionString("1", "7", null, null, null, null, null, null, null, null, "/u01/redo01.log", "log", null, null, "13");
		assertFalse(VersionInfo.isCurrentLog(archived));
		assertTrue(VersionInfo.isCurrentLog(current));
		assertFalse(VersionInfo.isCurrentLog(VersionInfo.buildVersionString("1", "7", null, null, null, null, null, null, null, null, "/u01/a.dbf", "db", null, null, null)));
		assertEquals("13", VersionInfo.getSeq(current));
	}
}
