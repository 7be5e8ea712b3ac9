/*
 * Runs file operations against an FTP or FTPS server: listing, attribute lookup, existence checks,
 * directory creation, rename, delete, timestamps and opening read or write streams. Each operation
 * borrows an FTPClient through getFtp and hands it back with releaseFtp, or drops it with
 * discardFtp after an I/O error, so at most four connections are checked out at once and idle ones
 * wait in a pool until sendKeepAlive closes them. Attribute lookups fill a bounded cache keyed by
 * path, which exists, isFile, isDirectory, mkdirs, renameTo and deleteFile read or update. The
 * constructor probes the server once for its system type and MLST support, which later choose the
 * listing parser and the attribute lookup path. Most public methods are synchronized on the
 * manager, and their timed waits release that monitor so other threads can return connections
 * meanwhile.
 */
package com.alrero.cb;

import com.ixdaria.afc.cloud.CertificateNotTrustedException;
import com.ixdaria.afc.cloud.CertificateTrustManager;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.ixdaria.afc.cloud.CloudInterruptedException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.FtpAccessInfo;
import com.ixdaria.afc.cloud.FtpConnectRefuseException;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.cloud.NonFatalException;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.ProgressOutputStream;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.ftp.FtpFileAttribute;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.ThrottledInputStream;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.SSLHandshakeException;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.ftp.parser.NTFTPEntryParser;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.Cache;
import com.alrero.backup.SystemInfo;

public final class FtpManager extends com.ixdaria.afc.cloud.ftp.FtpManager
{
   /**
    * Idle connections, with the longest-idle at the head: getFtp takes from the head and
    * releaseFtp appends at the tail. It and usedCount are changed only under this object's
    * monitor.
    */
   private volatile LinkedList<PooledFtpClient> connectionPool = new LinkedList();
   /**
    * Number of connections handed out by getFtp and not yet given back; getFtp blocks while it is
    * 4 or more, and shutdown2 waits for it to reach zero.
    */
   private volatile int usedCount = 0;
   private FtpAccessInfo accessInfo;
   /**
    * Maps a path to its attribute, capped at 4096 entries by the constructor; shutdown2 clears it
    * and sets it to null, so it cannot be used after shutdown.
    */
   private Cache cache;
   private String systemType;
   /**
    * True only when SYST reported exactly "Windows_NT"; listPath then parses listings with the NT
    * entry parser instead of the Unix one.
    */
   private boolean isWindows;
   /**
    * Set when the FEAT reply lists MLST; getAttribute then asks for a single entry with MLST
    * instead of scanning the parent listing.
    */
   private boolean supportsMlst;
   
   @SneakyThrows
   public FtpManager(FtpAccessInfo ftpinfo, File rootDir, ConcurrencyManager desktopCM,
                     CloudEventSource eventSource, BandwidthThrottle primaryBT)
   {
      super(rootDir, desktopCM, eventSource, primaryBT);
      
      this.accessInfo = ftpinfo;
      this.cache = new BoundedCache(4096);
      // getFtp opens the first connection here, so connect, login or certificate failures surface
      // from the constructor; @SneakyThrows lets those checked exceptions through undeclared.
      FTPClient ftp = this.getFtp();
      try {
         // SYST and FEAT are sent once, and the answers are kept for the manager's whole life.
         this.systemType = ftp.getSystemType();
         isWindows = "Windows_NT".equals(systemType);
         this.supportsMlst = ftp.featureValue("MLST") != null;
      } catch (IOException ioe) {
         String msg = MessageFormat.format("[FtpManager.init] Failed to initialize FTPClient. Error=''{0}''",
                                           ioe.getMessage());
         throw new CloudFatalException(msg, ioe);
      } finally {
         // The probe connection goes back to the pool instead of being closed, so the first real
         // operation can reuse it.
         releaseFtp(ftp);
      }
   }

   // Closes pooled connections that have been idle for at least 55 seconds.
   @Override
   protected final synchronized void sendKeepAlive()
   {
      long curTime = System.currentTimeMillis();
      Iterator<PooledFtpClient> itr = this.connectionPool.iterator();
      while (itr.hasNext()) {
         PooledFtpClient pftp = itr.next();
         // Example: a connection released at 100000 ms is closed on the first call made at 155000
         // ms or later; one released at 120000 ms stays until 175000 ms.
         if (curTime - pftp.releasedAt >= 55000L) {
            try
            {
               this.logoutAndDisconnect(pftp.client);
            } catch (Throwable ioe) {
               ioe.printStackTrace();
            } finally {
               // Removal sits in finally, so an entry leaves the pool even if logout or disconnect
               // throws.
               itr.remove();
            }
         }
      }
   }
   
   @Override
   public final Cache getDelegate()
   {
      // Returns the cache object itself, so callers see the same entries this manager fills and
      // removes.
      return this.cache;
   }
   
