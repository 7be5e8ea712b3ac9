/*
 * HTTPS client that goes through a proxy: sockets are pooled as type "PS" and built from the
 * target host together with the inherited proxy host, port, user and password.
 */
package com.alrero.backup;

import java.net.SocketException;

public final class ProxyHttpsConnection extends HttpsConnection {
	/**
	 * Uses a 300000 ms timeout and passes no proxy credentials.
	 */
	public ProxyHttpsConnection(String sUsername, String sPassword, String hostName, String port) {
		this(sUsername, sPassword, hostName, port, 300000, null, null);
	}

	public ProxyHttpsConnection(String sUsername, String sPassword, String hostName, String port, int iTimeout, String sProxyUser, String sProxyPassword) {
		super(sUsername, sPassword, hostName, port, iTimeout, null, null);
	}

	/**
	 * Pool reuse for "PS" matches on host name and port, not on IP.
	 */
	@Override
	protected final SocketPack openSocket(String hostIP, String hostName, String port, boolean connectWithIp) throws SocketException {
		SocketPack pack = connectionPool.getSocket(hostIP, hostName, port, proxyHost, proxyPort, proxyUser, proxyPassword, "PS", connectWithIp, getPublicKeys());
		configureSocket(pack.getSocket());
		return pack;
	}

	@Override
	protected final String getProtocol() {
		return "https://";
	}
}
