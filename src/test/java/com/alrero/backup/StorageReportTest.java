package com.alrero.backup;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The destination storage report (ReportManager.getStorageReport): one summary a day of the asked
 * range.
 */
public class StorageReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 10000)
	public void aRangeEndingBeforeItsStartGivesNoDays() throws Exception {
		StorageReport report = new StorageReport(tmp.newFolder("home"), new EventLogger());
		report.updateRecord("2024-03-01", "1", 1000L, 400L);
		assertTrue(report.buildSummaries("2024-03-05", "2024-03-01", "1").isEmpty());
	}
}
