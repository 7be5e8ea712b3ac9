/*
 * Holds connection and account settings for a back end, set once in the constructor with no
 * setters. The shorter constructors chain to the longest one and fill host, topDir, encryptKey and
 * proxyInfo with null. In the argument order, host comes right after password. getCloudName
 * reports SFTP unless a subclass overrides it, and getLocation returns null here.
 */
package com.ixdaria.afc.cloud;

public class CloudAccessInfo implements IAccessInfo
{
	private String accountName, accountSecret, serverName, topDir, encryptKey, host;
	private int port;
	private ProxyInfo proxyInfo;
	
	public CloudAccessInfo(String serverName, int port, String username, String password)
	{
		this(serverName, port, username, password, (String)null, (String)null, (String)null);
	}
	
	public CloudAccessInfo(String serverName, int port, String username, String password, String host, String topDir, String encryptKey)
	{
		this(serverName, port, username, password, host, topDir, encryptKey, (ProxyInfo)null);
	}
	
	public CloudAccessInfo(String serverName, int port, String username, String password, String host, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		this.accountName = username;
		this.accountSecret = password;
		this.serverName = serverName;
		this.port = port;
		this.topDir = topDir;
		this.encryptKey = encryptKey;
		this.proxyInfo = proxyInfo;
		this.host = host;
	}
	
	public String getCloudName()
	{
		return CloudType.SFTP.name();
	}
    
    public String getEncryptKey()
    {
        return encryptKey;
    }
    
    public String getTopDir()
    {
        return topDir;
    }

	public String getLocation()
	{
		return null;
	}
	
	public ProxyInfo getProxyInfo()
	{
		return proxyInfo;
	}
	
	/**
	 * These getters are final, so subclasses can override only getCloudName, getEncryptKey,
	 * getTopDir, getLocation and getProxyInfo.
	 */
	public final String getAccountName()
	{
		return accountName;
	}
	
	public final String getAccountSecret()
	{
		return accountSecret;
	}
	
	public final String getServerName()
	{
		return serverName;
	}
	
	public final int getPort()
	{
		return port;
	}
	
	public final String getHost()
	{
		return host;
	}
}
