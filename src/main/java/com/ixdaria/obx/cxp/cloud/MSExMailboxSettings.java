/*
 * Exchange mailbox-level application settings that hold only the base version, so storage and
 * field comparison come from AbstractApplicationSettings. copyTo, copyNew, createDefault and clone
 * all go through copyMailboxTo, which accepts only a MSExMailboxSettings target and fills it with
 * the base copy.
 */
package com.ixdaria.obx.cxp.cloud;

public class MSExMailboxSettings extends AbstractApplicationSettings
{
	public MSExMailboxSettings()
	{
		this("");
	}

	public MSExMailboxSettings(final String version)
	{
		super("com.ixdaria.obx.cxp.cloud.MSExMailboxSettings");
		setVersion(version);
	}

	public boolean equals(final Object o)
	{
		if (!super.equals(o))
			return false;

		// The subtype check keeps other settings types with an equal version from matching.
		if (!(o instanceof MSExMailboxSettings))
			return false;

		// At present nothing else to compare

		return true;
	}

	public String toString()
	{
		return (new StringBuffer("Microsoft Exchange Mail Level Settings: "))
			.append("Version = ").append(this.version)
			.toString();
	}

	public final MSExMailboxSettings copyNew()
	{
		return copyMailboxTo(new MSExMailboxSettings());
	}

	private MSExMailboxSettings copyMailboxTo(final AbstractApplicationSettings obj)
	{
		// A null target gets a new copy instead, and any other settings type throws.
		if (obj == null)
			return copyNew();
		if (!(obj instanceof MSExMailboxSettings))
			throw new RuntimeException("Incompatible type for cloning, MSExMailboxSettings object is required.");

		MSExMailboxSettings mes = (MSExMailboxSettings)obj;
		super.copyTo(mes);
		return mes;
	}

	public final AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		return copyMailboxTo(obj);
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
