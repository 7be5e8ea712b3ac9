/*
 * Hyper-V application settings that hold only the base version, with storage and field comparison
 * inherited. Every copy entry point goes through copyHypervTo, which copies the base state into a
 * MSHypervSettings target, makes a new one for null and throws for any other type.
 */
package com.ixdaria.obx.cxp.cloud;

public class MSHypervSettings extends AbstractApplicationSettings
{
	public MSHypervSettings()
	{
		this("");
	}

	public MSHypervSettings(final String version)
	{
		super("com.ixdaria.obx.cxp.cloud.MSHypervSettings");
		setVersion(version);
	}

	public boolean equals(final Object o)
	{
		if (!super.equals(o))
			return false;

		// The subtype check keeps other settings types with the same version from comparing equal.
		if (!(o instanceof MSHypervSettings))
			return false;

		// At present nothing else to compare

		return true;
	}

	public String toString()
	{
		return (new StringBuffer("Microsoft Hyper-V Settings: "))
			.append("Version = ").append(this.version)
			.toString();
	}

	public final MSHypervSettings copyNew()
	{
		return copyHypervTo(new MSHypervSettings());
	}

	private MSHypervSettings copyHypervTo(final AbstractApplicationSettings obj)
	{
		if (obj == null)
			return copyNew();
		if (!(obj instanceof MSHypervSettings))
			throw new RuntimeException("Incompatible type for cloning, MSHypervSettings object is required.");

		MSHypervSettings mhs = (MSHypervSettings)obj;
		super.copyTo(mhs);
		return mhs;
	}

	public final AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		return copyHypervTo(obj);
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