   /**
    * Builds, connects and logs in one new client from accessInfo. The client class depends on two
    * flags: FTPS with or without an HTTP proxy, or plain FTP through FTPHTTPClient or directly. A
    * 421 reply becomes FtpConnectRefuseException, which getFtp waits out and retries; other
    * failures become ConnectFailedException, LoginFailedException or
    * CertificateNotTrustedException.
    */
   @SneakyThrows
   private FTPClient newFtpConnection() throws FtpConnectRefuseException
   {
      if (debugEnabled) {
         System.out.println(MessageFormat.format("{0}[FtpManager.newFtpConnection]  Opening ftp connection ...", new Object[] { LogUtil.getLogPrefix() }));
      }
      final String sHost = this.accessInfo.getHost();
      
      int iPort = this.accessInfo.getPort();
      final String sUsername = this.accessInfo.getUsername();
      String sPassword = this.accessInfo.getPassword();
      final boolean useSSL = this.accessInfo.isUseSsl();
      
      ProxyInfo pi = this.accessInfo.getProxyInfo();
      String sProxyServer;
      int iProxServerPort;
      String sProxyUsername;
      String sProxyPassword;
      if (pi != null) {
         sProxyServer = pi.getHost();
         String sProxyPort = pi.getPort();
         // The proxy port arrives as a string; a non-numeric value such as "80a" stops with a
         // CloudException before any socket is opened.
         try {
            iProxServerPort = Integer.parseInt(sProxyPort);
         } catch (NumberFormatException nfe) {
            throw new CloudException("[FtpManager.newFtpConnection] Invalid sProxyPort='" + sProxyPort + "'");
         }
         sProxyUsername = pi.getUserName();
         // Empty proxy credentials are passed to the proxy client as null rather than as empty
         // strings.
         if ("".equals(sProxyUsername)) {
            sProxyUsername = null;
         }
         sProxyPassword = pi.getPassword();
         if ("".equals(sProxyPassword)) {
            sProxyPassword = null;
         }
      } else {
         sProxyServer = null;
         iProxServerPort = 0;
         sProxyUsername = null;
         sProxyPassword = null;
      }
      FTPClient ftp = null;
      
      CertificateTrustManager tm = null;
      if (useSSL) {
         if (pi != null) {
            ftp = new ProxiedFtpsClient(sProxyServer, iProxServerPort, sProxyUsername, sProxyPassword);
         } else {
            ftp = new PlainFtpsClient();
         }
         // The trust manager is built from the certificate stored in accessInfo and also keeps the
         // chain the server last presented, which the handshake handler below reads.
         tm = new CertificateTrustManager(this.accessInfo.getCertificate());
         ((FTPSClient)ftp).setTrustManager(tm);
      } else {
         if (pi != null) {
            ftp = new FTPHTTPClient(sProxyServer, iProxServerPort, sProxyUsername, sProxyPassword);
         } else {
            ftp = new FTPClient();
         }
      }
      int iReply = 0;
      
      String sMsg = "";
      
      try
      {
         FTPClientConfig ftpConfig = new FTPClientConfig();
         // Connect timeout is 10 s; socket receive and send buffers are 8 KiB each.
         ftp.setConnectTimeout(10000);
         ftp.configure(ftpConfig);
         ftp.setReceiveBufferSize(8192);
         ftp.setSendBufferSize(8192);
         try
         {
            ftp.connect(sHost, iPort);
         } catch (SSLHandshakeException she) {
            // If the handshake failed before any server chain was seen, the failure is reported as
            // the server not supporting SSL; otherwise the first certificate of the chain is
            // passed up in CertificateNotTrustedException.
            X509Certificate[] chain;
            
            if (((chain = tm.getLastServerChain()) == null) || (chain.length == 0)) {
               throw new ConnectFailedException("SSL is not supported.", she);
            }
            throw new CertificateNotTrustedException(chain[0], she);
         } catch (IOException ioe) {
            throw new ConnectFailedException("[FtpManager.newFtpConnection] Failed to access FTP service", ioe);
         }
         
         // A greeting that is not 2xx, for example 421 or 530, disconnects and fails the attempt
         // without trying to log in.
         iReply = ftp.getReplyCode();
         if (!FTPReply.isPositiveCompletion(iReply)) {
            ftp.disconnect();
            String sError = "[FtpManager.newFtpConnection] Failed to connect to sHost=''{0}'' iFtpsPort=''{1}'' sUsername=''{2}'' iReply=''{3}''";
            Object[] aoParam = { sHost, Integer.valueOf(iPort), sUsername, Integer.valueOf(iReply) };
            sMsg = MessageFormat.format(sError, aoParam);
            throw new ConnectFailedException(sMsg);
         }
         // On a rejected login only a 421 reply (SERVICE_NOT_AVAILABLE) becomes
         // FtpConnectRefuseException, which getFtp waits out; any other code, such as 530, is
         // reported as a login failure carrying the stored access info.
         if (!ftp.login(sUsername, sPassword)) {
            iReply = ftp.getReplyCode();
            try {
               ftp.disconnect();
            } catch (IOException f) {
            }
            if (iReply == FTPReply.SERVICE_NOT_AVAILABLE) {
               throw new FtpConnectRefuseException();
            }
            throw new LoginFailedException(this.accessInfo, null);
         }
         // PBSZ 0 followed by PROT P asks the server to protect the data channel as well, so
         // transfers on an FTPS session are encrypted too, not only the control commands.
         if (useSSL) {
            FTPSClient fs = (FTPSClient)ftp;
            fs.execPBSZ(0L);
            fs.execPROT("P");
         }
         // Data connections use passive mode with EPSV even over IPv4, a 60 s data timeout and the
         // binary file type (2); the control keep-alive interval is set to 30 s.
         ftp.setUseEPSVwithIPv4(true);
         ftp.enterLocalPassiveMode();
         ftp.setDataTimeout(60000);
         ftp.setFileType(2);
         ftp.setControlKeepAliveTimeout(30L);

         ftp.setBufferSize(8192);

         return ftp;

      }
      catch (CloudException ce)
      {
         // Cloud exceptions raised above are rethrown as they are, not rewrapped by the I/O
         // handler below.
         throw ce;

      }
      catch (IOException ioe)
      {
         // For any other I/O error the last reply code is read before closing; a 421 here again
         // becomes a refusal that getFtp retries, anything else becomes ConnectFailedException
         // with the cause's message.
         iReply = ftp.getReplyCode();
         if (ftp.isConnected()) {
            try {
               ftp.disconnect();

            }
            catch (IOException f)
            {

            }
         }
         if (iReply == FTPReply.SERVICE_NOT_AVAILABLE)
         {
            throw new FtpConnectRefuseException();
         }
         
         sMsg = MessageFormat.format("[FtpManager.newFtpConnection] Failed to connect to sHost=''{0}'' iFtpsPort=''{1}'' sUsername=''{2}'' Error=''{3}''", new Object[] { sHost, Integer.valueOf(iPort), sUsername, ioe
           .getMessage() });
         throw new ConnectFailedException(sMsg, ioe);
      }
   }
   
   @Override
   public final IAccessInfo getAccessInfo()
   {
      return this.accessInfo;
   }
   
   /**
    * Set once mkdirs has run its root-directory branch, whether or not that succeeded;
    * makeTopDirectory then returns at once.
    */
   private boolean topDirMade = false;
   
