/*
 * Opens TLS client sockets to a target host, either directly, through an HTTP proxy or through a
 * SOCKS proxy, and checks the peer before returning them. Each path resolves and connects a plain
 * socket with 15-second connect and read timeouts, then layers a TLS socket from the shared static
 * factory over it. It checks the session against the expected DNS name with hostnameVerifier and,
 * when public keys are supplied, checks the peer with CertChainVerifier. The public methods first
 * store the expected name in dnsName, which the verification step then reads.
 */
package com.alrero.backup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PublicKey;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class SslSocketFactory extends SecureSocketFactory implements CertVerifier
{

	private static String vendor = System.getProperty("java.vendor");

	private static final TrustManager[] trustManagers = new TrustManager[] { new RelaxedX509TrustManager() };

	/**
	 * Built once in the static block and shared by all instances; if construction throws, the
	 * exception is only printed and this field stays null.
	 */
	private static ParameterizedSocketFactory sslSocketFactory = null;

	private HostnameVerifier hostnameVerifier = new Jvm14HostnameVerifier();

	/**
	 * Instance state holding the expected certificate name from the most recent open call on this
	 * instance.
	 */
	private String dnsName = null;

	static {
		// the result of the vendor check is not used
		vendor.startsWith("Sun");
		try {
			sslSocketFactory = new ParameterizedSocketFactory(null, trustManagers);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Socket openSocket(String sHost, int iPort, PublicKey[] pubKey) throws IOException
	{
		Socket socket = null;

		// connect waits up to 15000 ms for the TCP connection, and setSoTimeout makes each later
		// blocking read, including reads by the TLS layer on top, fail after 15000 ms without
		// data.
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(sHost), iPort);
		socket = new Socket();
		socket.setSoTimeout(15000);
		socket.connect(addr, 15000);

		SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, sHost, iPort, true);
		if (!sslSocket.isConnected()) {
			if (debugEnabled) {
				System.out.println("[SSLSocketJVM14.getSSLSocket] Not connected sHost=" + sHost + " iPort=" + iPort);
				System.out.println("[SSLSocketJVM14.getSSLSocket] Closing socket=" + sslSocket.toString());
			}
			sslSocket.close();
			throw new IOException("[SSLSocketJVM14.getSSLSocket] Cannot get SSL Socket. There is issue in your network " + "connection!");
		}
		if (debugEnabled) {
			System.out.println("[SSLSocketJVM14.getSSLSocket] Opened Socket=" + sslSocket.toString());
			System.out.println("[SSLSocketJVM14.getSSLSocket] Start Hostname Verify");
		}

		try {
			// getSession runs the TLS handshake if it has not happened yet and blocks until it
			// finishes.
			SSLSession session = sslSocket.getSession();
			if (!hostnameVerifier.verify(dnsName, session)) {
				String t = "[SSLSocketJVM14.getSSLSocket] Hostname verifying failed." + " sDNSname='" + dnsName + "'" + " doesn't match any name on the SSL certificate." + " Session=" + sslSocket.getSession();
				if (debugEnabled) {
					System.out.println(t);
					System.out.println("[SSLSocketJVM14.getSSLSocket] Closing socket=" + sslSocket.toString());
				}
				sslSocket.close();
				throw new IOException(t);
			}
			// The key check runs only for a non-empty array; null or an empty array skips it.
			if (pubKey != null && pubKey.length > 0) {
				CertChainVerifier verifier = new CertChainVerifier();
				if (!verifier.verifyPeerKeys(pubKey, sslSocket.getSession())) {
					String s = "[SSLSocketJVM14.getSSLSocket] CA verifying failed." + " Session=" + sslSocket.getSession();
					throw new IOException(s);
				}
			}
			if (debugEnabled) {
				System.out.println("[SSLSocketJVM14.getSSLSocket] End Hostname Verify");
				System.out.println("[SSLSocketJVM14.getSSLSocket] Start Handshake");
			}
			return sslSocket;
		}
		catch (Throwable t) {
			// Catches every failure in the try block, including the IOExceptions thrown above,
			// prints it and rethrows a new IOException carrying only the message, so callers see
			// IOException whatever the original type was.
			t.printStackTrace();
			throw new IOException(t.getMessage());
		}
	}

	@Override
	public final Socket openSocket(String sHost, int iPort, String sDNSname, PublicKey[] pubKey) throws IOException
	{
		// Must come before the private overload, which verifies against this field rather than a
		// parameter.
		dnsName = sDNSname;
		return openSocket(sHost, iPort, pubKey);
	}

	@Override
	public final Socket openSocketThruProxy(String sHost, int iPort, String sProxyHost, int iProxyPort, String sUsername, String sPassword, String sDNSname, PublicKey[] pubKey) throws IOException
	{
		dnsName = sDNSname;

		// Connects to the proxy, not the target; ProxyAuthenticator.connectHttpProxy then receives
		// the target host and port on this socket before TLS is layered over it.
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(sProxyHost), iProxyPort);
		Socket socket = new Socket();
		socket.setSoTimeout(15000);
		socket.connect(addr, 15000);

		//
		// access the target machine thru the proxy machine
		//
		ProxyAuthenticator.connectHttpProxy(socket, sHost, iPort, sUsername, sPassword);

		SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, sHost, iPort, true);

		// Unlike the direct path, this method has no catch, so verification and handshake
		// exceptions reach the caller unchanged.
		if (!hostnameVerifier.verify(dnsName, sslSocket.getSession())) {
			String s = "[SSLSocketJVM14.getSSLSocketThruProxy] Hostname verifying failed." + " sDNSname='" + dnsName + "'" + " doesn't match any name on the SSL certificate." + " Session=" + sslSocket.getSession();
			sslSocket.close();
			throw new IOException(s);
		}
		if (pubKey != null && pubKey.length > 0) {
			CertChainVerifier verifier = new CertChainVerifier();
			if (!verifier.verifyPeerKeys(pubKey, sslSocket.getSession())) {
				String s = "[SSLSocketJVM14.getSSLSocketThruProxy] CA verifying failed." + " Session=" + sslSocket.getSession();
				throw new IOException(s);
			}
		}
		return sslSocket;
	}

	@Override
	public final Socket openSocketThruSocks(String sHost, int iPort, String sProxyHost, int iProxyPort, String sUsername, String sPassword, String sDNSname, PublicKey[] pubKey) throws IOException
	{
		dnsName = sDNSname;

		// Same flow as openSocketThruProxy, except that ProxyAuthenticator.connectSocks is called
		// on the proxy socket.
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(sProxyHost), iProxyPort);
		Socket socket = new Socket();
		socket.setSoTimeout(15000);
		socket.connect(addr, 15000);

		//
		// access the target machine thru the proxy machine
		//
		ProxyAuthenticator.connectSocks(socket, sHost, iPort, sUsername, sPassword);

		SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, sHost, iPort, true);

		if (!hostnameVerifier.verify(dnsName, sslSocket.getSession())) {
			String s = "[SSLSocketJVM14.getSSLSocketThruSocks] Hostname verifying failed." + " sDNSname='" + dnsName + "'" + " doesn't match any name on the SSL certificate." + " Session=" + sslSocket.getSession();
			sslSocket.close();
			throw new IOException(s);
		}
		if (pubKey != null && pubKey.length > 0) {
			CertChainVerifier verifier = new CertChainVerifier();
			if (!verifier.verifyPeerKeys(pubKey, sslSocket.getSession())) {
				String s = "[SSLSocketJVM14.getSSLSocketThruSocks] CA verifying failed." + " Session=" + sslSocket.getSession();
				throw new IOException(s);
			}
		}
		return sslSocket;
	}
}
