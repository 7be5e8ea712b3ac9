/*
 * Holds an S3 access key, secret key, top dir, encryption key, location and optional proxy. Each
 * getter returns the stored value, and the cloud name comes from CloudType.S3.
 */
package com.ixdaria.afc.cloud;

final public class S3AccessInfo
    implements IAccessInfo
{
  private String accessKey;
  private String secretKey;
  private String location;
  private String topDir;
  private String encryptKey;
  private ProxyInfo proxyInfo;

  /**
   * Form without a proxy; the proxy is left null.
   */
  public S3AccessInfo(String accessKey, String secretKey, String topDir, String encryptKey, String location)
  {
    this(accessKey, secretKey, topDir, encryptKey, location, null);
  }
  
  public S3AccessInfo(String accessKey, String secretKey, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.topDir = topDir;
    this.encryptKey = encryptKey;
    this.location = location;
    this.proxyInfo = proxyInfo;
  }

  public final String getEncryptKey()
  {
    return encryptKey;
  }

  public final String getAccessKey()
  {
    return accessKey;
  }

  public final String getSecretKey()
  {
    return secretKey;
  }

  public final String getCloudName()
  {
    return CloudType.S3.name();
  }

  public final String getTopDir()
  {
    return topDir;
  }

  /**
   * Here the location is the value the caller supplied, and it is null if the caller passed null.
   */
  public final String getLocation()
  {
    return location;
  }

  public final ProxyInfo getProxyInfo()
  {
    return proxyInfo;
  }

}
