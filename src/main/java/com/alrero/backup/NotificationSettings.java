package com.alrero.backup;

import java.util.ArrayList;

/**
 * The system log's event log settings: whether logging to the Windows event log is on, which
 * message types (ERROR, WARN, INFO) and which categories (Backup, Restore, License...) go there.
 */
public class NotificationSettings
{
	private boolean enabled;
	private ArrayList<SettingEntry> messageTypes;
	private ArrayList<SettingEntry> categories;

	public NotificationSettings(boolean enabled, ArrayList<SettingEntry> messageTypes, ArrayList<SettingEntry> categories)
	{
		this.enabled = enabled;
		this.messageTypes = messageTypes;
		this.categories = categories;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}
}
