/*
 * Reads and writes files on an SFTP server through a single JSch session and a pool of SFTP
 * channels, and also creates folders, renames, deletes, lists folders and reads file attributes.
 * The constructor puts BouncyCastle first among the security providers, normalises topDir and
 * connects at once. Each operation borrows a channel with getChannelSftp and hands it back with
 * releaseChannel. A failed attempt sets session to null, so the next borrow reconnects. The
 * folder, rename, delete, attribute and listing operations each try up to two times. Attributes
 * are cached by resolved path, and rename and delete update that cache. The returned streams own
 * their channel until they are closed.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FilePathValidator;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.HostKeyChangedException;
import com.ixdaria.afc.cloud.HostKeyNotTrustedException;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.ProgressOutputStream;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.ThrottledInputStream;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.Cache;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * T is the caller's access-info type; getAccessInfo2 hands it back with that type, while
 * getAccessInfo exposes the same object as IAccessInfo.
 */
public class SftpManager<T extends CloudAccessInfo> extends CloudManager
{
    protected T            accessInfo;
    
    /**
     * host, user, password and port are copied once in the constructor, and every reconnect in
     * getChannelSftp and existsFile uses these copies.
     */
    protected String       host;
    
    private String         user;
    
    private String         password;
    
    /**
     * Remote root that relative paths are placed under; it is normalised in the constructor, and
     * SftpPathResolver reads it through getTopDir.
     */
    protected String       topDir;
    
    private int            port;
    
    /**
     * Attribute cache keyed by the path that pathResolver.validatePath returns; checkFileType and
     * renameTo read it, fetchFileAttribute fills it, and renameTo and deleteFile remove entries
     * their changes make stale.
     */
    private Cache          cache;
    
    /**
     * Created on the first getDelegate call and kept afterwards; each reconnect asks it for a
     * fresh Session.
     */
    protected JSch         jsch;
    
    /**
     * Replaced on each reconnect and set to null by failing operations; the next getChannelSftp
     * that has to open a channel then calls openChannel on null, lands in its catch block and
     * builds a new session, though pooled channels are still handed out first.
     */
    public volatile Session     session;
    
    /**
     * HTTP proxy applied to every new session; null when the access info has none.
     */
    private ProxyHTTP      proxy;
    
    /**
     * Idle connected SFTP channels, guarded by the list's own monitor; released channels go to the
     * end and borrowers take from the front.
     */
    private LinkedList<ChannelSftp> channelPool        = null;
    
    /**
     * Turns each (parent, name) pair into the remote path used for SFTP calls and as the cache
     * key.
     */
    private FilePathValidator pathResolver = null;
    
    @SneakyThrows
    public SftpManager(T accessInfo, File accessInfoHome, ConcurrencyManager cm, CloudEventSource eventSrc,
            BandwidthThrottle bandwidthThrottle)
    {
        super(accessInfoHome, cm, eventSrc, bandwidthThrottle);
        
        try
        {
            // BouncyCastle must be provider number one: if it is registered lower down it is
            // removed and re-inserted at position 1, and if it is absent it is loaded by name and
            // inserted there. Because Class.forName is used, a missing jar surfaces as the
            // CloudException below rather than as a link error.
            boolean bAddProvider = true;
            if( Security.getProvider("BC") != null )
            {
                bAddProvider = false;
                if( !"BC".equals(Security.getProviders()[0].getName()) )
                {
                    Security.removeProvider("BC");
                    bAddProvider = true;
                }
            }
            if( bAddProvider )
            {
                Class bken_prov = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                Object handler = bken_prov.newInstance();
                Method handle_method = Security.class.getDeclaredMethod("insertProviderAt", new Class[] { Provider.class,
                        Integer.TYPE });
                handle_method.invoke(null, new Object[] { handler, Integer.valueOf(1) });
            }
        }
        catch( Throwable e )
        {
            // Any failure while placing the provider aborts construction.
            throw new CloudException("[SFtpManager.init] Failed to find BouncyCastle library file. Please add this to your classpath", e);
        }
        
        this.accessInfo = accessInfo;
        this.host = accessInfo.getServerName();
        this.port = accessInfo.getPort();
        this.user = accessInfo.getAccountName();
        this.password = accessInfo.getAccountSecret();
        // topDir is normalised once here and read later by mkdirs, listFolder and the path
        // resolver. Example: "~/backup/" loses its trailing slash to become "~/backup" and then
        // turns into "./backup"; a bare "~" or a null top dir becomes ".".
        this.topDir = (accessInfo.getTopDir() == null) ? "." : accessInfo.getTopDir();
        String sFileSeperator = "/";
        if( topDir.endsWith(sFileSeperator) )
        {
            topDir = topDir.substring(0, topDir.length() - 1);
        }
        if( topDir.equals("~") )
        {
            topDir = ".";
        }
        else if( topDir.length() > 1 && topDir.startsWith("~") )
        {
            topDir = "." + topDir.substring(1, topDir.length());
        }
        // A leading "./." is cut so the path starts at the second dot: substring skips one
        // character plus the separator, so "./.config" becomes ".config".
        if( topDir.startsWith("." + sFileSeperator + ".") )
        {
            topDir = topDir.substring(1 + sFileSeperator.length(), topDir.length());
        }
        
        jsch = null;
        
        session = null;
        
        // The manager is passed twice: once as SftpManager for topDir, and once as the
        // CloudManager that the base validator takes.
        pathResolver = new SftpPathResolver(this, this, SftpManager.class.getSimpleName());
        
        if( accessInfo.getProxyInfo() != null )
        {
            ProxyInfo proxyInfo = accessInfo.getProxyInfo();
            proxy = new ProxyHTTP(proxyInfo.getHost(), Integer.valueOf(proxyInfo.getPort()));
            // Credentials are set only for a non-empty user name, so getUserName must not return
            // null here.
            if( !proxyInfo.getUserName().isEmpty() )
            {
                proxy.setUserPasswd(proxyInfo.getUserName(), proxyInfo.getPassword());
            }
        }
        else
        {
            proxy = null;
        }
        
        channelPool = new LinkedList<ChannelSftp>();
        
        // Built with a bound of 16384 before getDelegate runs; createConcurrencyManager returns
        // this same instance.
        cache = new BoundedCache(16384); 
        
        // Connecting during construction means a bad host, login or host key fails the constructor
        // with the exceptions that getDelegate maps.
        String message = getDelegate();
        if( infoEnabled )
        {
            System.out.println(message);
        }
    }
    
