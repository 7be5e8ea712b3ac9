/*
 * An SSLSocketFactory that wraps a TLS context's factory and applies one fixed SSLParameters set
 * to every socket it creates. The parameters are built once in the constructor: the supported
 * cipher suites minus those named with an SSL_ prefix, a protocol list chosen by Java version, and
 * client authentication turned off. Callers can read the parameters back through getParameters.
 */
package com.alrero.backup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class ParameterizedSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;
    private SSLParameters parameters;

    public ParameterizedSocketFactory() {
        // Null key and trust managers make SSLContext.init fall back to the platform defaults.
        this(null, null);
    }

    public ParameterizedSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) {
        try {
            // Any checked exception from getInstance or init, such as NoSuchAlgorithmException or
            // KeyManagementException, reaches the catch below and is rethrown unchanged through
            // sneakyThrow, even though the constructor declares no exceptions.
            SSLContext instance = SSLContext.getInstance("TLS");
            instance.init(keyManagers, trustManagers, new SecureRandom());
            this.delegate = instance.getSocketFactory();
            String[] supportedCipherSuites = this.delegate.getSupportedCipherSuites();
            List arrayList = new ArrayList(supportedCipherSuites.length);
            for (String str : supportedCipherSuites) {
                // Only suites whose names do not start with SSL_ are kept, so the list offered in
                // the handshake leaves out every SSL_-prefixed suite the provider supports.
                if (!str.startsWith("SSL_")) {
                    arrayList.add(str);
                }
            }
            String[] strArr = new String[arrayList.size()];
            arrayList.toArray(strArr);
            this.parameters = new SSLParameters();
            this.parameters.setCipherSuites(strArr);
            // This is a string comparison, not a numeric one: "1.8" compares as at least "1.7" and
            // gets PROTOCOLS_JAVA7, while "1.6" gets PROTOCOLS_LEGACY.
            if (SystemInfo.javaVersion.compareTo("1.7") >= 0) {
                this.parameters.setProtocols(CertVerifier.PROTOCOLS_JAVA7);
            } else {
                this.parameters.setProtocols(CertVerifier.PROTOCOLS_LEGACY);
            }
            // The sockets are used on the client side, so the peer is never asked for a
            // certificate.
            this.parameters.setNeedClientAuth(false);
            this.parameters.setWantClientAuth(false);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns the live object, not a copy, so changes made to it affect every socket created
     * afterwards.
     */
    public final SSLParameters getParameters() {
        return this.parameters;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        // Both the default and the supported lists report the filtered suites, so callers never
        // see the SSL_-prefixed ones.
        return this.parameters.getCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.parameters.getCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket socket, String str, int i, boolean z) throws IOException {
        SSLSocket sSLSocket = (SSLSocket) this.delegate.createSocket(socket, str, i, z);
        // The delegate's sockets carry the delegate's own defaults; each createSocket variant
        // overwrites them with the filtered parameters before returning the socket.
        sSLSocket.setSSLParameters(this.parameters);
        return sSLSocket;
    }

    @Override
    public final Socket createSocket() throws IOException {
        SSLSocket sSLSocket = (SSLSocket) this.delegate.createSocket();
        sSLSocket.setSSLParameters(this.parameters);
        return sSLSocket;
    }

    @Override
    public final Socket createSocket(String str, int i) throws IOException {
        SSLSocket sSLSocket = (SSLSocket) this.delegate.createSocket(str, i);
        sSLSocket.setSSLParameters(this.parameters);
        return sSLSocket;
    }

    @Override
    public final Socket createSocket(String str, int i, InetAddress inetAddress, int i2) throws IOException {
        SSLSocket sSLSocket = (SSLSocket) this.delegate.createSocket(str, i, inetAddress, i2);
        sSLSocket.setSSLParameters(this.parameters);
        return sSLSocket;
    }

    @Override
    public final Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        SSLSocket sSLSocket = (SSLSocket) this.delegate.createSocket(inetAddress, i);
        sSLSocket.setSSLParameters(this.parameters);
        return sSLSocket;
    }

    @Override
    public final Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        SSLSocket sSLSocket = (SSLSocket) this.delegate.createSocket(inetAddress, i, inetAddress2, i2);
        sSLSocket.setSSLParameters(this.parameters);
        return sSLSocket;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
