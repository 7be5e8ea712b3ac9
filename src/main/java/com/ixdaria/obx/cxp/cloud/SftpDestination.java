package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * SFTP destination that adds a host, port, user name, password and public key to the offsite
 * destination fields.
 */
public class SftpDestination extends OffsiteDestination
{
	private String hostName;
	private int port;
	private String userName;
	private String password;
	private String publicKey;

	public SftpDestination()
	{
		// The default ID is the current time in milliseconds. All access fields start empty and
		// the port starts at zero.
		this(Long.toString(System.currentTimeMillis()), "", new CloudAccessInfo("", 0, "", "", "", "", ""), false);
	}

	/**
	 * Constructs a <code>SftpDestination</code> object of the specified subclass with the
	 * specified settings.
	 * 
	 * @param namespace the namespace to be used for this destination
	 * @param id the destination ID
	 * @param topDir the top directory
	 * @param accessInfo the cloud access info
	 * @param usingProxy indicate if this destination uses proxy
	 */
	protected SftpDestination(String namespace, String id, String topDir, IAccessInfo accessInfo, boolean usingProxy)
	{
		super(namespace, id, topDir, accessInfo, usingProxy);
	}

	/**
	 * Constructs a <code>SftpDestination</code> object with the
	 * specified settings.
	 * 
	 * @param id the destination ID
	 * @param topDir the top directory
	 * @param sftpInfo the SFTP cloud info
	 * @param usingProxy indicate if this destination uses proxy
	 */
	public SftpDestination(String id, String topDir, CloudAccessInfo sftpInfo, boolean usingProxy)
	{
		this("com.ixdaria.obx.cxp.cloud.SftpDestination", id, topDir, sftpInfo, usingProxy);
	}

	@Override
	public String getTypeName()
	{
		return CloudType.SFTP.name();
	}

	@Override
	public IAccessInfo createAccessInfo(String maskedId, ProxySettings proxySettings)
	{
		ProxyInfo proxyInfo = this.proxyAccessInfo(proxySettings);
		return new CloudAccessInfo(hostName, port, userName, password, publicKey, this.getTopDir(), maskedId, proxyInfo);
	}

	@Override
	public void setAccessInfo(IAccessInfo accessInfo)
	{
		if(!(accessInfo instanceof CloudAccessInfo))
		{
			throw new IllegalArgumentException("[SftpDestination.setAccessInfo] Incompatible type, IAccessInfo.Sftp object is required.");
		}
		CloudAccessInfo sftpInfo = (CloudAccessInfo) accessInfo;
		this.setTopDir(sftpInfo.getTopDir());
		this.hostName = sftpInfo.getServerName();
		this.port = sftpInfo.getPort();
		this.userName = sftpInfo.getAccountName();
		this.password = sftpInfo.getAccountSecret();
		// The public key is read from the access info's getHost value, and createAccessInfo passes
		// it back in the matching constructor position.
		this.publicKey = sftpInfo.getHost();
	}

	public final String getHostName()
	{
		return hostName;
	}

	protected final void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public final int getPort()
	{
		return port;
	}

	protected final void setPort(int port)
	{
		this.port = port;
	}

	public final String getUserName()
	{
		return userName;
	}

	protected final void setUserName(String userName)
	{
		this.userName = userName;
	}

	public final String getPassword()
	{
		return password;
	}

	protected final void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Returns the public key.
	 * 
	 * @return the public key.
	 */
	public final String getPublicKey()
	{
		return publicKey;
	}

	public SftpDestination newDefaultSftp()
	{
		return this.copyInto(new SftpDestination());
	}

	/**
	 * A null target returns a new default copy. The parent fields are copied first, then the five
	 * SFTP fields. Subclasses override this method so that the type check matches their own class.
	 */
	public SftpDestination copyInto(AbstractDestination dest)
	{
		if(dest == null)
		{
			return newDefaultSftp();
		}
		if(!(dest instanceof SftpDestination))
		{
			throw new IllegalArgumentException("[SftpDestination.clone] Incompatible type, SftpDestination object is required.");
		}
		SftpDestination sftpDest = (SftpDestination) dest;
		super.copyTo(sftpDest);
		sftpDest.hostName = this.hostName;
		sftpDest.port = this.port;
		sftpDest.userName = this.userName;
		sftpDest.password = this.password;
		sftpDest.publicKey = this.publicKey;
		return sftpDest;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof SftpDestination))
			return false;
		SftpDestination sftpDest = (SftpDestination) obj;
		if(!(super.equals(sftpDest)))
		{
			return false;
		}
		if(!(StringUtil.isEqual(hostName, sftpDest.hostName)))
		{
			return false;
		}
		if(port != sftpDest.port)
		{
			return false;
		}
		if(!(StringUtil.isEqual(userName, sftpDest.userName)))
		{
			return false;
		}
		if(!(StringUtil.isEqual(password, sftpDest.password)))
		{
			return false;
		}
		if(!(StringUtil.isEqual(publicKey, sftpDest.publicKey)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Performs any necessary processing before writing the settings to
	 * the configuration storage.
	 */
	@Override
	protected void preWrite()
	{
		// The parent values are written first, then the SFTP values under their own names.
		// postRead reads the same names in the same order.
		super.preWrite();
		this.updateValue("host-name", this.hostName);
		this.updateValue("port", this.port);
		this.updateValue("user-name", this.userName);
		this.updateValue("password", this.password);
		this.updateValue("public-key", this.publicKey);
	}

	/**
	 * Performs any necessary processing after reading the settings from
	 * the configuration storage.
	 * 
	 * @throws SettingException.InvalidValueTypeExpt a value does not have the expected type
	 */
	@Override
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();
		this.hostName = this.getStringValue("host-name");
		// The port is stored as an integer value. getIntegerValue throws InvalidValueTypeExpt if
		// the stored value has another type.
		this.port = this.getIntegerValue("port");
		this.userName = this.getStringValue("user-name");
		this.password = this.getStringValue("password");
		this.publicKey = this.getStringValue("public-key");
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("SFTP Destination: ");
		sb.append("ID").append(" = ").append(this.getId()).append(", ");
		sb.append("Name").append(" = ").append(this.getName()).append(", ");
		sb.append("Top Dir").append(" = ").append(this.getTopDir()).append(", ");
		sb.append("Host Name").append(" = ").append(hostName).append(", ");
		sb.append("Port").append(" = ").append(port).append(", ");
		sb.append("Username").append(" = ").append(userName).append(", ");
		sb.append("Password").append(" = ").append(password).append(", ");
		sb.append("Public Key").append(" = ").append(publicKey).append(", ");
		sb.append("Is using proxy").append(" = ").append(isUsingProxy());
		return sb.toString();
	}

	@Override
	public AbstractDestination copyTo(AbstractDestination dest)
	{
		return this.copyInto(dest);
	}

	@Override
	public AbstractDestination newDefaultDestination()
	{
		return this.newDefaultSftp();
	}

	@Override
	public Object clone()
	{
		return newDefaultSftp();
	}
}
