/*
 * Builds three alert reports (backup alert, missed backup reminder, storage alert) that share one
 * EventLogger, with a LogEventWriter attached as its listener, and registers itself as a task with
 * the parent ReportScheduler. It also offers three connectivity checks: an SMTP login, sending a
 * test email, and opening a stream through a proxy. Each check logs an info or error message under
 * the "Profile" category through the parent and returns a boolean instead of throwing. flush asks
 * every report to flush its cache, and cleanup runs the parent's "Reminder" tasks.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;

public final class ReminderManager extends ReportSupport
{	
	private ReportScheduler parent;
	private EventLogger eventProcessor;
	private LogEventWriter reportGenerator;

	private BackupAlertReport backupAlertReport;	
	private MissedBackupReminderReport missedBackupReminderReport;
	private StorageAlertReport storageAlertReport;

	public ReminderManager(ReportScheduler parent)
	{
		this.parent = parent;
		// Initialize report generator
		reportGenerator = new LogEventWriter(this.parent, "Report");
		eventProcessor = new EventLogger();
		// Every report and viewer below receives this same eventProcessor, so this one writer
		// listens for all three reports.
		eventProcessor.addListener(reportGenerator);
		
		backupAlertReport = new BackupAlertReport(this.parent.getDir(), eventProcessor);
		// The viewer is built only for the effect of its constructor; no reference to it is kept.
		new ReportViewerA(eventProcessor, backupAlertReport, resource);
		
		missedBackupReminderReport = new MissedBackupReminderReport(this.parent.getDir(), eventProcessor);
		new ReportViewerB(eventProcessor, missedBackupReminderReport, resource);
		
		storageAlertReport = new StorageAlertReport(this.parent.getDir(), eventProcessor);
		new ReportListenerRegistrar(eventProcessor, storageAlertReport, resource);

		// Registration comes last, so the scheduler gets this manager only after all three reports
		// exist.
		this.parent.addTask(this);
	}
	
	public final void flush()
	{
		backupAlertReport.flushCache();
		missedBackupReminderReport.flushCache();
		storageAlertReport.flushCache();
	}
	
	public final boolean testSmtpConnection(EmailSettings emailSettings)
	{
		// Default SMTP port, used when the host has no ":port" suffix.
		int port = 25;
		MailServer smtpServer = emailSettings.getSmtp();
		String hostname = smtpServer.getHost();
		String username = smtpServer.getUserName();
		String password = smtpServer.getPassword();
		Transport transport = null;

		// Split an optional port from the host name
		int pos = hostname.indexOf(":");
		if (pos != -1)
		{
			// Example: "smtp-host:587" yields host "smtp-host" and port 587. A non-numeric suffix
			// throws NumberFormatException here, before the try, so the method throws rather than
			// returning false.
			port = Integer.parseInt(hostname.substring(pos + 1, hostname.length()));
			hostname = hostname.substring(0, pos);
		}

		try
		{
			// Connect to the server
			Properties props = new Properties();
			// Every test requests STARTTLS and SMTP authentication through these JavaMail session
			// properties.
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.auth", "true");
			Session session = Session.getInstance(props, null);
			transport = session.getTransport("smtp");
			// Authenticating with the given user and password is the whole test; no mail is sent.
			transport.connect(hostname, port, username, password);
			String msg = resource.getMessage("TEST_SMTP_SUCCESSFUL", hostname, new Integer(port));
			parent.logInfo("ReminderManager.isTestSmtpConn", "Profile", msg);
			return true;
		}
		catch (Exception e)
		{
			String msg = resource.getMessage("TEST_SMTP_FAILED", hostname, new Integer(port), e.getMessage());
			parent.logError("ReminderManager.isTestSmtpConn", "Profile", msg);
			return false;
		}
		finally
		{
			// Close runs on every outcome. A close failure is logged but does not change the
			// result already chosen.
			try
			{
				if (transport != null)
				{
					transport.close();
				}
			}
			catch (Exception e)
			{
				String msg = resource.getMessage("TEST_SMTP_CLOSED_FAILED", hostname, new Integer(port), e.getMessage());
				parent.logError("ReminderManager.isTestSmtpConn", "Profile", msg);
			}
		}
	}
	
	public final boolean testEmail(EmailSettings emailSettings)
	{
		// Test by sending a test mail
		// Build test mail
		String subject = resource.getMessage("EMAIL_TEST_SUBJECT_NO_PRODUCT_TYPE", PlatformFlags.getComputerName());
		String body = resource.getMessage("EMAIL_GREETING_MSG", System.getProperty("user.name"));
		body += resource.getMessage("EMAIL_TEST_BODY_WITH_COMPUTER_NAME",
			ProjectInfo.getConstant().getProductName(),
			PlatformFlags.getComputerName(),
			PlatformFlags.getSystemInfo());
		body += resource.getMessage("EMAIL_AUTO_GEN_MSG", ProjectInfo.getConstant().getProductName());

		// Send test mail
		try
		{
			// A real message goes to every configured recipient, using the settings' SMTP list and
			// admin address; any exception leads to TEST_EMAIL_FAILED and false.
			SmtpMailer.send(emailSettings.getSmtpList(), emailSettings.getAdminAddress(), emailSettings.getRecipientList(), subject, body);
			String msg = resource.getMessage("TEST_EMAIL_SUCCESSFUL", emailSettings.getRecipients());
			parent.logInfo("ReminderManager.isSendTestMail", "Profile", msg);
			return true;
		}
		catch (Exception e)
		{
			String msg = resource.getMessage("TEST_EMAIL_FAILED", emailSettings.getRecipients(), e.getMessage());
			parent.logError("ReminderManager.isSendTestMail", "Profile", msg);
			return false;
		}
	}
	
	public final boolean testProxy(ProxySettings proxySettings)
	{
		InputStream is = null;
		try
		{
			// The client is cleared both before and after the open, so the check starts from, and
			// leaves behind, a cleared client.
			PinnedHttpClient.clearClient();
			is = PinnedHttpClient.openStream(proxySettings, "", "", "");
			PinnedHttpClient.clearClient();
			String msg = resource.getMessage("TEST_PROXY_SUCCESSFUL", proxySettings.getHost(), proxySettings.getPort());
			parent.logInfo("ReminderManager.isTestProxy", "Profile", msg);
			return true;
		}
		catch (Exception e)
		{
			// A 400 Bad Request reply still proves the proxy was reached, so it counts as success.
			// The match requires the text at an index greater than 0, so a message that starts
			// with it is treated as failure. A null message is treated as failure.
			if (e.getMessage() == null || (e.getMessage().indexOf("HTTP/1.0 400 Bad Request") <= 0 && e.getMessage().indexOf("HTTP/1.1 400 Bad Request") <= 0))
			{
				String msg = resource.getMessage("TEST_PROXY_FAILED", proxySettings.getHost(), proxySettings.getPort(), e.getMessage());
				parent.logError("ReminderManager.isTestProxy", "Profile", msg);
				return false;
			}
			return true;
		}
		finally
		{
			// The stream is only opened, never read; it is closed in every outcome, and a close
			// failure only adds an error log.
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception e)
			{
				String msg = resource.getMessage("TEST_PROXY_CLOSED_FAILED", e.getMessage());
				parent.logError("ReminderManager.isTestProxy", "Profile", msg);
			}
		}
	}

	/**
	 * Delegates to the parent's runTasks with the "Reminder" name; nothing is released here
	 * directly.
	 */
	protected final void cleanup()
	{
		parent.runTasks("Reminder");
	}
}
