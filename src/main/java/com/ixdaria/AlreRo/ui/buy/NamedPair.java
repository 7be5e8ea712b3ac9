/*
 * Holds a key and value string readable within this package.
 */
package com.ixdaria.AlreRo.ui.buy;

public final class NamedPair
{
	String key;
	String value;

	public NamedPair(String name, String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
