/*
 * Holds the login ID, password, host, port, SID and last archived log name of an Oracle database,
 * together with the version kept by the superclass. preWrite pushes these six fields into the
 * keyed configuration after the superclass writes its own part, and postRead pulls them back under
 * the same key names. newDefault, copyTo, createDefault and clone all reach the private copyInto,
 * which copies the base state first and then the Oracle fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public class OracleSettings
    extends AbstractApplicationSettings
{
	private String loginId;
    private String password;
    private String host;
    /**
     * The port is kept as a string and written and read with string calls, so nothing here checks
     * that it is numeric.
     */
    private String port;
    private String sid;
    private String lastArchivedLogName;
    
	public OracleSettings()
	{
		// Seven empty strings, in constructor order: version first, then the six Oracle fields.
		this("", "", "", "", "", "", "");
	}

	public OracleSettings(String version, String loginId, String password, String host, String port, String sid, String lastArchivedLogName)
	{
		super("com.ixdaria.obx.cxp.cloud.OracleSettings");
		
		// The version is stored through the superclass setter rather than in a field of this
		// class.
		setVersion(version);
		this.loginId = loginId;
		this.password = password;
		this.host = host;
		this.port = port;
		this.sid = sid;
		this.lastArchivedLogName = lastArchivedLogName;
	}
	
	// Configuration Key values
	// Login ID
	public final String getLoginId()
	{
		return loginId;
	}
	public final void setLoginId(String loginId)
	{
		this.loginId = loginId;
	}
	// Password
	public final String getPassword()
    {
        return password;
    }
	public final void setPassword(String password)
    {
        this.password = password;
    }
	// Host
	public final String getHost()
    {
        return host;
    }
	public final void setHost(String host)
    {
        this.host = host;
    }
	// Port
	public final String getPort()
    {
        return port;
    }
	public final void setPort(String port)
    {
        this.port = port;
    }
	// SID
	public final String getSid()
    {
        return sid;
    }
	public final void setSid(String sid)
    {
        this.sid = sid;
    }
	// Last Archived Log Name
	public final String getLastArchivedLogName()
    {
        return lastArchivedLogName;
    }
	public final void setLastArchivedLogName(String lastArchivedLogName)
    {
        this.lastArchivedLogName = lastArchivedLogName;
    }
    
	protected void preWrite()
	{
		super.preWrite();

		// Update Oracle specific configuration
		updateValue("login-id", loginId);
		// These key names must match those read in postRead, or values written here will not be
		// found on reading.
		updateValue("password", password);
		updateValue("host", host);
		updateValue("port", port);
		updateValue("sid", sid);
        updateValue("last-archived-log-name", lastArchivedLogName);
	}

	protected void postRead()
		throws SettingException.InvalidValueTypeExpt
	{
		// The superclass restores its own values first, including the version, before the Oracle
		// keys are read.
		super.postRead();
		
		// Set Oracle specific configuration
		loginId = getStringValue("login-id");
        password = getStringValue("password");
        host = getStringValue("host");
        port = getStringValue("port");
        sid = getStringValue("sid");
        lastArchivedLogName = getStringValue("last-archived-log-name");
        
	}
	
	public boolean equals(Object obj)
	{
		// The superclass comparison runs before the type check. Each field is then compared with
		// StringUtil.isEqual.
		if (!super.equals(obj))
		{
			return false;
		}

		if (!(obj instanceof OracleSettings)) return false;
		OracleSettings destsetting = (OracleSettings)obj;
		
		if (!StringUtil.isEqual(this.loginId, destsetting.loginId))
			return false;

		if (!StringUtil.isEqual(this.password, destsetting.password))
            return false;
        
        if (!StringUtil.isEqual(this.host, destsetting.host))
            return false;
        
        if (!StringUtil.isEqual(this.port, destsetting.port))
            return false;

        if (!StringUtil.isEqual(this.sid, destsetting.sid))
            return false;

        if (!StringUtil.isEqual(this.lastArchivedLogName, destsetting.lastArchivedLogName))
            return false;

		return true;
	}

	public String toString()
	{
		// version is read straight from the superclass field.
		StringBuffer sb = new StringBuffer("Oracle Database Settings: ").append("Version = ").append(version).append(", Login ID = ").append(loginId).append(", Password = ").append(password)
        .append(", Host = ").append(host).append(", Port = ").append(port).append(", SID = ").append(sid).append(", Last Archived Log Name = ").append(lastArchivedLogName);
		
		return sb.toString();
	}
	
	private OracleSettings copyInto(AbstractApplicationSettings dest)
	{
		// A null target makes a new copy. Any other non-Oracle type raises RuntimeException.
		if (dest == null)
    	    return this.newDefault();
    	    
    	if (!(dest instanceof OracleSettings))
    		throw new RuntimeException("Incompatible type for cloning, OracleSettings object is required.");

		OracleSettings destsetting = (OracleSettings)dest;
    	
		// The base state is copied first, then the six fields. Strings are immutable, so sharing
		// them between the two objects is harmless.
		super.copyTo(destsetting);

		destsetting.loginId = this.loginId;
	    destsetting.password = this.password;
	    destsetting.host = this.host;
	    destsetting.port = this.port;
	    destsetting.sid = this.sid;
	    destsetting.lastArchivedLogName = this.lastArchivedLogName;

    	return destsetting;
	}
	
    public final OracleSettings newDefault()
    {
    	// The blank instance is filled from this one, so the result is a copy of this object, not
    	// an empty setting.
    	return (OracleSettings)copyInto(new OracleSettings());
    }

    public final AbstractApplicationSettings copyTo(AbstractApplicationSettings dest)
	{
		return copyInto(dest);
	}
	
	public final AbstractApplicationSettings createDefault()
	{
		// Like newDefault, this returns a copy of this object's values.
		return newDefault();
	}
	
	public Object clone()
	{
		return newDefault();
	}
}
