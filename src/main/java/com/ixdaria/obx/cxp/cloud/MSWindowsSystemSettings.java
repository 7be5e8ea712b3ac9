/*
 * Windows Server Backup settings built on the system-state settings, adding only its own namespace
 * and constructor defaults for version and backup target. copyInto, copy, copyTo, createDefault
 * and clone all route to copySystemTo, so every copy of this class yields a
 * MSWindowsSystemSettings.
 */
package com.ixdaria.obx.cxp.cloud;

public class MSWindowsSystemSettings extends MSWindowsSystemStateSettings
{
	public MSWindowsSystemSettings()
	{
		this("", "");
	}

	public MSWindowsSystemSettings(final String version, final String backupTarget)
	{
		super("com.ixdaria.obx.cxp.cloud.MSWindowsSystemSettings");
		setVersion(version);
		setBackupTarget(backupTarget);
	}

	public boolean equals(final Object o)
	{
		if (!super.equals(o))
			return false;

		// The subtype check rejects plain system-state settings that match on the parent's fields.
		if (!(o instanceof MSWindowsSystemSettings))
			return false;

		return true;
	}

	public String toString()
	{
		return (new StringBuffer("Microsoft Windows (Server) Backup Settings: "))
			.append("Version = ").append(this.version)
			.append(", Backup Target = ").append(getBackupTarget())
			.toString();
	}

	public final MSWindowsSystemSettings copyNew()
	{
		return copySystemTo(new MSWindowsSystemSettings());
	}

	private MSWindowsSystemSettings copySystemTo(final AbstractApplicationSettings obj)
	{
		// A null target yields a new copy, and any other type throws.
		if (obj == null)
			return copyNew();
		if (!(obj instanceof MSWindowsSystemSettings))
			throw new RuntimeException("Incompatible type for cloning, MSWindowsSystemSettings object is required.");

		MSWindowsSystemSettings wss = (MSWindowsSystemSettings)obj;
		// The parent's copyInto is called explicitly, because this class's copyInto routes back to
		// copySystemTo and would recurse.
		super.copyInto(wss);
		return wss;
	}

	public final MSWindowsSystemStateSettings copyInto(final AbstractApplicationSettings obj)
	{
		return copySystemTo(obj);
	}

	public final MSWindowsSystemStateSettings copy()
	{
		return copyNew();
	}

	public final AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		return copySystemTo(obj);
	}

	public final AbstractApplicationSettings createDefault()
	{
		return copyNew();
	}

	public Object clone()
	{
		return copyNew();
	}
}
