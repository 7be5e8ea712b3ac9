/*
 * One pooled connection: the target, proxy settings and type fixed at creation, the open socket,
 * and mutable flags read by SocketList. The socket is opened in the constructor, so creating a
 * pack blocks until it connects and throws UnableToConnectException on failure, even though no
 * checked exception is declared. The availability and timestamp fields are volatile so that writes
 * are seen by other threads.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;
import java.net.Socket;
import java.security.PublicKey;

public final class SocketPack {
	private final String hostIp;//host IP地址
	private final String hostName;//host名称
	private final String port;
	private final String proxyHost;
	private final String proxyPort;
	private final String proxyUser;
	private final String proxyPassword;

	private final Socket socket;//操作并维系一个会话，即Socket socket = new Socket(host,port)
	/**
	 * One of N, NS, P, PS, S4, S4S, S5 or S5S, compared case-insensitively; it decides both how
	 * createSocket connects and how SocketList matches the pack.
	 */
	private final String type;
	private final boolean connectWithIp;

	/**
	 * True from creation until the first setAvailable(true), and never set back.
	 */
	private volatile boolean unused;
	private volatile boolean available;//是否可用
	/**
	 * Milliseconds since the epoch, read directly by SocketList's 60-second idle check and
	 * refreshed by touch.
	 */
	volatile long lastUsed;//最后时间

	public SocketPack(String type, String hostIp, String hostName, String port, String proxyHost, String proxyPort, String proxyUser, String proxyPassword, boolean connectWithIp, PublicKey[] keys) {
		this(type, hostIp, hostName, port, proxyHost, proxyPort, proxyUser, proxyPassword, System.currentTimeMillis(), connectWithIp, keys);
	}

	private SocketPack(String type, String hostIp, String hostName, String port, String proxyHost, String proxyPort, String proxyUser, String proxyPassword, long lastUsed, boolean connectWithIp, PublicKey[] keys) {
		this.lastUsed = lastUsed;
		this.hostIp = hostIp;
		this.hostName = hostName;
		this.port = port;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.type = type;

		// Starts unavailable so that the thread that created the pack owns it until it is set
		// available.
		this.available = false;
		this.unused = true;
		this.connectWithIp = connectWithIp;
		socket = createSocket(keys);
	}

	public final boolean isAvailable() {
		if (HttpClient.traceEnabled) {
			String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[SocketPack.isAvailable] bAvailable=" + (available ? "true" : "false");
			System.out.println(sDebugInfo);
		}
		return available;
	}

	public final void setAvailable(boolean available) {
		this.available = available;

		if (HttpClient.traceEnabled) {
			String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[SocketPack.setAvailable] bAvailable=" + (this.available ? "true" : "false");
			System.out.println(sDebugInfo);
		}

		if (available)
			unused = false;
	}

	public final String getHostIp() {
		return hostIp;
	}

	public final String getHostName() {
		return hostName;
	}

	public final String getPort() {
		return port;
	}

	public final Socket getSocket() {
		return socket;
	}

	public final void touch() {
		long now = System.currentTimeMillis();
		lastUsed = now;
	}

	public final String getType() {
		return type;
	}

	public final boolean isUnused() {
		return unused;
	}

	/**
	 * connectWithIp chooses whether the target address is hostIp or hostName, while the secure
	 * types still pass hostName as a separate argument. P connects to the proxy only, and the S4
	 * types use empty proxy credentials. An unrecognised type returns null with no error.
	 */
	private Socket createSocket(PublicKey[] keys) {
		if (HttpClient.traceEnabled) {
			String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[SockPack.getNewSocket]Get New " + type + " socket";
			System.out.println(sDebugInfo);
		}
		Socket localObject = null;
		try {
			if (type.equalsIgnoreCase("N")) //****非安全连接方式（不加密数据传输）
				localObject = new Socket(connectWithIp ? hostIp : hostName, Integer.parseInt(port));
			else if (type.equalsIgnoreCase("NS")) {//非安全+加密方式
				SecureSocketFactory ssf = SecureSocketFactory.create();
				localObject = ssf.openSocket(connectWithIp ? hostIp : hostName, Integer.parseInt(port), hostName, keys);
			} else if (type.equalsIgnoreCase("P")) {//****直接连接到proxy
				localObject = new Socket(proxyHost, Integer.parseInt(proxyPort));
			} else if (type.equalsIgnoreCase("PS")) {//****代理安全连接方式
				SecureSocketFactory ssf = SecureSocketFactory.create();
				localObject = ssf.openSocketThruProxy(connectWithIp ? hostIp : hostName, Integer.parseInt(port), proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword, hostName, keys);
			} else if (type.equalsIgnoreCase("S4")) {
				localObject = SocksSocketFactory.createSocket(connectWithIp ? hostIp : hostName, Integer.parseInt(port), proxyHost, Integer.parseInt(proxyPort), "", "");
			} else if (type.equalsIgnoreCase("S4S")) {
				SecureSocketFactory ssf = SecureSocketFactory.create();
				localObject = ssf.openSocketThruSocks(connectWithIp ? hostIp : hostName, Integer.parseInt(port), proxyHost, Integer.parseInt(proxyPort), "", "", hostName, keys);
			} else if (type.equalsIgnoreCase("S5")) {
				localObject = SocksSocketFactory.createSocket(connectWithIp ? hostIp : hostName, Integer.parseInt(port), proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword);
			} else if (type.equalsIgnoreCase("S5S")) {
				SecureSocketFactory ssf = SecureSocketFactory.create();
				localObject = ssf.openSocketThruSocks(connectWithIp ? hostIp : hostName, Integer.parseInt(port), proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword, hostName, keys);
			}
		} catch (Exception e) {
			// Any failure, including a non-numeric port, is wrapped with every connection setting
			// in the message except the password, which is masked.
			String sMessage = "[Http.SocketPack.getNewSocket] Unable to connect to sHostname='" + hostName + "' sHostIP='" + hostIp + "' port='" + port + "' type='" + type + "' sProxyHost='" + proxyHost + "' sProxyPort='" + proxyPort + "' sProxyUser='" + proxyUser + "' sProxyPwd='" + "***" + "' bConnectWithIp='" + connectWithIp + "' Error='" + e.getMessage() + "'";
			UnableToConnectException exception = new UnableToConnectException(sMessage, e);
			if (HttpClient.debugEnabled)
				exception.printStackTrace();
			// sneakyThrow lets the checked exception escape a method that declares none.
			throw sneakyThrow(exception);
		}
		return localObject;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased, so the cast does nothing at run time and the checked exception propagates
		// unchanged; the RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
