package com.alrero.backup;

/**
 * One switch of the event log settings: a message type (ERROR, WARN, INFO) or a category
 * (Backup, Restore...) and whether it is logged.
 */
public final class SettingEntry
{
	private String name;
	private boolean enabled;

	public SettingEntry(String name, boolean enabled)
	{
		this.name = name;
		this.enabled = enabled;
	}
}
