package com.ixdaria.afc.cloud;

/**
 * Proxy server that a destination is reached through. The user name may carry a Windows domain
 * as "DOMAIN\\user", which getDomain and getUser split for NTLM proxies.
 */
public class ProxyInfo
{
	private String host;
	private String port;
	private String userName;
	private String password;
	private String type;

	public ProxyInfo(String host, String port, String userName, String password, String type)
	{
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.type = type;
	}

	public String getHost()
	{
		return host;
	}

	public String getPort()
	{
		return port;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getType()
	{
		return type;
	}

	/** The user name without its domain part, or null when no user is set. */
	public String getUser()
	{
		if (userName == null || userName.length() == 0)
			return null;
		int i = userName.indexOf('\\');
		return i < 0 ? userName : userName.substring(i + 1);
	}

	/** The domain part of the user name, or null when it has none. */
	public String getDomain()
	{
		int i = userName == null ? -1 : userName.indexOf('\\');
		return i < 0 ? null : userName.substring(0, i);
	}
}
