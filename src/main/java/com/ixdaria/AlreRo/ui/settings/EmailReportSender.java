/*
 * Sends a test email report off the Swing event thread. The constructor gets the reminder manager
 * from the settings panel's project info. doInBackground then builds email settings from the
 * panel's fields and asks that manager to send them, yielding whether it succeeded.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.UIResources;
import com.alrero.backup.EmailSettings;
import com.alrero.backup.ReminderManager;

import javax.swing.SwingWorker;

final class EmailReportSender extends SwingWorker
{
	private ReminderManager reminderManager;

	private final JEmailReportSettingPanel emailPanel;

	public EmailReportSender(JEmailReportSettingPanel emailPanel)
	{
		this.emailPanel = emailPanel;
		
		// Fails fast at construction, so a worker is never started without a manager.
		reminderManager = JEmailReportSettingPanel.getProjectInfo(emailPanel) != null ? JEmailReportSettingPanel.getProjectInfo(emailPanel).getReminderManager() : null;
		if (reminderManager == null)
		{
			throw new RuntimeException(UIResources.resources.getMessage("CANNOT_RETRIEVE_REMINDER_MANAGER_MSG"));
		}
		
	}

	private boolean sendReport()
	{
		boolean isReportSent = false;
		try
		{
			
			// Validate email sender and report receiver
			JEmailReportSettingPanel.validateEmailAddressesFor(this.emailPanel);
			
			EmailSettings emailSettings = new EmailSettings(JEmailReportSettingPanel.createMailConfig(this.emailPanel));
			emailSettings.setRecipients(JEmailReportSettingPanel.getRecipientsField(this.emailPanel).getText());
			emailSettings.setAdminAddress(JEmailReportSettingPanel.getSenderField(this.emailPanel).getText());
			
			isReportSent = reminderManager.testEmail(emailSettings);
		}
		catch (Exception e)
		{
			// Any validation or send error shows its message in settings section 0, and the result
			// stays false.
			JSettingsSectionPanel.openSection(JEmailReportSettingPanel.getParentFrame(this.emailPanel),
																								0, e.getMessage());
		}
		
		return isReportSent;
	}
	
	@Override
	protected Object doInBackground()
	{
		return new Boolean(sendReport());
	}

}
