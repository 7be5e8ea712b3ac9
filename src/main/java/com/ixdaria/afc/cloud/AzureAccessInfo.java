/*
 * Immutable holder of the account name, account key, top dir, encryption key and optional proxy
 * for an Azure connection. Each getter returns the stored value unchanged, except two: the cloud
 * name comes from the CloudType enum, and the location is always null.
 */
package com.ixdaria.afc.cloud;

final public class AzureAccessInfo
    implements IAccessInfo
{
  private String accountName;
  private String accountKey;
  private String topDir;
  private String encryptKey;
  private ProxyInfo proxyInfo;

  /**
   * This shorter form has no proxy, so getProxyInfo returns null.
   */
  public AzureAccessInfo(String accountName, String accountKey, String topDir, String encryptKey)
  {
    this(accountName, accountKey, topDir, encryptKey, null);
  }

  public AzureAccessInfo(String accountName, String accountKey, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    this.accountName = accountName;
    this.accountKey = accountKey;
    this.topDir = topDir;
    this.encryptKey = encryptKey;
    this.proxyInfo = proxyInfo;
  }

  public final String getCloudName()
  {
    return CloudType.Azure.name();
  }

  public final String getEncryptKey()
  {
    return encryptKey;
  }

  public final String getTopDir()
  {
    return topDir;
  }

  @Override
  public final String getLocation()
  {
    return null;
  }

  public final ProxyInfo getProxyInfo()
  {
    return proxyInfo;
  }

  public final String getAccountName()
  {
    return accountName;
  }

  public final String getAccountKey()
  {
    return accountKey;
  }

}
