/*
 * A SecureSocketFactory built on the com.sun.net.ssl API. All instances share one SSL socket
 * factory, set up at class load with RelaxedTrustManager as its trust manager. Each open method
 * makes a TLS connection, either directly or over a socket already tunnelled through a proxy. It
 * then checks the certificate's names against the expected DNS name and, when keys are given,
 * checks the peer's keys with CertChainVerifier, throwing IOException if either check fails.
 */
package com.alrero.backup;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.net.Socket;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class eO extends SecureSocketFactory {
    private static final TrustManager[] trustManagers;
    private static SSLSocketFactory factory;
    private Jvm13HostnameVerifier hostVerifier;
    private String hostName;

    static {
        // One trust manager serves every instance and every connection, so its store is loaded
        // only once per JVM.
        trustManagers = new TrustManager[]{new RelaxedTrustManager()};
        try {
            // When PlatformFlags asks for it, the Sun JSSE provider and its URL protocol handlers
            // are registered before the context is requested, so that "SSL" can be found.
            if (PlatformFlags.useSunJsseProvider) {
                System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
                Security.addProvider(new Provider());
            }
            SSLContext instance = SSLContext.getInstance("SSL");
            instance.init(null, trustManagers, new SecureRandom());
            factory = instance.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public eO() {
        this.hostVerifier = new Jvm13HostnameVerifier();
    }

    @Override
    public final Socket openSocket(String host, int port, String dnsName, PublicKey[] keys) {
        try {
            // hostName is instance state that each open call overwrites, so one instance should
            // not open sockets from several threads at once.
            this.hostName = dnsName;
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
            // getSession starts the handshake if it has not happened yet, so the certificate is in
            // hand before the name check. The check uses dnsName rather than the host that was
            // connected to, which lets host be an address.
            if (!Jvm13HostnameVerifier.matchCertificate(this.hostName, socket.getSession())) {
                throw new IOException(new StringBuilder("[SSLSocketJVM13.getSSLSocket] Hostname verifying failed. sDNSname='")
                        .append(this.hostName).append("' doesn't match any name on the SSL certificate. Session=")
                        .append(socket.getSession()).toString());
            }
            // Key checking is optional: a null or empty array skips it, and only the hostname
            // check applies.
            if (keys != null && keys.length > 0) {
                new CertChainVerifier();
                if (!CertChainVerifier.verifyPeerKeys(keys, socket.getSession())) {
                    throw new IOException(new StringBuilder("[SSLSocketJVM13.getSSLSocket] CA verifying failed. Session=")
                            .append(socket.getSession()).toString());
                }
            }
            return socket;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final Socket openSocketThruProxy(String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String dnsName, PublicKey[] keys) {
        try {
            this.hostName = dnsName;
            // A plain socket goes to the proxy first; ProxyAuthenticator runs the HTTP proxy
            // exchange on it for the target host and port before TLS is layered on top.
            Socket socket = new Socket(proxyHost, proxyPort);
            ProxyAuthenticator.connectHttpProxy(socket, host, port, proxyUser, proxyPassword);
            // With autoClose set to true, closing the TLS socket also closes the proxy socket
            // underneath.
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
            if (sslSocket == null) {
                sslSocket.close();
                throw new IOException("[SSLSocketJVM13.getSSLSocket] Cannot get SSL Socket. There is issue in your network connection!");
            }
            if (!Jvm13HostnameVerifier.matchCertificate(this.hostName, sslSocket.getSession())) {
                throw new IOException(new StringBuilder("[SSLSocketJVM13.getSSLSocketThruProxy] Hostname verifying failed. sDNSname='")
                        .append(this.hostName).append("' doesn't match any name on the SSL certificate. Session=")
                        .append(sslSocket.getSession()).toString());
            }
            if (keys != null && keys.length > 0) {
                new CertChainVerifier();
                if (!CertChainVerifier.verifyPeerKeys(keys, sslSocket.getSession())) {
                    throw new IOException(new StringBuilder("[SSLSocketJVM13.getSSLSocketThruProxy] CA verifying failed. Session=")
                            .append(sslSocket.getSession()).toString());
                }
            }
            return sslSocket;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final Socket openSocketThruSocks(String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String dnsName, PublicKey[] keys) {
        try {
            this.hostName = dnsName;
            Socket socket = new Socket(proxyHost, proxyPort);
            // Works like the HTTP proxy path, except that the SOCKS exchange is made on the plain
            // socket before TLS starts.
            ProxyAuthenticator.connectSocks(socket, host, port, proxyUser, proxyPassword);
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
            if (!Jvm13HostnameVerifier.matchCertificate(this.hostName, sslSocket.getSession())) {
                throw new IOException(new StringBuilder("[SSLSocketJVM13.getSSLSocketThruSocks] Hostname verifying failed. sDNSname='")
                        .append(this.hostName).append("' doesn't match any name on the SSL certificate. Session=")
                        .append(sslSocket.getSession()).toString());
            }
            if (keys != null && keys.length > 0) {
                new CertChainVerifier();
                if (!CertChainVerifier.verifyPeerKeys(keys, sslSocket.getSession())) {
                    throw new IOException(new StringBuilder("[SSLSocketJVM13.getSSLSocketThruSocks] CA verifying failed. Session=")
                            .append(sslSocket.getSession()).toString());
                }
            }
            return sslSocket;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
