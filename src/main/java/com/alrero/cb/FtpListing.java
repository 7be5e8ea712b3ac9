package com.alrero.cb;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.ftp.FtpFileAttribute;
import com.ixdaria.afc.cloud.ftp.FtpFolderIterator;
import com.ixdaria.ani.fsutil.FolderIterator;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

import java.io.File;
import java.io.IOException;

/**
 * Reads a whole FTP directory listing from its parse engine into a folder iterator, so the
 * connection can be released before the entries are walked. "." and ".." are left out.
 */
final class FtpListing
{
   private final FtpFolderIterator entries;

   FtpListing(FtpManager manager, FTPListParseEngine engine, String sDir, File workDir, boolean gzip, boolean encrypt) throws IOException
   {
      entries = new FtpFolderIterator(sDir, workDir, manager);
      while (engine.hasNext()) {
         for (FTPFile f : engine.getNext(100)) {
            if (f == null || ".".equals(f.getName()) || "..".equals(f.getName())) continue;
            FileType type = f.isDirectory() ? FileType.DIRECTORY : FileType.FILE;
            long lLastMod = f.getTimestamp() == null ? 0L : f.getTimestamp().getTimeInMillis();
            FileAttribute fa = null;
            if (gzip && type == FileType.FILE) {
               try {
                  fa = manager.parseZipName(f.getName());
               } catch (CloudException ce) {
                  // a name that does not parse is listed as a plain file
               }
            }
            if (fa == null) fa = new FileAttribute(f.getName(), type, lLastMod, f.getSize(), -1);
            entries.insert(new FtpFileAttribute(manager, fa));
         }
      }
   }

   FolderIterator<FileAttribute> iterator()
   {
      return entries;
   }
}
