/*
 * Models an SCP backup destination by reusing every connection field of SftpDestination and
 * changing only its key name, type name and the access-info class it converts to and from.
 * createAccessInfo builds a ScpCloudInfo from the stored fields, and setAccessInfo loads them back
 * through the parent's protected setters. Each copy, clone and default-instance override funnels
 * into copyScp, so the field copying lives in SftpDestination alone.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.ScpCloudInfo;

public class ScpDestination extends SftpDestination
{
	public ScpDestination()
	{
		// The destination ID defaults to the current time in milliseconds as text, and the access
		// info starts empty with port 0.
		this(Long.toString(System.currentTimeMillis()), "", new ScpCloudInfo("", 0, "", ""), false);
	}

	/**
	 * Constructs a <code>ScpDestination</code> object with the
	 * specified settings.
	 * 
	 * @param id the destination ID
	 * @param topDir the top directory
	 * @param scpInfo the SCP cloud info
	 * @param usingProxy indicate if this destination uses proxy
	 */
	public ScpDestination(String id, String topDir, ScpCloudInfo scpInfo, boolean usingProxy)
	{
		// Passing this class's own key name through the protected parent constructor is what makes
		// the stored key differ from a plain SFTP destination.
		super("com.ixdaria.obx.cxp.cloud.ScpDestination", id, topDir, scpInfo, usingProxy);
	}

	@Override
	public final String getTypeName()
	{
		return CloudType.SCP.name();
	}

	@Override
	public final IAccessInfo createAccessInfo(String maskedId, ProxySettings proxySettings)
	{
		ProxyInfo proxyInfo = this.proxyAccessInfo(proxySettings);
		// Proxy details come from the supplied proxy settings, and maskedId is handed to the new
		// info object as given.
		return new ScpCloudInfo(getHostName(), getPort(), getUserName(), getPassword(), getTopDir(), getPublicKey(), maskedId, proxyInfo);
	}

	@Override
	public final void setAccessInfo(IAccessInfo accessInfo)
	{
		// A null argument also lands here, because instanceof is false for null.
		if(!(accessInfo instanceof ScpCloudInfo))
		{
			throw new IllegalArgumentException("[ScpDestination.setAccessInfo] Incompatible type, IAccessInfo.SCP object is required.");
		}
		ScpCloudInfo scpAccessInfo = (ScpCloudInfo) accessInfo;
		setTopDir(scpAccessInfo.getTopDir());
		setHostName(scpAccessInfo.getServerName());
		setPort(scpAccessInfo.getPort());
		setUserName(scpAccessInfo.getAccountName());
		// The public key is not set here, so it keeps whatever value this object already held.
		setPassword(scpAccessInfo.getAccountSecret());
	}

	private ScpDestination createDefaultScp()
	{
		// Despite the name, this returns a full copy of this destination, because copyScp fills
		// the fresh instance with every field.
		return this.copyScp(new ScpDestination());
	}

	private ScpDestination copyScp(AbstractDestination dest)
	{
		if(dest == null)
		{
			// A null target creates a new instance, which comes back here once with a non-null
			// destination.
			return createDefaultScp();
		}
		if(!(dest instanceof ScpDestination))
		{
			throw new IllegalArgumentException("[ScpDestination.clone] Incompatible type, ScpDestination object is required.");
		}
		ScpDestination scpDest = (ScpDestination) dest;
		// SftpDestination.copyInto copies the shared and SFTP fields; this class has no fields of
		// its own, so nothing more is needed.
		super.copyInto(scpDest);
		return scpDest;
	}

	@Override
	public boolean equals(Object obj)
	{
		// A plain SftpDestination with identical fields is not equal to this object.
		if(!(obj instanceof ScpDestination))
			return false;
		return super.equals(obj);
	}

	@Override
	public final SftpDestination copyInto(AbstractDestination dest)
	{
		return copyScp(dest);
	}

	@Override
	public final SftpDestination newDefaultSftp()
	{
		return createDefaultScp();
	}

	@Override
	public final AbstractDestination copyTo(AbstractDestination dest)
	{
		return copyScp(dest);
	}

	@Override
	public final AbstractDestination newDefaultDestination()
	{
		return createDefaultScp();
	}

	@Override
	public Object clone()
	{
		return createDefaultScp();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("SCP Destination: ");
		sb.append("ID").append(" = ").append(getId()).append(", ");
		sb.append("Name").append(" = ").append(getName()).append(", ");
		sb.append("Top Dir").append(" = ").append(getTopDir()).append(", ");
		sb.append("Host Name").append(" = ").append(getHostName()).append(", ");
		sb.append("Port").append(" = ").append(getPort()).append(", ");
		sb.append("Username").append(" = ").append(getUserName()).append(", ");
		sb.append("Password").append(" = ").append(getPassword()).append(", ");
		sb.append("Is using proxy").append(" = ").append(isUsingProxy());
		return sb.toString();
	}
}
