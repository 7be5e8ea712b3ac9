/*
 * Represents an Azure cloud storage destination on top of CloudStorageDestination, reusing its
 * generic access key id and secret as the storage account name and account key. It converts
 * between that stored state and AzureAccessInfo in both directions. createAccessInfo builds one
 * from the top directory, a caller-supplied encryption key and proxy details, and setAccessInfo
 * copies one back in. Copying adds no state of its own: cloneFrom delegates to the superclass
 * copy.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.AzureAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ProxyInfo;

public class WindowsAzureDestination extends CloudStorageDestination
{
	protected final static String NAMESPACE = "com.ixdaria.obx.cxp.cloud.WindowsAzureDestination";

	public WindowsAzureDestination()
	{
		// Default destination: id from the current millis, empty name, an AzureAccessInfo built
		// from four empty strings, proxy off.
		this(Long.toString(System.currentTimeMillis()), "", new AzureAccessInfo("", "", "", ""), false);
	}

	public WindowsAzureDestination(String destinationId, String destinationName, AzureAccessInfo accessInfo, boolean useProxy)
	{
		super(NAMESPACE, destinationId, destinationName, accessInfo, useProxy);
	}

	public final String getTypeName()
	{
		return CloudType.Azure.name();
	}

	public final String getAccountName()
	{
		// The account name lives in the inherited access key id slot.
		return getAccessKeyId();
	}

	/**
	 * Override hooks that give the setting names this type uses for the inherited access key id
	 * and secret.
	 */
	protected final String getAccessKeyIdKey()
	{
		return "storage-account-name";
	}

	protected final String getAccessKeySecretKey()
	{
		return "access-key";
	}

	public final IAccessInfo createAccessInfo(String encryptKey, ProxySettings proxySettings)
	{
		ProxyInfo proxyInfo = proxyAccessInfo(proxySettings);
		// The encryption key is not stored on this object; it goes straight into the new
		// AzureAccessInfo.
		return new AzureAccessInfo(getAccessKeyId(), getAccessKeySecret(), getTopDir(), encryptKey, proxyInfo);
	}

	public final void setAccessInfo(IAccessInfo o)
	{
		// Any other IAccessInfo, or null, is rejected with IllegalArgumentException.
		if (!(o instanceof AzureAccessInfo))
			throw new IllegalArgumentException("[WindowsAzureDestination.setAccessInfo] Incompatible type, IAccessInfo.Azure object is required.");
		AzureAccessInfo accessInfo = (AzureAccessInfo) o;
		// Only top dir, account name and account key are taken; any proxy or encryption data the
		// access info holds is not copied.
		setTopDir(accessInfo.getTopDir());
		setAccessKeyId(accessInfo.getAccountName());
		setAccessKeySecret(accessInfo.getAccountKey());
	}

	private WindowsAzureDestination newDefault()
	{
		// Returns a copy of this destination: superclass fields are copied onto a new default
		// instance.
		return cloneFrom(new WindowsAzureDestination());
	}

	private WindowsAzureDestination cloneFrom(AbstractDestination o)
	{
		if (o == null)
			return newDefault();
		if (!(o instanceof WindowsAzureDestination))
			throw new IllegalArgumentException("[WindowsAzureDestination.clone] Incompatible type, WindowsAzureDestination object is required.");
		WindowsAzureDestination dest = (WindowsAzureDestination) o;
		// Only superclass state is copied, since this class declares no instance fields.
		super.copyTo(dest);
		return dest;
	}

	public boolean equals(Object obj)
	{
		// The type check runs before super.equals, so any non-Azure object, even one with equal
		// fields, compares unequal.
		if (!(obj instanceof WindowsAzureDestination))
		{
			return false;
		} else
		{
			return super.equals(obj);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Windows Azure Destination: ");
		sb.append("ID = ").append(getId()).append(", ");
		sb.append("Name = ").append(getName()).append(", ");
		sb.append("Top Dir = ").append(getTopDir()).append(", ");
		sb.append("Storage Account Name = ").append(getAccessKeyId()).append(", ");
		sb.append("Access Key = ").append(getAccessKeySecret()).append(", ");
		sb.append("Is using proxy = ").append(isUsingProxy());
		return sb.toString();
	}

	public final AbstractDestination copyTo(AbstractDestination o)
	{
		return cloneFrom(o);
	}

	public final AbstractDestination newDefaultDestination()
	{
		// Returns a copy of this destination, not a blank one.
		return newDefault();
	}

	public Object clone()
	{
		return newDefault();
	}
}
