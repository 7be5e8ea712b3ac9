/*
 * Holds the Google Cloud Storage project id, key file value, top dir, encryption key, location and
 * optional proxy. Unlike most access-info classes here, getLocation returns the stored location
 * rather than null.
 */
package com.ixdaria.afc.cloud;

final public class GcsAccessInfo
    implements IAccessInfo
{
  private String projectId;
  private String location;
  private String topDir;
  private String keyFile;
  private String encryptKey;
  private ProxyInfo proxyInfo;

  /**
   * Form without a proxy; the proxy is null.
   */
  public GcsAccessInfo(String projectId, String keyFile, String topDir, String encryptKey, String location)
  {
    this(projectId, keyFile, topDir, encryptKey, location, null);
  }

  public GcsAccessInfo(String projectId, String keyFile, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    this.projectId = projectId;
    this.keyFile = keyFile;
    this.topDir = topDir;
    this.encryptKey = encryptKey;
    this.location = location;
    this.proxyInfo = proxyInfo;
  }

  public final String getEncryptKey()
  {
    return encryptKey;
  }

  public final String getProjectId()
  {
    return projectId;
  }

  /**
   * Returns the key file string as given; nothing in this class reads the file.
   */
  public final String getKeyFile()
  {
    return keyFile;
  }

  public final String getCloudName()
  {
    return CloudType.GCS.name();
  }

  public final String getTopDir()
  {
    return topDir;
  }

  public final String getLocation()
  {
    return location;
  }

  public final ProxyInfo getProxyInfo()
  {
    return proxyInfo;
  }

}
