/*
 * HTTPS client without a proxy: sockets come from the shared pool as type "NS", so a direct secure
 * connection is reused when host IP and port match.
 */
package com.alrero.backup;

import java.net.SocketException;

public class HttpsConnection extends HttpClient {
	/**
	 * Null credentials and a 300000 ms timeout.
	 */
	public HttpsConnection() {
		this(null, null, 300000);
	}

	public HttpsConnection(String sUsername, String sPassword, int connectionTimeMillis) {
		// Credentials and timeout are passed on: the proxy is "" with port "0" and no host is
		// set.
		this("", "0", null, null, connectionTimeMillis, sUsername, sPassword);
	}

	protected HttpsConnection(String sProxyHost, String sProxyPort, String sHost, String sPort, int connectionTimeMillis, String sUsername, String sPassword) {
		super(sProxyHost, sProxyPort, sHost, sPort, connectionTimeMillis, sUsername, sPassword);
	}

	/**
	 * The proxy fields are empty strings and the public keys are passed on to the pool;
	 * configureSocket runs on reused and new sockets alike.
	 */
	@Override
	protected SocketPack openSocket(String hostIP, String hostName, String port, boolean connectWithIp) throws SocketException {
		SocketPack pack = connectionPool.getSocket(hostIP, hostName, port, "", "", "", "", "NS", connectWithIp, getPublicKeys());
		configureSocket(pack.getSocket());
		return pack;
	}

	@Override
	protected String getProtocol() {
		return "https://";
	}
}