    /**
     * Connects to the server and returns a login status message.
     * 
     * @return
     */
    @SneakyThrows
    protected String getDelegate()
    {
        String msg = "[SFtpManager.login] Failed to access SFTP";
        FixedHostKeyRepository hostKeyRepo = new FixedHostKeyRepository(host, accessInfo.getHost());
        try
        {
            // The host key repository is installed only when jsch is first created. On the first
            // call session is still null, so getChannelSftp takes its reconnect branch, which
            // creates and connects the session. The channel it opens goes straight into the pool
            // for the next operation.
            if( jsch == null )
            {
                jsch = new JSch();
                jsch.setHostKeyRepository(hostKeyRepo);
            }
            
            // open one channel and return it to the pool
            releaseChannel(getChannelSftp(), false);
            
            // session is set by now, because getChannelSftp either reused it or rebuilt it.
            return "Login successfully, Account ID: " + session.getUserName();
        }
        catch( JSchException e )
        {
            // Causes are told apart by message prefix. A changed host key reports the stored key
            // and both fingerprints, and an untrusted key reports the offered key's fingerprint.
            String phrase = e.getMessage();
            if( phrase != null && phrase.startsWith("SSH_MSG_DISCONNECT: 2 Too many authentication failures") )
            {
                throw new LoginFailedException(accessInfo, e);
            }
            if( phrase != null && phrase.startsWith("HostKey has been changed") )
            {
                throw new HostKeyChangedException(accessInfo.getHost(), hostKeyRepo.getKeyString(),
                        FixedHostKeyRepository.getFingerprint(jsch, host, accessInfo.getHost()),
                        FixedHostKeyRepository.getFingerprint(jsch, host, hostKeyRepo.getKeyString()));
            }
            if( phrase != null && phrase.startsWith("reject HostKey") )
            {
                throw new HostKeyNotTrustedException(hostKeyRepo.getKeyString(),
                        FixedHostKeyRepository.getFingerprint(jsch, host, hostKeyRepo.getKeyString()));
            }
            // Any other JSch failure counts as a connect failure; exceptions that are not from
            // JSch become CloudFatalException below.
            throw new ConnectFailedException(msg, e);
        }
        catch( Exception e )
        {
            throw new CloudFatalException(msg, e);
        }
    }
    
    /**
     * Returns the shared attribute cache built in the constructor.
     */
    protected final Cache createConcurrencyManager()
    {
        return cache;
    }
    
    /**
     * Borrows a connected SFTP channel: a pooled one if there is one, otherwise a new channel on
     * the current session. If that open fails for any reason, including a null or dropped session,
     * it builds a new session with the stored credentials, the proxy, strict host-key checking and
     * a 30000 ms keep-alive, then tries the open once more. A second failure propagates as
     * JSchException. The pool lock is held only for the check and removal, so connecting never
     * blocks releases.
     */
    private ChannelSftp getChannelSftp() throws JSchException
    {
        synchronized( channelPool )
        {
            if( !channelPool.isEmpty() )
            {
                logDebug("SFtpManager.getChannelSftp", channelPool.size() + " # of available channels are found.");
                return channelPool.removeFirst();
            }
        }
        
        try
        {
            ChannelSftp sftp = (ChannelSftp)session.openChannel("sftp");
            sftp.connect();
            return sftp;
        }
        catch( Throwable e )
        {
            // reconnect the session and retry
            session = jsch.getSession(user, host, port);
            if( proxy != null )
            {
                session.setProxy(proxy);
            }
            // With strict checking on, keys are judged by the repository installed on jsch, so an
            // unknown or changed key makes connect fail.
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setPassword(password);
            session.setServerAliveInterval(30000);
            // Daemon I/O threads do not keep the JVM running on their own.
            session.setDaemonThread(true);
            session.connect();
            ChannelSftp sftp = (ChannelSftp)session.openChannel("sftp");
            sftp.connect();
            return sftp;
        }
    }
    
    /**
     * Opens and connects an exec channel that runs the given string as a remote command; no
     * command is set when it is null. It uses the same reconnect-and-retry-once path as
     * getChannelSftp. Exec channels are not pooled, so the caller owns the returned channel and
     * must disconnect it.
     */
    protected final ChannelExec existsFile(String dir) throws JSchException
    {
        try
        {
            ChannelExec exec = (ChannelExec)session.openChannel("exec");
            if( dir != null )
            {
                exec.setCommand(dir);
            }
            ((ChannelExec)exec).connect();
            return exec;
        }
        catch( Throwable e )
        {
            // reconnect the session and retry
            session = jsch.getSession(user, host, port);
            if( proxy != null )
            {
                session.setProxy(proxy);
            }
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setPassword(password);
            session.setServerAliveInterval(30000);
            session.setDaemonThread(true);
            session.connect();
            ChannelExec exec = (ChannelExec)session.openChannel("exec");
            if( dir != null )
            {
                exec.setCommand(dir);
            }
            ((ChannelExec)exec).connect();
            return exec;
        }
    }
    
    /**
     * Returns the channel to the pool, or disconnects it if an error occurred.
     * 
     * @param sftp
     * @param errorOccurred
     */
    void releaseChannel(ChannelSftp sftp, boolean errorOccurred)
    {
        // Null is ignored, so finally blocks can release even when borrowing failed. Each channel
        // must be released only once; the streams' closed flags make sure of that for them.
        if( sftp == null )
        {
            return;
        }
        
        logDebug("SFtpManager.releaseChannelSftp", "Releasing ChannelSftp ...");
        
        // A channel that saw an error is disconnected instead of pooled, so it is never handed out
        // again.
        if( errorOccurred )
        {
            sftp.disconnect();
            return;
        }
        
        synchronized( channelPool )
        {
            // Adding at the end while getChannelSftp removes from the front makes reuse first-in,
            // first-out.
            channelPool.add(sftp);
        }
    }
    
