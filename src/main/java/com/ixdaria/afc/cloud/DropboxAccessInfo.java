/*
 * Holds a Dropbox access token, top dir, encryption key and optional proxy. The cloud name comes
 * from CloudType, and the location is always null.
 */
package com.ixdaria.afc.cloud;

public class DropboxAccessInfo
   implements IAccessInfo
{
  private String accessToken;
  private String topDir;
  private String encryptKey;
  private ProxyInfo proxyInfo;

  /**
   * This two-argument form leaves both the encryption key and the proxy null, because the chain
   * ends by passing null for each.
   */
  public DropboxAccessInfo(String accessToken, String topDir)
  {
    this(accessToken, topDir, null);
  }

  private DropboxAccessInfo(String accessToken, String topDir, String encryptKey)
  {
    this(accessToken, topDir, null, null);
  }

  public DropboxAccessInfo(String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    this.accessToken = accessToken;
    this.topDir = topDir;
    this.encryptKey = encryptKey;
    this.proxyInfo = proxyInfo;
  }

  public final String getAccessToken()
  {
    return accessToken;
  }

  public String getCloudName()
  {
    return CloudType.Dropbox.name();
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

}
