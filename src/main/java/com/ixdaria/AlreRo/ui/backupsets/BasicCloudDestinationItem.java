/*
 * Cloud destination item built on the Dropbox access info, adding a display name and a location
 * that start as null and are only changed through the setters required by
 * DestinationItemProperties.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

public final class BasicCloudDestinationItem extends DropboxAccessInfo implements DestinationItemProperties
{
	private String displayName = null;

	private String location = null;

	public BasicCloudDestinationItem(JBSetDestinationItemPanel jbSetDestinationPanel, String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		// Only the access token, encryption key and proxy reach the superclass; its second
		// argument is null, and neither the panel nor topDir is stored.
		super(accessToken, null, encryptKey, proxyInfo);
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
