/*
 * Reads debug switches from JVM system properties once, when the class loads, into final static
 * booleans, so changing a property later has no effect on them. Each public flag is true only when
 * its property equals "true" exactly; a missing property, "TRUE" or "yes" all give false.
 */
package com.alrero.backup;

public final class DebugFlags
{
	public static final boolean debug;

	public static final boolean updateDebug;
	public static final boolean serverConnectorPortDebug;
	public static final boolean licenseLocationDebug;
	public static final boolean noEncryptDebug;
	public static final boolean licenseUsageDebug;

	public static final boolean surveyDebug;

	public static final boolean reportDebug;

	static
	{
		// The literal comes first in equals, so an unset property (null) yields false rather than
		// an exception.
		debug = "true".equals(System.getProperty("com.ixdaria.obc.util.debug"));

		updateDebug = "true".equals(System.getProperty("com.ixdaria.obc.util.update.UpdateManager.debug"));
		serverConnectorPortDebug = "true".equals(System.getProperty("com.ixdaria.obc.util.ServerConnector.portdebug"));
		licenseUsageDebug = "true".equals(System.getProperty("com.ixdaria.obc.util.lic.LicenseManager.usagedebug"));
		licenseLocationDebug = "true".equals(System.getProperty("com.ixdaria.obc.util.lic.LicenseManager.locationdebug"));
		noEncryptDebug = "true".equals(System.getProperty("internal.lic.noencrypt.debug"));

		surveyDebug = "true".equals(System.getProperty("com.ixdaria.obc.util.survey.SurveyJob.debug"));

		reportDebug = "true".equals(System.getProperty("com.ixdaria.obc.util.report.debug"));

		// These two use equalsIgnoreCase, so "TRUE" also counts.
		boolean cfsBackupFileFinderDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.util.cfs.CfsBackupFileFinder.debug"));
		boolean integrityCheckDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.util.integritycheck.debug"));
		boolean backupAlertRunOnce = "true".equals(System.getProperty("com.ixdaria.obc.util.reminder.BackupAlert.runOnce"));
		boolean missedBackupReminderRunOnce = "true".equals(System.getProperty("com.ixdaria.obc.util.reminder.MissedBackupReminder.runOnce"));
		boolean smsApiDebug = "true".equals(System.getProperty("com.ixdaria.obc.util.buy.SmsApi.debug"));
		boolean reminderDebug = "true".equals(System.getProperty("com.ixdaria.obc.util.reminder.debug"));
	}
}
