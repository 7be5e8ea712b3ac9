/*
 * Access info for local storage, holding only an encryption key and a top dir. The location and
 * proxy are always null.
 */
package com.ixdaria.afc.cloud;

final public class LocalAccessInfo
    implements IAccessInfo
{
  private String topDir;
  private String encryptKey;

  /**
   * The no-argument chain ends with a null encryption key and an empty top dir.
   */
  public LocalAccessInfo()
  {
    this(null);
  }
  
  private LocalAccessInfo(String encryptKey)
  {
    this(null, "");
  }

  public LocalAccessInfo(String encryptKey, String topDir)
  {
    this.encryptKey = encryptKey;
    this.topDir = topDir;
  }

  public final String getCloudName()
  {
    return CloudType.Local.name();
  }

  public final String getEncryptKey()
  {
    return encryptKey;
  }

  public final String getTopDir()
  {
    return topDir;
  }

  public final String getLocation()
  {
    return null;
  }

  public final ProxyInfo getProxyInfo()
  {
    return null;
  }

}
