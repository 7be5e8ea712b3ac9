/*
 * Abstract base for cloud storage destinations that adds an access key ID, an access key secret
 * and a location to OffsiteDestination. Subclasses choose the stored names of the ID and secret
 * values through getAccessKeyIdKey and getAccessKeySecretKey, for example "access-key-id" and
 * "access-secret-key" in CTYunDestination, while location is stored as "location". postRead,
 * preWrite, copyTo and equals each run the superclass step first and then handle these three
 * fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public abstract class CloudStorageDestination extends OffsiteDestination
{
    protected abstract String getAccessKeyIdKey();
    protected abstract String getAccessKeySecretKey();

    protected CloudStorageDestination(String namespace, String id, String name, IAccessInfo accessInfo, boolean useProxy)
    {
        super(namespace, id, name, accessInfo, useProxy);
    }

    public final String getAccessKeyId()
    {
        return accessKeyId;
    }

    /**
     * Setters are protected; subclasses fill these fields, as CTYunDestination does from its
     * access info.
     */
    protected final void setAccessKeyId(String accessKeyId)
    {
        this.accessKeyId = accessKeyId;
    }

    public final String getAccessKeySecret()
    {
        return accessKeySecret;
    }

    protected final void setAccessKeySecret(String accessKeySecret)
    {
        this.accessKeySecret = accessKeySecret;
    }

    public final String getLocation()
    {
        return location;
    }

    protected final void setLocation(String location)
    {
        this.location = location;
    }

    /**
     * A null target returns newDefaultDestination() without copying these fields here; a target
     * that is not a CloudStorageDestination throws IllegalArgumentException.
     */
    public AbstractDestination copyTo(AbstractDestination rtn)
    {
        if(rtn == null)
            return this.newDefaultDestination();

        if(!(rtn instanceof CloudStorageDestination))
            throw new IllegalArgumentException("[CloudStorageDestination.clone] Incompatible type, CloudStorageDestination object is required.");

        CloudStorageDestination newRtn = (CloudStorageDestination)rtn;

        super.copyTo(newRtn);

        newRtn.accessKeyId = this.accessKeyId;
        newRtn.accessKeySecret = this.accessKeySecret;
        newRtn.location = this.location;

        return newRtn;
    }

    /**
     * Return true if the given object is an equivalent in size and values to this object.
     */
    public boolean equals(Object o)
    {
        if(!(o instanceof CloudStorageDestination))
            return false;

        CloudStorageDestination that = (CloudStorageDestination)o;

        // The superclass comparison runs first, so a difference there returns false before the key
        // fields are checked.
        if(!super.equals(that))
            return false;

        if(!StringUtil.isEqual(this.accessKeyId, that.accessKeyId))
            return false;

        if(!StringUtil.isEqual(this.accessKeySecret, that.accessKeySecret))
            return false;

        if(!StringUtil.isEqual(this.location, that.location))
            return false;

        return true;
    }

    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        // The subclass key names are looked up on each read and write, so they must stay constant
        // for written values to be read back.
        this.accessKeyId = this.getStringValue(getAccessKeyIdKey());
        this.accessKeySecret = this.getStringValue(getAccessKeySecretKey());
        this.location = this.getStringValue("location");
    }

    protected void preWrite()
    {
        super.preWrite();
        this.updateValue(getAccessKeyIdKey(), this.accessKeyId);
        this.updateValue(getAccessKeySecretKey(), this.accessKeySecret);
        this.updateValue("location", this.location);
    }

    private String accessKeyId;
    private String accessKeySecret;
    private String location;
}
