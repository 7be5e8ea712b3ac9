package com.alrero.backup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Opens a tunnel to a target host on a socket already connected to a proxy: an HTTP CONNECT
 * request for an HTTP proxy, or a SOCKS 5 handshake (with user name and password when given) for
 * a SOCKS proxy. After either call the socket carries the bytes of the target connection.
 */
public final class ProxyAuthenticator
{
	private ProxyAuthenticator()
	{
	}

	/**
	 * Sends "CONNECT host:port" to the HTTP proxy and reads its reply header. Any status other
	 * than 2xx gives an IOException carrying the status line.
	 */
	public static void connectHttpProxy(Socket socket, String sHost, int iPort, String sUsername, String sPassword) throws IOException
	{
		String sTarget = sHost + ":" + iPort;
		StringBuilder sb = new StringBuilder();
		sb.append("CONNECT ").append(sTarget).append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(sTarget).append("\r\n");
		if (sUsername != null && !"".equals(sUsername))
		{
			String sStr = sUsername + ":" + (sPassword == null ? "" : sPassword);
			sb.append("Proxy-Authorization: Basic ").append(java.util.Base64.getEncoder().encodeToString(sStr.getBytes("UTF-8"))).append("\r\n");
		}
		sb.append("Proxy-Connection: Keep-Alive\r\n");
		sb.append("\r\n");

		OutputStream out = socket.getOutputStream();
		out.write(sb.toString().getBytes("ISO-8859-1"));
		out.flush();

		InputStream in = socket.getInputStream();
		String sStatus = readLine(in);
		if (sStatus == null)
		{
			throw new IOException("[ProxyAuthenticator.connectHttpProxy] Proxy closed the connection to " + sTarget);
		}
		// The rest of the header is read up to the blank line, so the tunnel starts clean.
		for (String sLine = readLine(in); sLine != null && sLine.length() > 0; sLine = readLine(in))
		{
		}

		String[] parts = sStatus.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2"))
		{
			throw new IOException("[ProxyAuthenticator.connectHttpProxy] Proxy refused to connect to " + sTarget + ": " + sStatus);
		}
	}

	/**
	 * Runs the SOCKS 5 handshake for host:port. The host name is passed to the proxy to resolve.
	 */
	public static void connectSocks(Socket socket, String sHost, int iPort, String sUsername, String sPassword) throws IOException
	{
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		boolean hasUser = sUsername != null && !"".equals(sUsername);

		// Greeting: version 5, offered methods "no authentication" and, with a user, "user/password".
		if (hasUser)
		{
			out.write(new byte[] {5, 2, 0, 2});
		}
		else
		{
			out.write(new byte[] {5, 1, 0});
		}
		out.flush();

		byte[] reply = readFully(in, 2);
		if (reply[0] != 5)
		{
			throw new IOException("[ProxyAuthenticator.connectSocks] Not a SOCKS 5 proxy");
		}
		if (reply[1] == 2 && hasUser)
		{
			byte[] user = sUsername.getBytes("UTF-8");
			byte[] pwd = (sPassword == null ? "" : sPassword).getBytes("UTF-8");
			ByteArrayOutputStream auth = new ByteArrayOutputStream();
			auth.write(1);
			auth.write(user.length);
			auth.write(user);
			auth.write(pwd.length);
			auth.write(pwd);
			out.write(auth.toByteArray());
			out.flush();
			byte[] authReply = readFully(in, 2);
			if (authReply[1] != 0)
			{
				throw new IOException("[ProxyAuthenticator.connectSocks] SOCKS proxy authentication failed");
			}
		}
		else if (reply[1] != 0)
		{
			throw new IOException("[ProxyAuthenticator.connectSocks] SOCKS proxy accepts none of the offered authentication methods");
		}

		// Connect request with the host as a domain name.
		byte[] host = sHost.getBytes("ISO-8859-1");
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		req.write(new byte[] {5, 1, 0, 3});
		req.write(host.length);
		req.write(host);
		req.write((iPort >> 8) & 0xFF);
		req.write(iPort & 0xFF);
		out.write(req.toByteArray());
		out.flush();

		byte[] head = readFully(in, 4);
		if (head[1] != 0)
		{
			throw new IOException("[ProxyAuthenticator.connectSocks] SOCKS proxy refused to connect to " + sHost + ":" + iPort + ", reply code " + head[1]);
		}
		// The bound address and port that follow are read and dropped.
		int iAddrLen;
		switch (head[3])
		{
		case 1:
			iAddrLen = 4;
			break;
		case 4:
			iAddrLen = 16;
			break;
		case 3:
			iAddrLen = readFully(in, 1)[0] & 0xFF;
			break;
		default:
			throw new IOException("[ProxyAuthenticator.connectSocks] Unknown address type " + head[3]);
		}
		readFully(in, iAddrLen + 2);
	}

	private static byte[] readFully(InputStream in, int iLen) throws IOException
	{
		byte[] buf = new byte[iLen];
		int iOff = 0;
		while (iOff < iLen)
		{
			int iRead = in.read(buf, iOff, iLen - iOff);
			if (iRead < 0)
			{
				throw new IOException("[ProxyAuthenticator] Proxy closed the connection");
			}
			iOff += iRead;
		}
		return buf;
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0)
		{
			if (c == '\n')
			{
				break;
			}
			if (c != '\r')
			{
				sb.append((char) c);
			}
		}
		return (c < 0 && sb.length() == 0) ? null : sb.toString();
	}
}