   @Override
   public final void shutdown2()
   {
      if (this.closed) {
         return;
      }
      try
      {
         // The superclass shutdown runs first; the pool is drained in finally so connections are
         // closed even when it throws.
         super.shutdown2();
      } finally {
         synchronized (this) {
            try {
               if (debugEnabled ) {
                  System.out.println(MessageFormat.format("{0}[FtpManager.shutdown] Closing ftp connection ...", new Object[] { LogUtil.getLogPrefix() }));
               }
               // Drains and logs out every idle connection, then, if some are still checked out,
               // waits up to 5 s for releaseFtp or discardFtp to notify and drains again. The loop
               // ends only when usedCount is zero; a connection released during the wait lands in
               // the pool and is closed on the next pass.
               for (;;) {
                  while (!this.connectionPool.isEmpty()) {
                     PooledFtpClient pftp = this.connectionPool.removeFirst();
                     try {
                        this.logoutAndDisconnect(pftp.client);
                     } catch (IOException ioe) {
                        ioe.printStackTrace();
                     }
                  }
                  
                  if (this.usedCount != 0) {
                     try {
                        wait(5000L);
                     } catch (InterruptedException ie) {
                        // An interrupt aborts the wait with a RuntimeException, but the cache is
                        // still cleared by the finally below.
                        throw new RuntimeException("[FtpManager.shutdown] Failed to shutdown all ftp", ie);
                     }
                     
                     continue;
                  }
                  break;
               }
            } finally {
               this.cache.clear();
               this.cache = null;
            }
         }
      }
   }
   
   /**
    * QUIT is sent before the socket is closed; disconnect sits in finally so the socket is closed
    * even if logout fails, and the logout error still propagates.
    */
   private synchronized void logoutAndDisconnect(FTPClient ftp) throws IOException
   {
      try {
         ftp.logout();

      }
      finally
      {

         ftp.disconnect();
      }
   }
   
   public final synchronized InputStream openInputStream2(String sParent, String sName)
   {
      // Always opens from the start of the file.
      return openInputStream(sParent, sName, 0L);
   }
   
   /**
    * Starts a RETR on a pooled connection and wraps the data stream. On success the connection is
    * not released here: it stays checked out and is passed to FtpReadStream together with the
    * stream.
    */
   @SneakyThrows
   private synchronized InputStream openInputStream(String sParent, String sName, long lOffset)
   {
      InputStream tmp = null;
      FTPClient ftp = null;
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.getInputStream] Getting input stream for file sParent=''{0}'' sName=''{1}'' iOffset=''{2}''";
         Object[] aoParam = { sParent, sName, Long.valueOf(lOffset) };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      String sFullPath = getFullPath(sParent, sName);
      if (infoEnabled) System.out.println("[FtpManager.getInputStream] " + sFullPath);

      // An I/O error discards the connection, waits 1 s and retries on a fresh one. iTry runs from
      // 0 to 60, so there are up to 61 attempts with 60 pauses, about a minute, before
      // CloudFatalException; an interrupt during a pause ends the retries at once.
      for (int iTry = 0; ; iTry++) {
         ftp = getFtp();
         try {
             // A null stream means the server refused the transfer; checkReply turns the reply
             // into a quota, fatal or non-fatal exception.
             if ((tmp = ftp.retrieveFileStream(sFullPath)) == null) {
                 checkReply("[FtpManager.getInputStream] ", ftp);
             }
             break;
         } catch (CloudFatalException cfe) {
           releaseFtp(ftp); throw cfe;
         } catch (SocketTimeoutException ste) {
           // A timeout reaching the passive data port is not retried: the connection returns to
           // the pool and the passive host and port go into the fatal error. This catch must
           // precede the IOException one, as SocketTimeoutException is a subclass of it.
           releaseFtp(ftp);
           String passiveHost = ftp.getPassiveHost();
           int passivePort = ftp.getPassivePort();
           String msg = "[FtpManager.getInputStream] Failed to connect to ip={0} port={1} by FTP passive mode";
           msg = MessageFormat.format(msg, new Object[] { passiveHost, Integer.valueOf(passivePort) });
           throw new CloudFatalException(msg, ste);
         } catch (IOException ioe) {
             discardFtp(ftp);
             if (iTry < 60L) {
               try {
                  wait(1000L);
                  continue;
               } catch (InterruptedException ie) {
               }
             }
             String msg = "[FtpManager.getInputStream] Failed to obtain input stream for file sParent=''{0}'' sName=''{1}'' iOffset=''{2}'' after 60 retries";
             msg = MessageFormat.format(msg, new Object[] { sParent, sName, Long.valueOf(lOffset) });
             throw new CloudFatalException(msg);
         } catch (Throwable te) { releaseFtp(ftp); String msg = "[FtpManager.getInputStream] Failed to obtain input stream for file sParent=''{0}'' sName=''{1}'' iOffset=''{2}''";
             msg = MessageFormat.format(msg, new Object[] { sParent, sName, Long.valueOf(lOffset) });
             throw new CloudException(msg, te);
         } finally
         {
             // Timing runs after every attempt but measures from before the first one, so later
             // lines show the running total.
             if (performEnabled) {
                 long lEndTime = System.nanoTime();
                 long lAllTime = lEndTime - lStartTime;
                 long lAllTimeMS = lAllTime / 1000000L;
                 System.out.println("[FtpManager.getInputStream] takes " + lAllTimeMS + "ms to complete.");
             }
         }
      }

