package com.alrero.cb;

import org.apache.commons.net.ftp.FTPClient;

// An idle connection in the pool and the time it was released.
class PooledFtpClient
{
   /**
    * Once pooled, the client is only ever used by one borrower at a time through FtpManager.
    */
   volatile FTPClient client;
   volatile long releasedAt;
   
   PooledFtpClient(FTPClient client)
   {
      this.client = client;
      // Set on release; sendKeepAlive closes the entry 55 seconds after this.
      this.releasedAt = System.currentTimeMillis();
   }
}
