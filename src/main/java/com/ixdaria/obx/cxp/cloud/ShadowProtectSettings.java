package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * Application settings that add an installation location to the version held by the parent class.
 */
public class ShadowProtectSettings extends AbstractApplicationSettings
{
	private String installLocation;

	public ShadowProtectSettings()
	{
		this("", "");
	}

	/**
	 * Constructs a ShadowProtectSettings object with the specified setting data.
	 * 
	 * @param version the version
	 * @param installLocation the installation location
	 */
	public ShadowProtectSettings(String version, String installLocation)
	{
		super("com.ixdaria.obx.cxp.cloud.ShadowProtectSettings");
		this.setVersion(version);
		this.installLocation = installLocation;
	}

	/**
	 * Returns the installation location.
	 * 
	 * @return the installation location.
	 */
	public final String getInstallLocation()
	{
		return installLocation;
	}

	/**
	 * Sets the installation location.
	 * 
	 * @param installLocation the installation location.
	 */
	public final void setInstallLocation(String installLocation)
	{
		this.installLocation = installLocation;
	}

	/**
	 * Performs any necessary processing before writing the settings to
	 * the configuration storage.
	 */
	@Override
	protected void preWrite()
	{
		super.preWrite();
		this.updateValue("install-location", installLocation);
	}

	/**
	 * Performs any necessary processing after reading the settings from
	 * the configuration storage.
	 */
	@Override
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();
		this.installLocation = this.getStringValue("install-location");
	}

	//
	// Object method(s)
	//

	/**
	 * Returns <code>true</code> if this object contains exactly the same setting data as the 
	 * specified object.
	 * 
	 * @param object the Object to be used for comparison with this object
	 * @return <code>true</code> if the specified object contains exactly the same setting data as this
	 *         object
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object object)
	{
		// The parent check (including version) runs first, then the type check, then the location
		// is compared null-safely.
		if(!super.equals(object))
			return false;
		if(!(object instanceof ShadowProtectSettings))
			return false;
		ShadowProtectSettings shadowSettings = (ShadowProtectSettings) object;
		if(!(StringUtil.isEqual(installLocation, shadowSettings.installLocation)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns a <code>String</code> representation of this <code>ShadowProtectSettings</code> object.
	 * 
	 * @return a String representation
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("StorageCraft ShadowProtect Settings: ");
		sb.append("Version = ").append(version).append(", ");
		sb.append("Install Location = ").append(installLocation);
		return sb.toString();
	}

	/**
	 * Returns a copy of the <code>ShadowProtectSettings</code> object.
	 * 
	 * @return a copy of the <code>ShadowProtectSettings</code> object
	 */
	public final ShadowProtectSettings duplicate()
	{
		return copyInto(new ShadowProtectSettings());
	}

	/**
	 * A null target returns a new duplicate. Any other type throws. The parent fields are copied
	 * before the install location.
	 */
	private ShadowProtectSettings copyInto(AbstractApplicationSettings copy)
	{
		if(copy == null)
		{
			return duplicate();
		}
		if(!(copy instanceof ShadowProtectSettings))
		{
			throw new RuntimeException("Incompatible type for cloning, ShadowProtectSettings object is required.");
		}
		super.copyTo(copy);
		ShadowProtectSettings shadowSettings = (ShadowProtectSettings) copy;
		shadowSettings.installLocation = installLocation;
		return shadowSettings;
	}

	/**
	 * {@inheritDoc}
	 */
	public final AbstractApplicationSettings copyTo(AbstractApplicationSettings copy)
	{
		return copyInto(copy);
	}

	/**
	 * {@inheritDoc}
	 */
	public final AbstractApplicationSettings createDefault()
	{
		// The default here is a full copy of this object, not a blank instance.
		return duplicate();
	}

	/**
	 * Returns a copy of this object.
	 * 
	 * @return a copy of this object
	 */
	@Override
	public Object clone()
	{
		return duplicate();
	}
}
