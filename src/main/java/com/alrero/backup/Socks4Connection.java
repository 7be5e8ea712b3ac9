/*
 * HttpClient variant that takes sockets from the shared pool with mode "S4", passing the base
 * client's proxyHost and proxyPort but an empty user and password, and applies configureSocket to
 * each.
 */
package com.alrero.backup;

import java.net.SocketException;

public final class Socks4Connection extends HttpClient
{
  /**
   * Uses a timeout of 300000 and no credentials.
   */
  public Socks4Connection(String sSocksHost, String sSocksPort)
  {
    this(sSocksHost, sSocksPort, 300000, null, null);
  }

  public Socks4Connection(String sSocksHost, String sSocksPort, int timeout, String socksKeyStore, String socksKeyStorePassword)
  {
    super(sSocksHost, sSocksPort, null, null, timeout, null, null);
  }

  @Override
  protected final synchronized SocketPack openSocket(String sHttpHost, String sHttpPort, String sAuthCred, boolean useSSL) throws SocketException
  {
    SocketPack sp = connectionPool.getSocket(sHttpHost, sHttpPort, sAuthCred, proxyHost, proxyPort, "", "", "S4", useSSL);

    configureSocket(sp.getSocket());
    return sp;
  }
}
