/*
 * Represents a Google Cloud Storage destination built on the parent's access key ID, secret,
 * location and top directory. setAccessInfo stores the GcsAccessInfo project ID in the access key
 * ID slot and its key file in the secret slot, and createAccessInfo passes them back in those same
 * positions. The two key-name methods give the setting names for those values. Copying and
 * equality check the type, then add nothing beyond the parent's fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.GcsAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;

public class GoogleCloudStorageDestination extends CloudStorageDestination
{
	public GoogleCloudStorageDestination()
	{
		// The default set ID is the current time in milliseconds as a string.
		this(Long.toString(System.currentTimeMillis()), "", new GcsAccessInfo("", "", "", "", ""), false);
	}

	public GoogleCloudStorageDestination(String setId, String destinationName, GcsAccessInfo accessInfo, boolean useProxy)
	{
		super("com.ixdaria.obx.cxp.cloud.GoogleCloudStorageDestination", setId, destinationName, accessInfo, useProxy);
	}

	@Override
	public final String getTypeName()
	{
		return CloudType.GCS.name();
	}

	@Override
	protected final String getAccessKeyIdKey()
	{
		return "access-key";
	}

	@Override
	protected final String getAccessKeySecretKey()
	{
		return "secret";
	}

	@Override
	public final IAccessInfo createAccessInfo(final String encryptedPassword, final ProxySettings proxySettings)
	{
		ProxyInfo proxyAccessInfo = proxyAccessInfo(proxySettings);
		return new GcsAccessInfo(this.getAccessKeyId(), this.getAccessKeySecret(), this.getTopDir(), encryptedPassword, this.getLocation(), proxyAccessInfo);
	}

	@Override
	public final void setAccessInfo(final IAccessInfo accessInfo)
	{
		// A null argument or any other access info type throws.
		if (!(accessInfo instanceof GcsAccessInfo))
		{
			throw new IllegalArgumentException("[GoogleCloudStorageDestination.setAccessInfo] Incompatible type, IAccessInfo.GCS object is required.");
		}
		GcsAccessInfo ai = (GcsAccessInfo)accessInfo;
		this.setTopDir(ai.getTopDir());
		this.setAccessKeyId(ai.getProjectId());
		this.setAccessKeySecret(ai.getKeyFile());
		this.setLocation(ai.getLocation());
	}

	/**
	 * Returns a new instance carrying a copy of this object's state.
	 */
	private GoogleCloudStorageDestination newDefault()
	{
		return this.copy(new GoogleCloudStorageDestination());
	}

	private GoogleCloudStorageDestination copy(AbstractDestination dest)
	{
		// A null target yields a fresh copy, and any other destination type throws.
		if (dest == null)
		{
			return newDefault();
		}

		if (!(dest instanceof GoogleCloudStorageDestination))
		{
			throw new IllegalArgumentException("[GoogleCloudStorageDestination.clone] Incompatible type, GoogleCloudStorageDestination object is required.");
		}

		GoogleCloudStorageDestination other = (GoogleCloudStorageDestination)dest;
		super.copyTo(other);

		return other;
	}

	@Override
	public boolean equals(Object object)
	{
		// The type check keeps other destination types with equal parent fields from comparing
		// equal.
		if (!(object instanceof GoogleCloudStorageDestination))
		{
			return false;
		}

		return super.equals(object);
	}

	@Override
	public String toString()
	{
		return new StringBuffer("Google Cloud Storage Destination: ").append("ID = ").append(this.getId()).append(", ").append("Name = ").append(this.getName()).append(", ")
																																		.append("Top Dir = ").append(this.getTopDir()).append(", ")
																																		.append("Access Key = ").append(this.getAccessKeyId()).append(", ")
																																		.append("Secret = ").append(this.getAccessKeySecret()).append(", ")
																																		.append("Location = ").append(this.getLocation()).append(", ")
																																		.append("Is using proxy = ").append(this.isUsingProxy()).toString();
	}

	@Override
	public Object clone()
	{
		return this.newDefault();
	}

	@Override
	public final AbstractDestination copyTo(AbstractDestination other)
	{
		return this.copy(other);
	}

	@Override
	public final AbstractDestination newDefaultDestination()
	{
		return this.newDefault();
	}
}
