package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;

/**
 * Whether the software checks for updates of itself.
 */
public class SoftwareUpdateSettings extends Key
{
	private boolean enabled;

	public SoftwareUpdateSettings()
	{
		super("com.ixdaria.obx.cxp.cloud.SoftwareUpdateSettings");
		setAllowMultiple(false);
		enabled = true;
	}

	public final boolean getEnabled()
	{
		return enabled;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	protected void preWrite()
	{
		clearValues();
		updateValue("enabled", enabled);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		enabled = getBooleanValue("enabled");
	}

	/**
	 * A null target gets a new copy.
	 */
	public final SoftwareUpdateSettings copyTo(SoftwareUpdateSettings dest)
	{
		if (dest == null)
		{
			dest = new SoftwareUpdateSettings();
		}
		dest.setAllowMultiple(isAllowMultiple());
		dest.enabled = enabled;
		return dest;
	}
}
