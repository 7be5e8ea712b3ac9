/*
 * Rackspace cloud destination built on the OpenStack destination. The user name and the password
 * (exposed as the API key) come from the base class, and createAccessInfo combines them with the
 * top directory, region, a cache directory and proxy details into a RackspaceAccessInfo. The
 * updateValue overrides drop several keys the base class writes, and every copy path goes through
 * copyChecked, which rejects targets of another destination type.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.RackspaceAccessInfo;

public class RackspaceDestination extends OpenStackDestination
{
	public RackspaceDestination()
	{
		// The current time in milliseconds becomes the default ID, so two destinations created in
		// the same millisecond get the same ID.
		this(Long.toString(System.currentTimeMillis()),
				"",
				new RackspaceAccessInfo("", "", "", "", ""),
				false);
	}

	public RackspaceDestination(String id, String name, RackspaceAccessInfo accessInfo, boolean isUseProxy)
	{
		super(RackspaceDestination.class.getName(), id, name, accessInfo, isUseProxy);
	}

	public final String getTypeName()
	{
		return CloudType.Rackspace.name();
	}

	public final String getApiKey()
	{
		return getPassword();
	}

	protected final String getPasswordKey()
	{
		return "api-key";
	}

	public final IAccessInfo createAccessInfo(String tempCacheDir, ProxySettings proxySettings)
	{
		// proxyAccessInfo turns the given proxy settings into the ProxyInfo that is passed into
		// the access info below.
		ProxyInfo proxyInfo = proxyAccessInfo(proxySettings);
		return new RackspaceAccessInfo(getUserName(),
				getPassword(),
				getTopDir(),
				tempCacheDir,
				getRegion(),
				proxyInfo);
	}

	public final void setAccessInfo(IAccessInfo accessInfo)
	{
		// Only a RackspaceAccessInfo is accepted; any other IAccessInfo, including null, raises
		// IllegalArgumentException.
		if (!(accessInfo instanceof RackspaceAccessInfo))
			throw new IllegalArgumentException("[RackspaceDestination.setAccessInfo] Incompatible type, IAccessInfo.Rackspace object is required.");
		super.setAccessInfo((RackspaceAccessInfo)accessInfo);
	}

	private RackspaceDestination copy()
	{
		return copyChecked(new RackspaceDestination());
	}

	private RackspaceDestination copyChecked(AbstractDestination copy)
	{
		// A null target is replaced by a new destination filled from this one. Because newDefault
		// and newDefaultDestination call copy(), they return this destination's values, not empty
		// ones.
		if (copy == null)
		{
			return copy();
		}

		if (!(copy instanceof RackspaceDestination))
			throw new IllegalArgumentException("[RackspaceDestination.clone] Incompatible type, RackspaceDestination object is required.");

		RackspaceDestination dest = (RackspaceDestination)copy;
		super.copyInto(dest);
		return dest;
	}

	public boolean equals(Object o)
	{
		// Requiring a RackspaceDestination first stops another destination type with matching base
		// fields from counting as equal.
		if (!(o instanceof RackspaceDestination))
			return false;
		return super.equals(o);
	}

	public String toString()
	{
		return new StringBuffer().append("Rackspace Destination: ")
				.append("ID = ").append(getId()).append(", ")
				.append("Name = ").append(getName()).append(", ")
				.append("Top Dir = ").append(getTopDir()).append(", ")
				.append("Username = ").append(getUserName()).append(", ")
				.append("API Key = ").append(getPassword()).append(", ")
				.append("Region = ").append(getRegion()).append(", ")
				.append("Is using proxy = ").append(isUsingProxy())
				.toString();
	}

	/**
	 * The SSL flag, port, host name, tenant name and certificate keys are swallowed by these
	 * overrides, so they never reach the stored values; all other keys go on to the base class.
	 */
	public void updateValue(String key, boolean value)
	{
		// ignore
		if ("is-using-ssl".equals(key))
		{
			return;
		}

		super.updateValue(key, value);
	}

	public void updateValue(String key, int value)
	{
		// ignore
		if ("port".equals(key))
		{
			return;
		}

		super.updateValue(key, value);
	}

	public void updateValue(String key, String value)
	{
		// ignore
		if ("host-name".equals(key) ||
				"tenant-name".equals(key) ||
				"ssl-certificates".equals(key))
		{
			return;
		}

		super.updateValue(key, value);
	}

	public final OpenStackDestination copyInto(AbstractDestination copy)
	{
		return copyChecked(copy);
	}

	public final OpenStackDestination newDefault()
	{
		return copy();
	}

	public final AbstractDestination copyTo(AbstractDestination copy)
	{
		return copyChecked(copy);
	}

	public final AbstractDestination newDefaultDestination()
	{
		return copy();
	}

	public Object clone()
	{
		return copy();
	}

}
