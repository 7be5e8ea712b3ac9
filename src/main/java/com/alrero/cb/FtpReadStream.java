package com.alrero.cb;

import org.apache.commons.net.ftp.FTPClient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data stream of an FTP download. Closing it ends the transfer and hands the connection back
 * to the manager's pool.
 */
final class FtpReadStream extends FilterInputStream
{
   private final FtpManager manager;
   private FTPClient ftp;

   FtpReadStream(FtpManager manager, FTPClient ftp, InputStream in)
   {
      super(in);
      this.manager = manager;
      this.ftp = ftp;
   }

   @Override
   public void close() throws IOException
   {
      if (ftp == null) return;
      try {
         super.close();
         ftp.completePendingCommand();
      } finally {
         manager.releaseFtp(ftp);
         ftp = null;
      }
   }
}
