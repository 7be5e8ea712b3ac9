package com.alrero.backup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a plain socket to a host through a SOCKS proxy.
 */
public final class SocksSocketFactory
{
	public static Socket createSocket(String sHost, int iPort, String sProxyHost, int iProxyPort, String sUsername, String sPassword) throws IOException
	{
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(sProxyHost), iProxyPort);
		Socket socket = new Socket();
		socket.setSoTimeout(15000);
		socket.connect(addr, 15000);

		// access the target machine thru the proxy machine
		ProxyAuthenticator.connectSocks(socket, sHost, iPort, sUsername, sPassword);
		return socket;
	}
}
