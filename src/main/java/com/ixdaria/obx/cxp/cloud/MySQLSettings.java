package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * Settings of a MySQL application backup.
 */


public class MySQLSettings extends AbstractApplicationSettings
{
	/**
	 * Connection settings for a MySQL backup plus the path to the mysqldump tool.
	 */
	private String userName;
	private String password;
	private String host;
	private String port;
	private String mysqldumpPath;

	public MySQLSettings(String v, String un, String pw, String hst, String pt, String mdp)
	{
		super(MySQL);
		this.setVersion(v);
		userName = un;
		password = pw;
		host     = hst;
		port     = pt;
		mysqldumpPath = mdp;
	}

	public MySQLSettings()
	{
		// Every field starts as an empty string, not null.
		this("","","","","","");
	}

    /*******************************************************
     * Getter and Setter methods for this object's fields. *
     *******************************************************/
	public final String getUserName()
	{
		return userName;
	}

	public final void setUserName(String v)
	{
		userName = v;
	}

	public final String getPassword()
	{
		return password;
	}

	public final void setPassword(String v)
	{
		password = v;
	}

	public final String getHost()
	{
		return host;
	}

	public final void setHost(String v)
	{
		host = v;
	}

	public final String getPort()
	{
		return port;
	}

	public final void setPort(String v)
	{
		port = v;
	}

	public final String getMysqldumpPath()
	{
		return mysqldumpPath;
	}

	public final void setMysqldumpPath(String v)
	{
		mysqldumpPath = v;
	}

    /*****************************************************************************************
     * Stores this object's fields as setting values before they are written.                *
	 ****************************************************************************************/
    protected void preWrite()
    {
        super.preWrite();
        // Values are stored under these keys and read back under the same ones in postRead.
        updateValue("user-name", userName);
        updateValue("password", password);
		updateValue("host", host);
        updateValue("port", port);
		updateValue("mysqldump-path", mysqldumpPath);
    }

    protected void postRead()
    throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();

        userName = getStringValue("user-name");
        password = getStringValue("password");
        host     = getStringValue("host");
        port     = getStringValue("port");
        mysqldumpPath = getStringValue("mysqldump-path");
    }

    /*************************************************
     * Object's local methods.                       *
     *************************************************/

    /**
     * This method is used to check if its contents are the same as mySQL2
     */
	public boolean equals(Object mySQL2)
	{
		//check the base settings first
		if(!super.equals(mySQL2)) return false;

		//verify if MySQL2 is a instance of MySQL
		if(!(mySQL2 instanceof  MySQLSettings)) return false;

		//Treats MySQL2 as MySQL
		MySQLSettings mq = (MySQLSettings)mySQL2;

		//Compare every private variable of this instance with that of
		//mySQL2 if it equals.
		if(!StringUtil.isEqual(userName,mq.userName))
			return false;
		if(!StringUtil.isEqual(password,mq.password))
			return false;
		if(!StringUtil.isEqual(host,mq.host))
			return false;
		if(!StringUtil.isEqual(port,mq.port))
			return false;
		if(!StringUtil.isEqual(mysqldumpPath,mq.mysqldumpPath))
			return false;
		return true;
	}

	public String toString()
	{

		StringBuffer sb = new StringBuffer();
		sb.append("MySQL Settings: ");
		sb.append("Version = ").append(version);
		sb.append(", Username = ").append(userName);
		// The password appears in the text returned by toString, so that string should not go into
		// logs.
		sb.append(", Password = ").append(password);
		sb.append(", Host = ").append(host);
		sb.append(", Port = ").append(port);
		sb.append(", Path to mysqldump = ").append(mysqldumpPath);

		return sb.toString();
	}

	/**
     * Creates and returns a copy of this object.
     * @return a copy of this instance of MySQLSettings
     */
	public final MySQLSettings duplicate()
	{
		// A copy starts from empty defaults, then copyInto overwrites every field.
		MySQLSettings q = new MySQLSettings();
		return copyInto(q);
	}

	/**
	 * Method helper for copy constructor.
	 * Stores this object's fields in a target object.
	 * Requires that the target object is of the same type as this object.
	 * A null object will be interpreted as a request for
	 * creating a new instance inside the method.
	 * @param obj -- the target instance
	 * @return [MySQLSettings] the instance that was copied into
	 */
    private MySQLSettings copyInto(AbstractApplicationSettings obj)
    {
		// A null target makes a fresh copy instead of failing.
		if(obj == null) return duplicate();
		if(!(obj instanceof MySQLSettings))
			throw new RuntimeException("Incompatible type for cloning, " +
			                           "MySQLSettings object is required.");
		MySQLSettings q = (MySQLSettings)obj;
        // Base fields, including version, are copied before the MySQL ones.
        super.copyTo(q);
		q.userName = userName;
		q.password = password;
		q.host = host;
		q.port = port;
		q.mysqldumpPath = mysqldumpPath;

		return q;
    }

	public final AbstractApplicationSettings copyTo(AbstractApplicationSettings obj)
	{
		return copyInto(obj);
	}

	public final AbstractApplicationSettings createDefault()
	{
		// The "default" returned is a full copy of this instance, not an empty one.
		return duplicate();
	}

	public Object clone()
	{
		return duplicate();
	}

	private static final String MySQL = "com.ixdaria.obx.cxp.cloud.MySQLSettings";
}
