/*
 * Holds proxy connection settings (on/off flag, type, host, port, user name and password) as a
 * single-instance settings key. preWrite pushes the fields into the key's stored values under
 * fixed names, and postRead pulls them back out, so the fields and the stored values only agree
 * after the matching call. equals compares every field, and copy, copyInto and clone all share one
 * field-by-field copy path.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.ProxyType;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * Proxy connection settings for Cloud Storage. These settings are used to populate the
 * <code>ProxyInfo</code> object of a destination's access info.
 */
public class ProxySettings extends Key implements CloudConstants
{
	/**
	 * These enum constant names are offered for the type field, but the field is a plain string
	 * and nothing in this class checks it against them.
	 */
	public static final String httpTypeName = ProxyType.HTTP.name();

	public static final String socks5TypeName = ProxyType.SOCKS5.name();

	private boolean enabled;
	private String type;
	private String host;
	private String port;
	private String userName;
	private String password;

	public ProxySettings()
	{
		// Defaults to disabled, with every string empty rather than null.
		this(false, "", "", "", "", "");
	}

	public ProxySettings(boolean enabled, String type, String host, String port, String userName,
						 String password)
	{
		super(ProxySettings.class.getName());
		setAllowMultiple(false);
		this.enabled = enabled;
		this.type = type;
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final String getType()
	{
		return type;
	}

	public final void setType(String type)
	{
		this.type = type;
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

	public final String getUserName()
	{
		return userName;
	}

	public final void setUserName(String userName)
	{
		this.userName = userName;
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
		// Stored values are cleared first so that nothing from an earlier write or read survives.
		// The names written here must match the ones postRead reads, or a round trip loses the
		// field.
		clearValues();

		updateValue("enable", enabled);
		updateValue("type", type);
		updateValue("host", host);
		updateValue("port", port);
		updateValue("user-name", userName);
		updateValue("password", password);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// The port is read back as a string, matching how preWrite stores it. InvalidValueTypeExpt
		// from these reads passes straight to the caller.
		enabled = getBooleanValue("enable");
		type = getStringValue("type");
		host = getStringValue("host");
		port = getStringValue("port");
		userName = getStringValue("user-name");
		password = getStringValue("password");
	}

	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		// Only the namespace is checked here; field values such as host, port or type are not
		// validated.
		if (!namespace.equals("com.ixdaria.obx.cxp.cloud.ProxySettings"))
		{
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.ProxySettings");
		}
	}

	public boolean equals(Object o)
	{
		if (o != null && o instanceof ProxySettings)
		{
			ProxySettings in = (ProxySettings)o;
			// Fields are compared one by one, and the first difference returns false.
			if (enabled != in.enabled)
				return false;
			if (!StringUtil.isEqual(type, in.type))
				return false;
			if (!StringUtil.isEqual(host, in.host))
				return false;
			if (!StringUtil.isEqual(port, in.port))
				return false;
			if (!StringUtil.isEqual(userName, in.userName))
				return false;
			if (!StringUtil.isEqual(password, in.password))
				return false;
		}
		else
			return false;
		return true;
	}

	public String toString()
	{
		return new StringBuffer().append("Proxy Settings: Enabled = ").append(enabled)
				.append(", Type = ").append(type).append(", Host = ").append(host)
				.append(", Port = ").append(port).append(", Username = ").append(userName)
				.append(", Password = ").append(password).toString();
	}

	public final ProxySettings copy()
	{
		return copyInto(new ProxySettings());
	}

	public final ProxySettings copyInto(ProxySettings copy)
	{
		// A null target falls back to copy(), which calls back here with a fresh instance, so the
		// result is never null.
		if (copy == null)
		{
			return copy();
		}

		// The allow-multiple flag is carried over together with the fields, so the copy keeps the
		// same single-instance setting.
		copy.setAllowMultiple(isAllowMultiple());
		copy.enabled = enabled;
		copy.type = type;
		copy.host = host;
		copy.port = port;
		copy.userName = userName;
		copy.password = password;

		return copy;
	}

	public Object clone()
	{
		return copy();
	}
}
