/*
 * Access info for CTYun object storage, built on SslAccessInfo. The public constructors fill in
 * the fixed host and port 443 one step at a time through private constructors, and then the
 * superclass stores every value. The cloud name comes from CloudType, and isSslRequired reports
 * false.
 */
package com.ixdaria.afc.cloud;

/**
  * Access info for CTYun object storage.
  */
public final class CTYunAccessInfo extends SslAccessInfo
{
  // ## constructor(s) ##
  
  public CTYunAccessInfo(String accessKey, String secretKey, String topDir, String encryptKey, String location)
  {
    // No-proxy form; a null proxy is passed down the chain.
    this(accessKey, secretKey, topDir, encryptKey, location, null);
  }
  
  public CTYunAccessInfo(String accessKey, String secretKey, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    this(accessKey, secretKey, true, topDir, encryptKey, location, proxyInfo);
  }
  
  /**
   * Passes port 443 and an SSL flag of true to the next constructor.
   */
  private CTYunAccessInfo(String accessKey, String secretKey, boolean sslRequired, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    this(443, accessKey, secretKey, true, topDir, encryptKey, location, proxyInfo); 
  }

  private CTYunAccessInfo(int port, String accessKey, String secretKey, boolean sslRequired, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    // Fixes the host name for every instance, so callers cannot choose another host.
    this("oos.ctyunapi.cn", port, accessKey, secretKey, sslRequired, topDir, encryptKey, location, proxyInfo); 
  }
  
  private CTYunAccessInfo(String host, int port, String accessKey, String secretKey, boolean sslRequired, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    super(host, port, accessKey, secretKey, sslRequired, topDir, encryptKey, location, proxyInfo); 
  }

  
  // ## public method(s) ##
  
  @Override
  public final String getCloudName()
  {
    return CloudType.CTYun.name();
  }

  @Override
  public final boolean isSslRequired()
  {
    return false;
  }

}
