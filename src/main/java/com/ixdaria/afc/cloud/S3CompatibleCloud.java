package com.ixdaria.afc.cloud;

/**
 * Access info of a storage that speaks the S3 protocol at its own endpoint (host and port), over
 * HTTP or HTTPS.
 */
public abstract class S3CompatibleCloud
  implements IAccessInfo
{
  private static final String DEFAULT_ENDPOINT = "s3.amazonaws.com";

  private String host;
  private int port;
  private String accessKey;
  private String secretKey;
  private boolean sslRequired;
  private String topDir;
  private String encryptKey;
  private String location;
  private ProxyInfo proxyInfo;

  protected S3CompatibleCloud()
  {
  }

  protected S3CompatibleCloud(String host, int port, String accessKey, String secretKey, boolean sslRequired, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
  {
    this.host = host;
    this.port = port;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.sslRequired = sslRequired;
    this.topDir = topDir;
    this.encryptKey = encryptKey;
    this.location = location;
    this.proxyInfo = proxyInfo;
  }

  public String getEndpoint()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public String getAccessKeyId()
  {
    return accessKey;
  }

  public String getAccessKeySecret()
  {
    return secretKey;
  }

  public boolean isSslRequired()
  {
    return sslRequired;
  }

  public final boolean isHttps()
  {
    return isSslRequired();
  }

  /** True when the endpoint is another host than the default S3 one. */
  public final boolean isCustomEndpoint()
  {
    return host != null && host.length() > 0 && !DEFAULT_ENDPOINT.equalsIgnoreCase(host);
  }

  public String getTopDir()
  {
    return topDir;
  }

  public String getEncryptKey()
  {
    return encryptKey;
  }

  public String getLocation()
  {
    return location;
  }

  public ProxyInfo getProxyInfo()
  {
    return proxyInfo;
  }
}
