package com.alrero.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.ixdaria.afc.io.WriteTimer;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;

import lombok.SneakyThrows;

/**
 * <p>
 * HTTP client that talks to servers over raw sockets, with pooled connections, cookie parsing
 * and fallback to other resolved IP addresses of a host.
 * </p>
 * 
 */
public class HttpClient implements CertVerifier
{
	/**
	 * The pool is static and shared by every HttpClient instance and thread. openSocket's lock is
	 * per instance, not per pool.
	 */
	static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.HttpClient.debug"));
	static final boolean verboseEnabled = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.HttpClient.verbose"));
	static final boolean traceEnabled = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.HttpClient.trace"));
	/** Set to send requests without the write timeout. */
	static final boolean writeTimerDisabled = "true".equalsIgnoreCase(System.getProperty("com.alrero.backup.HttpClient.noWriteTimer"));
	static final String userAgent = "Java/" + System.getProperty("java.version");

	protected static final SocketList connectionPool = new SocketList();
	protected String proxyHost;
	protected String proxyPort;
	protected String proxyUser;
	protected String proxyPassword;
	private String userName;
	private String password;
	protected boolean useProxy = false;
	private int timeoutMillis = 300000;
	private ArrayList<ServerSettings> cookies = new ArrayList<ServerSettings>(10);
	private ArrayList<HostAddresses> ipAliases = new ArrayList<HostAddresses>(10);
	private PublicKey publicKeys[] = new PublicKey[0];

	/**
	 * These are JVM-wide settings made once when the class loads, and they affect all network code
	 * in the process. 10800 s = 3 h.
	 */
	static
	{
		// Default connect and read timeouts for URLConnection (3 minutes and 15 minutes).
		System.setProperty("sun.net.client.defaultConnectTimeout", "180000");
		System.setProperty("sun.net.client.defaultReadTimeout", "900000");

		// Cache successful DNS lookups for 3 hours (3 X 60 X 60 seconds) to avoid causing
		// problems on DNS servers.
		Security.setProperty("sun.net.inetaddr.ttl", "10800");
		Security.setProperty("networkaddress.cache.ttl", "10800");

		// Cache failed DNS lookups for 60 seconds.
		Security.setProperty("sun.net.inetaddr.negative.ttl", "60");
		Security.setProperty("networkaddress.cache.negative.ttl", "60");
	}

	/**
	 * A Constructor for the Http class. Initializes this Http object without proxy settings and
	 * with the default timeout.
	 */
	public HttpClient()
	{
		// Timeout of 300000 ms (5 minutes), with no proxy.
		this(null, null, 300000);
	}

	public HttpClient(String proxyHost, String proxyPort, int timeout)
	{
		this(proxyHost, proxyPort, null, null, timeout, null, null);
	}

	protected HttpClient(String proxyHost, String proxyPort, String proxyUper, String proxyPass, int timeout,
											 String userName, String password)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUper;
		this.proxyPassword = proxyPass;
		timeoutMillis = timeout;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * This method retrieves the list of returned cookies after a successful HTTP request.
	 * 
	 * @return A List object of a list of returned cookies.
	 */
	public final List getCookies()
	{
		// This is the live list, which the next response clears and refills.
		return cookies;
	}

	/**
	 * This method executes a http request that uses the GET method and returns the response
	 * stream.
	 * 
	 * @param sHost -- the host to connect.
	 * @param sPort -- the port of the host to connect.
	 * @param sPath -- the server command address.
	 * @param map -- a HashMap object consisting the name and value of the fields to be sent to the
	 *            specified url.
	 */
	public final InputStream doGet(String sHost, String sPort, String sPath, HashMap map)
	{
		return doGetWithCookieString(sHost, sPort, sPath, map, (String) null);
	}

	/**
	 * This method executes a http request that uses the GET method and returns the response
	 * stream.
	 * 
	 * @param sHost -- the host to connect.
	 * @param sPort -- the port of the host to connect.
	 * @param sPath -- the server command address.
	 * @param map -- a HashMap object consisting the name and value of the fields to be sent.
	 * @param sCookieMap -- the cookie string.
	 */
	@SneakyThrows
	private InputStream doGetWithCookieString(String sHost, String sPort, String sPath, HashMap map, String sCookieMap)
	{
		if (debugEnabled)
		{
			System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix() + ".doGet] " + "sHost="
				+ sHost + " sPort=" + sPort + " sPath=" + sPath + " sCookieMap=" + sCookieMap);
		}
		// First try using the provided hostname, if successful, then it will try
		// using each of the available IP addresses.
		String sIP; // IP address to connect in main loop
		SocketPack sPack = null;
		Socket socket = null;
		OutputStream osBuff = null;
		ChunkedInputStream cbo = null;

		// Use to keep the IPs that have been tried to prevent retrying each
		// address twice.
		ArrayList ipTried = new ArrayList(8);
		HostAddresses ipa = null;

