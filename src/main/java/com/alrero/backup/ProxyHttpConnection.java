/*
 * HttpClient variant that takes each socket opened through openSocket from the shared connection
 * pool with mode "P" and the proxy host, port, user and password, then applies configureSocket to
 * it.
 */
package com.alrero.backup;

import java.net.SocketException;

public final class ProxyHttpConnection extends HttpClient
{
  public ProxyHttpConnection(String host, String port, String username, String password)
  {
    // Defaults the timeout to 300000 and passes no keystore.
    this(host, port, username, password, 300000, null, null);
  }

  public ProxyHttpConnection(String sProxy, String sPort, String username, String password, int timeout, String proxyKeyStore, String proxyKeyStorePassword)
  {
    super(sProxy, sPort, username, password, timeout, null, null);
    // Set after the base constructor runs, marking this client as proxied.
    useProxy = true;
  }

  @Override
  protected final synchronized SocketPack openSocket(String sHttpHost, String sHttpPort, String sAuthCred, boolean useSSL) throws SocketException
  {
    SocketPack sp = connectionPool.getSocket(sHttpHost, sHttpPort, sAuthCred, proxyHost, proxyPort, proxyUser, proxyPassword, "P", useSSL);

    configureSocket(sp.getSocket());
    return sp;
  }
}