    public final T getAccessInfo2()
    {
        return accessInfo;
    }
    
    @Override
    public final synchronized void shutdown2()
    {
        // Nothing to do before the first connection or after an earlier shutdown.
        if( session == null )
        {
            return;
        }
        try
        {
            super.shutdown2();
        }
        finally
        {
            // This block runs even if the base shutdown throws, and disconnect errors are
            // swallowed, so session is always cleared.
            try
            {
                session.disconnect();
            }
            catch( Exception e )
            {
            }
            
            session = null;
        }
        
        logDebug("SFtpManager.shutdown", "Completed successfully.");
    }
    
    @SneakyThrows
    public synchronized InputStream openInputStream2(String sParent, String sName)
    {
        // Timing is taken only when performEnabled; the finally block prints elapsed milliseconds,
        // e.g. 12,500,000 ns prints as 12 ms.
        long lStartTime = performEnabled ? System.nanoTime() : 0L;
        
        // isFile answers from the cache or the server, so a directory or a missing path is refused
        // before any channel is borrowed.
        if( !isFile(sParent, sName) )
        {
            String msg = " Target is not a file, sParent=" + sParent + ", sName=" + sName;
            logDebug("SFtpManager.getInputStream", msg);
            throw new CloudException("SFtpManager.getInputStream" + msg);
        }
        
        String sPath = pathResolver.validatePath(sParent, sName);
        
        if( infoEnabled )
        {
            System.out.println("[SFtpManager.getInputStream] " + sPath);
        }
        
        ChannelSftp sftp = null;
        try
        {
            // On success the channel belongs to the returned stream and goes back to the pool only
            // when that stream is closed. If get fails the channel is disconnected.
            sftp = getChannelSftp();
            InputStream is = sftp.get(sPath);
            SftpInputStream sis = new SftpInputStream(this, sftp, is, sPath);
            
            // With encryption enabled the chain is progress, then a 256 KiB buffer, then the
            // throttle, then the SFTP stream; otherwise progress counting sits directly on the
            // SFTP stream.
            InputStream sisWithProgress;
            if( isEncryptionEnabled() )
            {
                ThrottledInputStream throttledStream = new ThrottledInputStream(sis, ioConfig);
                InputStream bufferedInputStream = new BufferedInputStream(throttledStream, 256 * 1024);
                sisWithProgress = new ProgressInputStream(bufferedInputStream, eventManager);
            }
            else
            {
                sisWithProgress = new ProgressInputStream(sis, eventManager);
            }

            return sisWithProgress;
        }
        catch( JSchException e )
        {
            // No channel was obtained when getChannelSftp throws, so there is nothing to release.
            logError("SFtpManager.getInputStream", "getChannelSftpIO", e, "Path: " + sPath);
            throw new CloudException("[SFtpManager.getInputStream] " + sPath + " caused JSchException, error: "
                    + e.getMessage(), e);
        }
        catch( SftpException e )
        {
            logError("SFtpManager.getInputStream", "Channel.get", e, "Path: " + sPath);
            // get failed after a channel was borrowed, so that channel is disconnected rather than
            // pooled.
            releaseChannel(sftp, true);
            throw new CloudException("[SFtpManager.getInputStream] " + sPath + " caused SftpException, error: "
                    + e.getMessage(), e);
        }
        finally
        {
            if( performEnabled )
            {
                long lElapsed = System.nanoTime() - lStartTime;
                System.out.println("[SFtpManager.getInputStream] takes " + (lElapsed / 1000000L) + "ms to complete.");
            }
        }
    }
    
    @SneakyThrows
    public synchronized OutputStream openOutputStream(String sParentPath, String sTargetFileName)
    {
        long lStartTime = performEnabled ? System.nanoTime() : 0L;
        
        String sTargetFilePath = null;
        
        // validatePath may return null or an empty string; both are refused before a channel is
        // borrowed.
        if( (sTargetFilePath = pathResolver.validatePath(sParentPath, sTargetFileName)) == null )
        {
            String msg = " null target file name";
            logDebug("SFtpManager.getOutputStream", msg);
            throw new CloudException("SFtpManager.getOutputStream" + msg);
        }
        
        if( "".equals(sTargetFilePath) )
        {
            String msg = " empty target file name";
            logDebug("SFtpManager.getOutputStream", msg);
            throw new CloudException("SFtpManager.getOutputStream" + msg);
        }

        if( infoEnabled )
        {
            System.out.println("[SFtpManager.getOutputStream] " + sTargetFilePath);
        }
        
        ChannelSftp sftp = null;
        try
        {
            sftp = getChannelSftp();
            // OVERWRITE replaces an existing remote file. Unlike openInputStream2, no type check
            // is made first.
            OutputStream os = sftp.put(sTargetFilePath, ChannelSftp.OVERWRITE);
            // From here the SftpOutputStream owns the channel and releases it on close,
            // disconnecting it if any write, flush or close failed.
            SftpOutputStream sos = new SftpOutputStream(this, os, sTargetFilePath, sftp);

            OutputStream sosWithProgress;
            // Same layering as in openInputStream2: the stream is buffered and throttled only when
            // encryption is enabled.
            if (isEncryptionEnabled())
            {
                ThrottledOutputStream throttledStream = new ThrottledOutputStream(sos, ioConfig);
                OutputStream bufferedOutputStream = new BufferedOutputStream(throttledStream, 256 * 1024);
                sosWithProgress = new ProgressOutputStream(bufferedOutputStream, eventManager);
            }
            else
            {
                sosWithProgress = new ProgressOutputStream(sos, eventManager);
            }

            return sosWithProgress;
        }
        catch( JSchException e )
        {
            logError("SFtpManager.getOutputStream", "getChannelSftpIO", e, "Path: " + sTargetFilePath);
            throw new CloudException("[SFtpManager.getOutputStream] " + sTargetFilePath + " caused JSchException, error: "
                    + e.getMessage(), e);
        }
        catch( SftpException e )
        {
            logError("SFtpManager.getOutputStream", "put", e, "Path: " + sTargetFilePath);
            releaseChannel(sftp, true);
            throw new CloudException("[SFtpManager.getOutputStream] " + sTargetFilePath + " caused SftpException, error: "
                    + e.getMessage(), e);
        }
        finally
        {
            if( performEnabled )
            {
                long lElapsed = System.nanoTime() - lStartTime;
                System.out.println("[SFtpManager.getOutputStream] takes " + (lElapsed / 1000000L) + "ms to complete.");
            }
        }
    }
    
