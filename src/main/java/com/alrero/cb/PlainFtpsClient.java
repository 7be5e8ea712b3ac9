package com.alrero.cb;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTP over explicit TLS, reached directly.
 */
final class PlainFtpsClient extends FTPSClient
{
   PlainFtpsClient()
   {
      super(false);
   }
}
