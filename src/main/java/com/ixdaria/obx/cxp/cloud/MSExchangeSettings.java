/*
 * Exchange application settings: the base version plus a flag for backing up system state, stored
 * as "backup-system-state" after the base values and read back after the base read. Equality adds
 * the flag to the base comparison, and every copy path goes through copyExchangeTo.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

public class MSExchangeSettings extends AbstractApplicationSettings
{
	private boolean backupSystemState;

	public MSExchangeSettings()
	{
		this("", false);
	}

	public MSExchangeSettings(final String version, final boolean backupSystemState)
	{
		super("com.ixdaria.obx.cxp.cloud.MSExchangeSettings");
		setVersion(version);
		this.backupSystemState = backupSystemState;
	}

	public final boolean getBackupSystemState()
	{
		return backupSystemState;
	}

	public final void setBackupSystemState(final boolean backupSystemState)
	{
		this.backupSystemState = backupSystemState;
	}

	protected void preWrite()
	{
		super.preWrite();
		updateValue("backup-system-state", backupSystemState);
	}

	protected void postRead() throws InvalidValueTypeExpt
	{
		super.postRead();
		// Read after super.postRead, mirroring the order used in preWrite.
		backupSystemState = getBooleanValue("backup-system-state");
	}

	public boolean equals(final Object o)
	{
		if (!super.equals(o))
			return false;

		if (!(o instanceof MSExchangeSettings))
			return false;

		final MSExchangeSettings rhs = (MSExchangeSettings)o;

		if (backupSystemState != rhs.backupSystemState)
			return false;

		return true;
	}

	public String toString()
	{
		return (new StringBuffer("Microsoft Exchange Settings: "))
			.append("Version = ").append(this.version)
			.append(", Backup System State = ").append(backupSystemState)
			.toString();
	}

	public final MSExchangeSettings copyNew()
	{
		return copyExchangeTo(new MSExchangeSettings());
	}

	private MSExchangeSettings copyExchangeTo(final AbstractApplicationSettings obj)
	{
		if (obj == null)
			return copyNew();
		// A null target gets a new copy, and a target of another type throws.
		if (!(obj instanceof MSExchangeSettings))
			throw new RuntimeException("Incompatible type for cloning, MSExchangeSettings object is required.");

		MSExchangeSettings mes = (MSExchangeSettings)obj;
		// The base fields are copied first, then the flag.
		super.copyTo(mes);
		mes.backupSystemState = backupSystemState;
		return mes;
	}

	public final AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		return copyExchangeTo(obj);
	}

	public final AbstractApplicationSettings createDefault()
	{
		// Returns a copy of this object's current values rather than defaults.
		return copyNew();
	}

	public Object clone()
	{
		return copyNew();
	}
}
