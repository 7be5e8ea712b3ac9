/*
 * OneDrive destination item that hands its login name, drive path, encryption key and proxy to the
 * superclass and adds a settable display name and location, both null until set.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

public final class CloudDestinationItemEx extends OneDriveAccessInfo implements DestinationItemProperties
{
	private String displayName = null;

	private String location = null;

	/**
	 * The panel argument is not stored; the other four arguments go to the superclass in the order
	 * given.
	 */
	public CloudDestinationItemEx(JBSetDestinationItemPanel jbSetDestinationPanel, String loginName, String drivePath, String encryptKey, ProxyInfo proxyInfo)
	{
		super(loginName, drivePath, encryptKey, proxyInfo);
	}

	public final String getDisplayName()
	{
		return displayName;
	}

	public final void setDisplayName(String name)
	{
		this.displayName = name;
	}

	public final String getLocation2()
	{
		return location;
	}

	public final void setLocation(String location)
	{
		this.location = location;
	}
}
