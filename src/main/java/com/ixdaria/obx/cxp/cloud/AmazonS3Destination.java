package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.S3AccessInfo;

/**
 * Settings key for an Amazon S3 cloud destination; credentials, top directory and location are
 * held by the CloudStorageDestination base class.
 */
public class AmazonS3Destination extends CloudStorageDestination
{
	/**
	 * Default constructor for Amazon S3 Destination
	 */
	public AmazonS3Destination()
	{
		// The id is the creation time in milliseconds and all access values start empty.
		this(Long.toString(System.currentTimeMillis()), "", new S3AccessInfo("", "", "", "", ""), false);
	}

	/**
	 * Constructor for AmazonS3Destination.
	 *
	 * @param namespace key namespace
	 * @param id dest id
	 * @param name dest name
	 * @param accessInfo access info
	 * @param usingProxy usingProxy
	 */
	protected AmazonS3Destination(String namespace, String id, String name, IAccessInfo accessInfo, boolean usingProxy)
	{
		super(namespace, id, name, accessInfo, usingProxy);
	}

	/**
	 * Constructor for Amazon S3 Destination. It takes the cloud access info as parameter to get the cloud information.
	 *
	 * @param id dest id
	 * @param name dest name
	 * @param accessInfo access info
	 * @param usingProxy usingProxy
	 */
	public AmazonS3Destination(String id, String name, S3AccessInfo accessInfo, boolean usingProxy)
	{
		// The class name is used as the key namespace, while subclasses may pass their own through
		// the protected constructor.
		this(AmazonS3Destination.class.getName(), id, name, accessInfo, usingProxy);
	}

	/**
	 * @see com.ixdaria.obx.cxp.cloud.CloudStorageDestination#getTypeName()
	 */
	public String getTypeName()
	{
		return CloudType.S3.name();
	}

	/**
	 * @see com.ixdaria.obx.cxp.cloud.CloudStorageDestination#getAccessKeyIdKey()
	 */
	protected final String getAccessKeyIdKey()
	{
		return "access-key-id";
	}

	/**
	 * @see com.ixdaria.obx.cxp.cloud.CloudStorageDestination#getAccessKeySecretKey()
	 */
	protected final String getAccessKeySecretKey()
	{
		return "secret-access-key";
	}

	/**
	 * @see com.ixdaria.obx.cxp.cloud.CloudStorageDestination#createAccessInfo(java.lang.String, com.ixdaria.obx.cxp.cloud.ProxySettings)
	 */
	public IAccessInfo createAccessInfo(String encryptKey, ProxySettings proxySettings)
	{
		ProxyInfo proxyInfo = createProxyInfo(proxySettings);

		return new S3AccessInfo(getAccessKeyId(), getAccessKeySecret(), getTopDir(), encryptKey, getLocation(), proxyInfo);
	}

	/**
	 * Sets the access info for Amazon S3 cloud.
	 *
	 * @param accessInfo Cloud access info.
	 *
	 * @throws IllegalArgumentException    If {@code accessInfo} is not an instance of S3AccessInfo.
	 */
	public void setAccessInfo(IAccessInfo accessInfo)
	{
		// A null accessInfo also fails this check and throws.
		if (!(accessInfo instanceof S3AccessInfo))
		{
			throw new IllegalArgumentException("[AmazonS3Destination.setAccessInfo] Incompatible type, IAccessInfo.S3 object is required.");
		}

		S3AccessInfo s3AccessInfo = (S3AccessInfo)accessInfo;

		setTopDir(s3AccessInfo.getTopDir());
		setAccessKeyId(s3AccessInfo.getAccessKey());
		setAccessKeySecret(s3AccessInfo.getSecretKey());
		setLocation(s3AccessInfo.getLocation());
	}

	/**
	 * Creates default Amazon S3 Destination settings object.
	 *
	 * @return default AmazonS3Destination settings object.
	 */
	public AmazonS3Destination createDefault()
	{
		// Despite its name, this returns a copy of this destination's values placed into a new
		// instance.
		return cloneInto(new AmazonS3Destination());
	}

	/**
	 * Copy all values from this destination object into {@code target} object.
	 *
	 * @param target The destination object to copy to.
	 * @return The reference of the destination object.
	 *
	 * @throws IllegalArgumentException    If target is not an instance of AmazonS3Destination.
	 */
	public AmazonS3Destination cloneInto(AbstractDestination target)
	{
		if (target == null)
		{
			// A null target yields a fresh copy of this destination.
			return createDefault();
		}
		else if (!(target instanceof AmazonS3Destination))
		{
			throw new IllegalArgumentException("[AmazonS3Destination.clone] Incompatible type, AmazonS3Destination object is required.");
		}

		AmazonS3Destination dest = (AmazonS3Destination)target;
		super.copyTo(dest);

		return dest;
	}

	public boolean equals(Object obj)
	{
		// This rejects objects of other destination types that the base comparison might otherwise
		// match; a subclass instance still passes.
		if ((obj instanceof AmazonS3Destination) == false)
		{
			return false;
		}

		return super.equals(obj);
	}

	public String toString()
	{
		// The secret access key is included as plain text in this string.
		return new StringBuffer("Amazon S3 Destination: ID = ").append(getId())
		  .append(", Name = ").append(getName())
		  .append(", Top Dir = ").append(getTopDir())
		  .append(", Access Key ID = ").append(getAccessKeyId())
		  .append(", Secret Access Key = ").append(getAccessKeySecret())
		  .append(", Location = ").append(getLocation())
		  .append(", Is using proxy = ").append(isUsingProxy())
		  .toString();
	}

	/**
	 * Copy all values from this destination object into {@code destination} object.
	 *
	 * @param dest The destination object to copy to.
	 * @return The reference of the destination object.
	 *
	 * @throws IllegalArgumentException    If destination is not an instance of AmazonS3Destination.
	 */
	public AbstractDestination copyTo(AbstractDestination dest)
	{
		return cloneInto(dest);
	}

	/**
	 * Creates default Amazon S3 Destination settings object.
	 *
	 * @return A default instance of AmazonS3Destination
	 */
	public AbstractDestination newDefaultDestination()
	{
		return createDefault();
	}

	/**
	 * Creates default Amazon S3 Destination settings object.
	 *
	 * @return A clone of the object.
	 */
	public Object clone()
	{
		return createDefault();
	}
}
