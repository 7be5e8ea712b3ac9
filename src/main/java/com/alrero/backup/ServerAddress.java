/*
 * Holds a host and a port, both as strings, for reconnecting after a redirect.
 */
package com.alrero.backup;

final class ServerAddress {

	private String host;
	
	private String port;
	
	public ServerAddress(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public final String getHost() {
		return this.host;
	}

	public final String getPort() {
		return this.port;
	}
}
