/*
 * Proxy server details extended with a user name and a password.
 */
package com.ixdaria.afc.cloud.restclient;

public interface ProxyCredentials extends ProxyServer
{
	public abstract String getUsername();

	public abstract String getPassword();
}
