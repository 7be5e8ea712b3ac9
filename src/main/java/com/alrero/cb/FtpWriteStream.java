package com.alrero.cb;

import com.ixdaria.afc.cloud.CloudException;

import org.apache.commons.net.ftp.FTPClient;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The data stream of an FTP upload. Closing it ends the transfer, checks that the server stored
 * the file, and hands the connection back to the manager's pool.
 */
final class FtpWriteStream extends FilterOutputStream
{
   private final FtpManager manager;
   private FTPClient ftp;

   FtpWriteStream(FtpManager manager, FTPClient ftp, OutputStream out)
   {
      super(out);
      this.manager = manager;
      this.ftp = ftp;
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException
   {
      out.write(b, off, len);
   }

   @Override
   public void close() throws IOException
   {
      if (ftp == null) return;
      try {
         super.close();
         if (!ftp.completePendingCommand()) {
            throw new CloudException("[FtpWriteStream.close] Transfer failed: " + ftp.getReplyString());
         }
      } finally {
         manager.releaseFtp(ftp);
         ftp = null;
      }
   }
}
