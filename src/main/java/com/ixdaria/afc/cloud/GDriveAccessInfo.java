/*
 * Holds a Google Drive access token, top dir, encryption key and optional proxy. The cloud name
 * comes from CloudType.GDrive, and the location is always null.
 */
package com.ixdaria.afc.cloud;

public class GDriveAccessInfo
   implements IAccessInfo
{
  private String folderId =  null;
  private String accessToken;
  private String topDir;
  private String encryptKey;
  private ProxyInfo proxyInfo;

  /**
   * Form without a proxy; the proxy is left null.
   */
  public GDriveAccessInfo(String accessToken, String topDir, String encryptKey)
  {
    this(accessToken, topDir, encryptKey, null);
  }

  public GDriveAccessInfo(String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    this(null, accessToken, topDir, encryptKey, proxyInfo);
  }

  /**
   * Every public constructor ends here, where the token, top dir, key and proxy are stored.
   */
  private GDriveAccessInfo(String folderId, String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    this.accessToken = accessToken;
    this.topDir = topDir;
    this.encryptKey = encryptKey;
    this.proxyInfo = proxyInfo;
  }

  public String getCloudName()
  {
    return CloudType.GDrive.name();
  }

  public String getEncryptKey()
  {
    return encryptKey;
  }

  public String getTopDir()
  {
    return topDir;
  }

  @Override
  public String getLocation()
  {
    return null;
  }

  public ProxyInfo getProxyInfo()
  {
    return proxyInfo;
  }

  public final String getAccessToken()
  {
    return accessToken;
  }

  public final String getFolderId()
  {
    return this.folderId;
  }



}
