package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * <code>ReminderSettings</code> contains settings related to the reminder module.
 * 
 * @see com.ixdaria.afc.cxp.Key
 */
public class ReminderSettings extends Key
{
	/**
	 * Both names and both interval parts start empty or zero from the default constructor.
	 */
	private String logoutReminderComputerName;
	private String offlineBackupComputerName;
	/**
	 * Days and hours are kept as separate counts; nothing here combines or range-checks them, so
	 * negative values are stored as given.
	 */
	private int backupIntervalDay;
	private int backupIntervalHour;

	/**
	 * Default constructor, creates object with empty values.
	 */
	public ReminderSettings()
	{
		this("", "", 0, 0);
	}

	public ReminderSettings(String logoutReminderComputerName,
							String offlineBackupComputerName,
							int backupIntervalDay,
							int backupIntervalHour)
	{
		super(ReminderSettings.class.getName());
		// Only one ReminderSettings key is kept under a parent; copyInto carries this flag over.
		setAllowMultiple(false);
		this.logoutReminderComputerName = logoutReminderComputerName;
		this.offlineBackupComputerName = offlineBackupComputerName;
		this.backupIntervalDay = backupIntervalDay;
		this.backupIntervalHour = backupIntervalHour;
	}

	/**
	 * Get the reminder module logout reminder computer name.
	 * @return the name of logout reminder computer.
	 */
	public final String getLogoutReminderComputerName()
	{
		return logoutReminderComputerName;
	}

	/**
	 * Set the reminder module logout reminder computer name.
	 * @param logoutReminderComputerName name of the logout reminder computer.
	 */
	public final void setLogoutReminderComputerName(String logoutReminderComputerName)
	{
		this.logoutReminderComputerName = logoutReminderComputerName;
	}

	/**
	 * Get the reminder module offline backup computer name.
	 * @return the name of offline backup computer.
	 */
	public final String getOfflineBackupComputerName()
	{
		return offlineBackupComputerName;
	}

	/**
	 * Set the reminder module offline backup computer name.
	 * @param offlineBackupComputerName the name of offline backup computer.
	 */
	public final void setOfflineBackupComputerName(String offlineBackupComputerName)
	{
		this.offlineBackupComputerName = offlineBackupComputerName;
	}

	/**
	 * Get the reminder module backup interval day.
	 * @return the number of days between backup operation.
	 */
	public final int getBackupIntervalDay()
	{
		return backupIntervalDay;
	}

	/**
	 * Set the reminder module backup interval day.
	 * @param backupIntervalDay the number of days between backup operation.
	 */
	public final void setBackupIntervalDay(int backupIntervalDay)
	{
		this.backupIntervalDay = backupIntervalDay;
	}

	/**
	 * Get the reminder module backup interval hour.
	 * @return the number of hours between backup operation.
	 */
	public final int getBackupIntervalHour()
	{
		return backupIntervalHour;
	}

	/**
	 * Set the reminder module backup interval hour.
	 * @param backupIntervalHour the number of hours between backup operation.
	 */
	public final void setBackupIntervalHour(int backupIntervalHour)
	{
		this.backupIntervalHour = backupIntervalHour;
	}

	/**
	 * Clearing first means only these four values exist after a write.
	 */
	protected void preWrite()
	{
		clearValues();

		// The stored key says "logout-backup-reminder" while the field says "logoutReminder";
		// postRead uses the same stored name, and both must change together.
		updateValue("logout-backup-reminder-computer-name", logoutReminderComputerName);
		updateValue("offline-backup-computer-name", offlineBackupComputerName);
		// Stored through the int overload, so postRead reads it back with getIntegerValue.
		updateValue("backup-interval-day", backupIntervalDay);
		updateValue("backup-interval-hour", backupIntervalHour);
	}

	/**
	 * Throws InvalidValueTypeExpt when a stored interval is not an integer; fields set before that
	 * point keep their new values.
	 */
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		logoutReminderComputerName = getStringValue("logout-backup-reminder-computer-name");
		offlineBackupComputerName = getStringValue("offline-backup-computer-name");
		backupIntervalDay = getIntegerValue("backup-interval-day");
		backupIntervalHour = getIntegerValue("backup-interval-hour");
	}

	/**
	 * Only the key name is checked; the names and intervals are not validated.
	 */
	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		if (!namespace.equals("com.ixdaria.obx.cxp.cloud.ReminderSettings"))
		{
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.ReminderSettings");
		}
	}

	/**
	 * Names are compared null-safely with StringUtil.isEqual; the intervals are compared by value.
	 */
	public boolean equals(Object o)
	{
		if (o != null && o instanceof ReminderSettings)
		{
			ReminderSettings in = (ReminderSettings)o;
			if (!StringUtil.isEqual(logoutReminderComputerName, in.logoutReminderComputerName))
				return false;
			if (!StringUtil.isEqual(offlineBackupComputerName, in.offlineBackupComputerName))
				return false;
			if (backupIntervalDay != in.backupIntervalDay)
				return false;
			if (backupIntervalHour != in.backupIntervalHour)
				return false;
		}
		else
			return false;
		return true;
	}

	public String toString()
	{
		return new StringBuffer().append("Reminder Settings: ")
				.append("Logout Backup Reminder Computer Name").append(" = ")
				.append(logoutReminderComputerName).append(", ")
				.append("Offline Backup Reminder Computer Name").append(" = ")
				.append(offlineBackupComputerName).append(", ")
				.append("Backup Interval Day").append(" = ")
				.append(backupIntervalDay).append(", ")
				.append("Backup Interval Hour").append(" = ")
				.append(backupIntervalHour)
				.toString();
	}

	public final ReminderSettings copy()
	{
		return copyInto(new ReminderSettings());
	}

	/**
	 * A null target returns a fresh copy; otherwise the given object is overwritten in place and
	 * returned.
	 */
	public final ReminderSettings copyInto(ReminderSettings copy)
	{
		if (copy == null)
		{
			return copy();
		}

		// The allow-multiple flag travels with the copy so a reused target behaves like the source
		// when written.
		copy.setAllowMultiple(isAllowMultiple());
		copy.logoutReminderComputerName = logoutReminderComputerName;
		copy.offlineBackupComputerName = offlineBackupComputerName;
		copy.backupIntervalDay = backupIntervalDay;
		copy.backupIntervalHour = backupIntervalHour;

		return copy;
	}

	public Object clone()
	{
		return copy();
	}
}
