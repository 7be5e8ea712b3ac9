/*
 * The proxy protocols a connection can be routed through.
 */
package com.ixdaria.afc.cloud;

public enum ProxyType
{
	HTTP, SOCKS5
}
