/*
 * Abstract store of credentials, host, port, SSL flag, top dir, encryption key, proxy and a
 * certificate list, shared by access-info subclasses. Subclasses supply the cloud name and
 * location that IAccessInfo requires. The constructors chain down to the nine-argument form, which
 * is the only place fields are assigned.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

abstract public class BaseAccessInfo
   implements IAccessInfo
{
  private String userName;
  private String password;
  private String host;
  private int port;
  private boolean useSsl;
  private String topDir;
  private String encryptKey;
  private ProxyInfo proxyInfo;
  private ArrayList<X509Certificate> certificates;

  /**
   * Credential-only form for clouds that need no host. Through the chain it ends with a null host,
   * port 0, SSL set to true and an empty certificate list.
   */
  public BaseAccessInfo(String userName, String password, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    this(null, 0, userName, password, true, topDir, encryptKey, proxyInfo);
  }

  private BaseAccessInfo(String host, int port, String userName, String password, boolean useSsl, String topDir, String encryptKey, ProxyInfo proxyInfo)
  {
    this(null, 0, userName, password, true, topDir, encryptKey, proxyInfo, new ArrayList<X509Certificate>());
  }

  /**
   * The certs list is stored as given rather than copied, so getCertificates hands back that same
   * list.
   */
  public BaseAccessInfo(String host, int port, String userName, String password, boolean useSsl, String topDir, String encryptKey, ProxyInfo proxyInfo, ArrayList<X509Certificate> certs)
  {
    this.host = host;
    this.port = port;
    this.userName = userName;
    this.password = password;
    this.useSsl = useSsl;
    this.topDir = topDir;
    this.encryptKey = encryptKey;
    this.proxyInfo = proxyInfo;
    this.certificates = certs;
  }

  public final String getUserName()
  {
    return userName;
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

  public String getEncryptKey()
  {
    return encryptKey;
  }

  public String getTopDir()
  {
    return topDir;
  }

  public ProxyInfo getProxyInfo()
  {
    return proxyInfo;
  }

  public final boolean isUseSsl()
  {
    return useSsl;
  }

  /**
   * Returns the stored list itself, so a change made by a caller is seen by this object.
   */
  public final ArrayList<X509Certificate> getCertificates()
  {
    return certificates;
  }
}
