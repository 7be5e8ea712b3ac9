/*
 * SQL Server application settings: the base version plus server, login id and password strings,
 * which are stored after the base values and read back in the same order. Equality compares all
 * three strings on top of the base comparison, and every copy path goes through copySqlTo.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.util.StringUtil;

public class MSSQLSettings extends AbstractApplicationSettings
{
	// Instance variables
	private String server;
	private String loginId;
    private String password;

	public MSSQLSettings()
    {
		// The version and all three strings default to empty.
		this("", "", "", "");
    }

	public MSSQLSettings(final String version, final String server, final String loginId, final String password)
    {
		super("com.ixdaria.obx.cxp.cloud.MSSQLSettings");
		setVersion(version);
        this.server = server;
        this.loginId = loginId;
        this.password = password;
    }

	public final String getServer()
	{
		return server;
	}

	public final void setServer(final String server)
	{
		this.server = server;
	}

	public final String getLoginId()
	{
		return loginId;
	}

	public final void setLoginId(final String loginId)
	{
		this.loginId = loginId;
	}

	public final String getPassword()
	{
		return password;
	}

	public final void setPassword(final String password)
	{
		this.password = password;
	}

	protected void preWrite()
    {
		super.preWrite();
		updateValue("server", server);
		updateValue("login-id", loginId);
		// Stored under "Password" with a capital P, the name postRead also uses, so both must
		// change together.
		updateValue("Password", password);
    }

	protected void postRead() throws InvalidValueTypeExpt
    {
		super.postRead();
		server = getStringValue("server");
		loginId = getStringValue("login-id");
		password = getStringValue("Password");
    }

	public boolean equals(final Object o)
    {
		if (!super.equals(o))
			return false;

		if (!(o instanceof MSSQLSettings))
			return false;

		final MSSQLSettings rhs = (MSSQLSettings) o;

		if (!StringUtil.isEqual(server, rhs.server))
			return false;

		if (!StringUtil.isEqual(loginId, rhs.loginId))
			return false;

		if (!StringUtil.isEqual(password, rhs.password))
			return false;
			
		return true;
    }

	public String toString()
    {
		// Every field appears in the text, the password included, exactly as stored.
		return (new StringBuffer("Microsoft SQL Server Settings: "))
			.append("Version = ").append(this.version)
			.append(", Server = ").append(this.server)
			.append(", LoginID = ").append(this.loginId)
			.append(", Password = ").append(this.password)
			.toString();
    }

	public final MSSQLSettings copyNew()
	{
		return copySqlTo(new MSSQLSettings());
	}

	private MSSQLSettings copySqlTo(final AbstractApplicationSettings obj)
	{
		// A null target gets a new copy, and a target of another type throws.
		if (obj == null)
			return copyNew();
		if (!(obj instanceof MSSQLSettings))
			throw new RuntimeException("Incompatible type for cloning, MSSQLSettings object is required.");

		MSSQLSettings source = (MSSQLSettings)obj;
		// The base copy runs first, then the three strings are set on the target, which is also
		// the return value.
		super.copyTo(source);
		source.server = server;
		source.loginId = loginId;
        source.password = password;
		return source;
	}

	public final AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		return copySqlTo(obj);
	}

	public final AbstractApplicationSettings createDefault()
	{
		// Returns a copy of this object's current values rather than defaults.
		return copyNew();
	}

	public Object clone()
	{
		return copyNew();
	}
}
