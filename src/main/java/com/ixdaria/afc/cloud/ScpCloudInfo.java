/*
 * CloudAccessInfo for SCP: both constructors pass their arguments straight to the parent, and
 * getCloudName reports SCP instead of SFTP.
 */
package com.ixdaria.afc.cloud;

public final class ScpCloudInfo extends CloudAccessInfo
{
	public ScpCloudInfo(String serverName, int port, String username, String password)
	{
		// This form stores the given port.
		super(serverName, port, username, password);
	}
	
    public ScpCloudInfo(String serverName, int port, String username, String password, String host, String topDir, String encryptKey, ProxyInfo proxyInfo)
    {
        // The four-argument form leaves host, topDir, encryptKey and proxyInfo null, while this
        // form sets them all.
        super(serverName, port, username, password, host, topDir, encryptKey, proxyInfo);
    }    
    
    @Override
    public final String getCloudName()
    {
        return CloudType.SCP.name();
    }
}
