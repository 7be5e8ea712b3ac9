package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CTYunAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

/**
 * <p>Representation of the CTYun cloud storage destination setting item.</p>
 * <p>Description: please refer to AbstractDestination</p>
 */
public class CTYunDestination extends CloudStorageDestination
{
    /**
     * Constructs a default CTYun destination.
     */
    public CTYunDestination()
    {
        // The default ID comes from the current time in milliseconds, and every access field
        // starts as an empty string.
        this(Long.toString(System.currentTimeMillis()), "", new CTYunAccessInfo("", "", "", "", ""), false);
    }

    /**
     * Constructs a CTYun destination.
     *
     * @param id - the UI id of the destination.
     * @param name - the friendly name of the destination.
     * @param accessInfo - the CTYun access info supplying the data.
     * @param useProxy - whether a proxy is used.
     */
    public CTYunDestination(String id, String name, CTYunAccessInfo accessInfo, boolean useProxy)
    {
        super("com.ixdaria.obx.cxp.cloud.CTYunDestination", id, name, accessInfo, useProxy);
    }

    /**
     * Return the type of the destination.
     *
     * @return <code>String</code> representing the type - CloudType.CTYun.name().
     */
    public final String getTypeName()
    {
        return CloudType.CTYun.name();
    }

    /**
     * This value name is the one read and written for the access key ID by
     * CloudStorageDestination.
     */
    protected final String getAccessKeyIdKey()
    {
        return "access-key-id";
    }

    /**
     * The secret is stored under "access-secret-key", which does not follow the naming of the
     * getter.
     */
    protected final String getAccessKeySecretKey()
    {
        return "access-secret-key";
    }

    /**
     * A new access info object is built on each call from the stored fields, the given container
     * ID and the resolved proxy.
     */
    public final IAccessInfo createAccessInfo(String contId, ProxySettings cxpProxyInfo)
    {
        ProxyInfo proxyInfo = proxyAccessInfo(cxpProxyInfo);
        return new CTYunAccessInfo(getAccessKeyId(), getAccessKeySecret(), getTopDir(), contId, getLocation(), proxyInfo);
    }

    public final void setAccessInfo(IAccessInfo accessInfo)
    {
        // A null argument fails this instanceof check, so it also throws.
        if(!(accessInfo instanceof CTYunAccessInfo))
            throw new IllegalArgumentException("[CTYunDestination.setAccessInfo] Incompatible type, IAccessInfo.CTYun object is required.");

        CTYunAccessInfo oinfo = (CTYunAccessInfo)accessInfo;
        setTopDir(oinfo.getTopDir());
        setAccessKeyId(oinfo.getAccessKeyId());
        setAccessKeySecret(oinfo.getAccessKeySecret());
        setLocation(oinfo.getLocation());
    }

    /**
     * Returns the copy of this object.
     *
     * @return the newly allocated object copy.
     */
    private CTYunDestination copy()
    {
        return copyInto(new CTYunDestination());
    }

    /**
     * Copies this CTYunDestination to the given CTYunDestination.
     * When the given object is null, this method returns the result of copy() for this object.
     *
     * @param rtn - the destination to copy into.
     *
     * @return the returned object for chaining.
     */
    private CTYunDestination copyInto(AbstractDestination rtn)
    {
        // A null target falls back to a fresh copy, and any other type is rejected.
        if(rtn == null)
            return copy();

        if(!(rtn instanceof CTYunDestination))
            throw new IllegalArgumentException("[CTYunDestination.clone] Incompatible type, CTYunDestination object is required.");

        CTYunDestination newRtn = (CTYunDestination)rtn;

        // Calls CloudStorageDestination.copyTo directly, which copies both the shared fields and
        // the key fields.
        super.copyTo(newRtn);

        return newRtn;
    }

    /**
     * Return true if the given object is an equivalent in size and values to this object.
     */
    public boolean equals(Object o)
    {
        // Instances of other CloudStorageDestination subclasses never compare equal, even when
        // their fields match.
        if(!(o instanceof CTYunDestination))
            return false;

        return super.equals(o);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("CTYun Destination: ID = ").append(this.getId());
        sb.append(", Name = ").append(this.getName());
        sb.append(", Top Dir = ").append(this.getTopDir());
        sb.append(", AccessKeyID = ").append(this.getAccessKeyId());
        // The access secret is written out in plain text in this string.
        sb.append(", AccessSecretKey = ").append(this.getAccessKeySecret());
        sb.append(", Location = ").append(this.getLocation());
        sb.append(", Is using proxy = ").append(this.isUsingProxy());

        return sb.toString();
    }

    public final AbstractDestination copyTo(AbstractDestination rtn)
    {
        return copyInto(rtn);
    }

    /**
     * Returns a copy of this destination, not an instance with blank defaults.
     */
    @Override
    public final AbstractDestination newDefaultDestination()
    {
        return copy();
    }

    @Override
    public Object clone()
    {
        return copy();
    }
}
