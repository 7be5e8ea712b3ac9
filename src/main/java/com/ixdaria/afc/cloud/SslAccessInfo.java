package com.ixdaria.afc.cloud;

/**
 * Base of the S3 protocol storages reached at a fixed provider endpoint.
 */
public abstract class SslAccessInfo
  extends S3CompatibleCloud
{
  protected SslAccessInfo()
  {
  }

  protected SslAccessInfo(String host, int port, String accessKey, String secretKey, boolean sslRequired, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    super(host, port, accessKey, secretKey, sslRequired, topDir, encryptKey, location, proxyInfo);
  }
}
