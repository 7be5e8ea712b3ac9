/*
 * Pools open sockets so that connections to the same target can be reused across threads.
 * getSocket hands out a matching pooled pack, marked unavailable, or builds a new one;
 * updateSocketAvailability sets a pack's flag and removeSocket drops it. Idle packs are closed
 * when the next lookup finds them. All list access happens under the instance lock, except that a
 * new socket is connected outside it.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;
import java.net.Socket;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;

public final class SocketList {
	/**
	 * A pack stays here until it times out, fails or is removed; packs in use stay listed with
	 * available false.
	 */
	private ArrayList<SocketPack> sockets = null;

	public SocketList() {
		sockets = new ArrayList<SocketPack>();
	}

	public final SocketPack getSocket(String sHostIP, String sHostname, String sPort, String sProxyHost, String sProxyPort, String sProxyUser, String sProxyPwd, String sType, boolean bConnectWithIp) {
		return getSocket(sHostIP, sHostname, sPort, sProxyHost, sProxyPort, sProxyUser, sProxyPwd, sType, bConnectWithIp, new PublicKey[0]);
	}

	/**
	 * Scans under the lock and returns the first matching pack. If none matches, the new socket is
	 * opened after the lock is released, so a slow connect does not block other callers.
	 */
	public final SocketPack getSocket(String sHostIP, String sHostname, String sPort, String sProxyHost, String sProxyPort, String sProxyUser, String sProxyPwd, String sType, boolean bConnectWithIp, PublicKey[] publicKeys) {
		synchronized (this) {
			Iterator<SocketPack> iter = sockets.iterator();
			while (iter.hasNext()) {
				SocketPack pack = (SocketPack) iter.next();
				boolean bAvailable = pack.isAvailable();
				// For example, a pack last used at 1000 ms counts as timed out at 62000 ms (61000
				// < 62000) but not at 61000 ms. Only available packs are closed for this; packs in
				// use are kept however old they are.
				boolean bTimeOut = pack.lastUsed + 60000L < System.currentTimeMillis();//超过60秒没再使用则认为超时

				Socket s = pack.getSocket();
				if (!bAvailable) {
					if (HttpClient.traceEnabled) {
						String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[SocketList.getSocket] Socket in use, " + s.toString();
						System.out.println(sDebugInfo);
					}
				} else {
					if (bTimeOut) {
						if (HttpClient.traceEnabled) {
							String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[SocketList.getSocket] Socket timed out, " + s.toString();
							System.out.println(sDebugInfo);
						}
						closeSocket(s);
						iter.remove();//从池中删除无效连接
					} else {
						String sTmpIP = pack.getHostIp();
						String sTmpHN = pack.getHostName();
						String sTmpPort = pack.getPort();
						String sTmpType = pack.getType();

						boolean bTypeMatched1 = false;
						boolean bTypeMatched2 = false;

						// Direct types match on IP and port. Proxy host, user and password take no
						// part in any match, and types outside these lists never match, so they
						// always get a new socket.
						bTypeMatched1 = sTmpType.equalsIgnoreCase(sType) && (sTmpType.equalsIgnoreCase("N") || sTmpType.equalsIgnoreCase("NS")) && sTmpIP.equalsIgnoreCase(sHostIP) && sTmpPort.equalsIgnoreCase(sPort);

						// Proxy and SOCKS types match on the target host name and port, compared
						// against the pack's host name and port fields.
						bTypeMatched2 = sTmpType.equalsIgnoreCase(sType) && (sTmpType.equalsIgnoreCase("P") || sTmpType.equalsIgnoreCase("PS") || sTmpType.equalsIgnoreCase("S4") || sTmpType.equalsIgnoreCase("S4S") || sTmpType.equalsIgnoreCase("S5") || sTmpType.equalsIgnoreCase("S5S")) && sTmpHN.equalsIgnoreCase(sHostname) && sTmpPort.equalsIgnoreCase(sPort);

						if (bTypeMatched1 || bTypeMatched2) {
							if (HttpClient.traceEnabled) {
								String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[SocketList.getSocket] Type '" + sType + "' socket found. Socket=" + s.toString();
								System.out.println(sDebugInfo);
							}
							// Touching the pack and marking it unavailable inside the lock keeps
							// two threads from taking the same pack.
							pack.touch();
							pack.setAvailable(false);
							return pack;
						}
					}
				}
			}
		}

		return getNewSocket(sHostIP, sHostname, sPort, sProxyHost, sProxyPort, sProxyUser, sProxyPwd, sType, bConnectWithIp, publicKeys);
	}

	/**
	 * The pack's constructor connects, so a failure throws before anything is added; the new pack
	 * starts unavailable and belongs to the caller.
	 */
	private SocketPack getNewSocket(String sHostIP, String sHostname, String sPort, String sProxyHost, String sProxyPort, String sProxyUser, String sProxyPwd, String sType, boolean bConnectWithIp, PublicKey[] publicKeys) {
		if (HttpClient.debugEnabled) {
			String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[SocketList.getNewSocket] Get New " + sType + " socket";
			System.out.println(sDebugInfo);
		}

		SocketPack pack = new SocketPack(sType, sHostIP, sHostname, sPort, sProxyHost, sProxyPort, sProxyUser, sProxyPwd, bConnectWithIp, publicKeys);
		addSocket(pack);
		return pack;
	}

	private synchronized void addSocket(SocketPack pack) {
		if (HttpClient.traceEnabled) {
			String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[SocketList.addNewSocket]add new " + pack.getType() + " socket " + pack.getSocket().toString();
			System.out.println(sDebugInfo);
		}
		sockets.add(pack);
	}

	/**
	 * @param s
	 *            Socket
	 * @param bIsAvailable
	 *            boolean
	 */
	final synchronized void updateSocketAvailability(Socket s, boolean bIsAvailable) {
		// Finds the pack by socket identity and sets its flag. An unknown socket changes nothing,
		// and a pack whose check throws is dropped and closed.
		if (s == null) {
			return;
		}
		Iterator<SocketPack> iter = sockets.iterator();

		while (iter.hasNext()) {
			SocketPack pack = (SocketPack) iter.next();
			Socket sTmpSocket = pack.getSocket();
			try {
				if (sTmpSocket == s && s.getLocalPort() == sTmpSocket.getLocalPort()) {
					pack.setAvailable(bIsAvailable);
					return;
				}
			} catch (Exception e) {
				if (HttpClient.debugEnabled) {
					String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[Err][SocketList.updateSocketAvailability] Error=" + e.getMessage();
					System.out.println(sDebugInfo);
				}
				iter.remove();
				closeSocket(sTmpSocket);
			}
		}
	}

	/**
	 * @param s
	 *            Socket
	 * @param bCloseSocket
	 *            boolean
	 */
	final synchronized void removeSocket(Socket s, boolean bCloseSocket) {
		// Only the first pack holding this exact socket is removed. The socket is closed only when
		// bCloseSocket is set, and errors are only logged, under trace.
		if (s == null) {
			return;
		}
		try {
			Iterator<SocketPack> iter = sockets.iterator();
			for (SocketPack pack = null; iter.hasNext();) {
				pack = (SocketPack) iter.next();
				Socket sTmpSocket = pack.getSocket();
				if (sTmpSocket == s && s.getLocalPort() == sTmpSocket.getLocalPort()) {
					if (HttpClient.traceEnabled) {
						String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[Socketlist.removeSocket] Removed Socket: " + s;
						System.out.println(sDebugInfo);
					}
					if (bCloseSocket) {
						closeSocket(s);
					}
					iter.remove();
					return;
				}
			}
		} catch (Exception e) {
			if (HttpClient.traceEnabled) {
				String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[Err][Socketlist.removeSocket] Error=" + e.getMessage();
				System.out.println(sDebugInfo);
			}
		}
	}

	/**
	 * A null socket throws, while close failures are swallowed so that cleanup continues.
	 */
	private synchronized void closeSocket(Socket s) {
		if (s == null) {
			throw new NullPointerException("[http][Socketlist.closeSocket] Socket is null.");
		}
		try {
			s.close();
		} catch (Exception e) {
			if (HttpClient.traceEnabled) {
				String sDebugInfo = LogUtil.getLogPrefix() + HttpClient.getThreadInfo() + "[Err][Socketlist.closeSocket] Socket=" + s;
				System.out.println(sDebugInfo);
			}
		}
	}
}
