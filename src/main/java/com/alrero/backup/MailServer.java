package com.alrero.backup;

/**
 * An SMTP server to send mail through: the host, with an optional ":port", and the login.
 */
public class MailServer
{
	private final String host;
	private final String userName;
	private final String password;

	public MailServer(String host, String userName, String password)
	{
		this.host = host;
		this.userName = userName;
		this.password = password;
	}

	public final String getHost()
	{
		return host;
	}

	public final String getUserName()
	{
		return userName;
	}

	public final String getUsername()
	{
		return userName;
	}

	public final String getPassword()
	{
		return password;
	}
}
