package com.alrero.backup;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProxyAuthenticatorTest
{
	/** Starts a one-shot proxy on localhost that reads the request header and sends the reply. */
	private static ServerSocket proxy(final String reply, final StringBuilder request) throws IOException
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(new Runnable()
		{
			public void run()
			{
				try (Socket s = server.accept())
				{
					InputStream in = s.getInputStream();
					int c;
					while ((c = in.read()) >= 0)
					{
						request.append((char) c);
						if (request.toString().endsWith("\r\n\r\n")) break;
					}
					OutputStream out = s.getOutputStream();
					out.write(reply.getBytes("ISO-8859-1"));
					out.flush();
				}
				catch (IOException e)
				{
				}
			}
		}).start();
		return server;
	}

	@Test
	public void httpConnectSendsCredentialsAndAcceptsOnly2xx() throws Exception
	{
		StringBuilder request = new StringBuilder();
		try (ServerSocket server = proxy("HTTP/1.1 200 Connection established\r\n\r\n", request);
			Socket socket = new Socket(server.getInetAddress(), server.getLocalPort()))
		{
			ProxyAuthenticator.connectHttpProxy(socket, "backup.example", 443, "user", "pw");
		}
		assertTrue(request.toString().startsWith("CONNECT backup.example:443 HTTP/1.1\r\n"));
		assertTrue(request.toString().contains("Proxy-Authorization: Basic dXNlcjpwdw==\r\n"));

		try (ServerSocket server = proxy("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n", new StringBuilder());
			Socket socket = new Socket(server.getInetAddress(), server.getLocalPort()))
		{
			ProxyAuthenticator.connectHttpProxy(socket, "backup.example", 443, null, null);
			fail("407 must be refused");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().contains("407"));
		}
	}
}
