package com.jscape.inet.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the socket settings of an outside SSH client library that no registry serves:
 * the buffer sizes given here are set on the socket that JSch opens.
 */
public class ConnectionParameters implements com.jcraft.jsch.SocketFactory {
	private int receiveBuffer;
	private int sendBuffer;
	public int timeout;

	public void setReceiveBuffer(int size) {
		receiveBuffer = size;
	}

	public void setSendBuffer(int size) {
		sendBuffer = size;
	}

	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = new Socket();
		if (receiveBuffer > 0)
			socket.setReceiveBufferSize(receiveBuffer);
		if (sendBuffer > 0)
			socket.setSendBufferSize(sendBuffer);
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public java.io.InputStream getInputStream(Socket socket) throws IOException {
		return socket.getInputStream();
	}

	public java.io.OutputStream getOutputStream(Socket socket) throws IOException {
		return socket.getOutputStream();
	}
}
