package com.alrero.cb;

import org.apache.commons.net.ftp.FTPSClient;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * FTP over explicit TLS whose control and data connections are tunnelled through an HTTP proxy.
 */
final class ProxiedFtpsClient extends FTPSClient
{
   ProxiedFtpsClient(String proxyHost, int proxyPort, final String proxyUser, final String proxyPassword)
   {
      super(false);
      setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
      if (proxyUser != null) {
         Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
               return getRequestorType() == RequestorType.PROXY
                  ? new PasswordAuthentication(proxyUser, proxyPassword == null ? new char[0] : proxyPassword.toCharArray())
                  : null;
            }
         });
      }
   }
}