      // With encryption enabled the raw stream is also throttled through ioConfig and buffered in
      // 262144 bytes (256 KiB) before progress reporting; otherwise only progress reporting wraps
      // FtpReadStream.
      if (isEncryptionEnabled()) {
          FtpReadStream frs = new FtpReadStream(this, ftp, tmp);
          ThrottledInputStream tmp3 = new ThrottledInputStream(frs, this.ioConfig);
          BufferedInputStream tmp1 = new BufferedInputStream(tmp3, 262144);
          ProgressInputStream tmp2 = new ProgressInputStream(tmp1, this.eventManager); 
          return tmp2;
      }
      FtpReadStream frs = new FtpReadStream(this, ftp, tmp);
      ProgressInputStream tmp2 = new ProgressInputStream(frs, this.eventManager); 
      return tmp2;
  }

   
   public final synchronized OutputStream openOutputStream(String sParent, String sName)
   {
      return openOutputStream(sParent, sName, 0L, false);
   }
   
   /**
    * Mirrors openInputStream with STOR: the same retry budget, the same handling of passive
    * timeouts and refused replies, and on success the connection stays checked out with
    * FtpWriteStream.
    */
   @SneakyThrows
   private synchronized OutputStream openOutputStream(String sParent, String sName, long lOffset, boolean bAppend)
   {
      OutputStream tmp = null;
      FTPClient ftp = null;

      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.getOutputStream] Getting output stream for file sParent=''{0}'' sName=''{1}'' lOffset=''{2}'' bAppend=''{3}''";
         Object[] aoParam = { sParent, sName, Long.valueOf(lOffset), Boolean.valueOf(bAppend) };
         System.out.println(MessageFormat.format(sError, aoParam));
      }

      String sFullPath = getFullPath(sParent, sName);
      if (infoEnabled) System.out.println("[FtpManager.getOutputStream] " + sFullPath);

      for (int iTry = 0; ; iTry++) {
         ftp = getFtp();
         try {
             // A refused STOR goes through checkReply, so a 552 or 452 reply here becomes
             // QuotaExceededException before any byte is written.
             if ((tmp = ftp.storeFileStream(sFullPath)) == null) {
                 checkReply("[FtpManager.getOutputStream] ", ftp);
             }
             break;
         } catch (CloudFatalException cfe) {
           releaseFtp(ftp); throw cfe;
         } catch (SocketTimeoutException ste) {
           releaseFtp(ftp);
           String passiveHost = ftp.getPassiveHost();
           int passivePort = ftp.getPassivePort();
           String msg = "[FtpManager.getOutputStream] Failed to connect to ip={0} port={1} by FTP passive mode";
           msg = MessageFormat.format(msg, new Object[] { passiveHost, Integer.valueOf(passivePort) });
           throw new CloudFatalException(msg, ste);
         } catch (IOException ioe) {
             discardFtp(ftp);
             // Same budget as the read side: 61 attempts with a 1 s pause between them, each on a
             // new connection.
             if (iTry < 60L) {
               try {
                  wait(1000L);
                  continue;
               } catch (InterruptedException ie) {
               }
             }
             String msg = "[FtpManager.getOutputStream] Failed to obtain output stream for file sParent=''{0}'' sName=''{1}'' lOffset=''{2}'' bAppend=''{3}'' after 60 retries";
             msg = MessageFormat.format(msg, new Object[] { sParent, sName, Long.valueOf(lOffset), Boolean.valueOf(bAppend) });
             throw new CloudFatalException(msg);
         } catch (Throwable te) { releaseFtp(ftp); String msg = "[FtpManager.getOutputStream] Failed to obtain output stream for file sParent=''{0}'' sName=''{1}'' lOffset=''{2}'' bAppend=''{3}''";
             msg = MessageFormat.format(msg, new Object[] { sParent, sName, Long.valueOf(lOffset), Boolean.valueOf(bAppend) });
             throw new CloudException(msg, te);
         } finally {
             if (performEnabled) {
                 long lEndTime = System.nanoTime();
                 long lAllTime = lEndTime - lStartTime;
                 long lAllTimeMS = lAllTime / 1000000L;
                 System.out.println("[FtpManager.getOutputStream] takes " + lAllTimeMS + "ms to complete.");
             }     }
      }

      // The write path adds the same throttle and 256 KiB buffer when encryption is enabled.
      if (isEncryptionEnabled()) {
          FtpWriteStream fws = new FtpWriteStream(this, ftp, tmp);
          ThrottledOutputStream tmp3 = new ThrottledOutputStream(fws, this.ioConfig);
          BufferedOutputStream tmp1 = new BufferedOutputStream(tmp3, 262144);
          ProgressOutputStream tmp2 = new ProgressOutputStream(tmp1, this.eventManager); 
          return tmp2;
      }
      FtpWriteStream fws = new FtpWriteStream(this, ftp, tmp);
      ProgressOutputStream tmp2 = new ProgressOutputStream(fws, this.eventManager); 
      return tmp2;
  }

   
   /**
    * Creates sPath and any missing ancestors, working down from the root by recursing on the
    * parent first. A non-file entry of the same name in the parent listing counts as present.
    * Example: for /a/b with only /a present, listing /a finds no b, the call for /a lists / and
    * finds a, and then /a/b is created.
    */
   private void makeTopDirectory(String sPath) throws IOException {
      if (this.topDirMade) return;
      // Null or "/" ends the recursion at the root.
      if ((sPath == null) || ("/".equals(sPath))) {
         return;
      }
      
      String sParent = FileUtil.getParentPath(sPath);
      String sName = FileUtil.getFileName(sPath);
      // The path is already resolved, so the listing skips resolveDir (last argument true).
      FolderIterator<FileAttribute> itr = listPath(sParent, false, false, true);
      while (itr.hasNext()) {
         FileAttribute fa = (FileAttribute)itr.next();
         if (fa.getFileSystemObjectType() != FileType.FILE) {

            if (fa.getName().equals(sName)) {
               return;
            }
         }
      }
      makeTopDirectory(sParent);
      FTPClient ftp = getFtp();
      try {
         boolean b = false;
         // A refused MKD goes through checkReply, which throws unless the reply was 2xx.
         if (!(b = ftp.makeDirectory(sPath))) {
            checkReply("[FtpManager.mkTopDir] ", ftp);
         }
      }
      finally {
         releaseFtp(ftp);
      }
      
      return;
   }
   
   /**
    * Creates sPath and any missing parents, then caches an attribute for the new directory.
    * Returns false when the path already exists, and otherwise whether MKD reported success.
    */
   @SneakyThrows
   public final synchronized boolean mkdirs(String sPath)
   {
      boolean bSuccess = false;
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      
      // A null or empty path stands for the root: its resolved form is created with any ancestors,
      // and topDirMade is set in finally so this runs once even if it fails; the call then returns
      // true.
      if ((sPath == null) || ("".equals(sPath)))
      {
         String sResolvedDir = resolveDir(sPath);
         try {
            makeTopDirectory(sResolvedDir);
         } catch (IOException ioe) {
            String msg = "[FtpManager.mkdirs] Failed to make top directory ''{0}''";
            msg = MessageFormat.format(msg, new Object[] { sResolvedDir });
            throw new CloudException(msg);
         } finally {
            this.topDirMade = true;
         }
         return true;
      }
      if (infoEnabled) System.out.println("[FtpManager.mkdirs] " + sPath);
      // A trailing separator is stripped so that /a/b/ splits into parent /a and name b rather
      // than an empty name.
      if (sPath.endsWith(FileUtil.getSeparatorString(sPath)))
      {
         sPath = sPath.substring(0, sPath.length() - 1);
      }
      String sParent = FileUtil.getParentPath(sPath);
      String sName = FileUtil.getFileName(sPath);
      
      // An existing entry, cached or found on the server, returns false without creating anything.
      if (exists(sParent, sName))
      {
         return false;

      }
      
      if (sParent == null)
      {
         mkdirs(sParent);

      }
      else if ((sParent != null) && (!exists2(sParent)))
      {

         mkdirs(sParent);
      }
      FTPClient ftp = getFtp();
      try {
         String sResolvedDir = resolveDir(sPath);

         // A refused MKD is turned into an exception by checkReply, so the cache entry below is
         // written only if that check does not throw.
         if (!(bSuccess = ftp.makeDirectory(sResolvedDir))) {
             checkReply("[FtpManager.mkdirs] ", ftp);
         }
         
         // The new entry is cached under the resolved path with zero time and size.
         FileAttribute fa = new FileAttribute(sName, FileType.fromIndex(0), 0L, 0L, 0);
         
         FtpFileAttribute ffa = new FtpFileAttribute(this, fa);
         this.cache.put(sResolvedDir, ffa);
      } catch (CloudException ce)
      {
         throw ce;
      }
      catch (IOException ioe)
      {
         String sMsg = "[FtpManager.mkdirs] Failed to make directory ''{0}''";
         sMsg = MessageFormat.format(sMsg, new Object[] { sPath });
         throw new CloudException(sMsg);

      }
      finally
      {
         releaseFtp(ftp);
         if (performEnabled) {
             long lEndTime = System.nanoTime();
             long lAllTime = lEndTime - lStartTime;
             long lAllTimeMS = lAllTime / 1000000L;
             System.out.println("[FtpManager.mkdirs] takes " + lAllTimeMS + "ms to complete.");
         }
      }
      return bSuccess;
   }
   
   public final synchronized boolean exists(String sParent, String sName) throws CloudException
   {
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.exists] Checking if sParent=''{0}'' sName=''{1}'' exists";
         Object[] aoParam = { sParent, sName };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      String sFullPath = getFullPath(sParent, sName);
      if (infoEnabled) System.out.println("[FtpManager.exists] " + sFullPath);
      try
      {
         // A cache hit answers without contacting the server; on a miss getFileAttribute3 does the
         // lookup. A cached entry counts as existing until it is removed.
         FileAttribute fa = (FileAttribute)this.cache.get(sFullPath);
         if (fa == null) {
            if (infoEnabled) System.out.println("[FtpManager.exists] cache missed.");
            fa = getFileAttribute3(sParent, sName);
         } else {
            if (infoEnabled) System.out.println("[FtpManager.exists] cache hitted.");
         }
         if (fa != null) {
            return true;
         }
      } finally { if (performEnabled) {
            long lEndTime = System.nanoTime();
            long lAllTime = lEndTime - lStartTime;
            long lAllTimeMS = lAllTime / 1000000L;
            System.out.println("[FtpManager.exists] takes " + lAllTimeMS + "ms to complete.");
         }}
      return false;
   }
   
   public final synchronized boolean isFile(String sParent, String sName) throws CloudException
   {
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.isFile] Checking if sParent=''{0}'' sName=''{1}'' is file";
         Object[] aoParam = { sParent, sName };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      
      String sFullPath = getFullPath(sParent, sName);
      if (infoEnabled) System.out.println("[FtpManager.isFile] " + sFullPath);
      try
      {
         // True only for an entry of type FILE; a missing entry or any other type gives false.
         FileAttribute fa = (FileAttribute)this.cache.get(sFullPath);
         if (fa == null) {
            if (infoEnabled) System.out.println("[FtpManager.isFile] cache missed.");
            fa = getFileAttribute3(sParent, sName);
         } else {
            if (infoEnabled) System.out.println("[FtpManager.isFile] cache hitted.");
         }
         if (fa == null) {
            return false;
         }
         if (fa.getFileSystemObjectType() != FileType.FILE) {
            return false;
         }
      } finally {
         if (performEnabled) {
            long lEndTime = System.nanoTime();
            long lAllTime = lEndTime - lStartTime;
            long lAllTimeMS = lAllTime / 1000000L;
            System.out.println("[FtpManager.isFile] takes " + lAllTimeMS + "ms to complete.");
         }
      }
      
      return true;
   }
   
   public final synchronized boolean isDirectory(String sParent, String sName) throws CloudException
   {
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.isDir] Checking if sParent=''{0}'' sName=''{1}'' is directory";
         Object[] aoParam = { sParent, sName };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      
      String sFullPath = getFullPath(sParent, sName);
      if (infoEnabled) System.out.println("[FtpManager.isDir] " + sFullPath);
      try
      {
         // True only for an entry of type DIRECTORY, so a missing entry, a file or an UNKNOWN type
         // gives false.
         FileAttribute fa = (FileAttribute)this.cache.get(sFullPath);
         if (fa == null) {
            if (infoEnabled) System.out.println("[FtpManager.isDir] cache missed.");
            fa = getFileAttribute3(sParent, sName);
         } else {
            if (infoEnabled) System.out.println("[FtpManager.isDir] cache hitted.");
         }
         if (fa == null) {
            return false;
         }
         if (fa.getFileSystemObjectType() != FileType.DIRECTORY) {
            return false;
         }
      } finally {
         if (performEnabled) {
            long lEndTime = System.nanoTime();
            long lAllTime = lEndTime - lStartTime;
            long lAllTimeMS = lAllTime / 1000000L;
            System.out.println("[FtpManager.isDir] takes " + lAllTimeMS + "ms to complete.");
         }
      }
      
      return true;
   }
   
   /**
    * Sends the rename to the server; on success a cached attribute for the old path is renamed and
    * stored again under the new path, so lookups of the new path hit the cache. I/O errors become
    * CloudException, and the connection is released in every case.
    */
   @SneakyThrows
   public final synchronized boolean renameTo(String sFromParent, String sFromName, String sToParent, String sToName)
   {
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.renameTo] Renaming sFromParent=''{0}'' sFromName=''{1}'' to sToParent=''{2}'' sToName=''{3}''";
         Object[] aoParam = { sFromParent, sFromName, sToParent, sToName };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      String sFromPath = getFullPath(sFromParent, sFromName);
      String sToPath = getFullPath(sToParent, sToName);
      if (infoEnabled) System.out.println("[FtpManager.renameTo]  from " + sFromPath + " to " + sToPath);
      FTPClient ftp = getFtp();
      try {
         // A refused rename returns false and leaves the cache entry in place.
         if (!ftp.rename(sFromPath, sToPath)) {
            return false;
         }
         FtpFileAttribute ffa = (FtpFileAttribute)this.cache.get(sFromPath);
         if (ffa != null) {
            this.cache.remove(sFromPath);
            // setName changes the cached object itself before a new wrapper is built from it.
            ffa.setName(sToName);
            FtpFileAttribute ffa2 = new FtpFileAttribute(this, ffa);
            this.cache.put(sToPath, ffa2);
         }
         
       }
       catch (IOException ioe)
       {
         String sMsg = "[FtpManager.renameTo] Failed to rename sFromParent=''{0}'' sFromName=''{1}'' to sToParent=''{2}'' sToName=''{3}''";
         sMsg = MessageFormat.format(sMsg, new Object[] { sFromParent, sFromName, sToParent, sToName });
         throw new CloudException(sMsg);
       }
       finally {
         releaseFtp(ftp);
         if (performEnabled) {
            long lEndTime = System.nanoTime();
            long lAllTime = lEndTime - lStartTime;
            long lAllTimeMS = lAllTime / 1000000L;
            System.out.println("[FtpManager.renameTo] takes " + lAllTimeMS + "ms to complete.");
         }
       }
       

       return true;
   }
   
   /**
    * Not synchronized itself; isDirectory, getFtp and releaseFtp each take the monitor for their
    * own step. Sends RMD for a directory and DELE otherwise, and returns whether the reply was
    * 2xx, so a refusal gives false rather than an exception.
    */
   @SneakyThrows
   public final boolean deleteFile(String sParent, String sName)
   {
      boolean rc = false;
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.delete] Deleting sParent=''{0}'' sName=''{1}''";
         Object[] aoParam = { sParent, sName };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      if (infoEnabled) System.out.println("[FtpManager.delete] " + getFullPath(sParent, sName));
      String sFullPath = getFullPath(sParent, sName);
      String sResolvedDir = getFullPath(sParent, sName);
      try {
         // The delete event starts before the server call and is cancelled only when an I/O error
         // ends it.
         this.eventManager.startDelete(sFullPath);
         try {
            int iReply;
            
            if (isDirectory(sParent, sName)) {
               FTPClient ftp = getFtp();
               try {
                  iReply = ftp.rmd(sResolvedDir);
               } finally {
                  releaseFtp(ftp);
               }
            }
            else {
               FTPClient ftp = getFtp();
               try {
                  iReply = ftp.dele(sResolvedDir);
               } finally {
                  releaseFtp(ftp);
               }
            }
            rc = FTPReply.isPositiveCompletion(iReply);
          } finally {
            // The cache entry is removed in finally, whether the server deleted the entry, refused
            // or failed.
            this.cache.remove(sResolvedDir);
          }
        
       } catch (IOException ioe) {

          this.eventManager.cancelDelete(sFullPath);

          String sMsg = "[FtpManager.delete] Failed to delete sParent=''{0}'' sName=''{1}''";
          sMsg = MessageFormat.format(sMsg, new Object[] { sParent, sName });
          throw new CloudException(sMsg);

        } finally {

          if (performEnabled) {

            long lEndTime = System.nanoTime();
            long lAllTime = lEndTime - lStartTime;
            long lAllTimeMS = lAllTime / 1000000L;
            System.out.println("[FtpManager.delete] takes " + lAllTimeMS + "ms to complete.");
          }
        } 
        return rc;

    }
   
   public final synchronized long lastModified(String sParent, String sName) throws CloudException
   {
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.lastModified] Getting last modified for sParent=''{0}'' sName=''{1}''";
         Object[] aoParam = { sParent, sName };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      if (infoEnabled) { System.out.println("[FtpManager.lastModified] " + getFullPath(sParent, sName));
      }
      try {
         // The cache is not read directly here; a missing entry returns 0.
         FileAttribute fa = getFileAttribute3(sParent, sName);
         if (fa == null) {
            return 0L;
         }
         return fa.getLastModified(); } finally { if (performEnabled) {
            long lEndTime = System.nanoTime();
            long lAllTime = lEndTime - lStartTime;
            long lAllTimeMS = lAllTime / 1000000L;
            System.out.println("[FtpManager.lastModified] takes " + lAllTimeMS + "ms to complete.");
         }
      }
   }
   
   @SneakyThrows
   public final synchronized void setModifiedTime(String sParent, String sName, long lLastModified)
   {
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.setLastModified] Setting last modified for sParent=''{0}'' sName=''{1}'' to lLastModified=''{2}''";
         Object[] aoParam = { sParent, sName, Long.valueOf(lLastModified) };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      String sFullPath = getFullPath(sParent, sName);
      if (infoEnabled) System.out.println("[FtpManager.setLastModified] " + sFullPath);
      // The time is sent as a yyyyMMddHHmmss string built by LogUtil.formatDate; a false result
      // from setModificationTime becomes an IOException, then a CloudException with it as cause.
      Date d = new Date(lLastModified);
      FTPClient ftp = getFtp();
      try {
         if (!ftp.setModificationTime(sFullPath, LogUtil.formatDate(d, "yyyyMMddHHmmss"))) {
            throw new IOException("MFMT not supported by this FTP server");
         }
      } catch (IOException e)
      {
         String sMsg = "[FtpManager.setLastModified] Failed to last modified for sParent=''{0}'' sName=''{1}'' to lLastModified=''{2}''";
         sMsg = MessageFormat.format(sMsg, new Object[] { sParent, sName, Long.valueOf(lLastModified) });
         throw new CloudException(sMsg, e);
       } finally {
         releaseFtp(ftp);
         if (performEnabled) {
            long lEndTime = System.nanoTime();
            long lAllTime = lEndTime - lStartTime;
            long lAllTimeMS = lAllTime / 1000000L;
            System.out.println("[FtpManager.setLastModified] takes " + lAllTimeMS + "ms to complete.");
         }
       }

    }
   
   /**
    * Looks up one entry's attributes and caches them under its full path. A gzip file is parsed
    * from its name by parseZipName instead; if that fails, an error event is fired and the lookup
    * goes on with gzip and encrypt off.
    */
   @Override
   protected final synchronized FileAttribute getAttribute(String sParent, String sName, FileType fileType, boolean gzip, boolean encrypt)
   {
      try {
         if ((gzip) && (fileType == FileType.FILE)) {
            return parseZipName(sName); }
      } catch (CloudException wexd) {
         String msg = "[FtpManager.getFileAttribute] Failed to parseZipName, " + sName + ", in " + sParent + ". Treating it file as not gzipped ...";
         this.eventManager.fireErrorEvent(msg); gzip = false; encrypt = false;
       }
      
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.getFileAttribute] Getting file attributes for sParent=''{0}'' sName=''{1}''";
         Object[] aoParam = { sParent, sName };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      String sFullPath = getFullPath(sParent, sName);
      if (infoEnabled) System.out.println("[FtpManager.getFileAttribute] " + sFullPath);
      // This connection is held while the non-MLST branch lists the parent, which borrows a second
      // one, so one lookup can use two of the four slots.
      FTPClient ftp = getFtp();
      
      try
      {
         // Without MLST support the attribute is looked up in the parent's listing.
         if (!this.supportsMlst)
         {
            FolderIterator<FileAttribute> itr = listFolder(sParent, gzip, encrypt);
            try {
               while (itr.hasNext()) {
                  FileAttribute fa = (FileAttribute)itr.next();
                  if (sName.equals(fa.getName())) {
                     FtpFileAttribute ffa = new FtpFileAttribute(this, fa);
                     this.cache.put(sFullPath, ffa);
                     return ffa;
                  }
               }
               return null;
            } finally {
               itr.close();
            }
         }
         
         // MLST returns one entry or null; an entry with no timestamp is also treated as missing.
         FTPFile ftpf = ftp.mlistFile(sFullPath);
         if (ftpf == null) {
            return null;
         }
         
         Calendar cal = ftpf.getTimestamp();
         if (cal == null) {
            return null;
         }
         
         long lLastMod = cal.getTimeInMillis();
         
         long lSize = ftpf.getSize();
         // An UNKNOWN type is settled from the server's entry; a type passed in is kept as given.
         if (fileType == FileType.UNKNOWN) {
            fileType = ftpf.isDirectory() ? FileType.DIRECTORY : FileType.FILE;
         }
         FileAttribute fa = new FileAttribute(sName, fileType, lLastMod, lSize, -1);
         
         FtpFileAttribute ffa = new FtpFileAttribute(this, fa);
         this.cache.put(sFullPath, ffa);
         return ffa;
       } catch (ArrayIndexOutOfBoundsException aioobe) {
      }
      catch (IOException ioe) {
         // The connection is returned and nulled before listing, so finally does not release it
         // twice and the listing does not hold a second slot.
         releaseFtp(ftp);
         ftp = null;
         // When MLST fails, the parent listing is searched instead. A null parent lists the root.
         // The entry whose name matches is returned, and the result is not cached.
         FolderIterator<FileAttribute> itr = sParent == null ? listFolder("", gzip, encrypt) : listFolder(sParent, gzip, encrypt);
         while (itr.hasNext()) {
            FileAttribute fa = (FileAttribute)itr.next();
            if (fa.getName().equals(sName)) {
               fa.setName(sName);
               return fa;
            }
         }
        
        return null;
       }
       finally {
         if (ftp != null) releaseFtp(ftp);
         if (performEnabled) {
             long lEndTime = System.nanoTime();
             long lAllTime = lEndTime - lStartTime;
             long lAllTimeMS = lAllTime / 1000000L;
             System.out.println("[FtpManager.getFileAttribute] takes " + lAllTimeMS + "ms to complete.");
         }
       }
       

       return null;
   }
   
   @Override
   public final synchronized FolderIterator<FileAttribute> listFolder(String sPath, boolean gzip, boolean encrypt)
   {
      // Resolves sPath against the root before listing; callers holding an already resolved path
      // use listPath with fResolved true.
      return listPath(sPath, gzip, encrypt, false);
   }
   
   @SneakyThrows
   private synchronized FolderIterator<FileAttribute> listPath(String sPath, boolean gzip, boolean encrypt, boolean fResolved)
   {
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      if (debugEnabled)
      {
         String sError = "[FtpManager.list] Listing sPath=''{0}''";
         Object[] aoParam = { sPath };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      
      // A null path lists the root: it becomes the empty string before resolving.
      if (sPath == null) {
         sPath = "";
      }

      String sResolvedDir = fResolved ? sPath : resolveDir(sPath);
      if (infoEnabled) { System.out.println("[FtpManager.list] " + sResolvedDir);
      }
      
      for (int iTry = 0; ; iTry++) {
        FTPClient ftp = getFtp();
        try {
             FTPListParseEngine engine = ftp.initiateListParsing(isWindows ? NTFTPEntryParser.class
                     .getCanonicalName() : UnixFTPEntryParser.class.getCanonicalName(), sResolvedDir);
             // initiateListParsing reads the whole reply before returning, so the connection can
             // go back to the pool in finally while the returned iterator is still being read.
             FtpListing ftplist = new FtpListing(this, engine, sResolvedDir, getRootDir(), gzip, encrypt);
             return ftplist.iterator();
         } catch (SocketTimeoutException ste) {
             // A passive-port timeout is not retried; finally returns this connection to the pool
             // before the fatal error propagates.
             String passiveHost = ftp.getPassiveHost();
             int passivePort = ftp.getPassivePort();
             String msg = "[FtpManager.list] Failed to connect to ip={0} port={1} by FTP passive mode";
             msg = MessageFormat.format(msg, new Object[] { passiveHost, Integer.valueOf(passivePort) });
             // Other I/O errors drop the connection and retry after 1 s, 61 attempts in all;
             // nulling ftp keeps finally from putting the discarded client back in the pool.
             throw new CloudFatalException(msg, ste); } catch (IOException ioe) { discardFtp(ftp); ftp = null;
             
             if (iTry < 60L) {
                 try {
                     wait(1000L); continue;
                 } catch (InterruptedException ie) { }
             }
             // After the retries, a SocketException on Windows 8 or Windows Server 2012 gets a
             // message naming a firewall setting; every other case gets the generic retry message.
             if (((ioe instanceof SocketException)) && ((
               SystemInfo.isWindows8) || (SystemInfo.isWindowsServer2012))) {
                String errMsg = "[FtpManager.list] Failed to list sPath=''{0}''.  It is possible that you have run into a Microsoft bug. Please either install http://support.microsoft.com/kb/2754804to or run ''netsh advfirewall set global StatefulFtp disable'' as administrator to resolve this problem";
                errMsg = MessageFormat.format(errMsg, new Object[] { sPath });
                throw new CloudFatalException(errMsg, ioe);
             }
             String sError = "[FtpManager.list] Failed to list sPath=''{0}'' after 60 retries";
             sError = MessageFormat.format(sError, new Object[] { sPath });
             throw new CloudFatalException(sError, ioe);
         } finally
        { if (ftp != null) releaseFtp(ftp);
          if (performEnabled) {
              long lEndTime = System.nanoTime();
              long lAllTime = lEndTime - lStartTime;
              long lAllTimeMS = lAllTime / 1000000L;
              System.out.println("[FtpManager.list] takes " + lAllTimeMS + "ms to complete.");
          } 
        }
    }
  }

   
   /**
    * For a connection that hit an I/O error: frees its slot and wakes waiters as releaseFtp does,
    * but closes it instead of pooling it, without sending QUIT; disconnect errors are ignored.
    */
   private synchronized void discardFtp(FTPClient ftp)
   {
      this.usedCount -= 1;
      notifyAll();
      try {
         ftp.disconnect();
      } catch (IOException ioe) {
      }
   }
   
   /**
    * Puts a connection back for reuse and wakes threads waiting in getFtp or shutdown2. The count
    * drops on every call, so each connection from getFtp must be returned exactly once.
    */
   public final synchronized void releaseFtp(FTPClient ftp)
   {
      this.usedCount -= 1;
      if (debugEnabled)
      {
         String sError = "[FtpManager.releaseFtp] Releasing ftp iUsedFtpCount=''{0}''";
         Object[] aoParam = { Integer.valueOf(this.usedCount) };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      // Wrapping stamps the release time, which sendKeepAlive uses to expire
      // connections idle for 55 seconds or more.
      PooledFtpClient pftp = new PooledFtpClient(ftp);
      this.connectionPool.add(pftp);
      notifyAll();
   }
   
   // Hands out a pooled or new connection; at most 4 are in use at once.
   @SneakyThrows
   private synchronized FTPClient getFtp()
   {
      long lStartTime = performEnabled ? System.nanoTime() : 0L;
      
      // The 5 s timed wait only bounds each sleep; the loop re-checks the count, so a caller waits
      // as many rounds as needed while all four slots stay busy. An interrupt becomes
      // CloudException.
      while (this.usedCount >= 4) {
         try {
            wait(5000L);
         } catch (InterruptedException ie) {
            throw new CloudException("[FtpManager.getFtp] Failed to obtain ftp", ie);
          } }
      if (debugEnabled)
      {
         String sError = "[FtpManager.getFtp] Getting ftp iUsedFtpCount=''{0}''";
         Object[] aoParam = { Integer.valueOf(this.usedCount) };
         System.out.println(MessageFormat.format(sError, aoParam));
      }
      try { FTPClient ftp;
         for (;;) {
            // Closed is checked on every pass, so a caller waiting out refusals stops once the
            // manager is closed.
            if (this.closed) {
               throw new CloudInterruptedException("[FtpManager.getFtp] FtpManager has been closed already");
            }
            // Reuse takes the longest-idle connection from the head of the pool.
            if (!this.connectionPool.isEmpty()) {
               PooledFtpClient pftp = (PooledFtpClient)this.connectionPool.removeFirst();
               ftp = pftp.client;
               break;
            }
            try
            {
               // A 421 refusal waits 5 s and loops to try the pool or a new connection again, with
               // no limit on rounds; other connect failures propagate.
               ftp = newFtpConnection(); } catch (FtpConnectRefuseException frce) { try { wait(5000L); continue;
               } catch (InterruptedException ie) { throw new CloudInterruptedException("[FtpManager.getFtp] Interrupted", frce); }
            }
            break;
         }
         // The slot is counted only once a connection is in hand, so failed attempts do not use
         // one up.
         this.usedCount += 1;
         return ftp;
       }
       finally
       {
         if (performEnabled) {
            long lEndTime = System.nanoTime();
            long lAllTime = lEndTime - lStartTime;
            long lAllTimeMS = lAllTime / 1000000L;
            System.out.println("[FtpManager.getFtp] takes " + lAllTimeMS + "ms to complete.");
         }
       }
       
    }
   
   /**
    * Turns a non-2xx reply into an exception, checked in order: 552 and 452 become
    * QuotaExceededException, then any reply text containing lowercase "quota" or "space", then
    * codes up to 550 become CloudFatalException and codes above 550 NonFatalException. Example:
    * 550 "Permission denied" is fatal, 553 is non-fatal, 451 "No space left" is a quota error.
    */
   @SneakyThrows
   private static void checkReply(String prefix, FTPClient ftp) {
      int iReply;
      
      // A 2xx reply returns quietly, so callers can run this whenever a command reported failure.
      if (FTPReply.isPositiveCompletion(iReply = ftp.getReplyCode())) {
         return;
      }
      
      String sReplyString = ftp.getReplyString();
      String error = prefix + "Failed to send all data completely";
      
      if (552 == iReply)
      {
         error = error + ". Please check your ftp quota. FtpErrorCode=" + iReply + ", ErrorMsg=" + sReplyString;
         throw new QuotaExceededException(CloudType.FTP.name(), error, null);
      }
      
      if (452 == iReply)
      {
         error = error + ". There is insufficient storage on your disk. FtpErrorCode=" + iReply + ", ErrorMsg=" + sReplyString;
         throw new QuotaExceededException(CloudType.FTP.name(), error, null);
      }
      
      if ((sReplyString != null) && ((sReplyString.indexOf("quota") != -1) || (sReplyString.indexOf("space") != -1)))
      {
         error = error + ". Please check your ftp quota or disk space. FtpErrorCode=" + iReply + ", ErrorMsg=" + sReplyString;
         throw new QuotaExceededException(CloudType.FTP.name(), error, null);
      }
      
      if (550 >= iReply) {
         error = error + ". Please check your ftp quota or access rights. FtpErrorCode=" + iReply + ", ErrorMsg=" + sReplyString;
         
         throw new CloudFatalException(error, null);
      }
      
      error = error + ". FtpErrorCode=" + iReply + ", ErrorMsg=" + sReplyString;
      
      throw new NonFatalException(error);
   }
}