    /**
     * Creates path and every ancestor, parents first, by recursing on FileUtil.getParentPath until
     * that yields null or "~". Each level makes up to two attempts. A failure records the
     * exception and sets session to null so the next borrow reconnects, and the finally block
     * disconnects that attempt's channel.
     */
    @SneakyThrows
    private void mkTopDir(String path)
    {
        if( path == null || "~".equals(path) )
        {
            return;
        }
        final String CLASS = "SFtpManager.mkTopDir";
        
        mkTopDir(FileUtil.getParentPath(path));
        
        Exception ex = null;
        for( int i = 0; i < 2; i++ )
        {
            ChannelSftp sftp = null;
            
            try
            {
                sftp = getChannelSftp();
                
                try // to lstat the target, in case that the target already exists
                {
                    // lstat throws when nothing is there; that exception is swallowed and mkdir
                    // follows. An existing entry that is not a directory also falls through to
                    // mkdir, which then fails.
                    SftpATTRS attrs = sftp.lstat(path);
                    
                    // the target already exists as a directory
                    if( attrs != null && attrs.isDir() )
                    {
                        return;
                    }
                }
                catch( SftpException e )
                {
                }
                
                sftp.mkdir(path);

                // A second lstat confirms the new directory before returning.
                SftpATTRS attrs = sftp.lstat(path);
                
                if( attrs == null )
                {
                    throw new CloudException("[" + CLASS + "] Failed to mkdir '" + path + "'");
                }
                return;
            }
            catch( SftpException e )
            {
                ex = e;
                session = null;
            }
            catch( JSchException e )
            {
                ex = e;
                session = null;
            }
            catch( IOException e )
            {
                ex = e;
                session = null;
            }
            finally
            {
                // session is null only when this attempt failed, so a good channel returns to the
                // pool and a suspect one is disconnected.
                releaseChannel(sftp, session == null);
            }
        }
        
        // Reached only after both attempts failed; ex holds the error from the second attempt.
        throw new CloudException("[" + CLASS + "] Failed to open sftp session for '" + path + "'", ex);
    }
    
    /**
     * Creates sDir and its missing parents under topDir, and returns true when sDir already exists
     * as any type. Parents are created by recursion before the target, so each level does its own
     * existence check and mkdir.
     */
    @SneakyThrows
    public synchronized boolean mkdirs(String sDir)
    {
        if( infoEnabled )
        {
            System.out.println("[SFtpManager.mkdirs] " + sDir);
        }
        
        final String CLASS = "SFtpManager.mkdirs";
        
        // When no directory is named, this makes sure the top directory chain itself exists.
        if( sDir == null || "".equals(sDir) )
        {
            mkTopDir(resolveDir(sDir));
            return true;
        }

        if( ".".equals(sDir) )
        {
            return true;
        }
        
        long lStartTime = performEnabled ? System.nanoTime() : 0L;
        
        String sParentPath = FileUtil.getParentPath(sDir);
        String sCurrentName = FileUtil.getFileName(sDir);
        
        // exists is only an existence check (type 0); an existing entry of any type counts as
        // success.
        if( exists(sParentPath, sCurrentName) )
        {
            return true;
        }
        
        // Forcefully ensure that the parentpath exists.
        mkdirs(sParentPath);
        String sTargetPath = sDir;
        final String sFileSeparator = "/";
        // Skipped for "/" and for "." when topDir is also "."; both are treated as already
        // present.
        if( !sFileSeparator.equals(sTargetPath)
            && ((topDir == null || !topDir.equals(sTargetPath)) || !topDir.equals(".")) )
        {
            if( sTargetPath.endsWith(sFileSeparator) )
            {
                sTargetPath = sTargetPath.substring(0, sTargetPath.length() - 1);
            }
            if( sTargetPath.startsWith(sFileSeparator) )
            {
                sTargetPath = sTargetPath.substring(1, sTargetPath.length());
            }
            
            // The path is made relative to topDir unless it already is topDir or lies under it.
            // "./backup2" does not count as lying under "./backup".
            if( !(sTargetPath.equals(topDir) || sTargetPath.startsWith(topDir + sFileSeparator)) )
            {
                // Example with topDir "./backup": "/docs/2/" becomes "docs/2" and then
                // "./backup/docs/2", while "./backup/docs" is kept as is.
                sTargetPath = topDir + sFileSeparator + sTargetPath;
            }
            
            logDebug(CLASS, "Target path \"" + sTargetPath + "\"");
            
            if( infoEnabled )
            {
                System.out.println("[" + CLASS + "] " + sTargetPath);
            }
            
            Exception ex = null;
            for( int i = 0; i < 2; i++ )
            {
                ChannelSftp sftp = null;
                try
                {
                    sftp = getChannelSftp();
                    sftp.mkdir(sTargetPath);
                    
                    // Success is confirmed by fetching the new entry's attributes; a null result
                    // after a mkdir that did not throw gives false, not an exception.
                    FileAttribute attr = getFileAttribute3(sParentPath, sCurrentName);
                    if( attr != null )
                    {
                        return true;
                    }
                    logDebug(CLASS, "getFileAttribute() return null after ChannelSftp.mkdir(), path: " + sTargetPath);
                    return false;
                }
                catch( JSchException e )
                {
                    ex = e;
                    session = null;
                }
                catch( SftpException e )
                {
                    // only SSH_FX_FAILURE is retried
                    boolean blnEcxistsError = (e.id == 4);
                    // Any other status ends the call at once with CloudException; id 4 counts as a
                    // failed attempt and forces a reconnect.
                    if( !blnEcxistsError )
                    {
                        logError(CLASS, "ChannelSftp.mkdir", e, "Path: " + sTargetPath);
                        throw new CloudException("[" + CLASS + "] " + sTargetPath + " cause SftpException, error: "
                                + e.getMessage(), e);
                    }
                    ex = e;
                    session = null;
                }
                catch( IOException e )
                {
                    ex = e;
                    session = null;
                }
                finally
                {
                    // Timing is printed after every attempt and measured from the method start, so
                    // a retried call prints twice and the second figure includes the first
                    // attempt.
                    releaseChannel(sftp, session == null);
                    
                    if( performEnabled )
                    {
                        long lElapsed = System.nanoTime() - lStartTime;
                        System.out.println("[" + CLASS + "] takes " + (lElapsed / 1000000L) + "ms to complete.");
                    }
                }
            }
            throw new CloudException("[SFtpManager.mkTopDir] Failed to open sftp session for '" + sDir + "'", ex);
        }
        else
        {
            logDebug(CLASS, "No need to create this path: " + sTargetPath);
            return true;
        }
    }
    

