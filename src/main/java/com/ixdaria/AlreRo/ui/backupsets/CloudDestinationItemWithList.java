/*
 * OpenStack destination item that adds only a display name, null until set, to its superclass; it
 * does not implement DestinationItemProperties, so code that handles destinations through that
 * interface cannot take it.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

import java.util.ArrayList;

public final class CloudDestinationItemWithList extends OpenStackAccessInfo
{
	private String displayName = null;
	
	/**
	 * All arguments except the panel go to the superclass in the same order, including the raw
	 * authTokenPaths list.
	 */
	public CloudDestinationItemWithList(JBSetDestinationItemPanel jbSetDestinationPanel, String userName, int port, String apiUrl, String apiKey, String authTokenUrl, String tenantName, boolean useSSL, String topDir, String encryptKey, ProxyInfo proxyInfo, ArrayList authTokenPaths)
	{
		super(userName, port, apiUrl, apiKey, authTokenUrl, tenantName, useSSL, topDir, encryptKey, proxyInfo, authTokenPaths);  
	}
	
	public final String getDisplayName()
	{
		return displayName;
	}
	
	public final void setDisplayName(String name)
	{
		this.displayName = name;
	}
	
}
