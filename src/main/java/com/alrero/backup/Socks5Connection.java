/*
 * HttpClient variant that takes sockets from the shared pool with mode "S5", passing the base
 * client's proxyHost, proxyPort, proxyUser and proxyPassword, and applies configureSocket to each
 * socket it returns.
 */
package com.alrero.backup;

import java.net.SocketException;

public final class Socks5Connection extends HttpClient
{
  /**
   * Delegates with a timeout of 300000 and no keystore.
   */
  public Socks5Connection(String sSocksHost, String sSocksPort, String sSocksUser, String sSocksPassword)
  {
    this(sSocksHost, sSocksPort, sSocksUser, sSocksPassword, 300000, null, null);
  }

  public Socks5Connection(String sSocksHost, String sSocksPort, String sSocksUsername, String sSocksPassword, int timeout, String sKeyStore, String sKeyStorePassword)
  {
    super(sSocksHost, sSocksPort, sSocksUsername, sSocksPassword, timeout, null, null);
  }

  @Override
  protected final synchronized SocketPack openSocket(String sHttpHost, String sHttpPort, String sAuthCred, boolean useSSL) throws SocketException
  {
    SocketPack sp = connectionPool.getSocket(sHttpHost, sHttpPort, sAuthCred, proxyHost, proxyPort, proxyUser, proxyPassword, "S5", useSSL);

    configureSocket(sp.getSocket());
    return sp;
  }
}
