/*
 * Builds one Key when the interface initializes and stores true in started.
 */
package com.ixdaria.afc.cxp;

public interface ISetting
{
	static final boolean started = start();
	
	static boolean start()
	{
		new Key("");
		return true;
	}
}