		if (isIpAddress(sHost))
		{
			sIP = sHost;
		}
		else
		{
			ipa = findIpAlias(sHost);

			// If the hostname is not found yet in the ip alias list, then add it and look for it
			// again.
			if (ipa == null)
			{
				if (debugEnabled || verboseEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doPost] Get New IPAlias. HTTP Instance: " + this.hashCode());
				}
				// DNS is only queried the first time this instance sees the hostname. Later calls
				// reuse the cached HostAddresses.
				try
				{
					addIpAlias(sHost);
					ipa = findIpAlias(sHost);
					sIP = ipa.getAddress(false);
				}
				catch (UnknownHostException e)
				{
					if (this.proxyHost != null && !"".equals(this.proxyHost.trim()))
					{
						// Even though the hostname is not resolved, still try to connect in
						// case proxy server will try resolve it again.
						sIP = sHost;
					}
					else
					{
						// No IP found for this hostname, throw this exception to the caller.
						throw new UnknownHostException(sHost);
					}
				}
			}
			else
			{
				sIP = ipa.getAddress(false);
			}
		}

		ipTried.add(sIP);
		
		// This variable is to determine if TCP connection must be closed after write/read operation(s). 
		boolean boConnClosed = ipa == null? true: ipa.getAddressCount() > 1;

		while (sIP != null)
		{
			if (verboseEnabled || debugEnabled)
			{
				System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix() + ".doGet] " + "sIP="
					+ sIP);
			}
			try
			{
				String sURL;
				String sMap = encodeParams(map);
				if ("".equals(sMap))
				{
					sURL = getProtocol() + sHost + ":" + sPort + sPath;
				}
				else
				{
					sURL = getProtocol() + sHost + ":" + sPort + sPath + "?" + sMap;
				}

				// A space in the request line would split it into extra tokens, so the URL is
				// refused before any socket is opened.
				if (sURL.indexOf(" ") != -1)
				{
					throw new IOException("[" + getLogPrefix() + ".doGet] " + "sURL='" + sURL
						+ "' cannot contain space characters.");
				}

				sPack = openSocket(sIP, sHost, sPort, boConnClosed);
				socket = sPack.getSocket();
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doGet] Socket Info: " + socket.toString());
				}

				// Write HTTP GET request header to output stream.
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doGet] " + "Start sending header to server ...");
				}
				String oReqHeader = buildRequestHeader(sURL, sHost, sPort, false, -10, null);

				// Guard the write with a timer unless write timeouts are disabled.
				WriteTimer secTimer = null;
				// The 32768-byte stream buffers match the socket buffer sizes set in
				// configureSocket.
				osBuff = new BufferedOutputStream(socket.getOutputStream(), 32768);
				if (!writeTimerDisabled)
				{
					// The timer is always cancelled in finally, so it cannot act on the stream
					// after the write has finished or failed.
					secTimer = WriteTimer.schedule(osBuff, getLogPrefix(), timeoutMillis);
				}
				try
				{
					osBuff.write(oReqHeader.getBytes());
					osBuff.flush();
				}
				finally
				{
					if (secTimer != null)
					{
						secTimer.cancel(osBuff);
					}
				}

				InputStream isBuff = new BufferedInputStream(socket.getInputStream(), 32768);

				// The stream keeps the socket, input and output together, so closeAll can release
				// all three.
				cbo = new ChunkedInputStream(socket, isBuff, osBuff);

				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doGet] Finished " + "sending header to server ...");
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doGet] " + "Reading HTTP header from server ...");
				}

				// Read HTTP response header from server. Exception is thrown if
				// having problem. End of header had been determined inside this
				// method.
				String[] sHeaders = readHttpHeader(cbo);
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doGet] " + "Finished reading HTTP header from server.");
				}

				// Cookies are parsed before the status check, so the cookie list reflects this
				// response even when the status is rejected. parseCookies accepts a null header
				// array, but checkResponseStatus then throws for it.
				parseCookies(sHeaders);

				// Check the HTTP response status.
				checkResponseStatus(sHeaders);

				int iLength = parseContentLength(sHeaders);
				boolean isKeepAlive = isKeepAlive(sHeaders);
				boolean isChunked = isChunked(sHeaders);

				// A Content-Length header takes precedence. Chunked decoding is used only when no
				// length was given and Transfer-Encoding says chunked.
				if (iLength < 0)
				{
					cbo.setChunked(isChunked);
				}
				else
				{
					cbo.setChunked(false);
				}
				if (debugEnabled)
				{
					System.out
						.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix() + ".doGet] " + "isCunked="
							+ isChunked);
				}
				// This is -1 when the response carried no Content-Length header.
				cbo.setChunkSize(iLength);

				cbo.setKeepAlive(isKeepAlive);

				// A connection the server will close is dropped from the pool without closing it.
				// The returned stream still reads from that socket.
				if (!isKeepAlive)
				{
					connectionPool.removeSocket(socket, false);
				}

				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doGet] " + "Getlength=" + cbo.getChunkSize());
				}
				return cbo;
			}
			catch (IOException ioe)
			{
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix() + ".doGet]"
						+ "[IOException]" + ioe.getMessage());
				}

				// cbo is still null when the failure happened before the stream was wrapped. The
				// raw socket and output stream are then closed directly.
				if (cbo instanceof ChunkedInputStream)
				{
					cbo.closeAll();
				}
				else
				{
					ChunkedInputStream.closeStreams(socket, cbo, osBuff);
				}

				// The failed socket is removed and closed, so it is never handed out again by the
				// shared pool.
				connectionPool.removeSocket(socket, true);

				// Try again with a new socket if a pooled socket failed.
				if (sPack != null && !sPack.isUnused())
				{
					sPack = null;
					if (debugEnabled)
					{
						System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
							+ ".doGet] Try again using new socket. Error=" + ioe.getMessage());
					}
					continue;
				}

				// Try another IP address of the host if there's any.
				if (ipa != null)
				{
					// The loop skips any address already in ipTried, so each address is tried at
					// most once per request. It ends with sIP null once the host's addresses are
					// used up.
					do
					{
						// Retrieves the next IP address of the host.
						String sNewIP = ipa.getAddress(true);
						if (!(sIP).equals(sNewIP))
						{
							sIP = sNewIP;
						}
						else
						{
							sIP = ipa.nextAddress();
						}
					}
					while (sIP != null && ipTried.contains(sIP));

					// The index is reset so the next request starts from the first address again.
					if (sIP == null)
					{
						// Reset the index to position before resolved addresses.
						ipa.reset();
					}
					else
					{
						ipTried.add(sIP);
						if (verboseEnabled || debugEnabled)
						{
							System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
								+ ".doGet] Try again with another IP " + sIP + " because of "
								+ ioe.getMessage());
						}
						continue;
					}
				}
				// All IPs had been used up. Throw the original exception.
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doGet] " + "Error='" + ioe.getMessage() + "'");
				}
				// When no address is left, the exception from the last attempt reaches the caller.
				throw ioe;
			}
		}
		return cbo;
	}

	/**
	 * This method executes a http request that uses the POST method with the given fields as the
	 * body and returns the response stream.
	 * 
	 * @param sHost -- the host to connect.
	 * @param sPort -- the port of the host to connect.
	 * @param sPath -- the server command address.
	 * @param map -- a HashMap object consisting the name and value of the fields to be sent to the
	 *            specified url.
	 * @throws IOException Object.
	 */
	public final InputStream doGetWithCookies(String sHost, String sPort, String sPath, HashMap map)
		throws IOException
	{
		return doPostParams(sHost, sPort, sPath, map, null);
	}

	/**
	 * This method executes a http request that uses the POST method with the given fields as the
	 * body and the given cookies, and returns the response stream.
	 * 
	 * @param sHost -- the host to connect.
	 * @param sPort -- the port of the host to connect.
	 * @param sPath -- the server command address.
	 * @param map -- a HashMap object consisting the name and value of the fields to be sent to the
	 *            specified url.
	 * @param oParamEntry -- a Hashtable object consisting the name and value of the cookies.
	 * @throws IOException Object.
	 */
	public final InputStream doGetWithCookieTable(String sHost, String sPort, String sPath, HashMap map,
		Hashtable oParamEntry) throws IOException
	{
		Hashtable tabCookie = oParamEntry;
		String sCookieMap;

		if (tabCookie == null)
		{
			sCookieMap = "";
		}
		else
		{
			StringBuffer sb = new StringBuffer(256);
			for (Enumeration e = tabCookie.keys(); e.hasMoreElements();)
			{
				String sKey = (String) e.nextElement();
				String sCredential = (String) tabCookie.get(sKey);

				sb.append(BackupSetActions.urlEncode(sKey)).append("=").append(
					BackupSetActions.urlEncode(sCredential)).append(";");
			}

			// This removes the trailing ';', e.g. "a=1;b=2;" becomes "a=1;b=2". A null table gives
			// an empty cookie string, which adds no Cookie header.
			if (sb.length() > 0)
			{
				sb.setLength(sb.length() - 1);
			}
			sCookieMap = sb.toString();
		}
		return doPostParams(sHost, sPort, sPath, map, sCookieMap);
	}

	/**
	 * This method executes a http request that uses the POST method and returns the response
	 * stream.
	 * 
	 * @param sHost -- the host to connect.
	 * @param sPort -- the port of the host to connect.
	 * @param sPath -- the server command address.
	 * @param map -- a HashMap object consisting the name and value of the fields to be sent to the
	 *            specified url.
	 * @param sCookieMap -- the cookie to be added when sending the header, separated by ";".
	 * @throws IOException Object.
	 */
	private InputStream doPostParams(String sHost, String sPort, String sPath, HashMap map, String sCookieMap)
		throws IOException
	{
		// getBytes uses the platform default charset. The encoded text is expected to be ASCII
		// after URL encoding.
		byte[] btParam = encodeParams(map).getBytes();
		return doPostBytesWithCookies(sHost, sPort, sPath, btParam, sCookieMap);
	}

	/**
	 * This method executes a http request that uses the POST method and returns the response
	 * stream.
	 * 
	 * @param sHost -- the host to connect.
	 * @param sPort -- the port of the host to connect.
	 * @param sPath -- the server command address.
	 * @param btData -- the array of bytes to be sent to the specified url.
	 * @throws IOException Object.
	 */
	public final InputStream doPostBytes(String sHost, String sPort, String sPath, byte[] btData)
		throws IOException
	{
		return doPostBytesWithCookies(sHost, sPort, sPath, btData, null);
	}

	private InputStream doPostBytesWithCookies(String sHost, String sPort, String sPath, byte[] btData,
		String sCookieMap) throws IOException
	{
		return doPostBody(sHost, sPort, sPath, new ByteArrayContent(this, btData), sCookieMap);
	}

	private InputStream doPostBody(String sHost, String sPort, String sPath, HttpBody oBody,
		String sCookieMap) throws IOException
	{
		if (debugEnabled)
		{
			System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix() + ".doPost]["
				+ oBody.getType() + "] " + "sHost=" + sHost + " sPort=" + sPort + " sPath=" + sPath
				+ " sCookieMap=" + sCookieMap);
		}

		// First try using the provided hostname, if successful, then it will try
		// using each of the available IP addresses.
		String sIP; // IP address to connect in main loop
		SocketPack sPack = null;
		Socket socket = null;
		InputStream socketInputStream = null;
		OutputStream osBuff = null;

		HostAddresses ipa = null;
		ArrayList ipTried = new ArrayList(8);

		if (isIpAddress(sHost))
		{
			sIP = sHost;
		}
		else
		{
			ipa = findIpAlias(sHost);

			// If the hostname is not found yet in the ip alias list, then add it and look for it
			// again.
			if (ipa == null)
			{
				if (debugEnabled || verboseEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doPost][" + oBody.getType() + "] " + "Get New IPAlias.");
				}
				try
				{
					addIpAlias(sHost);
					ipa = findIpAlias(sHost);
					sIP = ipa.getAddress(false);
				}
				catch (UnknownHostException e)
				{
					if (proxyHost != null && !"".equals(proxyHost.trim()))
					{
						// Even though the hostname is not resolved, still try to connect in
						// case proxy server will try resolve it again.
						sIP = sHost;
					}
					else
					{
						throw new UnknownHostException(sHost);
					}
				}
			}
			else
			{
				sIP = ipa.getAddress(false);
			}
		}

		ipTried.add(sIP);
		// This variable is to determine if TCP connection must be closed after write/read operation(s). 
		boolean boConnClosed = ipa == null? true: ipa.getAddressCount() > 1;

		while (sIP != null)
		{
			if (verboseEnabled || debugEnabled)
			{
				System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix() + ".doPost]["
					+ oBody.getType() + "] " + "sIP=" + sIP);
			}

			try
			{
				String protocol = getProtocol();
				String sURL = protocol + sHost + ":" + sPort + sPath;
				// A URL with a space is rejected.
				if (sURL.indexOf(" ") != -1)
				{
					throw new IOException("[" + getLogPrefix() + ".doPost][" + oBody.getType() + "] "
						+ "sURL='" + sURL + "' cannot contain space characters.");
				}

				sPack = openSocket(sIP, sHost, sPort, boConnClosed);
				socket = sPack.getSocket();
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doPost][" + oBody.getType() + "] " + "Connected. Socket Info: "
						+ socket.toString());
				}

				// Get the socket output stream and start sending HTTP header to server.
				osBuff = new BufferedOutputStream(socket.getOutputStream(), 32768);

				WriteTimer secTimer = null;

				// Guard the write with a timer unless write timeouts are disabled.
				if (!writeTimerDisabled)
				{
					secTimer = WriteTimer.schedule(osBuff, getLogPrefix(), timeoutMillis);
				}
				try
				{
					// The header is built inside the timed block. Content-length is taken from the
					// body's own length, so the body must write exactly that many bytes.
					String oReqHeader = buildRequestHeader(sURL, sHost, sPort, true,
						oBody.getLength(), sCookieMap);
					if (debugEnabled)
					{
						System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
							+ ".doPost][" + oBody.getType() + "] " + "Start posting data ...");
					}
					osBuff.write(oReqHeader.getBytes());
					oBody.writeTo(osBuff);
					osBuff.flush();
				}
				finally
				{
					if (secTimer != null)
					{
						secTimer.cancel(osBuff);
					}
				}

				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doPost][" + oBody.getType() + "] " + "Finished posting data ...");
				}

				// Get input stream from socket (for response data).
				socketInputStream = socket.getInputStream();

				socketInputStream = new BufferedInputStream(socketInputStream, 32768);

				socketInputStream = new ChunkedInputStream(socket, socketInputStream, osBuff);

				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doPost][" + oBody.getType() + "] " + "Start reading HTTP header ...");
				}

				// Read HTTP response header from server. Exception is thrown if
				// having problem. End of header had been determined inside this
				// method.
				String[] sHeaders = readHttpHeader(socketInputStream);
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doPost][" + oBody.getType() + "] " + "Finished reading HTTP header ...");
				}

				parseCookies(sHeaders);

				// Check the HTTP response status.
				checkResponseStatus(sHeaders);

				// Check to see if it was redirect to a new location.
				if ("HTTP/1.0 302 Found".equalsIgnoreCase(sHeaders[0])
					|| "HTTP/1.1 302 Found".equalsIgnoreCase(sHeaders[0]))
				{
					for (int k = 0; k < sHeaders.length; k++)
					{
						if (sHeaders[k].startsWith("Location:"))
						{
							String sLocation = sHeaders[k].substring("Location:".length()).trim();
							throw new RedirectException(sLocation);
						}
					}
				}

				int iLength = parseContentLength(sHeaders);
				boolean isKeepAlive = isKeepAlive(sHeaders);
				boolean isChunked = isChunked(sHeaders);

				// Content-Length takes precedence over chunked encoding; with no length, chunking
				// follows Transfer-Encoding.
				if (iLength < 0)
				{
					((ChunkedInputStream) socketInputStream).setChunked(isChunked);
				}
				else
				{
					((ChunkedInputStream) socketInputStream).setChunked(false);
				}

				if (debugEnabled)
				{
					System.out
						.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix() + ".doPost]["
							+ oBody.getType() + "] " + "KeepAlive: " + isKeepAlive + " Chunked: "
							+ isChunked + " ContentLength: " + iLength);
				}
				((ChunkedInputStream) socketInputStream).setChunkSize(iLength);
				((ChunkedInputStream) socketInputStream).setKeepAlive(isKeepAlive);

				// This drops a server-closed connection from the pool while leaving the returned
				// stream readable.
				if (!isKeepAlive)
				{
					connectionPool.removeSocket(socket, false);
				}

				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doPost][" + oBody.getType() + "] "
						+ "Return InputStream to calling program."
						+ " SocketLength: " + ((ChunkedInputStream) socketInputStream).getChunkSize());
				}
				return socketInputStream;
			}
			catch (IOException ioe)
			{
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".dopost][" + oBody.getType() + "]" + "[IOException] " + ioe.getMessage());
				}

				// If the failure came before wrapping, the socket and output stream are closed
				// individually.
				if (socketInputStream instanceof ChunkedInputStream)
				{
					((ChunkedInputStream) socketInputStream).closeAll();
				}
				else
				{
					ChunkedInputStream.closeStreams(socket, socketInputStream, osBuff);
				}

				connectionPool.removeSocket(socket, true);

				// Try again with a new socket if a pooled socket failed.
				if (sPack != null && !sPack.isUnused())
				{
					sPack = null;
					if (debugEnabled)
					{
						System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
							+ ".doPost][" + oBody.getType() + "] "
							+ "Try again using new socket. Error=" + ioe.getMessage());
					}
					continue;
				}

				// Try another IP address of the host if there's any.
				if (ipa != null)
				{
					// Addresses already tried are skipped, so each one is attempted at most once
					// for this request.
					do
					{
						// Retrieves the next IP address of the host.
						String sNewIP = ipa.getAddress(true);
						if (!sIP.equals(sNewIP))
						{
							sIP = sNewIP;
						}
						else
						{
							sIP = ipa.nextAddress();
						}
					}
					while (sIP != null && ipTried.contains(sIP));

					if (sIP == null)
					{
						// Reset the index to position before resolved addresses.
						ipa.reset();
					}
					else
					{
						ipTried.add(sIP);
						if (verboseEnabled || debugEnabled)
						{
							System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
								+ ".doPost][" + oBody.getType() + "] "
								+ "Try again with another IP " + sIP + " because of "
								+ ioe.getMessage());
						}
						continue;
					}
				}
				// All IPs had been used up. Throw the original exception.
				if (debugEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[" + getLogPrefix()
						+ ".doPost][" + oBody.getType() + "] " + "Error='" + ioe.getMessage() + "'");
				}
				throw ioe;
			}
		}
		return socketInputStream;
	}

	public final InputStream doPostWriter(String sHost, String sPort, String sPath,
		FieldLengthParamList oParamList, String sCookieMap) throws IOException
	{
		return doPostBody(sHost, sPort, sPath, new ParamsBody(this, oParamList), sCookieMap);
	}

	private String getLogPrefix()
	{
		// The hash code is shown only in debug mode, to tell apart log lines from different client
		// instances.
		return "Http" + (debugEnabled ? "@" + Integer.toHexString(hashCode()) : "");
	}

	protected static String getThreadInfo()
	{
		Thread currentThread = Thread.currentThread();
		return currentThread.getName() + "@" + currentThread.getId();
	}

	protected String getProtocol()
	{
		return "http://";
	}

	/**
	 * This method retrieves a socket from the connection pool for the specified address and port
	 * number, and configures it.
	 * 
	 * @param sIP -- the IP address to connect.
	 * @param sHost -- the hostname to connect.
	 * @param sPort -- the port of the address to connect.
	 * @param boCloseConn -- whether the connection is to be closed after use.
	 * @return The socket pack for making connection to the specified address and port number.
	 * @throws SocketException if there is a problem opening socket.
	 */
	protected synchronized SocketPack openSocket(String sIP, String sHost, String sPort, boolean boCloseConn)
		throws SocketException
	{
		// The pool is given empty proxy fields and "N". The boCloseConn flag decides whether the
		// socket goes back to the pool after use.
		SocketPack sPack = connectionPool.getSocket(sIP, sHost, sPort, "", "", "", "", "N", boCloseConn);
		configureSocket(sPack.getSocket());
		return sPack;
	}

	/**
	 * This method configures the timeout and buffer sizes of the socket.
	 * 
	 * @param socket -- A TCP/IP socket
	 * @throws SocketException if there is a problem in configuring the socket.
	 */
	protected final void configureSocket(Socket socket) throws SocketException
	{
		// This read timeout matches the write timer's limit, so a stalled read and a stalled write
		// fail after the same time.
		socket.setSoTimeout(timeoutMillis);

		socket.setReceiveBufferSize(32768);
		socket.setSendBufferSize(32768);
	}

	/**
	 * This method builds the HTTP request header to be posted/gotten.
	 * 
	 * @param sURL -- the url to be connected.
	 * @param sHost -- the host of the url to be connected.
	 * @param sPort -- the port of the server to which the url is to be connected. This value is also
	 *            used to display the server port in the HTTP POST request header.
	 * @param isPost -- a boolean value to indicate if the request is a POST or GET.
	 * @param iMapSize -- an integer to set the Content-length of the Http Post header.
	 * @param sCookieMap -- a String contain all the cookies to be set.
	 * @return An reference to a String object of the constructed http request header.
	 */
	private String buildRequestHeader(String sURL, String sHost, String sPort, boolean isPost,
		int iMapSize, String sCookieMap)
	{
		String sHeader = "";
		// A user name that is blank after trimming counts as absent, so no Authorization header is
		// sent.
		boolean isProxyAuthMissing = (proxyUser == null || "".equals(proxyUser.trim()));
		boolean isAuthMissing = (userName == null || "".equals(userName.trim()));
		String sProxyAuth = null;
		String sAuth = null;

		if (!isProxyAuthMissing)
		{
			String sStr = proxyUser + ":" + proxyPassword;
			// Basic credentials are Base64 of "user:password", e.g. "a:b" gives "YTpi".
			sProxyAuth = ("Basic " + LineCommandUtil.encodeBase64(sStr.getBytes()));
		}

		if (!isAuthMissing)
		{
			String sStr = userName + ":" + password;
			sAuth = ("Basic " + LineCommandUtil.encodeBase64(sStr.getBytes()));
		}

		if (isPost)
		{ // Construct Http Post Header
			sHeader = "POST " + sURL + " HTTP/1.1" + "\r\n";
			if (useProxy)
			{
				sHeader += "User-Agent: " + userAgent + "\r\n";
				sHeader +=
					(isProxyAuthMissing ? "" : ("Proxy-Authorization: " + sProxyAuth + "\r\n"));
				sHeader += "Pragma: no-cache" + "\r\n";
			}
			else
			{
				sHeader += "User-Agent: " + userAgent + "\r\n";
			}
			sHeader += "Content-type: application/x-www-form-urlencoded; charset=UTF8" + "\r\n";
			// For POST this is the body length. GET always sends 0.
			sHeader += "Content-length: " + Integer.toString(iMapSize) + "\r\n";
			sHeader += (isAuthMissing ? "" : ("Authorization: " + sAuth + "\r\n"));
			sHeader += "Accept: * /*" + "\r\n";
			sHeader += "Accept-Language: en-us" + "\r\n";
			sHeader += "Connection: Keep-Alive" + "\r\n";
			sHeader += "Proxy-Connection: Keep-Alive" + "\r\n";
			sHeader += "Host: " + sHost + ":" + sPort + "\r\n";
		}
		else
		{ // Construct Http Get Header
			sHeader = "GET " + sURL + " HTTP/1.1" + "\r\n";

			if (useProxy)
			{
				sHeader += "User-Agent: " + userAgent + "\r\n";
				sHeader +=
					(isProxyAuthMissing ? "" : ("Proxy-Authorization: " + sProxyAuth + "\r\n"));
				sHeader += "Pragma: no-cache" + "\r\n";
			}
			else
			{
				sHeader += "User-Agent: " + userAgent + "\r\n";
			}
			sHeader += "Content-type: application/x-www-form-urlencoded; charset=UTF8" + "\r\n";
			sHeader += "Content-Length: 0" + "\r\n";
			sHeader += "Accept: * /*" + "\r\n";
			sHeader += (isAuthMissing ? "" : ("Authorization: " + sAuth + "\r\n"));
			sHeader += "Accept-Language: en-us" + "\r\n";
			sHeader += "Host: " + sHost + ":" + sPort + "\r\n";
			sHeader += "Connection: Keep-Alive" + "\r\n";
			sHeader += "Proxy-Connection: Keep-Alive" + "\r\n";
		}

		if (sCookieMap != null && !"".equals(sCookieMap))
		{
			sHeader += "Cookie: " + sCookieMap + "\r\n";
		}
		// The empty line ends the header. Without it the server would wait for more header lines.
		sHeader += "\r\n";
		return sHeader;
	}

	/**
	 * This method reads the http response header from the socket up to the blank line that ends
	 * it. Any parsing of the header has to be done on the returned array of strings outside of
	 * this method.
	 * 
	 * @param isSocket -- An instance of input stream object to read the response from the http
	 *            socket stream.
	 * @return A String array of all the header lines, or null if the stream ended first.
	 * @throws IOException if there is a problem reading the stream.
	 */
	private static String[] readHttpHeader(InputStream isSocket) throws IOException
	{
		StringBuffer sbHeader = new StringBuffer(1024);
		// These four characters form a sliding window that spots the CRLF CRLF ending the header.
		// Each byte becomes one char, so header bytes above 127 map to Latin-1 code points.
		char cPrevPrevPrevChar = 0, cPrevPrevChar = 0, cPrevChar = 0, cChar = 0;

		try
		{
			do
			{
				int iByteRead = isSocket.read();
				if (iByteRead == -1) break;

				cChar = (char) iByteRead;
				sbHeader.append(cChar);

				if (cPrevPrevPrevChar == '\r' && cPrevPrevChar == '\n' && cPrevChar == '\r' && cChar == '\n')
				{
					// The header text, including the final blank line, is split into lines on
					// CRLF.
					return StringUtil.split(sbHeader.toString(), "\r\n");
				}
				cPrevPrevPrevChar = cPrevPrevChar;
				cPrevPrevChar = cPrevChar;
				cPrevChar = cChar;
			}
			while (true); // End of do

			// A null return means the stream ended before the blank line. Callers must handle it
			// before indexing the array.
			return null;
		}
		finally
		{
			if (traceEnabled)
			{
				System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[readHttpHeader] End Read Header");
			}
		}
	}

	/**
	 * This method encodes the fields of a map into a single string. Each name and value are
	 * URL-encoded and joined by an '=' symbol, and all the pairs are combined using a '&' symbol.
	 * 
	 * @param map -- the names and values of the fields to be encoded.
	 * @return A String of the encoded String set.
	 */
	private static String encodeParams(HashMap map)
	{
		StringBuffer sbParams = new StringBuffer(256);
		int index = 0;
		if (map == null)
		{
			return "";
		}
		if (map.isEmpty())
		{
			return "";
		}
		java.util.Set keySet = map.keySet();
		java.util.Iterator iterator = keySet.iterator();
		while (iterator.hasNext())
		{
			if (index != 0)
			{
				sbParams.append("&");
			}
			Object key = iterator.next();
			Object value = map.get(key);
			sbParams.append(BackupSetActions.urlEncode(key.toString())).append("=").append(
				BackupSetActions.urlEncode(value.toString()));
			index++;
		}

		return sbParams.toString();
	}

	/**
	 * This method checks whether the response keeps the connection alive.
	 * 
	 * @param sHeaders -- A String array of strings from a HttpResponse object.
	 * @return false if Connection: close or Proxy-Connection: close is found, and true
	 *         otherwise.
	 */
	private static boolean isKeepAlive(String[] sHeaders)
	{
		for (int i = 0; i < sHeaders.length; i++)
		{
			if (traceEnabled)
			{
				System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[isKeepAlive]: " + sHeaders[i]);
			}
			// Only exact lines, ignoring case, count. "Connection:close" without a space, or a
			// list value containing close, is treated as keep-alive.
			if ("Connection: close".equalsIgnoreCase(sHeaders[i])
				|| "Proxy-Connection: close".equalsIgnoreCase(sHeaders[i]))
			{
				if (traceEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[isKeepAlive]: Die");
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * This method returns the boolean value of the Transfer-Encoding: chunked field if found in a
	 * HttpResponse object.
	 * 
	 * @param sHeaders -- A String array of strings from a HttpResponse object.
	 * @return false if Transfer-Encoding: chunked not found, and true for otherwise.
	 */
	private static boolean isChunked(String[] sHeaders)
	{
		// A null array counts as not chunked.
		for (int i = 0; sHeaders != null && i < sHeaders.length; i++)
		{
			if ("Transfer-Encoding: chunked".equalsIgnoreCase(sHeaders[i])) return true;
		}

		return false;
	}

	/**
	 * This method checks the status of the request based on the http response header returned.
	 * 
	 * @param sHeaders -- A String array of strings from a HttpResponse object.
	 * @throws HttpHeaderException if the header is null or the status is not 200 or 302.
	 */
	private static void checkResponseStatus(String[] sHeaders) throws HttpHeaderException
	{
		if (sHeaders == null)
		{
			throw new HttpHeaderException(getThreadInfo() + "[Err] The HTTP header is null.");
		}

		// Only 200 and 302 with these exact reason phrases pass. A 200 with any other wording is
		// rejected.
		if (!("HTTP/1.1 200 OK".equalsIgnoreCase(sHeaders[0])
			|| "HTTP/1.0 200 OK".equalsIgnoreCase(sHeaders[0])
			|| "HTTP/1.0 302 Found".equalsIgnoreCase(sHeaders[0]) || "HTTP/1.1 302 Found"
			.equalsIgnoreCase(sHeaders[0])))
		{
			StringBuffer sbExpt = new StringBuffer(256);
			sbExpt.append(getThreadInfo()).append("[Err] HTTP headers returned are '").append(
				sHeaders[0]).append("'");
			for (int i = 1; i < sHeaders.length; i++)
			{
				sbExpt.append(", '").append(sHeaders[i]).append("'");
			}

			throw new HttpHeaderException(sbExpt.toString());
		}
	}

	/**
	 * This method returns the ContentLength field in integer from a HttpResponse object.
	 * 
	 * @param sHeaders -- A String array of strings from a HttpResponse object.
	 * @return The ContentLength field value in integer, or -1 if not found.
	 */
	private static int parseContentLength(String[] sHeaders)
	{
		int iContLength;
		for (int i = 0; sHeaders != null && i < sHeaders.length; i++)
		{
			// The match is case-sensitive and may occur anywhere in a line. A non-numeric value
			// throws NumberFormatException, which is not an IOException and so skips the retry
			// logic.
			int iLoc = sHeaders[i].indexOf("Content-Length: ");
			if (iLoc >= 0)
			{
				iContLength = Integer.parseInt(sHeaders[i].substring(iLoc + "Content-Length: ".length(),
					sHeaders[i].length()).trim());
				return iContLength;
			}
		}

		return -1;
	}

	/**
	 * This method parses the cookie field from the specified sHeaders String array.
	 * 
	 * @param sHeaders -- A String array of strings from a HttpResponse object.
	 */
	private void parseCookies(String[] sHeaders)
	{
		// The list is cleared on every response, so it only holds the most recent response's
		// cookies.
		cookies.clear();
		String origin;

		for (int i = 0; sHeaders != null && i < sHeaders.length; i++)
		{
			origin = sHeaders[i];

			if (!origin.toLowerCase(Locale.US).startsWith("set-cookie"))
			{
				continue;
			}

			if (traceEnabled)
			{
				System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[Http.parseCookie] Found '"
					+ origin + "'");
			}

			// This drops "set-cookie" plus the following character. For example, "Set-Cookie:
			// id=5; path=/" leaves " id=5; path=/", and the first ';' part is kept as the value
			// without trimming.
			origin = origin.substring("set-cookie".length() + 1);
			String[] sMaps = StringUtil.split(origin, ";");
			String sValue = sMaps[0];
			String sExpires = "";
			String sPath = "";
			String sDomain = "";
			boolean isSecure = false;

			for (int j = 1; j < sMaps.length; j++)
			{
				if ("secure".equalsIgnoreCase(sMaps[j].toLowerCase(Locale.US)))
				{
					isSecure = true;
				}
				else if (sMaps[j].indexOf('=') > 0)
				{
					// Only the part after the first '=' is kept as the attribute value. Attributes
					// other than expires, domain, path and secure are ignored.
					String[] sVars = StringUtil.split(sMaps[j], "=");
					if ("expires".equalsIgnoreCase(sVars[0].toLowerCase(Locale.US).trim()))
					{
						sExpires = sVars[1];
					}
					else if ("domain".equalsIgnoreCase(sVars[0].toLowerCase(Locale.US).trim()))
					{
						sDomain = sVars[1];
					}
					else if ("path".equalsIgnoreCase(sVars[0].toLowerCase(Locale.US).trim()))
					{
						sPath = sVars[1];
					}
				}
			}
			if (traceEnabled)
			{
				System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "[Http.parseCookie] " + "Map='"
					+ sValue + "'");
			}
			ServerSettings ck = new ServerSettings(sValue, sExpires, sPath, sDomain, isSecure);
			cookies.add(ck);
		}
	}

	/**
	 * This method determines if the specified string is a dotted IPv4 address.
	 * 
	 * @param sIP -- the string to be checked.
	 * @return A true if the specified string is an IP address, and false otherwise.
	 */
	private static boolean isIpAddress(String sIP)
	{
		if (sIP == null) return false;

		String[] sIPComps = StringUtil.split(sIP, ".");
		if (sIPComps == null || sIPComps.length != 4)
		{
			return false;
		}
		else
		{
			for (int i = 0; i < sIPComps.length; i++)
			{
				try
				{
					int iValue = Integer.parseInt(sIPComps[i]);
					if (iValue < 0 || iValue > 255) return false;
				}
				catch (NumberFormatException nfe)
				{
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * This method retrieves the IP alias object of a host from the ipAliases ArrayList.
	 * 
	 * @param sHost -- the hostname to look up.
	 * @return A reference to the IPAlias object found, and null of none found.
	 */
	private HostAddresses findIpAlias(String sHost)
	{
		if (sHost == null)
		{
			// A null hostname is reported and treated as not cached.
			System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "Hostname is null");
			return null;
		}

		// The alias list belongs to this instance. The lock only guards against concurrent
		// requests on the same client.
		synchronized (ipAliases)
		{
			Iterator iter = ipAliases.iterator();
			while (iter.hasNext())
			{
				HostAddresses ipa = (HostAddresses) iter.next();
				if (verboseEnabled || traceEnabled)
				{
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "sHostname: " + sHost);
					System.out.println(LogUtil.getLinePrefix() + getThreadInfo() + "ipa.getHostname(): "
						+ ipa.getHost());
				}
				if (sHost.equals(ipa.getHost()))
				{
					return ipa;
				}
			}
		}
		return null;
	}

	/**
	 * This method resolves the host and adds its IP alias object to the ipAliases ArrayList.
	 * 
	 * @param sHost -- the hostname to add.
	 * @throws UnknownHostException if the hostname is not resolved via DNS service.
	 */
	private void addIpAlias(String sHost) throws UnknownHostException
	{
		if (sHost == null)
		{
			// A null hostname adds nothing, so the following findIpAlias returns null.
			return;
		}

		// Resolution runs outside the lock, so two threads can both add the same host. findIpAlias
		// then returns the first entry added.
		HostAddresses newHostAddrs = new HostAddresses(sHost);
		synchronized (ipAliases)
		{
			// An entry is only added after its hostname resolved. A failed lookup throws before
			// this line and adds nothing.
			ipAliases.add(newHostAddrs);
		}
	}

	public final PublicKey[] getPublicKeys()
	{
		return publicKeys;
	}

	public final void setPublicKeys(PublicKey[] publicKeys)
	{
		// The array reference is stored as given. Changes the caller makes to it later are visible
		// here.
		this.publicKeys = publicKeys;
	}
}
