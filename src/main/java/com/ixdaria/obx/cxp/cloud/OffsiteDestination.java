/*
 * Adds a per-destination proxy switch to a destination and turns shared proxy settings into the
 * ProxyInfo that an access object takes. The flag travels with the object through copyTo, equals
 * and the is-using-proxy setting. proxyAccessInfo checks this flag together with the proxy's own
 * enabled state.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cxp.SettingException;

public abstract class OffsiteDestination extends AbstractDestination {
	private boolean useProxy;

	protected OffsiteDestination(String keyName, String id, String name,
			 IAccessInfo accessInfo, boolean useProxy)
	{
		super(keyName, id, name, accessInfo);
		this.useProxy = useProxy;
	}

	/**
	 * Returns null unless all three conditions hold: a proxy is given, it is enabled, and this
	 * destination opts in. For example, an enabled proxy with useProxy false still gives null.
	 */
	protected final ProxyInfo proxyAccessInfo(ProxySettings proxy)
	{
		// Get proxy access information
		return (proxy != null && proxy.isEnabled() && useProxy) ? createProxyInfo(proxy): null;
	}

	/**
	 * Copies host, port, user name, password and type into a new ProxyInfo without checking
	 * whether the proxy is enabled; a null proxy gives null.
	 */
	public static ProxyInfo createProxyInfo(ProxySettings proxy)
	{
		if(proxy == null)
			return null;
		ProxyInfo proxyInfo = new ProxyInfo(proxy.getHost(), proxy.getPort(),
									proxy.getUserName(), proxy.getPassword(),proxy.getType());
		return proxyInfo;
	}

	public final boolean isUsingProxy() { return useProxy; }
	public final void setUsingProxy(boolean v) { useProxy = v; }

	public AbstractDestination copyTo(AbstractDestination obj)
	{
		// A null target yields the concrete subclass's newDefaultDestination, and none of this
		// object's fields are copied into it.
		if(obj == null) return newDefaultDestination();
		if(!(obj instanceof OffsiteDestination))
			throw new IllegalArgumentException("[OffsiteDestination.clone] "
					                               + "Incompatible type, OffsiteDestination object is required.");
		super.copyTo(obj);

		OffsiteDestination cosDest = (OffsiteDestination)obj;
		cosDest.useProxy = useProxy;

		return cosDest;
	}

	public boolean equals(Object obj)
	{
		if(!(obj instanceof OffsiteDestination))
			return false;

		OffsiteDestination dest = (OffsiteDestination)obj;
		if(!super.equals(dest)) return false;
		if(useProxy != dest.useProxy) return false;

		return true;
	}

	 /*****************************************************************************************
     * Reads this object's fields from the setting values after they are loaded.             *
	 ****************************************************************************************/
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();
		// Runs after the superclass has loaded its values; preWrite stores the flag under the same
		// key.
		useProxy = getBooleanValue("is-using-proxy");
	}

	protected void preWrite()
	{
		super.preWrite();
		updateValue("is-using-proxy", useProxy);
	}
}
