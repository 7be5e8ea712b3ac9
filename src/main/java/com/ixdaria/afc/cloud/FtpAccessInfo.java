/*
 * Holds the host, port, login, SSL flag, a single X509 certificate, top dir, encryption key and
 * optional proxy for an FTP connection. Each getter returns the stored value unchanged. The cloud
 * name comes from CloudType.FTP, and the location is always null.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;

public final class FtpAccessInfo
    implements IAccessInfo
{
  private String username;
  private String password;
  private String host;
  private int port;
  private boolean useSsl;
  private X509Certificate certificate;
  private String topDir;
  private String encryptKey;
  private ProxyInfo proxyInfo;

  /**
   * This constructor forwards the given port, useSsl and certificate, with no proxy.
   */
  public FtpAccessInfo(String host, int port, String username, String password, boolean useSsl,
                       X509Certificate certificate, String topDir, String encryptKey)
  {
    this(host, port, username, password, useSsl, certificate, topDir, encryptKey, null);
  }

  /**
   * Full form. Every value is stored as given, with no check on the port range or on null fields.
   */
  public FtpAccessInfo(String host, int port, String username, String password, boolean useSsl,
                       X509Certificate certificate, String topDir, String encryptKey,
                       ProxyInfo proxyInfo)
  {
    this.username = username;
    this.password = password;
    this.host = host;
    this.port = port;
    this.useSsl = useSsl;
    this.topDir = topDir;
    this.encryptKey = encryptKey;
    this.proxyInfo = proxyInfo;
    this.certificate = certificate;
  }

  public final String getEncryptKey()
  {
    return encryptKey;
  }

  public final String getUsername()
  {
    return username;
  }

  public final String getPassword()
  {
    return password;
  }

  public final String getHost()
  {
    return host;
  }

  public final int getPort()
  {
    return port;
  }

  public final String getCloudName()
  {
    return CloudType.FTP.name();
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

  public final boolean isUseSsl()
  {
    return useSsl;
  }

  /**
   * Returns the one certificate passed in, which may be null. Unlike BaseAccessInfo, this class
   * holds one certificate rather than a list.
   */
  public final X509Certificate getCertificate()
  {
    return certificate;
  }
}
