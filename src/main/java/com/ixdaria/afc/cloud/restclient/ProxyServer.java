/*
 * Proxy server address, with the port held as a string rather than a number.
 */
package com.ixdaria.afc.cloud.restclient;

public interface ProxyServer
{
	public abstract String getHost();

	public abstract String getPort();
}
