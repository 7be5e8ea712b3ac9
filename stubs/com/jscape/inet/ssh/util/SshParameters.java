package com.jscape.inet.ssh.util;

import com.jscape.inet.util.ConnectionParameters;

/**
 * Stand-in for the connection settings of an outside SSH client library that no registry serves:
 * host, port, user, password and time-outs, read by Ssh and Scp when they open a JSch session.
 */
public class SshParameters {
	public final String host;
	public final int port;
	public final String username;
	public final String password;
	public int readingTimeout;
	private final ConnectionParameters connectionParameters = new ConnectionParameters();

	public SshParameters(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public void setConnectionTimeout(long millis) {
		connectionParameters.timeout = (int) millis;
	}

	public void setReadingTimeout(long millis) {
		readingTimeout = (int) Math.min(millis, Integer.MAX_VALUE);
	}

	public ConnectionParameters getConnectionParameters() {
		return connectionParameters;
	}
}
