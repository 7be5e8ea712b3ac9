/*
 * Describes an S3-compatible cloud storage destination by adding a host name, port and SSL flag to
 * the inherited Amazon S3 destination settings. setAccessInfo takes these values from an
 * S3CompatibleCloudAccessInfo, and createAccessInfo builds a new one from them plus a password and
 * proxy settings. Every copy and clone method routes through copyInto, and preWrite and postRead
 * store the three extra fields beside the parent's values.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.S3CompatibleCloudAccessInfo;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public class AWSCompatibleDestination
        extends AmazonS3Destination
{
  private String hostName;

  private int port;

  private boolean isUsingSsl;

  public AWSCompatibleDestination()
  {
    // The default ID is the current time in milliseconds as a decimal string; the name is empty,
    // the access info has empty strings, port 0 and SSL off, and delta calculation is off.
    this(Long.toString(System.currentTimeMillis()), "", new S3CompatibleCloudAccessInfo("", 0, "", "", false, "", "", null), false);
  }

  public AWSCompatibleDestination(String id, String name, S3CompatibleCloudAccessInfo ai, boolean shouldEnableDeltaCalculation)
  {
    super("com.ixdaria.obx.cxp.cloud.AWSCompatibleDestination", id, name, ai, shouldEnableDeltaCalculation);
  }
  
  public final String getTypeName()
  {
    return CloudType.AWSCompatible.name();
  }
  
  public final IAccessInfo createAccessInfo(String password, ProxySettings proxySettings)
  {
    ProxyInfo proxyInfo = proxyAccessInfo(proxySettings);
    // Proxy details come from proxyAccessInfo, while the key ID, secret and top directory come
    // from the inherited getters.
    return new S3CompatibleCloudAccessInfo(hostName, port, getAccessKeyId(), getAccessKeySecret(), isUsingSsl, getTopDir(),
            password, null, proxyInfo);
  }

  public final void setAccessInfo(IAccessInfo ai)
  {
    // A null argument also fails this check, so it throws IllegalArgumentException rather than a
    // null pointer error.
    if (!(ai instanceof S3CompatibleCloudAccessInfo))
    {
      throw new IllegalArgumentException(
              "[AWSCompatibleDestination.setAccessInfo] Incompatible type, "
                      + "IAccessInfo.S3CompatibleCloud object is required.");
    }

    S3CompatibleCloudAccessInfo accessInfo = (S3CompatibleCloudAccessInfo) ai;

    setTopDir(accessInfo.getTopDir());

    hostName = accessInfo.getHostName();
    port = accessInfo.getPort();
    setAccessKeyId(accessInfo.getAccessKeyId());
    setAccessKeySecret(accessInfo.getAccessKeySecret());
    isUsingSsl = accessInfo.isUsingSsl();
  }

  public final String getHostName()
  {
    return hostName;
  }

  public final int getPort()
  {
    return port;
  }

  public final boolean isUsingSsl()
  {
    return isUsingSsl;
  }

  private AWSCompatibleDestination newDefault()
  {
    // Copies this object into a fresh default instance, so the result is a full copy of this
    // destination rather than a blank one.
    return copyInto(new AWSCompatibleDestination());
  }

  private AWSCompatibleDestination copyInto(AbstractDestination destination)
  {
    // This does not loop: newDefault passes a new, non-null instance back here.
    if (destination == null)
    {
      return newDefault();
    }

    if (!(destination instanceof AWSCompatibleDestination))
    {
      throw new IllegalArgumentException("[AWSCompatibleDestination.clone] Incompatible type, "
              + "AWSCompatibleDestination object is required.");
    }

    AWSCompatibleDestination ret = (AWSCompatibleDestination) destination;

    // Calling super.cloneInto explicitly skips this class's final override, which would route
    // straight back into copyInto.
    super.cloneInto(ret);

    ret.hostName = hostName;
    ret.port = port;
    ret.isUsingSsl = isUsingSsl;

    // The argument itself is filled and returned, so the caller's object is changed in place.
    return ret;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof AWSCompatibleDestination))
    {
      return false;
    }
    AWSCompatibleDestination that = (AWSCompatibleDestination) obj;
    if (!super.equals(that))
    {
      return false;
    }

    // Host name
    if (!StringUtil.isEqual(hostName, that.hostName))
    {
      return false;
    }

    // Port
    if (port != that.port)
    {
      return false;
    }

    // isUsingSsl
    return isUsingSsl == that.isUsingSsl;
  }

  protected void preWrite()
  {
    // The parent's values are written first and the three fields of this class are added after
    // them; postRead reads the same names back, so both lists must stay in step.
    super.preWrite();

    // Host name
    updateValue("host-name", hostName);

    // Port
    updateValue("port", port);

    // isUsingSsl
    updateValue("is-using-ssl", isUsingSsl);
  }

  protected void postRead()
          throws SettingException.InvalidValueTypeExpt
  {
    super.postRead();

    // Host name
    hostName = getStringValue("host-name");

    // Port
    port = getIntegerValue("port");

    // isUsingSsl
    isUsingSsl = getBooleanValue("is-using-ssl");
  }

  public String toString()
  {
    return new StringBuffer().append("Amazon S3 Compatible Destination: ID = ").append(getId())
            .append(", Name = ").append(getName()).append(", Top Dir = ").append(getTopDir())
            .append(", Host Name = ").append(hostName).append(", Port = ").append(port)
            .append(", Access Key ID = ").append(getAccessKeyId()).append(", Secret Access Key = ")
            .append(getAccessKeySecret()).append(", Is using SSL = ").append(isUsingSsl)
            .append(", Is using proxy = ").append(isUsingProxy()).toString();
  }

  public final AmazonS3Destination cloneInto(AbstractDestination abstractDestination)
  {
    return copyInto(abstractDestination);
  }

  public final AmazonS3Destination createDefault()
  {
    return newDefault();
  }

  public final AbstractDestination copyTo(AbstractDestination abstractDestination)
  {
    return copyInto(abstractDestination);
  }

  public final AbstractDestination newDefaultDestination()
  {
    return newDefault();
  }

  /**
   * Like createDefault, returns a copy holding this destination's current values.
   */
  public Object clone()
  {
    return newDefault();
  }

}
