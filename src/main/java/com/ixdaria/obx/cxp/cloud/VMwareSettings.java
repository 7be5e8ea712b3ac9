package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * Settings of a VMware backup: the host to connect to, its ports and the login.
 */
public class VMwareSettings extends AbstractApplicationSettings
{
	private String host;
	private String port;
	private String sshPort;
	private String username;
	private String password;

	public VMwareSettings()
	{
		super("com.ixdaria.obx.cxp.cloud.VMwareSettings");
		setVersion("");
		host = "";
		port = "";
		sshPort = "";
		username = "";
		password = "";
	}

	public final String getHost()
	{
		return host;
	}

	public final void setHost(String host)
	{
		this.host = host;
	}

	public final String getPort()
	{
		return port;
	}

	public final void setPort(String port)
	{
		this.port = port;
	}

	public final String getSshPort()
	{
		return sshPort;
	}

	public final void setSshPort(String sshPort)
	{
		this.sshPort = sshPort;
	}

	public final String getUsername()
	{
		return username;
	}

	public final void setUsername(String username)
	{
		this.username = username;
	}

	public final String getPassword()
	{
		return password;
	}

	public final void setPassword(String password)
	{
		this.password = password;
	}

	protected void preWrite()
	{
		super.preWrite();
		updateValue("host", host);
		updateValue("port", port);
		updateValue("ssh-port", sshPort);
		updateValue("username", username);
		updateValue("password", password);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();
		host = getStringValue("host");
		port = getStringValue("port");
		sshPort = getStringValue("ssh-port");
		username = getStringValue("username");
		password = getStringValue("password");
	}

	public boolean equals(Object obj)
	{
		if (!super.equals(obj) || !(obj instanceof VMwareSettings))
			return false;

		VMwareSettings vs = (VMwareSettings) obj;
		return StringUtil.isEqual(host, vs.host) && StringUtil.isEqual(port, vs.port) && StringUtil.isEqual(sshPort, vs.sshPort)
			&& StringUtil.isEqual(username, vs.username) && StringUtil.isEqual(password, vs.password);
	}

	public final VMwareSettings copyVMwareSettings()
	{
		return (VMwareSettings) copyTo(new VMwareSettings());
	}

	/**
	 * A null target returns a new copy. Other types throw.
	 */
	public AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		if (obj == null)
			return copyVMwareSettings();
		if (!(obj instanceof VMwareSettings))
			throw new RuntimeException("Incompatible type for cloning, VMwareSettings object is required.");

		super.copyTo(obj);
		VMwareSettings vs = (VMwareSettings) obj;
		vs.host = host;
		vs.port = port;
		vs.sshPort = sshPort;
		vs.username = username;
		vs.password = password;
		return vs;
	}

	public AbstractApplicationSettings createDefault()
	{
		return copyVMwareSettings();
	}
}