    /**
     * Returns whether the path exists.
     */
    public boolean exists(String parentPath, String name)
        throws CloudException
    {
        // Type 0 asks only whether the entry exists, not whether it is a file or a directory.
        return checkFileType(parentPath, name, 0);
    }

    
    /**
     * iType: 0 = exists, 1 = is a file, 2 = is a directory
     */
    private boolean checkFileType(String parentPath, String name, int iType) throws CloudException
    {
        // Only the existence check is timed here; isFile and isDirectory time themselves.
        long lStartTime = (performEnabled && (iType == 0)) ? System.nanoTime() : 0L;

        // Any code other than 0, 1 or 2 is rejected before any path work.
        if( iType != 0 && iType != 2 && iType != 1 )
        {
            String msg = " Unknown file type checking of " + iType;
            logDebug("SFtpManager.exists", msg);
            throw new CloudException("SFtpManager.exists" + msg);
        }
        
        String sFilePath = pathResolver.validatePath(parentPath, name);
                
        if( infoEnabled )
        {
            switch( iType )
            {
            case 0:
                System.out.println("[SFtpManager.exists] " + sFilePath);
                break;
            case 1:
                System.out.println("[SFtpManager.isFile] " + sFilePath);
                break;
            case 2:
                System.out.println("[SFtpManager.isDir] " + sFilePath);
            }
        }
        
        if( sFilePath == null )
        {
            String msg = " null file name.";
            logDebug("SFtpManager.exists", msg);
            throw new CloudException("SFtpManager.exists" + msg);
        }
        
        // The server is asked unless the path is empty, or the path and topDir are both "."; those
        // mean the top directory, and the code after this block treats it as an existing
        // directory: exists and isDirectory return true, isFile returns false.
        if( !"".equals(sFilePath) && ((topDir == null || !topDir.equals(sFilePath)) || !topDir.equals(".")) )
        {
            boolean bool1 = false;
            boolean bool2 = false;
            
            try
            {
                FileAttribute attr;
                // A cached attribute answers without a server round trip; otherwise
                // getFileAttribute3 looks the entry up, and a null result leaves both flags false.
                if( (attr = (FileAttribute)cache.get(sFilePath)) != null )
                {
                    bool1 = true;
                    bool2 = attr.getFileSystemObjectType().equals(FileType.DIRECTORY);
                } 
                else if( (attr = getFileAttribute3(parentPath, name)) != null )
                {
                    bool1 = true;
                    bool2 = attr.getFileSystemObjectType().equals(FileType.DIRECTORY);
                }
                
                // bool1 means the entry exists and bool2 means it is a directory. Example: a
                // cached directory gives true and true, so type 1 returns false while types 0 and
                // 2 return true; a missing path returns false for all three types.
                switch( iType )
                {
                case 1:
                    bool1 &= !bool2;
                    return bool1;
                case 2:
                    bool1 &= bool2;
                    return bool1;
                }
            	
            	return bool1;
            }
            finally
            {
                if( performEnabled && (iType == 0) )
                {
                    long lElapsed = System.nanoTime() - lStartTime;
                    System.out.println("[SFtpManager.exists] takes " + (lElapsed / 1000000L) + "ms to complete.");
                }
            }
        }
        
        if( iType == 0 )
        {
            return true;
        }
        if( iType == 2 )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the path is an existing regular file (any
     * non-directory) and creates nothing.
     */
    public boolean isFile(String parentPath, String name)
            throws CloudException
    {
        long lStartTime = performEnabled ? System.nanoTime() : 0L;
        
        try
        {
            // The timing covers the whole check, including any server lookup for a path that is
            // not cached.
            return checkFileType(parentPath, name, 1);
        }
        finally
        {
            if( performEnabled )
            {
                long lElapsed = System.nanoTime() - lStartTime;
                System.out.println("[SFtpManager.isFile] takes " + (lElapsed / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Returns whether the path is an existing directory.
     */
    public boolean isDirectory(String parentPath, String name)
        throws CloudException
    {
        long lStartTime = performEnabled ? System.nanoTime() : 0L;
        
        try
        {
            return checkFileType(parentPath, name, 2);
        }
        finally
        {
            if( performEnabled )
            {
                long lElapsed = System.nanoTime() - lStartTime;
                System.out.println("[SFtpManager.isDir] takes " + (lElapsed / 1000000L) + "ms to complete.");
            }
        }
    }
    
    /**
     * Renames one entry, refusing non-empty directories, and moves its cache entry to the new
     * path. It makes up to two attempts: a connection failure sets session to null so the next
     * borrow reconnects, while an SFTP status error disconnects only the channel and keeps the
     * session.
     */
    @SneakyThrows
    public boolean renameTo(String parentPathFrom, String nameFrom, String parentPathTo, String nameTo)
    {
        if( infoEnabled )
        {
            System.out.println("[SFtpManager.renameTo] from " + resolvePath(parentPathFrom, nameFrom) + " to " + resolvePath(parentPathTo, nameTo));
        }
        String CLASS = "SFtpManager.renameTo";
        
        long lStartTime = performEnabled ? System.nanoTime() : 0L;

        String sFileNameFrom = pathResolver.validatePath(parentPathFrom, nameFrom);
        String sFileNameTo = pathResolver.validatePath(parentPathTo, nameTo);
        
        Exception ex = null;
        for( int i = 0; i < 2; i++ )
        {
            ChannelSftp sftp = null;
            FileAttribute attrFrom = null;
            try
            {
                // The source attribute is read back from the cache after exists. If nothing is
                // cached, the missing source is only logged and the rename is still sent to the
                // server.
                if( exists(parentPathFrom, nameFrom) )
                {
                    attrFrom = (FileAttribute)cache.get(sFileNameFrom);
                }
                
                if( attrFrom == null )
                {
                    logDebug(CLASS, "Source path not exist: " + sFileNameFrom);
                }
                else if( attrFrom.getFileSystemObjectType() != FileType.FILE )
                {
                    // This channel is reused for the rename below.
                    Vector lsResults = (sftp = getChannelSftp()).ls(sFileNameFrom);
                    
                    // a directory listing holds "." and "..", so more than 2 entries means it is not empty
                    if( lsResults.size() > 2 )
                    {
                        String errMsg = "Source path is a non-empty directory: " + sFileNameFrom;
                        logDebug(CLASS, errMsg);
                        throw new CloudException("[SFtpManager.renameTo] " + errMsg);
                    }
                }
                
                // Reuses the channel opened for ls, if there is one, so a single channel serves
                // both calls.
                sftp = (sftp != null) ? sftp : getChannelSftp();
                sftp.rename(sFileNameFrom, sFileNameTo);
                
                // The cache entry moves with the entry: the new attribute copies the old one under
                // the target path and name.
                cache.remove(sFileNameFrom); // remove old path
                SFtpFileAttribute fAttr = new SFtpFileAttribute(sFileNameTo, FileUtil.getFileName(sFileNameTo),
                                                                (SFtpFileAttribute)attrFrom);
                cache.put(sFileNameTo, fAttr);
                
                return true;
            }
            catch( JSchException e )
            {
                ex = e;
                session = null;
            }
            catch( SftpException e )
            {
                ex = e;
                // The channel is disconnected and set to null here, so the finally block does not
                // release it a second time; session is kept, so the retry uses the same session.
                releaseChannel(sftp, true);
                sftp = null;
            }
            catch( IOException e )
            {
                ex = e;
                session = null;
            }
            finally
            {
                releaseChannel(sftp, session == null);
                
                if( performEnabled )
                {
                    long lElapsed = System.nanoTime() - lStartTime;
                    System.out.println("[" + CLASS + "] takes " + (lElapsed / 1000000L) + "ms to complete.");
                }
            }
        }
        
        // After two failures the last error picks the message. Example: if the server answers both
        // rename attempts with the status text "Failure", the caller gets "... possible
        // destination already exists"; SSH_FX_NO_SUCH_FILE or "No such file" reports a missing
        // source.
        String msg = "[SFtpManager.renameTo] from: " + sFileNameFrom + ", to: " + sFileNameTo;
        if( ex instanceof SftpException )
        {
            SftpException sftpEx = (SftpException)ex;
            if( sftpEx.getMessage().equals("Failure") )
            {
                throw new CloudException(msg + ", " + "possible destination already exists", sftpEx);
            }
            if( sftpEx.id == ChannelSftp.SSH_FX_NO_SUCH_FILE || sftpEx.getMessage().equals("No such file") )
            {
                throw new CloudException(msg + ", " + "source file or directory does not exists", sftpEx);
            }
            throw new CloudException(msg + ", SFtpException: " + sftpEx.getMessage(), sftpEx);
        }
        throw new CloudException(msg + " cause error: " + ex.getMessage(), ex);
    }
        
    /**
     * Deletes a file with rm or an empty directory with rmdir. It returns false when the path is
     * absent and true after removal, and drops the cached attribute on success.
     */
    @SneakyThrows
    public boolean deleteFile(String parentPath, String name)
    {
        long lStartTime = performEnabled ? System.nanoTime() : 0L;
        
        final String sFileSeparator = "/";
        
        String sFilePath = pathResolver.validatePath(parentPath, name);
        
        if( infoEnabled )
        {
            System.out.println("[SFtpManager.delete] " + sFilePath);
        }
        
        if( sFilePath == null )
        {
            String msg = " null file name.";
            logDebug("SFtpManager.delete", msg);
            throw new CloudException("SFtpManager.delete" + msg);
        }
        
        // The empty path and "/" are refused, so the top or root directory cannot be removed
        // through this call.
        if( "".equals(sFilePath) || sFileSeparator.equals(sFilePath) )
        {
            String msg = " empty source file name, " + name;
            logDebug("SFtpManager.delete", msg);
            throw new CloudException("SFtpManager.delete" + msg);
        }
        
        Exception ex = null;
        for( int i = 0; i < 2; i++ )
        {
            ChannelSftp sftp = null;
            try
            {               
                // A missing target returns false on the first attempt without announcing a delete.
                if( !exists(parentPath, name) )
                {
                    logDebug("SFtpManager.delete", "Target path does not exists [" + sFilePath + "]");
                    return false;
                }
                
                // The delete is announced before removal; it is withdrawn only after both attempts
                // have failed, not on the success path.
                eventManager.startDelete(sFilePath);
                
                sftp = getChannelSftp();
                // isFile picks the command; any entry that is not a directory counts as a file,
                // and directories go to rmdir, which the server refuses when the directory is not
                // empty.
                if( isFile(parentPath, name) )
                {
                    sftp.rm(sFilePath);
                }
                else
                {
                    sftp.rmdir(sFilePath);
                }
                cache.remove(sFilePath);
                return true;
            }
            catch( JSchException e )
            {
                // Every failure, SFTP status errors included, sets session to null, so the channel
                // is disconnected and the next attempt reconnects.
                ex = e;
                session = null;
            }
            catch( SftpException e )
            {
                ex = e;
                session = null;
            }
            catch( IOException e )
            {
                ex = e;
                session = null;
            }
            finally
            {
                releaseChannel(sftp, session == null);
                
                if( performEnabled )
                {
                    long lElapsed = System.nanoTime() - lStartTime;
                    System.out.println("[SFtpManager.delete] takes " + (lElapsed / 1000000L) + "ms to complete.");
                }
            }
        }
        
        eventManager.cancelDelete(sFilePath);
        // The last error decides the outcome: "Failure" is read as a non-empty directory, and "No
        // such file" as a path that disappeared after the check. Both return false; anything else
        // is thrown.
        if( ex.getMessage().equals("Failure") )
        {
            logError("SFtpManager.delete", "rmdir", ex, "Possible non-empty directory: " + sFilePath);
            return false;
        }
        if( ex.getMessage().equals("No such file") )
        {
            logDebug("SFtpManager.delete", "Target path does not exists [" + sFilePath + "]");
            cache.remove(sFilePath);
            return false;
        }
        throw new CloudException("[SFtpManager.delete] ", ex);
    }
    
    /**
     * Returns the last-modified time, or 0 when the path does not exist.
     */
    public long lastModified(String parentPath, String name) throws CloudException
    {
        return lastModifiedOf(parentPath, name, null, false, false);
    }
    
	/**
	 * The path is looked up as a plain entry, with no type and neither gzip nor encryption, so
	 * getAttribute goes straight to fetchFileAttribute.
	 */
	protected long lastModifiedOf(String parentPath, String name,
			FileType fileType, boolean gzip, boolean encryption) throws CloudException {
		long lStartTime = performEnabled ? System.nanoTime() : 0L;
		if (infoEnabled) {
			System.out.println("[SFtpManager.lastModified] " + resolvePath(parentPath, name));
		}
    	
        try
        {
            FileAttribute attr = getAttribute(parentPath, name, null, false, false);
            if( attr == null )
                return 0L;
            return attr.getLastModified();
        }
        finally
        {
            if( performEnabled )
            {
                long lElapsed = System.nanoTime() - lStartTime;
                System.out.println("[SFtpManager.lastModified] takes " + (lElapsed / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Always throws; this manager does not change remote modification times.
     */
    public void setModifiedTime(String parentPath, String name, long lastModifiedTime) throws CloudException
    {
        throw new CloudException("SFtpManager.setLastModified(): function not support!");
    }
    
    /**
     * Escapes shell special characters with a backslash:
     * 
     * \$`"()&<>*';?|{}! and space; a newline is wrapped in single quotes
     * 
     * @param in
     * @return
     */
    public static String escapeShellArg(String in)
    {
        in = StringUtil.replace(in, "\\", "\\\\");
        in = StringUtil.replace(in, "$", "\\$");
        in = StringUtil.replace(in, "`", "\\`");
        in = StringUtil.replace(in, "\"", "\\\"");
        in = StringUtil.replace(in, "(", "\\(");
        in = StringUtil.replace(in, ")", "\\)");
        in = StringUtil.replace(in, "&", "\\&");
        in = StringUtil.replace(in, "<", "\\<");
        in = StringUtil.replace(in, ">", "\\>");
        in = StringUtil.replace(in, "*", "\\*");
        in = StringUtil.replace(in, "'", "\\'");
        in = StringUtil.replace(in, ";", "\\;");
        in = StringUtil.replace(in, "?", "\\?");
        in = StringUtil.replace(in, " ", "\\ ");
        in = StringUtil.replace(in, "|", "\\|");
        in = StringUtil.replace(in, "{", "\\{");
        in = StringUtil.replace(in, "}", "\\}");
        in = StringUtil.replace(in, "!", "\\!");
        in = StringUtil.replace(in, "\n", "'\n'");
        // Backslashes are doubled first, so the backslashes added by later steps are not doubled
        // again. The newline step runs after the quote step, so its own quotes stay unescaped.
        // Example: a b$ becomes a\ b\$.
        return in;
    }
    
    /**
     * Gzipped regular files are described by parseZipName from the name alone, with no server
     * call. If parsing throws, an error event is fired and the entry is looked up on the server as
     * plain, with both the gzip and encryption flags cleared.
     */
    @Override
    @SneakyThrows
    protected FileAttribute getAttribute(String parentPath, String name, FileType type, boolean isGzipped,
            boolean isEncrypted) throws CloudException
    {
        try
        {
            if( isGzipped && type == FileType.FILE )
            {
                return parseZipName(name);
            }
        }
        catch( CloudException e )
        {
            String msg = "[SFtpManager.getFileAttribute] Failed to parseZipName, " + name + ", in " + parentPath
                    + ". Treating it file as not gzipped ...";
            eventManager.fireErrorEvent(msg);
            isGzipped = false;
            isEncrypted = false;
        }
        
        return fetchFileAttribute(null, parentPath, name, type, isGzipped, isEncrypted);
    }
    
	/**
	 * Looks up one entry with lstat, so links are not followed by that call itself. For a link,
	 * the real path is resolved and described by a recursive call that passes the link path as
	 * originalPath; that result carries the link's path and name and is cached under the link path
	 * only. It makes up to two attempts with the usual reconnect on failure; a missing path
	 * returns null without a retry.
	 */
	@SneakyThrows
	private FileAttribute fetchFileAttribute(String originalPath,
			String parentPath, String name, FileType type, boolean gzipped, boolean encrypted) throws IOException {
        final String CLASS = "SFtpManager.getFileAttribute";
        
        long lStartTime = performEnabled ? System.nanoTime() : 0L;
        
        String sPath = pathResolver.validatePath(parentPath, name);

        if( infoEnabled )
        {
            System.out.println("[" + CLASS + "] sPath: " + sPath + (originalPath == null ? "" : ", sOriginalPath: " + originalPath));
        }
        
        Exception ex = null;
        for( int i = 0; i < 2; i++ )
        {
            ChannelSftp sftp = null;
            try
            {
                sftp = getChannelSftp();

                SftpATTRS sftpATTRS = sftp.lstat(sPath);

                if( sftpATTRS == null )
                {// No such file
                    return null;
                }
                else
                {
                    if( sftpATTRS.isLink() )
                    {
                        // realpath gives the target's canonical path. The recursive call borrows
                        // its own channel while this one is still held, so describing a link needs
                        // two channels at once.
                        String linkPath = sftp.realpath(sPath);
                        
                        FileAttribute attr = fetchFileAttribute(sPath, 
                        		FileUtil.getParentPath(linkPath), 
                        		FileUtil.getFileName(linkPath), type, gzipped, encrypted);
                        
                        if( attr != null )
                        {
                            cache.put(sPath, attr);
                            return attr;
                        }
                        
                        // If the target cannot be described, the link's own attributes are
                        // returned instead.
                        logDebug(CLASS, "Failed to obtain real attribute of link: " + sPath
                                + ", which pointed to " + linkPath);
                    }
                    FileAttribute attr = null;
                    // With originalPath set (the recursive case) nothing is cached here; the
                    // caller caches the result under the link path.
                    if( originalPath != null )
                    {
                        attr = new SFtpFileAttribute(originalPath, FileUtil.getFileName(originalPath),
                                sftpATTRS, gzipped, encrypted);
                    }
                    else
                    {
                        attr = new SFtpFileAttribute(sPath, name, sftpATTRS, gzipped, encrypted);
                        cache.put(sPath, attr);
                    }
                    return attr;
                }
            }
            catch( JSchException e )
            {
                ex = e;
                session = null;
            }
            catch( SftpException e )
            {
                if( e.id == 2 || e.getMessage().equals("No such file") )
                { // lstat throws SSH_FX_NO_SUCH_FILE when the path does not exist
                    return null;
                }
                ex = e;
                session = null;
            }
            catch( IOException e )
            {
                ex = e;
                session = null;
            }
            finally
            {
                releaseChannel(sftp, session == null);
                
                if( performEnabled )
                {
                    long lElapsed = System.nanoTime() - lStartTime;
                    System.out.println("[" + CLASS + "] takes " + (lElapsed / 1000000L) + "ms to complete.");
                }
            }
        }
        
        // ex holds the error from the second attempt.
        logError(CLASS, "lstat", ex, "Path: " + sPath);
        throw new CloudException("[" + CLASS + "] sPath: " + sPath + " failed. (" + ex.getMessage() + ")", ex);
    }
	
    /**
     * Lists the children of a folder under topDir and wraps them in an SFtpFolderIterator that is
     * given this manager. A missing folder yields an empty iterator instead of an error; other
     * failures get one retry with a reconnect.
     */
    @Override
    @SneakyThrows
    public FolderIterator<FileAttribute> listFolder(String sFolder, boolean includeHiddenFiles, boolean includeSubFolder) 
    {
        if( infoEnabled )
        {
            System.out.println("[SFtpManager.list] " + sFolder);
        }
        
        long lStartTime = performEnabled ? System.nanoTime() : 0L;
        
        String sFileSeperator = "/";
        String sFolderPath = sFolder;
        // One trailing slash and one leading slash are stripped, and topDir is always put in
        // front. Example with topDir "./backup": "/photos/" becomes "./backup/photos", and "" or
        // "/" lists "./backup" itself.
        if( sFolderPath.endsWith(sFileSeperator) )
        {
            sFolderPath = sFolderPath.substring(0, sFolderPath.length() - 1);
        }
        if( sFolderPath.startsWith(sFileSeperator) )
        {
            sFolderPath = sFolderPath.substring(1, sFolderPath.length());
        }
        
        sFolderPath = (sFolderPath.length() > 0) ? topDir + sFileSeperator + sFolderPath : topDir;
        
        Exception ex = null;
        for( int i = 0; i < 2; i++ )
        {
            ChannelSftp sftp = null;
            try
            {
                logDebug("SFtpManager.list", "list dir: " + sFolderPath);
                
                sftp = getChannelSftp();

                Vector<LsEntry> children = sftp.ls(sFolderPath);
                
                // The listing is changed in place to drop "." and "..", and the loop stops once
                // both are gone. Example: [".", "..", "a"] loses its first two entries, the loop
                // ends with cnt at 2, and ["a"] is left.
                int cnt = 0;
                Iterator<?> iter = children.iterator();
                while( iter.hasNext() )
                {
                    LsEntry lsEntry = (LsEntry)iter.next();
                    
                    String name = lsEntry.getFilename();
                    if( name.equals(".") || name.equals("..") )
                    { // remove "." and ".."
                        iter.remove();
                        cnt++;
                    }
                    
                    if( cnt >= 2 )
                    {
                        break;
                    }
                }
                
                SFtpFolderIterator it = SFtpFolderIterator.createIterator(sFolderPath, false, includeHiddenFiles, includeSubFolder, children);
                it.setCloudManager(this);
                return it;
            }
            catch( JSchException e )
            {
                ex = e;
                session = null;
            }
            catch( SftpException e )
            {
                if( e.id == 2 || e.getMessage().equals("No such file") )
                { // the folder does not exist, return an empty listing
                    SFtpFolderIterator it = SFtpFolderIterator.createIterator(sFolderPath, false, includeHiddenFiles, includeSubFolder, null);
                    it.setCloudManager(this);
                    return it;
                }
                ex = e;
                session = null;
            }
            catch( IOException e )
            {
                ex = e;
                session = null;
            }
            finally
            {
                releaseChannel(sftp, session == null);
                
                if( performEnabled )
                {
                    long lElapsed = System.nanoTime() - lStartTime;
                    System.out.println("[SFtpManager.list] takes " + (lElapsed / 1000000L) + "ms to complete.");
                }
            }
        }
        
        throw new CloudException("[SFtpManager.list] " + sFolderPath + " caused SftpException, error: " + ex.getMessage(), ex);
    }
    
    /**
     * Static, so the stream wrappers call it without needing a manager. It prints only when
     * debugEnabled: the log prefix, the label, the method, the exception class and message, the
     * optional note in parentheses, then the stack trace on standard error.
     */
    public static void logError(String label, String method, Exception ex, String msg)
    {
        if( debugEnabled )
        {
            StringBuilder sb = (new StringBuilder(LogUtil.getLogPrefix())).append(" [").append(label)
                    .append("] service:").append(method).append("(), Error Message = ").append(ex.getClass().getName())
                    .append(":").append(ex.getMessage());
            if( msg != null )
            {
                sb.append(" (").append(msg).append(")");
            }
            
            System.out.println(sb.toString());
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the same object as getAccessInfo2, typed as IAccessInfo.
     */
    @Override
    public final IAccessInfo getAccessInfo()
    {
        return accessInfo;
    }
}
