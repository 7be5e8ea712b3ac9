/*
 * Writes text to a named Windows event log through WindowsRegistryUtil.createEventLog, with info,
 * warning and error helpers passing type codes 0, 1 and 2. All instances share one lazily created
 * utility object. The enabled flag is stored and reported, but log2EventLog does not consult it.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.WindowsRegistryUtil;

public class WindowsEventLogManager
{
	private static WindowsRegistryUtil eventLog = null;

	private boolean enabled;
	private String logName;

	public WindowsEventLogManager(String logName, boolean enabled)
	{
		this.enabled = enabled;
		this.logName = logName;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getLogName()
	{
		return logName;
	}

	public void setLogName(String logName)
	{
		this.logName = logName;
	}

	/**
	 * Does nothing when the log name is null or empty; null text is sent as an empty string.
	 */
	public void log2EventLog(int EventType, String text, boolean isNoServer)
	{
		if (logName == null || "".equals(logName))
		{
			return;
		}

		if (eventLog == null)
		{
			eventLog = new WindowsRegistryUtil();
		}

		if (text == null)
		{
			text = "";
		}

		eventLog.createEventLog(logName, text, EventType, isNoServer);
	}

	public void logInfo2EventLog(String text, boolean isNoServer)
	{
		log2EventLog(0, text, isNoServer);
	}

	public void logWarn2EventLog(String text, boolean isNoServer)
	{
		log2EventLog(1, text, isNoServer);
	}

	public void logError2EventLog(String text, boolean isNoServer)
	{
		log2EventLog(2, text, isNoServer);
	}

}
